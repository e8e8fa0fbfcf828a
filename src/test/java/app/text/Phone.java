package app.text;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import app.battle.GameScreen;
import app.battle.STA;

// Test helper: the game on MicroEmulator's MIDP classes without a display. It starts the game as STA does,
// runs frames of the loop on an off-screen image and presses keys.
public final class Phone {
    private static boolean ready;
    public static BitOps canvas;
    public static Image screen;

    public static void setUp() throws Exception {
        // The emulator wiring is built once per JVM. Every call still installs a new STA as the
        // current MIDlet.
        if (!ready) {
            ready = true;
            final InputMethod input = new J2SEInputMethod();
            final DisplayComponent display = new NoUiDisplayComponent();
            final FontManager fonts = new J2SEFontManager();
            EmulatorContext context = new EmulatorContext() {
                private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return this.deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                public InputStream getResourceAsStream(String name) {
                    return Phone.class.getResourceAsStream(name);
                }

                // Every platform request is refused, so no page opens during tests.
                public boolean platformRequest(String url) {
                    return false;
                }
            };
            Common common = new Common(context);
            common.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            // Record stores live in memory only, so nothing persists between JVM runs.
            common.setRecordStoreManager(new MemoryRecordStoreManager());
        }
        MIDletBridge.setCurrentMIDlet(new STA());
    }

    // A new game on the phone: the MIDlet's Canvas after its loading stages
    public static BitOps start() throws Exception {
        setUp();
        set(BitOps.class, "records", new byte[777]);
        // records has just been replaced by a zeroed array, so no save from an earlier test
        // reaches this game.
        canvas = new BitOps();
        // The off-screen image is 176 by 220. Text widths in the tests, such as 166, are measured
        // against this screen.
        screen = Image.createImage(176, 220);
        BitOps.soundGain = 67;
        BitOps.setActive(true);
        BitOps.clearKeys();
        Dialog.clearResult();
        // A dialog left open by an earlier test would take the keys. Each round closes and paints,
        // and the loop gives up after 20 rounds.
        for (int i = 0; i < 20 && Dialog.isActive(); i++) {
            Dialog.close();
            Dialog.paint(screen.getGraphics());
        }
        // Twelve steps run the loading stages before the first painted frame.
        for (int stage = 0; stage < 12; stage++) {
            canvas.step();
        }
        frame();
        return canvas;
    }

    // One turn of the loop: the screen change, then the frame
    public static void frame() {
        canvas.step();
        Graphics g = screen.getGraphics();
        canvas.paint(g);
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    // A new game from the title menu, run until the world plays (GameScreen state 2) or 200 frames pass
    public static GameScreen newGame() throws Exception {
        start();
        // The same path as the title menu's first item: warning, cover, title menu, fire.
        press(-6);
        frame();
        press(53);
        frames(2);
        press(-5);
        GameScreen scene = (GameScreen) get(BitOps.game, "scene");
        // Returns the scene after 200 frames even if state never reached 2, so callers check the
        // state themselves.
        for (int i = 0; i < 200 && ((Integer) get(scene, "state")).intValue() != 2; i++) {
            frame();
        }
        return scene;
    }

    public static int state(GameScreen scene) throws Exception {
        return ((Integer) get(scene, "state")).intValue();
    }

    // Plays until the world waits for the player: no script, talk or dialog (the guide's arrows pressed)
    public static void settle(GameScreen scene) throws Exception {
        // Each press runs a frame, so this is up to 300 rounds of fire. Only state 4 also gets the
        // four arrows. Three frames follow so the world settles.
        for (int i = 0; i < 300 && (state(scene) != 2 || BitOps.game.scriptRunning || scene.talking || Dialog.isActive()); i++) {
            if (state(scene) == 4) {
                press(-1);
                press(-2);
                press(-3);
                press(-4);
            }
            press(-5);
        }
        frames(3);
    }

    // A private field of an object (a Class for a static one)
    public static Object get(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared by that exact class, not by its
        // superclasses.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target instanceof Class ? null : target, value);
    }

    // Whether the MIDlet told the phone that it quits
    public static boolean destroyed() throws Exception {
        // destroyed is read from MicroEmulator's MIDlet class, which declares it.
        java.lang.reflect.Field field = MIDlet.class.getDeclaredField("destroyed");
        field.setAccessible(true);
        return field.getBoolean(STA.instance);
    }

    // The phone hides the game and shows it again
    public static void hide() {
        canvas.hideNotify();
    }

    public static void show() {
        canvas.showNotify();
    }

    // Holds a key down for some frames
    public static void hold(int key, int n) {
        // The key is down for n frames, and one more frame runs after the release, so n + 1 frames
        // in all.
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frame();
    }

    // Presses and releases a key around one frame
    public static void press(int key) {
        // The release comes after the frame with no frame of its own, so the next frame sees no
        // key.
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
    }
}
