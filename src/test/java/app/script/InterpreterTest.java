/*
 * Builds bytecode in three parallel streams for opcodes, operand types and operand values, then
 * loads it into an Interpreter and calls run. op writes one position per operand, so an
 * instruction with n operands fills n positions. endBlock records where each next block starts.
 * load pads the table out to four block starts, adds one more opcode byte 2 with no operand bytes,
 * and enters block 0. Each test resets Interpreter's arrays first, since vars is static and would
 * carry values between tests.
 */
package app.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

// Runs hand-assembled blocks: a position holds (opcode, operand type, operand value); an opcode byte
// below zero ends the run after its instruction
public class InterpreterTest {
    private ByteArrayOutputStream ops = new ByteArrayOutputStream();
    private ByteArrayOutputStream types = new ByteArrayOutputStream();
    private ByteArrayOutputStream values = new ByteArrayOutputStream();
    /**
     * starts[0] stays 0, so block 0 begins at the first position.
     */
    private short[] starts = new short[4];
    private int block;

    @Before
    public void arrays() {
        Interpreter.initArrays();
    }

    // Operands: a literal, or {table, index} with table 1 registers, 2 vars
    private InterpreterTest op(int opcode, int[]... args) {
        for (int i = 0; i < args.length; i++) {
            // Only the first position carries the opcode; the following ones get 0.
            this.ops.write(i == 0 ? opcode : 0);
            // 48 marks a literal; otherwise the first number of the pair names the table.
            this.types.write(args[i].length == 1 ? 48 : args[i][0]);
            // write keeps the low 8 bits, so n(-9) is stored as 0xF7.
            this.values.write(args[i].length == 1 ? args[i][0] : args[i][1]);
        }
        return this;
    }

    private static int[] n(int value) {
        return new int[]{value};
    }

    private static int[] var(int index) {
        return new int[]{2, index};
    }

    private InterpreterTest endBlock() {
        this.block++;
        // The next block starts at the current size of the opcode stream.
        this.starts[this.block] = (short) this.ops.size();
        return this;
    }

    private Interpreter load() {
        // Blocks the test never ends all start at the end of the code.
        while (this.block < 3) {
            endBlock();
        }
        this.ops.write(2);
        Interpreter interpreter = new Interpreter(null);
        interpreter.setData(3, this.starts, this.ops.toByteArray(), this.types.toByteArray(), this.values.toByteArray());
        // Entering block 0 is required before run; setData alone does not choose a block.
        interpreter.enterBlock(0);
        return interpreter;
    }

    @Test
    public void arithmeticAndComparesWriteTheirRegisterOrTheNamedSlot() {
        // The asserts expect -9 and 2 to give -4, as Java division truncates toward zero, and 9
        // and 4 to give a remainder of 1.
        op(10, n(7), n(5)).op(11, n(7), n(5), var(0)).op(13, n(-9), n(2), var(1)).op(14, n(9), n(4), var(2))
                .op(17, n(3), n(2), var(3)).op(20, n(5), n(1), n(4), var(4)).op(21, n(4), n(-2), n(9)).op(30, n(0x34), n(1), var(5));
        Interpreter interpreter = load();
        interpreter.run();
        // blockEnded is true once the run has passed the last instruction of block 0.
        assertTrue(interpreter.blockEnded);
        assertEquals(2, Interpreter.vars[0]);
        assertEquals(-4, Interpreter.vars[1]);
        assertEquals(1, Interpreter.vars[2]);
        assertEquals(1, Interpreter.vars[3]);
        assertEquals(0, Interpreter.vars[4]);
        assertEquals(3, Interpreter.vars[5]);
    }

    @Test
    public void jumpsSkipWhatTheConditionSays() {
        // vars[0] = 1; if vars[0] > 0 jump over vars[1] = 5; if 0 <= 0 jump over vars[2] = 6; vars[3] = 7
        op(35, var(0), n(1)).op(33, var(0), n(6)).op(35, var(1), n(5)).op(32, n(0), n(10)).op(35, var(2), n(6)).op(35, var(3), n(7));
        load().run();
        // Both guarded stores were skipped, while the unguarded store to vars[3] ran.
        assertEquals(0, Interpreter.vars[1]);
        assertEquals(0, Interpreter.vars[2]);
        assertEquals(7, Interpreter.vars[3]);
    }

    @Test
    public void callsReturnAfterTheCallAndLoopsRepeat() {
        // block 0: loop 3 times { call block 1 }; vars[1] = 9   block 1: vars[0] += 1; return
        op(6, n(3)).op(3, n(1)).op(8, n(1)).op(35, var(1), n(9)).endBlock();
        // Adds 1 to vars[0] in place, then returns to the instruction after the call.
        op(10, var(0), n(1), var(0)).op(4, n(0));
        load().run();
        // Three calls from the loop give 3, and the store after the loop still runs.
        assertEquals(3, Interpreter.vars[0]);
        assertEquals(9, Interpreter.vars[1]);
    }

    @Test
    public void aWaitHoldsTheBlockForItsFrames() {
        // 128 sets the byte's top bit, making it negative, so every run stops after this wait
        // instruction.
        op(40 | 128, n(2)).op(35, var(0), n(4));
        Interpreter interpreter = load();
        interpreter.run();
        interpreter.run();
        interpreter.run();
        // A wait of 2 holds the block through three runs, and only the fourth run gets to store 4.
        assertEquals(0, Interpreter.vars[0]);
        interpreter.run();
        assertEquals(4, Interpreter.vars[0]);
    }
}
