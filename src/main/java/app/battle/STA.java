/*
 * Starts the game: the constructor publishes the MIDlet in a static field, and the first startApp
 * builds the BitOps canvas, shows it and runs it on its own thread.
 */
package app.battle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.text.BitOps;

// The MIDlet: shows the game's Canvas full screen and starts its loop
public final class STA extends MIDlet {
    public static STA instance;
    private BitOps canvas;

    public STA() {
        instance = this;
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new BitOps();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
            return;
        }
        // Resuming after a pause only shows the same canvas again, so no second loop thread
        // starts.
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
