package app.text;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import app.battle.GameCanvas;
import app.battle.STA;

// The phone's Canvas: runs the game loop and holds the frame's Graphics, the keys of the frame,
// the font, the drawing helpers, the random numbers and the save record.
public final class BitOps extends Canvas implements Runnable {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int fontHeight = font.getHeight();
    public static Graphics graphics;
    // Key pressed this frame, key held down, key released this frame; 268435455 = no key
    public static int pressedKey = 268435455;
    public static int heldKey = 268435455;
    public static int releasedKey = 268435455;
    // Frames the held key has been down
    public static int holdTime;
    /**
     * Drawing elsewhere uses the literal 176x220 rather than this field.
     */
    public static int screenWidth = 176;
    // Volume 0, 33, 67 or 100; 0 = sound off
    public static int soundGain = 67;
    public static GameCanvas game;
    private static int nextPressed = 268435455;
    private static int nextReleased = 268435455;
    private static boolean active = true;
    private static Random random = new Random();
    // Save record: bytes 0..8 settings, then the three game slots (field = offset << 4 | width)
    private static byte[] records = new byte[777];
    private int loadStage;

    public BitOps() {
        setFullScreenMode(true);
        game = new GameCanvas(this);
    }

    // Game loop: the loading stages first, then one screen update and one frame every 70 ms
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            step();
            repaint();
            serviceRepaints();
            // Each turn aims at 70 ms. The sleep is at least 10 ms even when step and paint
            // overran: a turn that took 65 ms sleeps 10 ms, not 5.
            long wait = 70 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
                // Interrupting the thread ends the game loop.
                return;
            }
        }
    }

    // One turn of the loop before its frame is drawn: a loading stage, or the screen change
    void step() {
        // There are 12 loading stages, one per loop turn, passed as 0, 10, .., 110. Only after the
        // last one is screen 100 set.
        if (this.loadStage < 12) {
            try {
                game.runLoadStage(this.loadStage * 10);
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.loadStage++;
            if (this.loadStage == 12) {
                GameCanvas.setScreen(100);
            }
            return;
        }
        game.updateScreen();
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setFont(font);
        // The full-screen clip is set again on every frame, so a clip narrowed while drawing never
        // carries over.
        g.setClip(0, 0, 176, 220);
        if (this.loadStage < 12) {
            clearScreen(0);
            g.setColor(16777215);
            g.drawRect(37, 150, 101, 6);
            // The bar grows 100/12 px per stage: 6 stages fill 50 px, and at most 91 px show while
            // loading.
            g.fillRect(38, 151, this.loadStage * 100 / 12, 5);
            return;
        }
        // Key events from the event thread are only stored in next*. Here they become this frame's
        // keys, so each press or release is seen for exactly one loop turn.
        pressedKey = nextPressed;
        nextPressed = 268435455;
        releasedKey = nextReleased;
        nextReleased = 268435455;
        game.drawScreen(g);
        if (heldKey != 268435455) {
            holdTime++;
        }
    }

    protected void keyPressed(int key) {
        nextPressed = key;
        heldKey = key;
        holdTime = 0;
    }

    protected void keyReleased(int key) {
        nextReleased = key;
        // Releasing a key other than the held one leaves heldKey and holdTime alone.
        if (heldKey == key) {
            heldKey = 268435455;
            holdTime = 0;
        }
    }

    // The phone hides the game (a call, a system screen): the music stops and comes back
    protected void hideNotify() {
        // While a system request is running, active is false and the sound is left alone.
        if (active) {
            GameCanvas.pauseSound();
        }
    }

    protected void showNotify() {
        if (active) {
            GameCanvas.restoreLoopSound();
        }
    }

    // Reads the save record; the activation stays recorded in the settings bytes
    public static void init() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                // At most 777 bytes are copied. A shorter record leaves the rest of the buffer as
                // it was.
                System.arraycopy(data, 0, records, 0, Math.min(data.length, records.length));
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // False while the game hands the phone to a system request (billing, browser, exit)
    public static void setActive(boolean on) {
        active = on;
    }

    public static void clearKeys() {
        pressedKey = 268435455;
        heldKey = 268435455;
        releasedKey = 268435455;
        nextPressed = 268435455;
        nextReleased = 268435455;
        holdTime = 0;
    }

    public static void exitApp() {
        STA.instance.notifyDestroyed();
    }

    public static void clearScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 220);
    }

    public static int nextIndex(int index, int count, boolean wrap) {
        // Examples: index 4 of 5 gives 0 with wrap and stays 4 without it.
        return index + 1 < count ? index + 1 : wrap ? 0 : count - 1;
    }

    public static int prevIndex(int index, int count, boolean wrap) {
        return index > 0 ? index - 1 : wrap ? count - 1 : 0;
    }

    // 0 .. n-1
    public static int random(int n) {
        // The sign bit is masked off so the remainder is never negative. n must be above 0.
        return (random.nextInt() & 0x7fffffff) % n;
    }

    // min .. max, both included
    public static int randomRange(int min, int max) {
        // With min 3 and max 5 the result is 3, 4 or 5.
        return min + random(max - min + 1);
    }

    // Blits the part (srcX, srcY, width, height) of an image at (x, y), top left
    public static void drawRegion(Image image, int x, int y, int srcX, int srcY, int width, int height) {
        // The copied part is trimmed to the image. A negative source corner or a part with nothing
        // left is skipped.
        int w = Math.min(width, image.getWidth() - srcX);
        int h = Math.min(height, image.getHeight() - srcY);
        if (w > 0 && h > 0 && srcX >= 0 && srcY >= 0) {
            // 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, 20);
        }
    }

    public static void drawTransformed(Image image, int x, int y, int anchor, int transform) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    // Upside down
    public static void drawFlipped(Image image, int x, int y, int anchor) {
        drawTransformed(image, x, y, anchor, Sprite.TRANS_MIRROR_ROT180);
    }

    // Left to right
    public static void drawMirrored(Image image, int x, int y, int anchor) {
        drawTransformed(image, x, y, anchor, Sprite.TRANS_MIRROR);
    }

    // field = byte offset << 4 | byte width; entry index sits at offset + index * width
    public static int readRecord(int field, int index) {
        int width = field & 15;
        // Example: field 49 is offset 3 and width 1, so index 0 reads records[3].
        int offset = (field >> 4) + index * width;
        // The first byte is sign-extended and the later bytes are not, so a 1-byte field holding
        // 0xFF reads as -1.
        int value = records[offset];
        for (int i = 1; i < width; i++) {
            value = (value << 8) | (records[offset + i] & 255);
        }
        return value;
    }

    public static void writeRecord(int value, int field, int index) {
        int width = field & 15;
        int offset = (field >> 4) + index * width;
        // The value is stored big-endian, low byte last. Bits above width * 8 are dropped.
        for (int i = width - 1; i >= 0; i--) {
            records[offset + i] = (byte) value;
            value >>= 8;
        }
    }

    // A settings value at index 0 of a field: the activation is recorded at 49 (paid) or 97 (free)
    public static void setRecord(byte value, int field) {
        writeRecord(value, field, 0);
    }

    public static void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() > 0) {
                // The whole buffer is always rewritten as record 1. The first save adds it
                // instead, so it can be read back by init().
                store.setRecord(1, records, 0, records.length);
            } else {
                store.addRecord(records, 0, records.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
