package app.script;

import app.text.BitOps;
import app.battle.GameCanvas;

public final class Interpreter {
    public static int[] vars;
    private static int[] registers;
    private static int[] args;
    private static byte[] argTypes;
    private static byte[] argIndexes;
    private static int argCount = 0;
    private int[][] tables;
    private int depth = 0;
    private int[] callStack;
    private int[] frame;
    private int pc;
    public boolean conditionMet;
    private GameCanvas target;
    private short[] jumps;
    private byte[] ops;
    private byte[] opTypes;
    private byte[] opValues;
    private boolean continuing;

    public static void initArrays() {
        vars = new int[10];
        registers = new int[26];
        args = new int[8];
        argTypes = new byte[8];
        argIndexes = new byte[8];
    }

    public Interpreter(GameCanvas target) {
        this.target = target;
        this.frame = new int[8];
        this.tables = new int[3][];
        this.tables[1] = registers;
        this.tables[2] = vars;
        this.tables[0] = this.frame;
        this.depth = 0;
        this.callStack = new int[16];
    }

    public final void setData(int count, short[] jumps, byte[] ops, byte[] opTypes, byte[] opValues) {
        this.jumps = jumps;
        this.ops = ops;
        this.opTypes = opTypes;
        this.opValues = opValues;
    }

    public final void enterBlock(int i) {
        this.frame[0] = i;
        this.pc = this.jumps[i];
        this.frame[1] = 0;
        this.frame[2] = -1;
        this.depth = 0;
    }

