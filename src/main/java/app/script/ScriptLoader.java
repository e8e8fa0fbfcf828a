/*
 * Reads a compiled script resource into arrays, builds an Interpreter over them and, while
 * running, advances it one tick per step() call. load() must come before setPosition(), and
 * resume() must be called before step() does anything. When a block runs to its end, the canvas's
 * stopScript() is called.
 */
package app.script;

import java.io.DataInputStream;

import app.core.res.ResourceSource;
import app.battle.GameCanvas;

public final class ScriptLoader {
    private Interpreter interpreter;
    private GameCanvas canvas;
    private ResourceSource resource;
    private boolean running = false;
    private int position = -1;
    private int count;
    private int length;
    private short[] offsets;
    private byte[] opcodes;
    private byte[] operandTypes;
    private byte[] operandValues;

    public ScriptLoader(GameCanvas canvas, ResourceSource resource) {
        this.canvas = canvas;
        this.interpreter = null;
        this.resource = resource;
    }

    /**
     * Records the block for getPosition() and starts it. An earlier load() is required to create
     * the interpreter.
     */
    public final void setPosition(int i) {
        this.position = i;
        this.interpreter.enterBlock(i);
    }

    public final int getPosition() {
        return this.position;
    }

    public final void resume() {
        this.running = true;
    }

    public final void pause() {
        this.running = false;
    }

    public final void step() {
        if (this.interpreter != null && this.running) {
            this.interpreter.run();
            if (this.interpreter.blockEnded) {
                this.canvas.stopScript();
            }
        }
    }

    /**
     * Stream layout: an unsigned short block count, then count+1 shorts of offsets whose last
     * entry is the total length, then length+1 opcode bytes, length type bytes and length value
     * bytes. Each call replaces the interpreter, dropping its frame and call state.
     */
    public final void load(int i) {
        DataInputStream in;
        try {
            in = this.resource.openStream(0);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            this.count = in.readUnsignedShort();
            this.offsets = new short[this.count + 1];
            for (int block = 0; block <= this.count; block++) {
                this.offsets[block] = in.readShort();
            }
            this.length = this.offsets[this.count];
            this.opcodes = new byte[this.length + 1];
            this.operandTypes = new byte[this.length];
            this.operandValues = new byte[this.length];
            in.readFully(this.opcodes);
            in.readFully(this.operandTypes);
            in.readFully(this.operandValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.resource.release();
        this.interpreter = new Interpreter(this.canvas);
        this.interpreter.setData(this.count, this.offsets, this.opcodes, this.operandTypes, this.operandValues);
    }
}
