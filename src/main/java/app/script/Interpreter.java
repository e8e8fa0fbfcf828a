/*
 * Executes script bytecode for a GameCanvas, one tick per run() call. setData installs four
 * parallel arrays: jumps gives each block's start offset, and ops, opTypes and opValues hold the
 * instructions and their typed operands. enterBlock picks a block, and run then decodes and
 * executes instructions until one with a negative opcode byte has run or the block's end is
 * reached. Operands are either immediates or references into three tables: this instance's frame,
 * the shared registers and the shared vars. The needed call order is initArrays, the constructor,
 * setData, enterBlock, then repeated run calls.
 */
package app.script;

import app.text.BitOps;
import app.battle.GameCanvas;

public final class Interpreter {
    /**
     * Ten script variables, reached as table 2 by operand references. They are static and public,
     * so every interpreter and any outside code see the same values.
     */
    public static int[] vars;
    /**
     * Result slots, reached as table 1. In its short form each arithmetic or compare opcode writes
     * one fixed slot (opcode 10 writes slot 2, for example). Slot 24 holds the compare value for
     * opcode 38 and slot 25 the result of opcode 34.
     */
    private static int[] registers;
    /**
     * Static scratch buffers refilled for every decoded instruction: the operand value, its type
     * byte and, for table references, the slot index used to write a result back. Eight entries
     * cap an instruction at eight operands.
     */
    private static int[] args;
    private static byte[] argTypes;
    private static byte[] argIndexes;
    private static int argCount = 0;
    /**
     * Index 0 is this instance's frame, 1 the shared registers and 2 the shared vars. An operand
     * type byte of 0 to 2 selects one of these.
     */
    private int[][] tables;
    /**
     * Call depth. A push increments depth before storing, so callStack[0] is never written and 15
     * nested calls fit in 16 slots.
     */
    private int depth = 0;
    private int[] callStack;
    /**
     * frame[0] is the current block, frame[1] the loop counter, frame[2] the restart block used by
     * opcode 5 when it is not negative, and frame[3] the remaining idle ticks. Because this array
     * is table 0, scripts can also read and write these slots directly.
     */
    private int[] frame;
    private int pc;
    /**
     * Set by run() when pc reaches the start of the next block; ScriptLoader.step() checks it
     * after each run.
     */
    public boolean blockEnded;
    private GameCanvas target;
    /**
     * Block i occupies jumps[i] up to, but not including, jumps[i+1]. This array therefore needs
     * one more entry than the number of blocks.
     */
    private short[] jumps;
    /**
     * A non-zero ops byte starts an instruction, and each following zero byte marks another
     * operand slot of the same instruction.
     */
    private byte[] ops;
    private byte[] opTypes;
    private byte[] opValues;
    /**
     * Cleared after an instruction whose opcode byte is negative, which ends the current run()
     * call.
     */
    private boolean continuing;

    /**
     * Must run before any constructor call, because the constructor stores the current registers
     * and vars references in its tables. A later call gives the new arrays only to interpreters
     * built afterwards.
     */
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

    /**
     * The arrays are kept by reference. jumps must have an entry past the last block used.
     */
    public final void setData(int count, short[] jumps, byte[] ops, byte[] opTypes, byte[] opValues) {
        this.jumps = jumps;
        this.ops = ops;
        this.opTypes = opTypes;
        this.opValues = opValues;
    }

    /**
     * Starts block i at its first instruction with a zero loop counter, no restart target and an
     * empty call stack. frame[3] is left as it was, so a pending wait still delays the new block.
     */
    public final void enterBlock(int i) {
        this.frame[0] = i;
        this.pc = this.jumps[i];
        this.frame[1] = 0;
        this.frame[2] = -1;
        this.depth = 0;
    }

