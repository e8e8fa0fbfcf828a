package app.script;

import java.io.DataInputStream;

import app.core.res.ResourceSource;
import app.battle.GameCanvas;

public final class ScriptLoader {
    private Interpreter interpreter;
    private GameCanvas display;
    private ResourceSource resource;
    private boolean running = false;
    private int position = -1;
    private int count;
    private int length;
    private short[] offsets;
    private byte[] opcodes;
    private byte[] operandTypes;
    private byte[] operandValues;

    public ScriptLoader(GameCanvas display, ResourceSource resource) {
        this.display = display;
        this.interpreter = null;
        this.resource = resource;
    }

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
            if (this.interpreter.conditionMet) {
                this.display.stopScript();
            }
        }
    }

    public final void load(int i) {
        DataInputStream openStream;
        try {
            openStream = this.resource.openStream(0);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            this.count = openStream.readUnsignedShort();
            this.offsets = new short[this.count + 1];
            for (int i2 = 0; i2 <= this.count; i2++) {
                this.offsets[i2] = openStream.readShort();
            }
            this.length = this.offsets[this.count];
            this.opcodes = new byte[this.length + 1];
            this.operandTypes = new byte[this.length];
            this.operandValues = new byte[this.length];
            openStream.readFully(this.opcodes);
            openStream.readFully(this.operandTypes);
            openStream.readFully(this.operandValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.resource.release();
        ScriptLoader scriptLoader = this;
        scriptLoader.interpreter = new Interpreter(scriptLoader.display);
        this.interpreter.setData(this.count, this.offsets, this.opcodes, this.operandTypes, this.operandValues);
    }
}
