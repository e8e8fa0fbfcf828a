/*
 * Runs the app's screen state machine and holds static sound helpers that keep at most one
 * SoundPlayer alive at a time. Any code calls setScreen to queue a screen id in nextScreen.
 * updateScreen applies that queued switch, runs the exit and enter steps, and restarts the
 * transition effect. drawScreen then draws the current screen and reads BitOps.pressedKey, which
 * usually queues the next switch. After that it paints the effect and any Dialog, and steps the
 * script while one runs. runLoadStage builds the scene, the strings and the script loader in
 * stages. Most later methods are thin forwards into that scene and its world.
 */
package app.battle;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.boot.Preloader;
import app.core.res.Palette;
import app.core.res.ResourceSource;
import app.script.Interpreter;
import app.script.ScriptLoader;
import app.core.text.BillingRequest;
import app.text.BitOps;
import app.text.Dialog;
import app.text.ScrollText;
import app.core.text.SoundPlayer;

public final class GameCanvas {
    /**
     * Transition effect tied to this canvas. It is reset and restarted on every applied screen
     * switch and painted after each frame's screen drawing.
     */
    private ScreenEffect effect;
    private BitOps mainCanvas;
    private GameScreen scene;
    /**
     * Id of the screen drawn now. Values handled here are 0 (cover), 2 (main menu), 3 (help
     * pages), 6 (game), 8 (volume), 9 (records), 100 (emulator check), 101 (height tuning) and 120
     * to 125 (activation and exit screens).
     */
    public static int currentScreen;
    /**
     * Screen queued by setScreen. A value of -1 means no switch is pending, and updateScreen sets
     * it back to -1 once the switch is applied.
     */
    private static int nextScreen = -1;
    /**
     * Screen shown before the last switch. The volume and help screens return to it on the right
     * soft key, so they go back to wherever they were opened from.
     */
    public static int previousScreen = -1;
    public static int stateTimer;
    /**
     * Vertical bob, in pixels, for the help scroll arrows. bounceIndex runs 0 to 7 and is halved,
     * so each offset holds for two frames: 0, 0, 1, 1, 2, 2, 1, 1.
     */
    private static byte[] bounceOffsets = {0, 1, 2, 1};
    /**
     * Set once the main menu has been entered. The volume screen uses it to choose between
     * restarting the cover loop and asking the scene for its own music.
     */
    public static boolean coverShown;
    /**
     * Loop name saved by pauseSound so that restoreLoopSound can start the same loop again.
     */
    private static String curLoopSound = "";
    private static SoundPlayer soundPlayer;
    /**
     * Name of the loop that is playing now, or empty. It lets playLoopSound ignore a repeat
     * request for the same file instead of restarting it.
     */
    private static String curSoundFile = "";
    /**
     * When false at the moment a queued switch is applied, updateScreen swaps the ids but skips
     * the timer, key, effect and enter steps for that one switch. It then sets the flag back to
     * true. setScreen always sets it to true.
     */
    private static boolean pendingState = true;
    private int bounceIndex;
    private int helpPage;
    private int blinkIndex;
    /**
     * Highlighted main-menu entry, from 0 to 5.
     */
    private int selectedItem;
    /**
     * A menu confirm sets actionCode to 14 and raises actionPending. The same drawScreen call
     * consumes both a few lines later.
     */
    private int actionCode;
    /**
     * The main menu takes keys only when this is at least 12. It starts at 0 and is set to 13
     * after the first menu frame, so only the very first menu frame ignores input.
     */
    private int idleTicks;
    private boolean actionPending;
    /**
     * screenHeight, fontHeight, debugRow, stepSize and cursorBlink belong only to the tuning
     * screen 101.
     */
    private int screenHeight;
    private int fontHeight;
    private int debugRow;
    private int stepSize = 10;
    private int cursorBlink;
    public static int lastKey = 0;
    /**
     * Static table of Palette objects, each built from two int arrays. This class never reads it,
     * and it is public so other classes can index it.
     */
    public static Palette[] paletteSets = {new Palette(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
            new Palette(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
            new Palette(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
            new Palette(new int[]{10812, 4892}, new int[]{10812, 4892}),
            new Palette(new int[]{2204388, 7651829}, new int[]{15939859, 16748139}),
            new Palette(new int[]{8040393}, new int[]{16580352}),
            new Palette(new int[]{15247969, 14786386, 15181657, 14128713, 14260819, 13799234, 14525016, 13339461,
            13472837, 16102761},
            new int[]{8147631, 7882690, 8408519, 7421881, 7686331, 6961589, 8211647, 6831279, 7355569, 9198547}),
            new Palette(new int[]{15247969, 15181657, 14260819, 14786386, 14525016, 15512422, 14128713, 16102761,
            13799234, 16238457, 16300658, 13472837},
            new int[]{8147631, 7816628, 7225769, 7422128, 7620012, 8540344, 6961576, 8540863, 6632612, 9526977, 8870338,
            6895264, 8936374}),
            new Palette(new int[]{16238459, 13079124, 15181925, 12091732, 16765592},
            new int[]{9856448, 6768016, 8082861, 5981060, 10714573}),
            new Palette(new int[]{16238457, 15247969, 16300658, 16102761, 15512422},
            new int[]{9856448, 8147631, 9134272, 8279750, 8213695}),
            new Palette(new int[]{15247969, 16300658, 16102761, 16238457, 15512422},
            new int[]{8147631, 9134272, 9328588, 9856448, 9262532}),
            new Palette(new int[]{15247969, 16238457, 16300658, 16102761, 15512422, 15317621},
            new int[]{8147631, 10906071, 9134272, 8672948, 8998345, 10184395}),
            new Palette(new int[]{15247969}, new int[]{8147631}), new Palette(new int[]{16303993}, new int[]{9856448}),
            new Palette(new int[]{16238457, 10907207, 12351817, 16504971, 9855027, 15317621, 15512422, 15181657,
            15247969, 13405507, 14655829, 16300658, 14195024, 12683607, 13342044, 13411441},
            new int[]{9856448, 5455516, 5914544, 11762922, 4598925, 9263581, 9857243, 8408537, 8672474, 6896064,
            8014290, 9594089, 7620043, 6966453, 7623102, 8873407}),
            new Palette(new int[]{16238457, 15317621, 15051120, 16300658, 15512422, 13472853, 14525016, 15247969,
            12879701, 14260819, 16504971, 13146474, 16102761, 15181657, 13996870, 14786386},
            new int[]{9856448, 8740282, 7821751, 8609476, 8147133, 6636196, 7292337, 7687353, 6046621, 6832557,
            10318533, 7165088, 8345027, 7555001, 6436779, 7028917}),
            new Palette(new int[]{16759431, 14193253, 8871747, 16769208, 14195301, 6134302, 16296310, 9746462, 4408881,
            16238459, 7985438, 6639427, 5079307, 6641457, 8875843, 5522993, 12091732, 11958612, 15180133, 16298085,
            5525297, 9989972, 16759158, 16763015, 4286475, 3029791, 8873795, 11304241, 4408862, 5523011, 10970929},
            new int[]{7820203, 6110610, 4008283, 9532841, 6438290, 6884926, 7030694, 8260964, 3088173, 8473254, 9768016,
            3287619, 5833268, 3743044, 4729179, 2956856, 5386876, 5059450, 6700187, 7420839, 3350072, 4666470, 7751596,
            8475563, 4719403, 2560798, 4335963, 5249653, 3084845, 2960183, 4266866}),
            new Palette(new int[]{6641457, 3226910, 8873795, 4408881, 5522993, 5525297, 1979422, 14193253, 8871747,
            16759431, 7757635, 7759683, 16296310, 9746462, 10975537, 6134302, 4408862, 12091732, 16769208, 4404532,
            7985438, 1977137, 6639427, 12089684, 5079307, 1977118, 4286475, 3224625, 15180133, 9989972, 5523011},
            new int[]{3218748, 2363935, 3745872, 2694441, 2563378, 2956594, 2036243, 5192832, 3418192, 6770839, 3483718,
            3811398, 6047379, 7148129, 4267363, 5968446, 2626089, 4600429, 8482199, 2039848, 8393298, 1711378, 2959420,
            4338285, 4982581, 1643027, 4065067, 2039069, 5717129, 4076122, 2631730}),
            new Palette(new int[]{10973251, 6641457, 4408881, 5522993, 3226910, 15180133, 15247969, 5525297, 1979422,
            12091732, 1977137, 3224625, 14195301, 4286475, 6639427, 8871746, 6134302, 9989972, 5079307, 16759159,
            1977118, 8050718, 16761982, 5523011, 4406595, 7757635, 14193253, 8873795, 10975572, 7755569, 3224606},
            new int[]{5522043, 4140619, 8147631, 3549749, 3484735, 3021865, 3812415, 2562845, 6443144, 8020651, 2303258,
            2697256, 7692448, 4723769, 4078157, 4800101, 7153492, 5655666, 5904454, 9204414, 2169114, 9908080, 9729727,
            3749954, 3290421, 4734041, 7430304, 5127781, 6114941, 4206679, 9856448}),
            new Palette(new int[]{7099745, 16242587, 3352109, 12351817, 10844003, 15514738, 3820095, 16315824, 2963774},
            new int[]{4213585, 10188218, 1909542, 5453710, 5589884, 8738482, 3681836, 11765179, 2895650}),
            new Palette(new int[]{16242587, 10844003, 15514738, 7099745, 12351817, 3352109, 16315824, 2437926, 2963774,
            991761, 1912866, 5139588},
            new int[]{10715597, 5722761, 8806340, 4674906, 5258652, 2107178, 12554958, 2760480, 3290149, 1838093,
            2627864, 6581825}),
            new Palette(new int[]{16242587, 7296078, 12818284, 10844003, 14334328, 13349464, 7099745, 16315824,
            15514738}, new int[]{9597106, 3815504, 6573709, 5261175, 8148893, 7683986, 4016206, 11173811, 8147626})};
    /**
     * Activation offer text with the number 12 spliced into the middle. Screen 122 wraps it
     * through ScrollText.encodeWidths and draws it.
     */
    private String promoText = new StringBuffer().append("哆啦A梦2009年度电影同名手游火热上市，获得游戏完整版，只须激活费用").append(12).append("元，一次激活终身使用（需要使用CMWAP联网，如果您以前成功激活了本游戏，则本次激活不会收费）！").toString();
    /**
     * Image for screen 123. It is loaded the first time that screen is entered and dropped
     * whenever the main menu is entered.
     */
    private Image logoImage;
    /**
     * Read on screen 120 after a successful activation: 2 returns to the main menu, and any other
     * value resumes the game with scene state 2.
     */
    private static byte resumeTarget = -1;
    /**
     * Set to 1 after a paid activation is stored, and to 0 when an unactivated user is sent back
     * to the offer screen.
     */
    private static byte activationState = 0;
    /**
     * Line layout from ScrollText.encodeWidths, as read by drawWrappedText. Element 0 is the line
     * count, and element i+1 is the character length of line i.
     */
    private byte[] textLineInfo;
    /**
     * Frame counter for the dots on screen 121. It wraps at 30 and draws animTick/5 dots, so from
     * 0 to 5 dots.
     */
    private int animTick = 0;
    /**
     * Scroll offset of the offer text on screen 122. It is never above 0 and never below 180 -
     * lineCount*18.
     */
    private int scrollY = 0;
    /**
     * Set when the user confirms on screen 123. exitGame reads it to decide whether to destroy the
     * app after the platform request fails.
     */
    private boolean payConfirmed;
    /**
     * While true, screen 125 draws nothing and takes no keys.
     */
    private boolean exitDone;
    private ResourceSource scriptPack;
    private ScriptLoader scriptLoader;
    private int funCounter = 0;
    /**
     * While true, each drawScreen call ends with one scriptLoader.step.
     */
    public boolean scriptRunning = false;
    /**
     * Text lines for script dialogue and option menus. It is created on first use by loadTextTable
     * and refilled on each later call.
     */
    public ScrollText textTable;

    static {
        // Measures one glyph when the class loads. The width is discarded.
        BitOps.font.stringWidth("正");
    }

    /**
     * currentScreen starts at -1, which matches no screen case, so nothing screen-specific is
     * drawn until the first queued switch is applied.
     */
    public GameCanvas(BitOps canvas) {
        this.mainCanvas = canvas;
        currentScreen = -1;
        this.effect = new ScreenEffect(this);
    }

    // Detects emulators by probing for known classes and a fixed heap size.
    private static boolean isEmulator() {
        // Each check can only set detected to true. A lookup that throws ClassNotFoundException is
        // swallowed, and later checks run only while nothing has matched. The heap test needs
        // totalMemory to be exactly 8000000 bytes.
        boolean detected = false;
        try {
            if (Class.forName(new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116})) != null) {
                detected = true;
            }
        } catch (ClassNotFoundException e) {
        }
        try {
            if (!detected && Class.forName(new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114})) != null) {
                detected = true;
            }
        } catch (ClassNotFoundException e2) {
        }
        if (!detected && Runtime.getRuntime().totalMemory() == 8000000) {
            detected = true;
        }
        return detected;
    }

    private static void applySoundVolume() {
        // This is a no-op when no player exists, for example after stopSound or when sound is off.
        if (soundPlayer != null) {
            soundPlayer.applyVolume();
        }
    }

    public static void playLoopSound(String file) {
        // The method does nothing when the gain is 0, the name is null or empty, or the same file
        // already loops. Because of that, calling it every time a screen is entered does not
        // restart the music.
        if (BitOps.soundGain != 0 && file != null && !file.equals("") && !curSoundFile.equals(file)) {
            stopSound();
            try {
                SoundPlayer player = new SoundPlayer(file);
                soundPlayer = player;
                // curSoundFile is set only after prepare succeeds. A failed prepare leaves it
                // empty, so the next request for the same file tries again. Exceptions are
                // swallowed, and soundPlayer keeps the new player either way.
                if (player.prepare()) {
                    player.player.setLoopCount(10000);
                    player.player.start();
                    curSoundFile = file;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * One-shot playback stops any loop first. stopSound empties curSoundFile, so the next
     * playLoopSound call always starts its file, even the one that had been looping.
     */
    public static void playOnceSound(String file) {
        if (BitOps.soundGain != 0) {
            stopSound();
            try {
                soundPlayer = new SoundPlayer(file);
                if (soundPlayer.prepare()) {
                    soundPlayer.play();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Close failures are ignored. The player reference and the loop name are cleared even when no
     * player existed.
     */
    private static void stopSound() {
        if (soundPlayer != null) {
            try {
                soundPlayer.close();
            } catch (Exception e) {
            }
            soundPlayer = null;
        }
        curSoundFile = "";
    }

    /**
     * The stage is chosen by code/10, so codes 0 to 9 build the scene and codes 40 to 49 open the
     * script pack. Codes whose tenth falls on 5, 6, 7, 9, 10 or 12 and above do nothing. scene
     * exists only after stage 0 and scriptLoader only after stage 4. Methods that use them without
     * a null check need those stages to have run.
     */
    public final void runLoadStage(int code) throws IOException {
        switch (code / 10) {
            case 0:
                this.scene = new GameScreen(this);
                return;
            case 1:
                Preloader.load();
                BitOps.init();
                return;
            case 2:
                Strings.loadPart(0);
                return;
            case 3:
                Dialog.reset();
                return;
            case 4:
                Interpreter.initArrays();
                // The script pack is opened before the ScriptLoader that reads it is built. Script
                // 0 is then loaded right away.
                this.scriptPack = new ResourceSource("script", 1, 1);
                this.scriptPack.open();
                this.scriptLoader = new ScriptLoader(this, this.scriptPack);
                this.scriptLoader.load(0);
                return;
            case 8:
                Strings.loadPart(1);
                return;
            case 11:
                Strings.loadPart(2);
                return;
            default:
                return;
        }
    }

    /**
     * Replays the name saved by pauseSound. When that name is empty, playLoopSound ignores the
     * call.
     */
    public static void restoreLoopSound() {
        playLoopSound(curLoopSound);
    }

    public static void pauseSound() {
        // The name must be copied before stopSound runs, because stopSound empties curSoundFile.
        curLoopSound = curSoundFile;
        stopSound();
    }

    /**
     * Maps a key code to a small index. '0' to '9' (48 to 57) give 0 to 9, '*' (42) gives 10 and
     * '#' (35) gives 11, and the negative codes -7 to -1 map to 12 to 18 in the order shown. For
     * example, -5 gives 14. Any other code gives -1.
     */
    public static int keyToDigit(int key) {
        if (key >= 48 && key <= 57) {
            return key - 48;
        }
        switch (key) {
            case -7:
                return 13;
            case -6:
                return 12;
            case -5:
                return 14;
            case -4:
                return 16;
            case -3:
                return 15;
            case -2:
                return 18;
            case -1:
                return 17;
            case 35:
                return 11;
            case 42:
                return 10;
            default:
                return -1;
        }
    }

    public final void updateScreen() {
        // A queued switch is applied once. previousScreen must be saved before currentScreen is
        // overwritten, and nextScreen is cleared so the switch is not applied again on the next
        // call.
        if (nextScreen >= 0) {
            previousScreen = currentScreen;
            currentScreen = nextScreen;
            nextScreen = -1;
            if (!pendingState) {
                pendingState = true;
                return;
            }
            stateTimer = 0;
            // Clearing keys stops the key press that caused the switch from also being read by the
            // new screen on its first frame.
            BitOps.clearKeys();
            this.effect.reset();
            // Exit steps chosen by the screen being left. Leaving the cover only clears keys,
            // which the line above has already done.
            switch (previousScreen) {
                case 0:
                    BitOps.clearKeys();
                    break;
            }
            switch (currentScreen) {
                case 2:
                    this.payConfirmed = false;
                    this.logoImage = null;
                    break;
                case 120:
                    this.textLineInfo = ScrollText.encodeWidths(((BillingRequest) null).getMessage(), 166, 6);
                    break;
                case 121:
                    ((BillingRequest) null).clear();
                    ((BillingRequest) null).setParam("sender", "202");
                    ((BillingRequest) null).setParam("cpId", "CP_ID_PLACEHOLDER");
                    ((BillingRequest) null).setParam("cpServiceId", "SERVICE_ID_PLACEHOLDER");
                    ((BillingRequest) null).setParam("channelId", "1000");
                    ((BillingRequest) null).send();
                    // Restarts the dot animation of the activation progress screen from zero dots.
                    this.animTick = 0;
                    break;
                case 122:
                    this.textLineInfo = ScrollText.encodeWidths(this.promoText, 166, 6);
                    break;
                case 123:
                    // The logo is loaded only once. If loading throws, logoImage stays null and
                    // screen 123 draws its text without the image.
                    if (this.logoImage == null) {
                        try {
                            this.logoImage = Image.createImage("/logo2/last.png");
                            break;
                        } catch (Exception e) {
                            break;
                        }
                    }
                    break;
                case 125:
                    // Entering 125 deactivates BitOps, silences sound and starts the exit flow at
                    // once. Screen 125 itself only draws while exitDone is false.
                    BitOps.setActive(false);
                    stopSound();
                    exitGame();
                    break;
            }
            // Enter steps that load strings and start music. They run after the first switch so
            // every enter step for a screen finishes before the effect starts.
            switch (currentScreen) {
                case 0:
                    playLoopSound("cover");
                    break;
                case 2:
                    Strings.prepareMenu();
                    coverShown = true;
                    playLoopSound("cover");
                    break;
                case 3:
                    this.helpPage = 0;
                    break;
                case 6:
                    // Game strings are loaded first, and then the menu image set is released to
                    // free memory for the game.
                    Strings.prepareGame();
                    Strings.images.release();
                    break;
            }
            this.effect.start();
        }
    }

    /**
     * Only queues the switch, which takes effect at the next updateScreen. If this is called
     * several times before then, the last screen id wins.
     */
    public static void setScreen(int screen) {
        pendingState = true;
        nextScreen = screen;
    }

    public static void drawLeftSoftKey(Graphics graphics, int x, int y, int anchor) {
        // getImage is called for its effect on Strings.images.image, which the next line draws. x,
        // y and anchor are ignored, and the key is always drawn at (13, 216) with BOTTOM|LEFT
        // (36).
        Strings.images.getImage(47);
        graphics.drawImage(Strings.images.image, 13, 216, 36);
    }

    public static void drawRightSoftKey(Graphics graphics, int x, int y, int anchor) {
        // Uses the same load-then-read pattern as the left key. The image is anchored BOTTOM|RIGHT
        // (40) at the given point, and the anchor argument is ignored.
        Strings.images.getImage(65);
        graphics.drawImage(Strings.images.image, x, y, 40);
    }

    private static void drawCenterButton(Graphics graphics) {
        // Draws the right soft key image at a fixed spot, (151, 200), with its bottom-right corner
        // there.
        drawRightSoftKey(graphics, 151, 200, 40);
    }

    public static void drawBottomIcon(Graphics graphics) {
        graphics.drawImage(Strings.images.getImage(97), 175, 219, 40);
    }

    public static void drawLeftText(String text, int color) {
        BitOps.graphics.setColor(color);
        // Soft key labels sit at y 201. The left label is TOP|LEFT at x 6, and the right one is
        // TOP|RIGHT at x 170 on the 176-wide screen.
        BitOps.graphics.drawString(text, 6, 201, 20);
    }

    public static void drawRightText(String text, int color) {
        BitOps.graphics.setColor(color);
        BitOps.graphics.drawString(text, 170, 201, 24);
    }

    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int textColor, int shadowColor) {
        // Four shadow copies are drawn one pixel left, right, up and down, and then the text on
        // top. The x and anchor arguments are ignored, and the text is always centred at x 88 with
        // TOP|HCENTER.
        g.setColor(shadowColor);
        g.drawString(text, 87, y, 17);
        g.drawString(text, 89, y, 17);
        g.drawString(text, 88, y - 1, 17);
        g.drawString(text, 88, y + 1, 17);
        g.setColor(textColor);
        g.drawString(text, 88, y, 17);
    }

    public static void drawImageRegion(Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
        int drawX = x;
        int drawY = y;
        // Converts the anchor bits into a top-left corner. For example, anchor 3 (HCENTER|VCENTER)
        // with x 88, y 110 and a 20x10 region gives (78, 105).
        if ((anchor & 8) == 8) {
            drawX = x - width;
        }
        if ((anchor & 32) == 32) {
            drawY = y - height;
        }
        if ((anchor & 1) == 1) {
            drawX -= width >> 1;
        }
        if ((anchor & 2) == 2) {
            drawY -= height >> 1;
        }
        // Clips to the target rectangle and draws the whole image shifted by (srcX, srcY), so that
        // only the wanted region shows. The clip is then reset to the full 176x220 screen.
        BitOps.graphics.setClip(drawX, drawY, width, height);
        BitOps.graphics.drawImage(image, drawX - srcX, drawY - srcY, 20);
        BitOps.graphics.setClip(0, 0, 176, 220);
    }

    /**
     * src is a strip of the digits 0 to 9, each charWidth wide. The method draws nothing when src
     * is null.
     */
    public static void drawNumber(Graphics g, Image src, int charWidth, int value, int minWidth, int x, int y, int anchor) {
        if (src == null) {
            return;
        }
        // value must be non-negative, because each character is later parsed as a digit.
        String str = new StringBuffer().append(value).append("").toString();
        int digits = str.length();
        // Left-pads with zeros. For example, value 7 with minWidth 3 becomes "007" and is
        // 3*charWidth wide, while a longer number keeps all its digits.
        if (digits < minWidth) {
            for (int i = 0; i < minWidth - digits; i++) {
                str = new StringBuffer().append("0").append(str).toString();
            }
            digits = minWidth;
        }
        int totalWidth = digits * charWidth;
        int height = src.getHeight();
        int drawX = x;
        int drawY = y;
        if ((anchor & 1) == 1) {
            drawX = x - (totalWidth / 2);
        } else if ((anchor & 8) == 8) {
            drawX = x - totalWidth;
        }
        if ((anchor & 2) == 2) {
            drawY = y - (height / 2);
        } else if ((anchor & 32) == 32) {
            drawY = y - height;
        }
        for (int i2 = 0; i2 < digits; i2++) {
            // Each digit d is cut from x offset d*charWidth in the strip and placed charWidth
            // apart.
            BitOps.drawRegion(src, drawX + (i2 * charWidth), drawY, Integer.parseInt(str.substring(i2, Math.min(i2 + 1, digits))) * charWidth, 0, charWidth, height);
        }
    }

    /**
     * tiles holds the four corner pieces, each a quarter of the image. Flat rectangles of
     * fillColor fill the middle and the four edge strips, optional border strips of borderWidth
     * run along the edges, and the corners are drawn last on top. For example, with a 16x16 tile
     * and a 100x60 frame, the centre fill is 84x44 at (x+8, y+8).
     */
    private static void drawFrame(Graphics g, Image tiles, int x, int y, int width, int height, int fillColor, boolean hasBorder, int borderWidth, int borderColor) {
        int tileW = tiles.getWidth();
        int tileH = tiles.getHeight();
        g.setColor(fillColor);
        g.fillRect(x + (tileW / 2), y + (tileH / 2), width - tileW, height - tileH);
        g.fillRect(x, y + (tileH / 2), tileW / 2, height - tileH);
        g.fillRect(x + width - (tileW / 2), y + (tileH / 2), tileW / 2, height - tileH);
        g.fillRect(x + (tileW / 2), y, width - tileW, tileH / 2);
        g.fillRect(x + (tileW / 2), (y + height) - (tileH / 2), width - tileW, tileH / 2);
        if (hasBorder) {
            g.setColor(borderColor);
            g.fillRect(x + (tileW / 2), y, width - tileW, borderWidth);
            g.fillRect(x + (tileW / 2), (y + height) - borderWidth, width - tileW, borderWidth);
            g.fillRect(x, y + (tileH / 2), borderWidth, height - tileH);
            g.fillRect((x + width) - borderWidth, y + (tileH / 2), borderWidth, height - tileH);
        }
        BitOps.drawRegion(tiles, x, y, 0, 0, tileW / 2, tileH / 2);
        BitOps.drawRegion(tiles, (x + width) - (tileW / 2), y, tileW / 2, 0, tileW / 2, tileH / 2);
        BitOps.drawRegion(tiles, x, (y + height) - (tileH / 2), 0, tileH / 2, tileW / 2, tileH / 2);
        BitOps.drawRegion(tiles, (x + width) - (tileW / 2), (y + height) - (tileH / 2), tileW / 2, tileH / 2, tileW / 2, tileH / 2);
    }

    /**
     * Three frame styles, each using its own corner image. Style 0 adds a 2-pixel border, and any
     * other type draws nothing.
     */
    public static void drawMenuItem(Graphics g, int type, int x, int y, int width, int height) {
        switch (type) {
            case 0:
                drawFrame(g, Strings.images.getImage(6), x, y, width, height, 16777215, true, 2, 697035);
                return;
            case 1:
                drawFrame(g, Strings.images.getImage(7), x, y, width, height, 10611454, false, 0, 0);
                return;
            case 2:
                drawFrame(g, Strings.images.getImage(8), x, y, width, height, 13826302, false, 0, 0);
                return;
            default:
                return;
        }
    }

    public final void drawScreen(Graphics graphics) {
        // The emulator check runs on every frame of screen 100. When it finds nothing, neither
        // screen switch below matches 100.
        if (currentScreen == 100 && isEmulator()) {
            BitOps.clearScreen(0);
            BitOps.graphics.setColor(16777215);
            BitOps.graphics.drawString("禁止使用模拟器！", 88, 101, 17);
            drawLeftText("试玩", 16777215);
            drawRightText("退出", 16777215);
            // -7 pairs with the right label and quits. -6 pairs with the left label, turns sound
            // off and goes to the cover.
            switch (BitOps.pressedKey) {
                case -7:
                    BitOps.exitApp();
                    return;
                case -6:
                    BitOps.soundGain = 0;
                    setScreen(0);
                    return;
                default:
                    return;
            }
        }
        Graphics g = graphics;
        // The first switch handles the activation and exit screens 120 to 125, and the second
        // handles the regular screens. Their id sets do not overlap, so at most one of them draws
        // in a frame.
        switch (currentScreen) {
            case 120:
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.setColor(16777215);
                drawWrappedText(g, ((BillingRequest) null).getMessage(), 88, 90, 17, 16777215, this.textLineInfo);
                if (BillingRequest.activated) {
                    drawLeftText("继续", 16777215);
                } else {
                    drawLeftText("返回", 16777215);
                    drawRightText("退出", 16777215);
                }
                switch (BitOps.pressedKey) {
                    case -7:
                        if (!BillingRequest.activated) {
                            BitOps.exitApp();
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Activation stores a flag of 1 in record 97 for a free activation or in
                        // record 49 for a paid one. It saves the records and reactivates BitOps.
                        // The game screen tests these same two records.
                        if (BillingRequest.activated) {
                            if (((BillingRequest) null).freeActivation) {
                                BitOps.setRecord((byte) 1, 97);
                                BitOps.saveRecords();
                            } else {
                                activationState = 1;
                                BitOps.setRecord((byte) 1, 49);
                                BitOps.saveRecords();
                            }
                            BitOps.setActive(true);
                            if (resumeTarget == 2) {
                                setScreen(2);
                                break;
                            }
                            setScreen(6);
                            this.scene.setState(2);
                            break;
                        }
                        // Without activation, every confirm key sends the user back to the offer
                        // screen.
                        activationState = 0;
                        setScreen(122);
                        break;
                    default:
                        break;
                }
                break;
            case 121:
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.setColor(16777215);
                int textH = BitOps.fontHeight;
                int yPos = 110 - textH;
                g.drawString("激活中", 88, yPos, 17);
                this.animTick++;
                this.animTick %= 30;
                // For example, with animTick at 17 there are 3 dots, at x 71, 79 and 87, each 2x2
                // and 5 pixels below the label.
                for (int i = 0; i < this.animTick / 5; i++) {
                    g.fillRect(71 + (i << 3), (textH + yPos) + 5, 2, 2);
                }
                break;
            case 122:
                byte lineCount = this.textLineInfo[0];
                // The text scrolls when (lines+1)*18 is more than 220. For example, 10 lines need
                // 198 and are centred, while 12 lines need 234 and scroll.
                int totalHeight = (lineCount + 1) * 18;
                boolean scrollable = totalHeight > 220;
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.setColor(16777215);
                if (!scrollable) {
                    drawWrappedText(g, this.promoText, 88, 110 - ((lineCount / 2) * 18), 17, 16777215, this.textLineInfo);
                } else {
                    // The scrolling view is clipped to the 180-pixel band from y 18 to 198. Arrows
                    // appear at the top when scrolled down and at the bottom while more text lies
                    // below.
                    g.setClip(0, 18, 176, 180);
                    drawWrappedText(g, this.promoText, 88, 18 + this.scrollY, 17, 16777215, this.textLineInfo);
                    g.setClip(0, 0, 176, 220);
                    if (this.scrollY < 0) {
                        g.fillTriangle(88, 2, 82, 6, 94, 6);
                    }
                    if (this.scrollY > 180 - (lineCount * 18)) {
                        g.fillTriangle(88, 218, 82, 214, 94, 214);
                    }
                }
                drawLeftText("激活", 16777215);
                drawRightText("退出", 16777215);
                switch (BitOps.pressedKey) {
                    case -7:
                        BitOps.exitApp();
                        break;
                    case -6:
                        // The left key deactivates BitOps and moves to 121. Entering 121 sends the
                        // billing request.
                        BitOps.setActive(false);
                        setScreen(121);
                        break;
                    case -2:
                    case 56:
                        this.scrollY -= 18;
                        // Each step moves 18 pixels. For example, 12 lines give a floor of 180 -
                        // 216 = -36, so the text scrolls two steps down and back up to 0.
                        if (this.scrollY < 180 - (lineCount * 18)) {
                            this.scrollY = 180 - (lineCount * 18);
                        }
                        break;
                    case -1:
                    case 50:
                        this.scrollY += 18;
                        if (this.scrollY > 0) {
                            this.scrollY = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 123:
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                if (this.logoImage != null) {
                    g.drawImage(this.logoImage, 88, 110, 3);
                }
                g.setColor(16777215);
                String line2 = "更多精彩游戏";
                String line3 = "尽在游戏频道";
                g.drawString("wap.games.example", 88, 111, 17);
                g.drawString(line3, 88, 83, 17);
                g.drawString(line2, 88, 65, 17);
                drawLeftText("确认", 16777215);
                drawRightText("退出", 16777215);
                switch (BitOps.pressedKey) {
                    case -7:
                        BitOps.exitApp();
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirming here records payConfirmed before the exit screen runs
                        // exitGame, so the app is destroyed even if opening the web page fails.
                        this.payConfirmed = true;
                        setScreen(125);
                        break;
                    default:
                        break;
                }
                break;
            case 124:
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
                g.setColor(16777215);
                g.drawString("确认退出？", 88, 101, 17);
                drawLeftText("是", 16777215);
                drawRightText("否", 16777215);
                // The right key returns to the main menu, and the confirm keys go on to screen
                // 123.
                switch (BitOps.pressedKey) {
                    case -7:
                        setScreen(2);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        setScreen(123);
                        break;
                    default:
                        break;
                }
                break;
            case 125:
                if (!this.exitDone) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 220);
                    g.setColor(16777215);
                    g.drawString("按任意键返回", 88, 110, 17);
                    // Any pressed key other than the value 268435455 counts as a press. It
                    // reactivates BitOps and returns to the main menu.
                    if (BitOps.pressedKey != 268435455) {
                        BitOps.setActive(true);
                        setScreen(2);
                    }
                }
                break;
            default:
                break;
        }
        switch (currentScreen) {
            case 0:
                // Any key queues the menu, but the cover is still drawn on this frame.
                if (BitOps.pressedKey != 268435455) {
                    setScreen(2);
                }
                BitOps.graphics.setColor(16777215);
                BitOps.graphics.fillRect(0, 0, 176, 220);
                Graphics g2 = BitOps.graphics;
                g2.setColor(99516);
                g2.fillRect(0, 0, 176, 220);
                g2.drawImage(Strings.coverImages.getImage(0), 88, 220, 33);
                if (currentScreen == 0) {
                    // blinkIndex cycles 0 to 6, so the prompt shows for 4 frames and hides for 3.
                    if (this.blinkIndex < 4) {
                        drawOutlinedText(g2, "按任意键开始", 88, 40, 17, 16777215, 24419);
                    }
                    this.blinkIndex++;
                    this.blinkIndex %= 7;
                }
                break;
            case 2:
                Graphics g3 = graphics;
                // While a Dialog is open the menu takes no keys. A confirmed quit dialog clears
                // its result, queues screen 123 and stops sound.
                if (Dialog.isActive()) {
                    if (Dialog.isConfirmed()) {
                        Dialog.clearResult();
                        setScreen(123);
                        stopSound();
                    }
                } else if (this.idleTicks >= 12) {
                    switch (BitOps.pressedKey) {
                        case -6:
                        case -5:
                        case 53:
                            if (!this.actionPending) {
                                this.actionCode = 14;
                                this.actionPending = true;
                                break;
                            }
                            break;
                        case -2:
                        case 56:
                            this.selectedItem = BitOps.nextIndex(this.selectedItem, 6, true);
                            break;
                        case -1:
                        case 50:
                            this.selectedItem = BitOps.prevIndex(this.selectedItem, 6, true);
                            break;
                    }
                }
                // A pending confirm is handled in the same frame it was raised, based on the
                // highlighted entry. Entry 5 only opens the quit dialog, and the answer is read by
                // the Dialog branch above on a later frame.
                if (this.actionPending && this.actionCode == 14) {
                    switch (this.selectedItem) {
                        case 0:
                            this.scene.newGame();
                            setScreen(6);
                            this.scene.setState(1);
                            break;
                        case 1:
                            setScreen(9);
                            this.scene.saving = false;
                            break;
                        case 2:
                            setScreen(125);
                            break;
                        case 3:
                            setScreen(8);
                            break;
                        case 4:
                            setScreen(3);
                            break;
                        case 5:
                            Dialog.showYesNo("是否退出？", "是", "否");
                            break;
                    }
                    this.actionPending = false;
                }
                BitOps.clearScreen(0);
                // Centres six lines spaced by fontHeight+3. The block is 6*fontHeight + 15 high,
                // which counts five 3-pixel gaps with 3 to spare. For example, a font height of 16
                // gives startY 54.
                int startY = (220 - ((BitOps.fontHeight * 6) + 15)) / 2;
                this.idleTicks = 13;
                for (int i2 = 0; i2 < 6; i2++) {
                    // The selected entry uses the brighter colours. Entry 2 has its own colour
                    // pair in both states.
                    int textColor = this.selectedItem == i2 ? i2 == 2 ? 15931159 : 16773994 : i2 == 2 ? 16730374 : 7075069;
                    int shadowColor = this.selectedItem == i2 ? i2 == 2 ? 6750722 : 3095814 : i2 == 2 ? 8074247 : 1085861;
                    drawOutlinedText(g3, Strings.menuItems[i2], 88, startY + (i2 * (BitOps.fontHeight + 3)), 17, textColor, shadowColor);
                }
                break;
            case 3:
                drawPageSelector(graphics);
                break;
            case 6:
                // The trial ends at mission 74 unless the activation is recorded
                if (Interpreter.vars[7] >= 74 && BitOps.readRecord(49, 0) == 0 && BitOps.readRecord(97, 0) == 0) {
                    // Screen 122 is the activation offer. Storing a flag in record 49 or 97 on
                    // screen 120 is what lets play go past this point.
                    setScreen(122);
                }
                // The scene takes input, then updates, then paints, so each frame shows the state
                // after this frame's key.
                this.scene.keyPressed();
                this.scene.update();
                this.scene.paint(graphics);
                break;
            case 8:
                Graphics g4 = graphics;
                drawBackground(g4);
                drawHorizontalBar(50, 10, 77);
                g4.drawImage(Strings.images.getImage(85), 88, 15, 17);
                drawCenterButton(g4);
                // soundGain/33 always lands in 0 to 3. Going up, the steps are 0, 33, 66 and then
                // 100, because 99 is over 67 and is raised to 100. Going down from 100, they are
                // 67, 34 and then 0, because 1 is under 33. So the labels and arrows index from 0
                // to 3.
                int barLevel = BitOps.soundGain / 33;
                drawOutlinedText(g4, Strings.volumeLabels[barLevel], 88, 110 - (BitOps.fontHeight / 2), 17, 16772409, 36541);
                if (barLevel > 0) {
                    drawIconAt(g4, 58, 110, 3, 2);
                }
                if (barLevel < 3) {
                    drawIconAt(g4, 118, 110, 3, 3);
                }
                switch (BitOps.pressedKey) {
                    case -7:
                        setScreen(previousScreen);
                        break;
                    case -4:
                    case 54:
                        // Raising the volume also restarts music. The cover loop plays if the menu
                        // has been shown, and otherwise the scene's background music.
                        BitOps.soundGain += 33;
                        if (BitOps.soundGain > 67) {
                            BitOps.soundGain = 100;
                        }
                        applySoundVolume();
                        if (coverShown) {
                            playLoopSound("cover");
                        } else {
                            this.scene.playBackgroundMusic();
                        }
                        break;
                    case -3:
                    case 52:
                        BitOps.soundGain -= 33;
                        if (BitOps.soundGain < 33) {
                            BitOps.soundGain = 0;
                        }
                        // Dropping to 0 stops the player. Any other level only changes its volume.
                        if (BitOps.soundGain == 0) {
                            stopSound();
                        } else {
                            applySoundVolume();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                BitOps.clearScreen(0);
                this.scene.paintRecords(graphics);
                Graphics g5 = graphics;
                g5.drawImage(Strings.images.getImage(95), 1, 219, 36);
                drawBottomIcon(g5);
                // The right key leaves the records screen only when no Dialog is open.
                if (!Dialog.isActive()) {
                    switch (BitOps.pressedKey) {
                        case -7:
                            setScreen(2);
                            break;
                    }
                }
                break;
            case 101:
                Graphics g6 = graphics;
                // Tuning screen: a white area screenHeight tall, with a blinking magenta line at
                // its bottom edge. The highlighted row at debugRow*30 shows whether '2' and '8'
                // change the screen height or the font height.
                g6.setClip(0, 0, BitOps.screenWidth, 1000);
                g6.setColor(0);
                g6.fillRect(0, 0, BitOps.screenWidth, 1000);
                g6.setColor(16777215);
                g6.fillRect(0, 0, BitOps.screenWidth, this.screenHeight);
                if (this.screenHeight > 0) {
                    g6.setColor(16711935);
                    if (this.cursorBlink % 10 <= 5) {
                        g6.drawLine(0, this.screenHeight - 1, BitOps.screenWidth, this.screenHeight - 1);
                    }
                    this.cursorBlink++;
                }
                int labelW = BitOps.font.stringWidth("屏幕");
                g6.setColor(1868026);
                g6.fillRect(BitOps.screenWidth - labelW, this.debugRow * 30, labelW, BitOps.fontHeight);
                g6.setColor(16711680);
                g6.drawString("屏幕", BitOps.screenWidth, 0, 24);
                g6.drawString("字体", BitOps.screenWidth, 30, 24);
                int labelW2 = BitOps.font.stringWidth("100");
                g6.setColor(1868026);
                // The highlight for the step size moves to y 100, 130 or 160 for steps of 1, 10 or
                // 100.
                int rowY = 100 + ((this.stepSize == 1 ? 0 : this.stepSize == 10 ? 1 : 2) * 30);
                g6.fillRect(BitOps.screenWidth - labelW2, rowY, labelW2, BitOps.fontHeight);
                g6.setColor(16711680);
                g6.drawString("单位", BitOps.screenWidth, 70, 24);
                g6.drawString("1", BitOps.screenWidth - (labelW2 / 2), 100, 17);
                g6.drawString("10", BitOps.screenWidth - (labelW2 / 2), 130, 17);
                g6.drawString("100", BitOps.screenWidth - (labelW2 / 2), 160, 17);
                g6.setColor(65535);
                g6.fillRect((BitOps.screenWidth / 2) - 80, 80, 160, this.fontHeight);
                g6.setColor(16711935);
                g6.drawString(new StringBuffer().append("屏幕H:").append(this.screenHeight).toString(), BitOps.screenWidth / 2, 50, 17);
                g6.drawString(new StringBuffer().append("字体H:").append(this.fontHeight).toString(), BitOps.screenWidth / 2, 80, 17);
                g6.setColor(16739328);
                g6.drawRect((BitOps.screenWidth / 2) - 30, 0, 60, 50);
                g6.drawRect((BitOps.screenWidth / 2) - 30, 110, 60, 50);
                g6.drawString("-", BitOps.screenWidth / 2, 15, 17);
                g6.drawString("+", BitOps.screenWidth / 2, 125, 17);
                switch (BitOps.pressedKey) {
                    case -7:
                        setScreen(2);
                        break;
                    case 50:
                        switch (this.debugRow) {
                            case 0:
                                // screenHeight is kept between 0 and 1000. fontHeight moves by at
                                // most 10 per press and is only floored at 0.
                                this.screenHeight -= this.stepSize;
                                if (this.screenHeight < 0) {
                                    this.screenHeight = 0;
                                }
                                break;
                            case 1:
                                this.fontHeight -= Math.min(10, this.stepSize);
                                if (this.fontHeight < 0) {
                                    this.fontHeight = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 56:
                        switch (this.debugRow) {
                            case 0:
                                this.screenHeight += this.stepSize;
                                if (this.screenHeight > 1000) {
                                    this.screenHeight = 1000;
                                }
                                break;
                            case 1:
                                this.fontHeight += Math.min(10, this.stepSize);
                                break;
                            default:
                                break;
                        }
                        break;
                    // The values 100, 101 and 1000 to 1002 read from pressedKey choose the row and
                    // the step size for this screen.
                    case 100:
                        this.debugRow = 0;
                        break;
                    case 101:
                        this.debugRow = 1;
                        break;
                    case 1000:
                        this.stepSize = 1;
                        break;
                    case 1001:
                        this.stepSize = 10;
                        break;
                    case 1002:
                        this.stepSize = 100;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The transition effect paints over the screen, and any Dialog paints over that. The
        // script steps last, so it acts after this frame is drawn.
        this.effect.paint();
        Dialog.paint(graphics);
        if (this.scriptRunning) {
            this.scriptLoader.step();
        }
    }

    /**
     * The bar image has a 6-pixel left cap, a 15-pixel body piece starting at x 6, and an 8-pixel
     * right cap at x 21. The body is width-14 pixels wide. For example, width 77 gives a body of
     * 63: four full pieces and one 3-pixel piece, then the right cap at x+69.
     */
    public static void drawHorizontalBar(int x, int y, int width) {
        Image tile = Strings.images.getImage(5);
        int height = tile.getHeight();
        int fullSegments = (width - 14) / 15;
        int remainder = (width - 14) % 15;
        int totalSegments = fullSegments + (remainder != 0 ? 1 : 0);
        for (int i = 0; i < totalSegments; i++) {
            BitOps.drawRegion(tile, x + 6 + (i * 15), y, 6, 0, i == fullSegments ? remainder : 15, height);
        }
        BitOps.drawRegion(tile, x, y, 0, 0, 6, height);
        BitOps.drawRegion(tile, (x + width) - 8, y, 21, 0, 8, height);
    }

    /**
     * Works like drawHorizontalBar, with 4-pixel caps and 30-pixel body pieces. For example, width
     * 150 gives a body of 142: four full pieces and one 22-pixel piece.
     */
    public static void drawTrackBar(int x, int y, int width) {
        Image tile = Strings.images.getImage(4);
        int tileW = tile.getWidth();
        int tileH = tile.getHeight();
        int fullSegments = (width - 8) / 30;
        int remainder = (width - 8) % 30;
        int totalSegments = fullSegments + (remainder != 0 ? 1 : 0);
        for (int i = 0; i < totalSegments; i++) {
            BitOps.drawRegion(tile, x + 4 + (i * 30), y, 4, 0, i == fullSegments ? remainder : 30, tileH);
        }
        BitOps.drawRegion(tile, x, y, 0, 0, 4, tileH);
        BitOps.drawRegion(tile, (x + width) - 4, y, tileW - 4, 0, 4, tileH);
    }

    public static void drawIconAt(Graphics g, int x, int y, int anchor, int variant) {
        // Loads image 2 into Strings.images.image, and then draws it plain, flipped, or with
        // transform 6 or 5, depending on variant.
        Strings.images.getImage(2);
        switch (variant) {
            case 0:
                g.drawImage(Strings.images.image, x, y, anchor);
                return;
            case 1:
                BitOps.drawFlipped(Strings.images.image, x, y, anchor);
                return;
            case 2:
                BitOps.drawTransformed(Strings.images.image, x, y, anchor, 6);
                return;
            case 3:
                BitOps.drawTransformed(Strings.images.image, x, y, anchor, 5);
                return;
            default:
                return;
        }
    }

    /**
     * Fills the whole screen, draws the outer frame and the track bar, and then draws three nested
     * menu frames, each 6 to 10 pixels inside the one before.
     */
    private static void drawBackground(Graphics g) {
        g.setColor(17030);
        g.fillRect(0, 0, 176, 220);
        GameScreen.drawFrame(g, 0, 0, 176, 220, 6063794);
        drawTrackBar(13, 12, 150);
        drawMenuItem(g, 0, 11, 29, 154, 180);
        drawMenuItem(g, 1, 17, 36, 142, 149);
        drawMenuItem(g, 2, 27, 44, 122, 133);
    }

    private void drawPageSelector(Graphics graphics) {
        drawBackground(graphics);
        Image sheet = Strings.images.getImage(37);
        int sheetW = sheet.getWidth();
        int iconH = sheet.getHeight();
        // The icon sheet holds four page icons side by side, each sheetW/4 wide, spread with equal
        // gaps across 136 pixels. The horizontal bar is positioned under the icon of the current
        // page.
        int spacing = (136 - sheetW) / 5;
        int barWidth = sheetW / 4 + spacing / 2 + 10;
        drawHorizontalBar(spacing + 15 + this.helpPage * (spacing + sheetW / 4) - spacing / 4, 9, barWidth);
        for (int i = 0; i < 4; i++) {
            BitOps.drawRegion(Strings.images.getTinted(37, (byte) (i == this.helpPage ? 4 : -1)), spacing + 20 + (spacing + sheetW / 4) * i, 14, i * sheetW / 4, 0, sheetW / 4, iconH);
        }
        drawCenterButton(graphics);
        ScrollText text = null;
        switch (this.helpPage) {
            case 0:
                text = Strings.storyText;
                break;
            case 1:
                text = Strings.controlsText;
                break;
            case 2:
                text = Strings.itemsText;
                break;
            case 3:
                text = Strings.aboutText;
                break;
        }
        if (text != null) {
            text.drawLines(30, 50, null, 0, 20);
            // The arrows show only when lines exist beyond the visible window in that direction.
            if (text.topLine + TextLayout.visibleLines < text.lineCount) {
                drawIconAt(graphics, 88, 176 + bounceOffsets[this.bounceIndex / 2], 17, 1);
            }
            if (text.topLine > 0) {
                drawIconAt(graphics, 88, 34 - bounceOffsets[this.bounceIndex / 2], 17, 0);
            }
            this.bounceIndex++;
            this.bounceIndex %= 8;
        }
        switch (BitOps.pressedKey) {
            case -7:
                setScreen(previousScreen);
                break;
            case -4:
            case 54:
                this.helpPage++;
                if (this.helpPage > 3) {
                    this.helpPage = 0;
                }
                break;
            case -3:
            case 52:
                this.helpPage--;
                if (this.helpPage < 0) {
                    this.helpPage = 3;
                }
                break;
            default:
                return;
        }
        // text still refers to the page that was shown before the key, so this resets that page's
        // scroll to the top for the next time it is opened. It is reached only for the three
        // handled keys, because any other key returns first.
        text.topLine = 0;
    }

    private static void drawWrappedText(Graphics g, String text, int x, int y, int anchor, int color, byte[] metrics) {
        g.setFont(BitOps.font);
        g.setColor(color);
        int start = 0;
        for (int i = 0; i < metrics[0]; i++) {
            if (i == 0) {
                start = 0;
            } else {
                start += metrics[i];
            }
            int end = i + 1 >= metrics[0] ? text.length() : start + metrics[i + 1];
            if (end >= text.length()) {
                end = text.length();
            }
            if (start < end) {
                g.drawString(text.substring(start, end), 88, y + (i * BitOps.fontHeight), 17);
            }
        }
    }

    public final void showLoadingScreen() {
        // Queues screen 120, which shows the billing message and handles the activation result.
        setScreen(120);
    }

    /**
     * Tries to open the web page through the platform. When that call returns, exitDone is set and
     * the app is destroyed. When it throws, the app is destroyed only if payConfirmed was set.
     * Otherwise screen 125 stays up and offers a way back to the menu.
     */
    private void exitGame() {
        this.exitDone = false;
        if ("sonyericsson".equals("Samsung")) {
            try {
                openWebsite();
            } catch (Exception e) {
            }
            if (this.payConfirmed) {
                this.exitDone = true;
                STA.instance.notifyDestroyed();
                return;
            }
            return;
        } else if ("sonyericsson".equals("sonyericsson")) {
            try {
                openWebsite();
            } catch (Exception e2) {
                if (this.payConfirmed) {
                    this.exitDone = true;
                    STA.instance.notifyDestroyed();
                    return;
                }
                return;
            }
            this.exitDone = true;
            STA.instance.notifyDestroyed();
            return;
        } else {
            try {
                openWebsite();
            } catch (Exception e3) {
            }
            this.exitDone = true;
            STA.instance.notifyDestroyed();
        }
    }

    private static void openWebsite() throws javax.microedition.io.ConnectionNotFoundException {
        STA.instance.platformRequest("http://games.example/go");
    }

    /**
     * Unlike pauseScript, this also clears scriptRunning, so drawScreen stops stepping the script.
     * It also works before the loader exists.
     */
    public final void stopScript() {
        this.scriptRunning = false;
        if (this.scriptLoader != null) {
            this.scriptLoader.pause();
        }
    }

    /**
     * Pauses the loader but leaves scriptRunning as it is, so drawScreen keeps calling step.
     */
    public final void pauseScript() {
        this.scriptLoader.pause();
    }

    /**
     * Saves the scene position before the loader resumes. It does not set scriptRunning.
     */
    public final void resumeScript() {
        this.scene.storePosition();
        this.funCounter = 0;
        this.scriptLoader.resume();
    }

    public final void runScript(int position, boolean stepNow) {
        // The call is ignored when the same position is already running. Otherwise the scene
        // position is saved and the loader jumps and resumes. stepNow runs the first step now
        // instead of waiting for the end of the next drawScreen.
        if (position != this.scriptLoader.getPosition() || !this.scriptRunning) {
            this.scene.storePosition();
            this.scriptLoader.setPosition(position);
            this.scriptLoader.resume();
            this.scriptRunning = true;
            if (stepNow) {
                this.scriptLoader.step();
            }
        }
    }

    public final void loadTextTable(int id) {
        if (textTable == null) {
            textTable = new ScrollText();
        }
        // The pack is opened and closed around a single read. Any exception is swallowed, and the
        // table keeps whatever the load left.
        try {
            Strings.openPack();
            textTable.load(Strings.pack.openStream(id));
            Strings.closePack();
        } catch (Exception e) {
        }
    }

    public final void startTalk(int firstLine, int lineCount) {
        // Resets the scene's conversation cursor to start at firstLine with lineCount lines. The
        // talking flag is raised last.
        this.scene.lineIndex = firstLine;
        this.scene.shownLine = -1;
        this.scene.textScroll = 0;
        this.scene.textLines = 0;
        this.scene.lineTotal = lineCount;
        this.scene.lineCursor = 0;
        this.scene.talking = true;
    }

    /**
     * textTable must have been filled by loadTextTable before this is called.
     */
    public final void showTextAt(int index, int style) {
        Dialog.showMessage(textTable.getLine(index), style);
    }

    public static void showPrompt(int prompt) {
        Dialog.showYesNo(Strings.prompts[prompt], "是", "否");
    }

    /**
     * Each entry is a line id in textTable, and the labels keep the same order as entries.
     */
    public final void showOptionMenu(int[] entries) {
        String[] labels = new String[entries.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = textTable.getLine(entries[i]);
        }
        Dialog.showList("请选择", labels);
    }

    /**
     * Mode 0 gets four fresh flags, and any other mode leaves arrowsDone null. The scene then
     * enters state 4.
     */
    public final void startGuide(int mode) {
        this.scene.guideMode = mode;
        this.scene.arrowsDone = null;
        switch (mode) {
            case 0:
                this.scene.arrowsDone = new boolean[4];
                break;
        }
        this.scene.setState(4);
    }

    /**
     * The delegates that follow forward straight to the scene or its world. They need runLoadStage
     * stage 0 to have created scene.
     */
    public final void changeMap(int mapId, int x, int y, byte direction) {
        this.scene.changeMap(mapId, x, y, direction);
    }

    public final void spawnActor(int type, int x, int y, byte direction) {
        this.scene.world.spawnActor(type, x, y, direction);
    }

    public final void spawnTempActor(int type, int x, int y, byte direction, int tempSlot) {
        this.scene.world.spawnTempActor(type, x, y, direction, tempSlot);
    }

    public final void spawnTargetActor(int type, int x, int y, byte direction, int monster, int count, int slot) {
        this.scene.world.spawnTargetActor(type, x, y, direction, monster, count, slot);
    }

    public final void removeActor(int id) {
        this.scene.world.removeActor(id);
    }

    public final int leader() {
        return this.scene.world.leader();
    }

    public final void moveActorX(int id, int x) {
        this.scene.world.moveActorX(id, x);
    }

    public final void moveActorY(int id, int y) {
        this.scene.world.moveActorY(id, y);
    }

    public final void setActorDirection(int id, byte direction) {
        this.scene.world.setActorDirection(id, direction);
    }

    public final void setWorldPaused(boolean on) {
        this.scene.world.paused = on;
    }

    public final void setActorVisible(int id, boolean visible) {
        this.scene.world.setActorVisible(id, visible);
    }

    /**
     * Indexes the actor array directly, so id must be a valid slot.
     */
    public final void setActorAnim(int id, byte frame) {
        this.scene.world.actors[id].setAnim(frame);
    }

    public final void setFade(boolean on) {
        this.scene.setFade(on);
    }

    public final void setFlood(boolean on) {
        this.scene.setFlood(on);
    }

    public final void setActorEnabled(int id, boolean enabled) {
        this.scene.world.actors[id].setEnabled(enabled);
    }

    public final void setViewOverride(boolean fixed, int x, int y) {
        this.scene.world.setViewOverride(fixed, x, y);
    }

    public final void setBubbleVisible(boolean visible) {
        this.scene.world.bubbleVisible = visible;
    }

    public final void startBattle(int mode, int level) {
        this.scene.battleLevel = level;
        this.scene.specialMode = mode;
        this.scene.setState(5);
    }

    public final void setShowMiners(boolean ok) {
        this.scene.showMiners = ok;
    }

    public final void setWhiteFlash(boolean ok) {
        this.scene.whiteFlash = ok;
    }

    public final void setEffectOn(boolean ok) {
        this.scene.effectOn = ok;
    }

    public final void showNotice(int index, int duration) {
        this.scene.showNotice(index, duration);
    }

    /**
     * Always sets waitKey. Only key 5 sets the expected code, to 53 ('5'), and any other value
     * leaves the previous waitKeyCode in place.
     */
    public final void waitForKey(int key) {
        this.scene.waitKey = true;
        switch (key) {
            case 5:
                this.scene.waitKeyCode = 53;
                return;
            default:
                return;
        }
    }

    public final void linkActor(int id, int leader) {
        this.scene.world.actors[id].link(leader);
    }

    public final void addItem(int id, int count) {
        this.scene.world.addItem(id, count);
    }

    public final void removeItem(int id, int count) {
        this.scene.world.removeItem(id, count);
    }

    public final void startShake(int duration) {
        this.scene.world.startShake(duration);
    }

    public final void setScenePhase(int phase) {
        this.scene.setState(phase);
    }

    public final void startStory(int index) {
        this.scene.startStory(index);
    }

    public static void clearBattleTutorial() {
        FarmScene.battleTutorial = false;
    }

    public static void resumeMiniGame() {
        GameScreen.paused = false;
    }

    public final void startLaunch() {
        this.scene.launching = true;
        this.scene.launchStep = 0;
    }

    public final void startFlyAway() {
        this.scene.flyAway = true;
    }

    /**
     * The slot count is stored before expandActors runs.
     */
    public final void setExtraSlots(int count) {
        this.scene.world.extraSlots = count;
        this.scene.world.expandActors();
    }

    /**
     * The scripted flag is raised after startMiniGame returns.
     */
    public final void startScriptedMiniGame(int index) {
        this.scene.startMiniGame(index);
        this.scene.scripted = true;
    }

    public final void setBattleCursor(int count) {
        this.scene.battle.cursor = count;
    }

    public static void setFullScreen(boolean on) {
        FarmScene.fullScreen = on;
    }

    public final void setLeader(int index) {
        this.scene.world.setActiveIndex(index);
    }

    public final void showMenuOverlay(boolean visible) {
        // Showing opens the menu on tab 3 and sets the overlay flag. Hiding only clears menuOpen
        // and leaves menuOverlay as it was.
        if (visible) {
            this.scene.openMenu();
            this.scene.menuTab = 3;
            this.scene.menuOverlay = visible;
            return;
        }
        this.scene.menuOpen = false;
    }
}