    /**
     * Each tick either spends one idle tick or runs instructions. The opcode and its first operand
     * share the index pc, and later operands follow at pc+1 and on.
     */
    public final void run() {
        // frame[3] holds a wait counter set by opcode 40
        if (this.frame[3] > 0) {
            this.frame[3]--;
            return;
        }
        this.continuing = true;
        while (this.continuing) {
            // Checked before each instruction, so a jump to the block end (opcode 2) takes effect
            // on the next pass. If that opcode also had its sign bit set, blockEnded only becomes
            // true on the next run() call.
            this.blockEnded = this.pc >= this.jumps[this.frame[0] + 1];
            if (this.blockEnded) {
                return;
            }
            byte opcode = this.ops[this.pc];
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
                        // Big-endian and cast to short, so the bytes 0x01,0x2C give 300 and
                        // 0xFF,0xFE give -2. Because i advances by two, the second byte's ops
                        // entry is never read as an opcode.
                        args[argCount] = (short) (((255 & this.opValues[i]) << 8) + (this.opValues[i + 1] & 255));
                        argTypes[argCount] = this.opTypes[i];
                        i += 2;
                        break;
                    case 80:
                        // Big-endian 32-bit value spread over four slots.
                        args[argCount] = ((255 & this.opValues[i]) << 24) + ((255 & this.opValues[i + 1]) << 16) + ((255 & this.opValues[i + 2]) << 8) + (this.opValues[i + 3] & 255);
                        argTypes[argCount] = this.opTypes[i];
                        i += 4;
                        break;
                    default:
                        // Reads the slot's current value, using the signed opValues byte as the
                        // index. argIndexes keeps that index so an opcode can write its result
                        // back to the same slot.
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
            this.continuing = opcode > 0;
            // The low seven bits choose the operation; the sign bit only decides whether to yield.
            // Opcodes with no case here just consume their operands.
            switch (opcode & 127) {
                // Debug print of the first operand as its table type and index. The two-operand
                // form prints only when the second operand is positive.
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
                    // Ends the block by moving pc to the next block's start offset.
                    this.pc = this.jumps[this.frame[0] + 1];
                    break;
                case 3:
                    // Push block index, return position and loop counter packed into one int
                    this.depth++;
                    // Packing only works if the block index and loop counter are below 256 and pc
                    // is below 65536. Example: block 5, pc 300 and counter 2 give 5 | 512 |
                    // 19660800 = 19661317, and case 4 splits this back into the same three values.
                    // The callee starts with a zero counter.
                    this.callStack[this.depth] = this.frame[0] | (this.pc << 16) | (this.frame[1] << 8);
                    this.frame[0] = args[0];
                    this.pc = this.jumps[args[0]];
                    this.frame[1] = 0;
                    break;
                case 4:
                    if (this.depth > 0) {
                        // Restores the caller's block, pc and loop counter. args[0] is added to
                        // the saved return position, so the caller can skip instructions after the
                        // call. At depth 0 a return does nothing.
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
                    // Restarts a block from its start, clearing calls and the loop counter. A
                    // target in frame[2] wins when it is 0 or more; otherwise the operand block is
                    // used. enterBlock resets frame[2] to -1, so a stored target is used only
                    // once.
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
                    // Loop end: decrements the counter and jumps back to the block-relative offset
                    // while the counter stays positive. Example: a counter of 3 set by opcode 6
                    // runs the body three times and falls through when the counter reaches 0. A
                    // counter of 1 or less runs the body once.
                    this.frame[1]--;
                    if (this.frame[1] > 0) {
                        this.pc = this.jumps[this.frame[0]] + args[0];
                        break;
                    } else {
                        break;
                    }
                case 9:
                    // Opcodes 9 to 31, except 21 and 22, share one form. With the shortest operand
                    // list the result goes to a fixed register slot; with one extra operand it
                    // goes to the slot that operand refers to. That last operand must be a table
                    // reference, because its type byte indexes tables and its stored index picks
                    // the slot.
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
                        // Integer division truncates toward zero; a zero divisor throws
                        // ArithmeticException out of run().
                        registers[5] = args[0] / args[1];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = args[0] / args[1];
                        break;
                    }
                case 14:
                    if (argCount == 2) {
                        // The result takes the sign of the dividend: -7 % 3 gives -1.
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
                        // Gives 1 when args[0] lies between args[1] and args[2], inclusive.
                        // Example: 5 with bounds 1 and 10 gives 1, and 11 gives 0.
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
                        // Min and max never write to an operand slot. A third operand is folded
                        // into the result, which always goes to registers[13] or registers[14].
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
                        // Clears in args[0] the bits that are set in args[1]: 12 and 5 give 8.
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
                        // Java uses only the low five bits of an int shift count, so a count of 33
                        // acts as 1. The same holds for opcode 29, whose shift keeps the sign.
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
                        // Extracts the 4-bit group numbered args[1], counting from the low end:
                        // 0x1234 with index 1 gives 3.
                        registers[22] = (args[0] >>> (args[1] << 2)) & 15;
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = (args[0] >>> (args[1] << 2)) & 15;
                        break;
                    }
                case 31:
                    if (argCount == 2) {
                        // Stores whatever BitOps.randomRange returns for the two operands as
                        // given.
                        registers[23] = BitOps.randomRange(args[0], args[1]);
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = BitOps.randomRange(args[0], args[1]);
                        break;
                    }
                case 32:
                    // Jumps to a block-relative offset: opcode 32 jumps when args[0] is 0 or
                    // negative, opcode 33 when it is positive.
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
                    // Selects args[1] when args[0] is positive, otherwise args[2].
                    registers[25] = args[0] > 0 ? args[1] : args[2];
                    break;
                case 35:
                    if (argCount == 2) {
                        // With two operands, the first is a reference whose slot receives args[1];
                        // that slot's current value is decoded but not used. With three operands
                        // the table number and slot are computed values, which lets scripts
                        // address slots indirectly.
                        this.tables[argTypes[0]][argIndexes[0]] = args[1];
                        break;
                    } else {
                        this.tables[args[0]][args[1]] = args[2];
                        break;
                    }
                case 36:
                    if (argCount == 2) {
                        // Indirect load: args[0] picks the table and args[1] the slot. The value
                        // goes to registers[0], or to the slot named by a third reference operand.
                        registers[0] = this.tables[args[0]][args[1]];
                        break;
                    } else {
                        this.tables[argTypes[2]][argIndexes[2]] = this.tables[args[0]][args[1]];
                        break;
                    }
                case 37:
                    // Sets the compare value used by opcode 38.
                    registers[24] = args[0];
                    break;
                case 38:
                    if (argCount == 2) {
                        // Two operands: jump when args[0] is below the compare value. Three
                        // operands: jump unless args[0] < compare value <= args[1]. With bounds 2
                        // and 5, a compare value of 4 falls through and 6 jumps.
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
                    // Sets idle ticks: the next args[0] run() calls return at once. In this call,
                    // execution still continues if the opcode byte is positive.
                    this.frame[3] = args[0];
                    break;
                case 42:
                    // From here on, opcodes call into the canvas. Several follow the call with
                    // target.pauseScript(), while opcode 61 pauses before starting the battle.
                    this.target.startTalk(args[0], args[1]);
                    this.target.pauseScript();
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
                            GameCanvas.showPrompt(args[1]);
                            this.target.pauseScript();
                            break;
                        case 2:
                            // The option list is every operand after the subcommand, so a menu
                            // holds at most seven entries.
                            int[] options = new int[argCount - 1];
                            for (int k = 0; k < options.length; k++) {
                                options[k] = args[k + 1];
                            }
                            this.target.showOptionMenu(options);
                            this.target.pauseScript();
                            break;
                    }
                    break;
                case 45:
                    this.target.startGuide(args[0]);
                    this.target.pauseScript();
                    break;
                case 46:
                    // The (byte) casts keep only the low eight bits of the operand.
                    this.target.changeMap(args[0], args[1], args[2], (byte) args[3]);
                    break;
                case 47:
                    this.target.pauseScript();
                    break;
                case 48:
                    this.target.spawnActor(args[0], args[1], args[2], (byte) args[3]);
                    break;
                case 49:
                    this.target.setLeader(args[0]);
                    break;
                case 50:
                    this.target.removeActor(args[0]);
                    break;
                case 51:
                    this.target.setWorldPaused(args[0] == 1);
                    break;
                case 52:
                    if (argCount == 1) {
                        // For opcodes 52 to 56 and 66, the one-operand form acts on the actor
                        // returned by target.leader(). The two-operand form acts on the actor
                        // named by args[0].
                        this.target.moveActorX(this.target.leader(), args[0]);
                        break;
                    } else {
                        this.target.moveActorX(args[0], args[1]);
                        break;
                    }
                case 53:
                    if (argCount == 1) {
                        this.target.moveActorY(this.target.leader(), args[0]);
                        break;
                    } else {
                        this.target.moveActorY(args[0], args[1]);
                        break;
                    }
                case 54:
                    if (argCount == 1) {
                        this.target.setActorDirection(this.target.leader(), (byte) args[0]);
                        break;
                    } else {
                        this.target.setActorDirection(args[0], (byte) args[1]);
                        break;
                    }
                case 55:
                    if (argCount == 1) {
                        this.target.setActorEnabled(this.target.leader(), args[0] == 1);
                        break;
                    } else {
                        this.target.setActorEnabled(args[0], args[1] == 1);
                        break;
                    }
                case 56:
                    if (argCount == 1) {
                        this.target.setActorVisible(this.target.leader(), args[0] == 1);
                        break;
                    } else {
                        this.target.setActorVisible(args[0], args[1] == 1);
                        break;
                    }
                case 57:
                    if (argCount == 7) {
                        // Seven operands call spawnTargetActor; any other count calls
                        // spawnTempActor with the first five operands.
                        this.target.spawnTargetActor(args[0], args[1], args[2], (byte) args[3], args[4], args[5], args[6]);
                        break;
                    } else {
                        this.target.spawnTempActor(args[0], args[1], args[2], (byte) args[3], args[4]);
                        break;
                    }
                case 59:
                    this.target.setExtraSlots(args[0]);
                    break;
                case 61:
                    this.target.pauseScript();
                    this.target.startBattle(args[0], args[1]);
                    break;
                case 62:
                    this.target.startStory(args[0]);
                    break;
                case 63:
                    this.target.startShake(args[0]);
                    break;
                case 64:
                    this.target.setFade(args[0] == 1);
                    break;
                case 65:
                    this.target.setViewOverride(args[0] == 1, args[1], args[2]);
                    break;
                case 66:
                    if (argCount == 1) {
                        this.target.setActorAnim(this.target.leader(), (byte) args[0]);
                        break;
                    } else {
                        this.target.setActorAnim(args[0], (byte) args[1]);
                        break;
                    }
                case 67:
                    this.target.setBubbleVisible(args[0] == 1);
                    break;
                case 68:
                    this.target.showNotice(args[0], args[1]);
                    break;
                case 69:
                    GameCanvas.setFullScreen(args[0] == 1);
                    break;
                case 70:
                    this.target.setFlood(args[0] == 1);
                    break;
                case 71:
                    this.target.setScenePhase(args[0]);
                    break;
                case 73:
                    this.target.setWhiteFlash(args[0] == 1);
                    break;
                case 74:
                    this.target.setEffectOn(args[0] == 1);
                    break;
                case 75:
                    this.target.setShowMiners(args[0] == 1);
                    break;
                case 76:
                    this.target.pauseScript();
                    this.target.waitForKey(args[0]);
                    break;
                case 77:
                    this.target.linkActor(args[0], args[1]);
                    break;
                case 78:
                    this.target.addItem(args[0], args[1]);
                    break;
                case 79:
                    this.target.removeItem(args[0], args[1]);
                    break;
                case 80:
                    this.target.showMenuOverlay(args[0] == 1);
                    break;
                case 81:
                    this.target.startScriptedMiniGame(args[0]);
                    break;
                case 82:
                    this.target.setBattleCursor(args[0]);
                    break;
                case 83:
                    GameCanvas.clearBattleTutorial();
                    break;
                case 84:
                    GameCanvas.resumeMiniGame();
                    break;
                case 85:
                    this.target.startLaunch();
                    this.target.pauseScript();
                    break;
                case 86:
                    this.target.startFlyAway();
                    this.target.pauseScript();
                    break;
            }
        }
    }
}