    public final void run() {
        // frame[3] holds a wait counter set by opcode 40
        if (this.frame[3] > 0) {
            int[] iArr = this.frame;
            iArr[3] = iArr[3] - 1;
            return;
        }
        this.continuing = true;
        while (this.continuing) {
            this.conditionMet = this.pc >= this.jumps[this.frame[0] + 1];
            if (this.conditionMet) {
                return;
            }
            byte b = this.ops[this.pc];
            argCount = 0;
            int i = this.pc;
            // Decode operands until the next non-zero opcode: 32 = unsigned byte, 48 = signed byte,
            // 64 = short, 80 = int, anything else = reference into one of the tables
            do {
                switch (this.opTypes[i]) {
                    case 32:
                        args[argCount] = 255 & this.opValues[i];
                        argTypes[argCount] = this.opTypes[i];
                        i++;
                        break;
                    case 48:
                        args[argCount] = this.opValues[i];
                        argTypes[argCount] = this.opTypes[i];
                        i++;
                        break;
                    case 64:
                        args[argCount] = (short) (((255 & this.opValues[i]) << 8) + (this.opValues[i + 1] & 255));
                        argTypes[argCount] = this.opTypes[i];
                        i += 2;
                        break;
                    case 80:
                        args[argCount] = ((255 & this.opValues[i]) << 24) + ((255 & this.opValues[i + 1]) << 16) + ((255 & this.opValues[i + 2]) << 8) + (this.opValues[i + 3] & 255);
                        argTypes[argCount] = this.opTypes[i];
                        i += 4;
                        break;
                    default:
                        args[argCount] = this.tables[this.opTypes[i]][this.opValues[i]];
                        argTypes[argCount] = this.opTypes[i];
                        argIndexes[argCount] = this.opValues[i];
                        i++;
                        break;
                }
                argCount++;
            } while (this.ops[i] == 0);
            this.pc = i;
            // A positive opcode byte keeps executing within the same call
            this.continuing = b > 0;
            switch (b & 127) {
                case 1:
                    if (argCount == 1) {
                        System.out.println(new StringBuffer().append("Array_").append(argTypes[0]).append("[").append(argIndexes[0]).append("] = ").append(args[0]).toString());
                        break;
                    } else if (args[1] > 0) {
                        System.out.println(new StringBuffer().append("Array_").append(argTypes[0]).append("[").append(argIndexes[0]).append("] = ").append(args[0]).toString());
                        break;
                    } else {
                        break;
                    }
                case 2:
                    this.pc = this.jumps[this.frame[0] + 1];
                    break;
                case 3:
                    // Push block index, return position and loop counter packed into one int
                    this.depth++;
                    this.callStack[this.depth] = this.frame[0] | (this.pc << 16) | (this.frame[1] << 8);
                    this.frame[0] = args[0];
                    this.pc = this.jumps[args[0]];
                    this.frame[1] = 0;
                    break;
                case 4:
                    if (this.depth > 0) {
                        this.frame[0] = this.callStack[this.depth] & 255;
                        this.pc = (this.callStack[this.depth] >> 16) & 65535;
                        this.pc += args[0];
                        this.frame[1] = (this.callStack[this.depth] >> 8) & 255;
                        this.depth--;
                        break;
                    } else {
                        break;
                    }
                case 5:
                    if (this.frame[2] < 0) {
                        enterBlock(args[0]);
                        break;
                    } else {
                        enterBlock(this.frame[2]);
                        break;
                    }
                case 6:
                    this.frame[1] = args[0];
                    break;
                case 7:
                    this.frame[1] = 0;
                    break;
                case 8:
                    int[] iArr2 = this.frame;
                    iArr2[1] = iArr2[1] - 1;
                    if (this.frame[1] > 0) {
                        this.pc = this.jumps[this.frame[0]] + args[0];
                        break;
                    } else {
                        break;
                    }
                case 9:
                    if (argCount == 1) {
                        registers[1] = Math.abs(args[0]);
                        break;
                    } else {
                        this.tables[argTypes[1]][argIndexes[1]] = Math.abs(args[0]);
                        break;
                    }
                case 10:
                    if (argCount == 2) {
                        registers[2] = args[0] + args[1];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] + args[1];
                        break;
                    }
                case 11:
                    if (argCount == 2) {
                        registers[3] = args[0] - args[1];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] - args[1];
                        break;
                    }
                case 12:
                    if (argCount == 2) {
                        registers[4] = args[0] * args[1];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] * args[1];
                        break;
                    }
                case 13:
                    if (argCount == 2) {
                        registers[5] = args[0] / args[1];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] / args[1];
                        break;
                    }
                case 14:
                    if (argCount == 2) {
                        registers[6] = args[0] % args[1];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] % args[1];
                        break;
                    }
                case 15:
                    if (argCount == 2) {
                        registers[7] = args[0] == args[1] ? 1 : 0;
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] == args[1] ? 1 : 0;
                        break;
                    }
                case 16:
                    if (argCount == 2) {
                        registers[8] = args[0] < args[1] ? 1 : 0;
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] < args[1] ? 1 : 0;
                        break;
                    }
                case 17:
                    if (argCount == 2) {
                        registers[9] = args[0] > args[1] ? 1 : 0;
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] > args[1] ? 1 : 0;
                        break;
                    }
                case 18:
                    if (argCount == 2) {
                        registers[10] = args[0] <= args[1] ? 1 : 0;
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] <= args[1] ? 1 : 0;
                        break;
                    }
                case 19:
                    if (argCount == 2) {
                        registers[11] = args[0] >= args[1] ? 1 : 0;
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] >= args[1] ? 1 : 0;
                        break;
                    }
                case 20:
                    if (argCount == 3) {
                        registers[12] = (args[1] > args[0] || args[0] > args[2]) ? 0 : 1;
                        break;
                    } else {
                        this.tables[argTypes[3]][argIndexes[3]] = (args[1] > args[0] || args[0] > args[2]) ? 0 : 1;
                        break;
                    }
                case 21:
                    if (argCount == 2) {
                        registers[13] = Math.min(args[0], args[1]);
                        break;
                    } else {
                        registers[13] = Math.min(Math.min(args[0], args[1]), args[2]);
                        break;
                    }
                case 22:
                    if (argCount == 2) {
                        registers[14] = Math.max(args[0], args[1]);
                        break;
                    } else {
                        registers[14] = Math.max(Math.max(args[0], args[1]), args[2]);
                        break;
                    }
                case 23:
                    if (argCount == 2) {
                        registers[15] = args[0] & args[1];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] & args[1];
                        break;
                    }
                case 24:
                    if (argCount == 2) {
                        registers[16] = args[0] | args[1];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] | args[1];
                        break;
                    }
                case 25:
                    if (argCount == 2) {
                        registers[17] = args[0] ^ args[1];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] ^ args[1];
                        break;
                    }
                case 26:
                    if (argCount == 2) {
                        registers[18] = args[0] & (args[1] ^ (-1));
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] & (args[1] ^ (-1));
                        break;
                    }
                case 27:
                    if (argCount == 1) {
                        registers[19] = args[0] ^ (-1);
                        break;
                    } else {
                        this.tables[argTypes[1]][argIndexes[1]] = args[0] ^ (-1);
                        break;
                    }
                case 28:
                    if (argCount == 2) {
                        registers[20] = args[0] << args[1];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] << args[1];
                        break;
                    }
                case 29:
                    if (argCount == 2) {
                        registers[21] = args[0] >> args[1];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] >> args[1];
                        break;
                    }
                case 30:
                    if (argCount == 2) {
                        registers[22] = (args[0] >>> (args[1] << 2)) & 15;
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = (args[0] >>> (args[1] << 2)) & 15;
                        break;
                    }
                case 31:
                    if (argCount == 2) {
                        registers[23] = BitOps.randomRange(args[0], args[1]);
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = BitOps.randomRange(args[0], args[1]);
                        break;
                    }
                case 32:
                    if (args[0] <= 0) {
                        this.pc = this.jumps[this.frame[0]] + args[1];
                        break;
                    } else {
                        break;
                    }
                case 33:
                    if (args[0] <= 0) {
                        break;
                    } else {
                        this.pc = this.jumps[this.frame[0]] + args[1];
                        break;
                    }
                case 34:
                    registers[25] = args[0] > 0 ? args[1] : args[2];
                    break;
                case 35:
                    if (argCount == 2) {
                        this.tables[argTypes[0]][argIndexes[0]] = args[1];
                        break;
                    } else {
                        this.tables[args[0]][args[1]] = args[2];
                        break;
                    }
                case 36:
                    if (argCount == 2) {
                        registers[0] = this.tables[args[0]][args[1]];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = this.tables[args[0]][args[1]];
                        break;
                    }
                case 37:
                    registers[24] = args[0];
                    break;
                case 38:
                    if (argCount == 2) {
                        if (args[0] < registers[24]) {
                            this.pc = this.jumps[this.frame[0]] + args[1];
                            break;
                        } else {
                            break;
                        }
                    } else if (args[0] >= registers[24] || args[1] < registers[24]) {
                        this.pc = this.jumps[this.frame[0]] + args[2];
                        break;
                    } else {
                        break;
                    }
                case 39:
                    this.pc = this.jumps[this.frame[0]] + args[0];
                    break;
                case 40:
                    this.frame[3] = args[0];
                    break;
                case 42:
                    this.target.initScene(args[0], args[1]);
                    this.target.pauseFun();
                    break;
                case 43:
                    this.target.loadTextTable(args[0]);
                    break;
                case 44:
                    switch (args[0]) {
                        case 0:
                            this.target.showTextAt(args[1], args[2]);
                            break;
                        case 1:
                            GameCanvas.showMessageBox(args[1]);
                            this.target.pauseFun();
                            break;
                        case 2:
                            int[] iArr3 = new int[argCount - 1];
                            for (int i2 = 0; i2 < iArr3.length; i2++) {
                                iArr3[i2] = args[i2 + 1];
                            }
                            this.target.showOptionMenu(iArr3);
                            this.target.pauseFun();
                            break;
                    }
                    break;
                case 45:
                    this.target.setSceneMode(args[0]);
                    this.target.pauseFun();
                    break;
                case 46:
                    this.target.addSprite(args[0], args[1], args[2], (byte) args[3]);
                    break;
                case 47:
                    this.target.pauseFun();
                    break;
                case 48:
                    this.target.addNode(args[0], args[1], args[2], (byte) args[3]);
                    break;
                case 49:
                    this.target.clearNode(args[0]);
                    break;
                case 50:
                    this.target.removeNode(args[0]);
                    break;
                case 51:
                    this.target.setSceneLocked(args[0] == 1);
                    break;
                case 52:
                    if (argCount == 1) {
                        this.target.setNodePosition(this.target.getNodeCount(), args[0]);
                        break;
                    } else {
                        this.target.setNodePosition(args[0], args[1]);
                        break;
                    }
                case 53:
                    if (argCount == 1) {
                        this.target.setNodeSize(this.target.getNodeCount(), args[0]);
                        break;
                    } else {
                        this.target.setNodeSize(args[0], args[1]);
                        break;
                    }
                case 54:
                    if (argCount == 1) {
                        this.target.setNodeFrame(this.target.getNodeCount(), (byte) args[0]);
                        break;
                    } else {
                        this.target.setNodeFrame(args[0], (byte) args[1]);
                        break;
                    }
                case 55:
                    if (argCount == 1) {
                        this.target.setNodeEnabled(this.target.getNodeCount(), args[0] == 1);
                        break;
                    } else {
                        this.target.setNodeEnabled(args[0], args[1] == 1);
                        break;
                    }
                case 56:
                    if (argCount == 1) {
                        this.target.setNodeFlag(this.target.getNodeCount(), args[0] == 1);
                        break;
                    } else {
                        this.target.setNodeFlag(args[0], args[1] == 1);
                        break;
                    }
                case 57:
                    if (argCount == 7) {
                        this.target.addNodeFull(args[0], args[1], args[2], (byte) args[3], args[4], args[5], args[6]);
                        break;
                    } else {
                        this.target.addNodeWithParam(args[0], args[1], args[2], (byte) args[3], args[4]);
                        break;
                    }
                case 59:
                    this.target.setSceneLimit(args[0]);
                    break;
                case 61:
                    this.target.pauseFun();
                    this.target.setSceneCounter(args[0], args[1]);
                    break;
                case 62:
                    this.target.advanceScene(args[0]);
                    break;
                case 63:
                    this.target.setNodeStatus(args[0]);
                    break;
                case 64:
                    this.target.setSceneActive(args[0] == 1);
                    break;
                case 65:
                    this.target.setNodeRange(args[0] == 1, args[1], args[2]);
                    break;
                case 66:
                    if (argCount == 1) {
                        this.target.setNodeAnim(this.target.getNodeCount(), (byte) args[0]);
                        break;
                    } else {
                        this.target.setNodeAnim(args[0], (byte) args[1]);
                        break;
                    }
                case 67:
                    this.target.setSceneSound(args[0] == 1);
                    break;
                case 68:
                    this.target.setSceneArgs(args[0], args[1]);
                    break;
                case 69:
                    GameCanvas.setLoopFlag(args[0] == 1);
                    break;
                case 70:
                    this.target.setSceneFlag(args[0] == 1);
                    break;
                case 71:
                    this.target.setScenePhase(args[0]);
                    break;
                case 73:
                    this.target.setSceneV(args[0] == 1);
                    break;
                case 74:
                    this.target.setSceneW(args[0] == 1);
                    break;
                case 75:
                    this.target.setSceneX(args[0] == 1);
                    break;
                case 76:
                    this.target.pauseFun();
                    this.target.setSceneMode5(args[0]);
                    break;
                case 77:
                    this.target.setNodeGroup(args[0], args[1]);
                    break;
                case 78:
                    this.target.setNodePair(args[0], args[1]);
                    break;
                case 79:
                    this.target.setNodeRect(args[0], args[1]);
                    break;
                case 80:
                    this.target.startSceneTimer(args[0] == 1);
                    break;
                case 81:
                    this.target.setSceneData(args[0]);
                    break;
                case 82:
                    this.target.setSceneCount(args[0]);
                    break;
                case 83:
                    GameCanvas.clearSceneFlag();
                    break;
                case 84:
                    GameCanvas.clearMusicFlag();
                    break;
                case 85:
                    this.target.resetScene();
                    this.target.pauseFun();
                    break;
                case 86:
                    this.target.setSceneTimer();
                    this.target.pauseFun();
                    break;
            }
        }
    }
}
