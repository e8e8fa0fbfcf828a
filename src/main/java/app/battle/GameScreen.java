/*
 * Runs the in-game screen as a frame-driven state machine. setState only records a pending state,
 * and paint applies it at the start of the next frame: it does exit and entry work, then draws the
 * current state (map loading, launch, roaming or a mini-game, tutorial, battle, story, menu,
 * sleep, ending, shop, win or loss). keyPressed and update are called separately, yet many paint
 * paths also read BitOps.pressedKey directly. Interpreter.vars[7] holds story progress and,
 * together with the map id, picks the event script run after a map loads. Mini-game state lives in
 * fields, several static and shared; initMiniGame resets them and releaseMiniGame frees them.
 */
package app.battle;

import app.core.anim.Animation;
import app.core.api.ImageProvider;
import app.gfx.Effects;
import app.core.res.ResourceSource;
import app.script.Interpreter;
import app.text.BitOps;
import app.text.Dialog;
import app.text.ScrollText;
import app.text.SinCosTable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements ImageProvider {
    /**
     * Scene that owns the actors, tile map, items, crops and money. paint creates it when it is
     * null, and reset unloads and drops it. Most methods here dereference it without a null check,
     * so they rely on paint or newGame having run first.
     */
    public FarmScene world;
    /**
     * Shared wrapped-text box used by the credits, story pages, shop, skill, item and mission
     * panels. Each user sets its own text and even-line colour before drawing. The caches
     * shownPage, shopShown, skillShown, itemShown and missionLoaded decide when it is refilled, so
     * switching panels must reset the matching cache or the box keeps the other panel's text.
     */
    private ScrollText infoText;
    /**
     * Text box for conversation lines only; paintDialog refills it whenever lineIndex changes.
     */
    private ScrollText dialogText;
    /**
     * While true, keyPressed only pages or ends the conversation, and paint draws the dialog panel
     * over everything else.
     */
    public boolean talking;
    /**
     * Row of canvas.textTable shown in the dialog. shownLine remembers the row last parsed, and
     * its initial -1 makes the first paintDialog call parse whatever row is current.
     */
    public int lineIndex;
    public int shownLine = -1;
    /**
     * Number of lines in the current conversation; keyPressed ends the conversation when
     * lineCursor reaches it.
     */
    public int lineTotal;
    public int lineCursor;
    /**
     * Vertical pixel offset of the dialog text. It drops by two font heights for each page turned
     * within one long line and is reset to 0 when a new line is parsed.
     */
    public int textScroll;
    /**
     * Wrapped lines of the current dialog entry not yet paged past. Paging goes two lines at a
     * time because the dialog clip shows two font heights.
     */
    public int textLines;
    /**
     * Tutorial variant; only mode 0, the four-direction walking guide, has any handling in
     * keyPressed and paintGuide.
     */
    public int guideMode;
    /**
     * Four flags for up, down, left and right, set by the matching keys in state 4; paintGuide
     * ends the tutorial once all four are set.
     */
    public boolean[] arrowsDone;
    /**
     * Points tentatively added to strength, intellect, speed and vitality, in that order, while
     * allocating. openMenu creates it and leaving state 7 drops it.
     */
    private int[] addedPoints;
    /**
     * Unspent points shown in the status tab. Points move one at a time between this pool and
     * addedPoints, and the pool is written back to statPoints only when the allocation is
     * confirmed.
     */
    private int freePoints;
    /**
     * Battle built on entry to state 5; update and keyPressed forward to it only in that state.
     */
    public BattleManager battle;
    /**
     * Current screen state. nextState holds a request from setState (-1 when none) that paint
     * applies at the start of its next call. prevState is the state just left, which closing the
     * menu returns to.
     */
    private int state;
    private int prevState = -1;
    private int nextState = -1;
    GameCanvas canvas;
    public boolean miniGame;
    private int miniGameId;
    /**
     * Checked when a pending state is applied: true runs the exit and entry work, false skips it
     * once and re-arms the flag. setState sets it to true with every request.
     */
    private boolean runTransition = true;
    /**
     * Enemy level used for the fixed lineups chosen by specialMode; ordinary encounters derive the
     * level from the leader instead.
     */
    public int battleLevel = 1;
    /**
     * Selects the enemy lineup on entry to state 5: -1 copies the enemies of the met actor, and 0
     * to 4 pick fixed lineups with a fixed party size.
     */
    public int specialMode = -1;
    /**
     * Set to pause a script until a key is pressed. waitKeyCode is the awaited code; after the
     * wait ends it is reset to 268435455, a value none of the key cases here test for.
     */
    public boolean waitKey;
    public int waitKeyCode = 268435455;
    /**
     * One-frame flag that draws a burst image during the launch sequence and clears itself once
     * drawn.
     */
    private boolean flash;
    /**
     * Velocities of the launch sequence. accel grows each frame while the chaser sprite rises,
     * then is handed to speed, which counts down while the player sprite rises.
     */
    private int speed;
    private int accel;
    /**
     * Launch animation control: launchStep 0 lifts the chaser sprite, 1 lifts the player sprite,
     * and 2 settles both back to their rest offsets and resumes the script.
     */
    public boolean launching;
    public int launchStep;
    /**
     * When true, the player sprite accelerates upward out of view, and the script resumes once it
     * passes -220.
     */
    public boolean flyAway;
    public boolean menuOverlay;
    /**
     * Frame counter shared by the roaming key hint, which cycles it through 0 to 5, and the skill
     * cursor blink, which cycles it through 0 to 3.
     */
    private int blink;
    /**
     * Horizontal distance the loss banner has slid in from the right edge, capped where the banner
     * is centred.
     */
    private int slideX;
    /**
     * Frames since the win banner appeared. The stars move left 5 pixels per tick, and input is
     * accepted once the count reaches 40, where it is held.
     */
    private int winTick;
    /**
     * Set when a won mini-game is to be left. Its resources are released by the next loading phase
     * or story fade rather than at once.
     */
    private boolean leaveMiniGame;
    /**
     * Vertical offsets of the five win-banner stars and their per-frame steps; each star reverses
     * direction on reaching -10 or 10.
     */
    private int[] starY;
    private int[] starDy;
    /**
     * Direction of the full-screen black overlay. fadeAlpha moves 10 per frame toward 100 when
     * fadeIn is true and toward 0 when false, and it is drawn after every state.
     */
    private boolean fadeIn;
    private int fadeAlpha;
    /**
     * Expanding white rectangle centred on screen. flashStep grows to 15, where the rectangle
     * covers the whole screen, and stays there until reset.
     */
    public boolean whiteFlash;
    private int flashStep;
    /**
     * Plays effect animation frames 549 to 562 over the scene, holding on the last frame while
     * effectOn stays true.
     */
    public boolean effectOn;
    private int effectFrame;
    /**
     * Draws a fixed group of miner and npc sprites over the screen, opening their image sources on
     * first use.
     */
    public boolean showMiners;
    /**
     * Centred notice: noticeIndex selects a line of Strings.noticeTexts, which stays up for
     * noticeDuration frames counted by noticeTime.
     */
    private boolean noticeOn;
    private int noticeIndex;
    private int noticeTime;
    private int noticeDuration;
    /**
     * Blue overlay that rises from the bottom of map 7 by 5 pixels per frame while no conversation
     * is open.
     */
    private boolean floodOn;
    private int floodHeight;
    /**
     * Credits shown while loading map 16 at story value 40. creditScroll lifts the text 2 pixels
     * per frame up to 140, creditPause then waits 20 frames, and creditLoaded keeps the text from
     * being loaded twice.
     */
    private int creditScroll;
    private boolean creditLoaded;
    private boolean creditShown;
    /**
     * Black overlay level (0 to 100) and phase of the state 0 loading sequence. loadAlpha is also
     * reused by the story and sleep sequences, each of which resets it.
     */
    private int loadAlpha;
    private int loadStep;
    private int creditPause;
    /**
     * Story sequence: storyStep is its phase, storyId the chosen story, storyPage the page shown,
     * storyEnd one past the last page, shownPage the page whose text is loaded, and storyScroll
     * how far the text has risen.
     */
    private int storyStep;
    private int storyId;
    private int storyPage;
    private int shownPage;
    private int storyEnd;
    private int storyScroll;
    /**
     * Sleep sequence phase (fade in, hold, fade out) and the frame count within the hold.
     */
    private int sleepStep;
    private int sleepTick;
    /**
     * Bob offset 0 to 3 for the tutorial arrows, halved when applied so they move by at most one
     * pixel.
     */
    private int arrowBob;
    /**
     * Actor indices and poses parsed from the prefix of the current dialog line. paintSpeakers
     * draws each listed actor in its pose, and the arrays are dropped when the conversation moves
     * on.
     */
    private int[] speakers;
    private int[] speakerPoses;
    /**
     * Animation counter 0 to 5 for the dialog and list cursor; it is static because drawCursor is
     * static.
     */
    private static int cursorFrame;
    /**
     * Animation counter 0 to 15 for the stat allocation arrows; the frame switches every 8 calls.
     */
    private int arrowFrame;
    /**
     * Selected save slot, 0 to 2, in the record list.
     */
    private int saveSlot;
    /**
     * Chooses what the record list does on confirm: true saves into the slot, false loads from it.
     */
    public boolean saving;
    /**
     * Selected cell of the 12-cell shop grid. shopShown is the cell whose description is loaded,
     * and -1 forces a reload.
     */
    private int shopCursor;
    private int shopShown;
    /**
     * Items for sale, rebuilt by initShop from one of the stock lists; grid cells beyond its
     * length are empty.
     */
    private Item[] shopItems;
    /**
     * Size of the animated menu and shop frame. It grows by 40 and 50 per frame while opening, up
     * to 200 by 251, and shrinks by the same steps while closing.
     */
    private int panelWidth;
    private int panelHeight;
    /**
     * Direction of the panel animation: true opens the panel or keeps it open, false shrinks it
     * and leaves the menu or shop once it is gone.
     */
    public boolean menuOpen;
    /**
     * Selected menu tab, 0 to 4. Left and right wrap through status, skills, items, mission and
     * system.
     */
    public int menuTab;
    /**
     * Selected entry, 0 to 4, in the system tab.
     */
    private int systemCursor;
    /**
     * Party member shown in the status and skill tabs; the skill tab limits it to 0 or 1.
     */
    public int memberIndex;
    /**
     * True while the status tab is distributing free points; keys then move statCursor and points
     * instead of switching members or tabs.
     */
    private boolean allocating;
    /**
     * Stat row selected during allocation: 0 strength, 1 intellect, 2 speed, 3 vitality, matching
     * the order of addedPoints.
     */
    private int statCursor;
    /**
     * True once the mission text for the current visit to the mission tab has been wrapped. It is
     * cleared on leaving the tab, so the text follows the latest story value.
     */
    private boolean missionLoaded;
    /**
     * Selected skill, 0 to 6, in the 3-2-2 skill grid. skillShown is the skill whose description
     * is loaded, and -1 forces a reload.
     */
    public int skillCursor;
    public int skillShown;
    /**
     * Scroll position of the description boxes; it advances 2 pixels per frame and wraps to 0 once
     * the text has passed.
     */
    private int textScrollY;
    public boolean skillSelecting;
    /**
     * Selected item cell 0 to 11, or -1 while focus is on the tab header, where left and right
     * change tabs instead.
     */
    public int itemCursor;
    public int itemShown;
    /**
     * True while the system tab shows the save and load slot list.
     */
    private boolean recordMenu;
    /**
     * Frame counter 0 to 5 for the free-points hint in the status tab.
     */
    private int hintFrame;
    /**
     * Horizontal offset of the scrolling stat hint; it moves 3 pixels per frame and restarts off
     * the right edge.
     */
    private int hintScroll;
    /**
     * When true, a mini-game starts paused and the loading sequence runs a per-game script at its
     * end; startMiniGame clears it.
     */
    public boolean scripted;
    /**
     * Image strip for the current mini-game, opened by initMiniGame and released by
     * releaseMiniGame; most mini-game drawing indexes into it.
     */
    private ResourceSource miniImages;
    /**
     * Sprite images and animation used only by mini-game 0; spriteAnim draws through getImages,
     * which returns spriteImages.
     */
    private ResourceSource spriteImages;
    private Animation spriteAnim;
    /**
     * Position of the jumping figure in mini-game 0; 143 is its ground line.
     */
    private int keeperX;
    private int keeperY;
    /**
     * Position of the kicked ball in mini-game 0; it moves 8 right and 4 down per frame while
     * ballFlying is true.
     */
    private int ballX;
    private int ballY;
    private boolean ballFlying;
    /**
     * Current action rows into KEEPER_FRAMES and KICKER_FRAMES, and the frame within each row;
     * frames advance only on even game ticks.
     */
    private static int keeperAction;
    private static int kickerAction;
    private static int keeperFrame;
    private static int kickerFrame;
    /**
     * Animation frame ids for the kicker. Row 0 is a two-frame idle loop; row 1 is a six-frame
     * kick that releases the ball when its frame index reaches 4.
     */
    private static final int[][] KICKER_FRAMES = {{0, 1}, {2, 3, 4, 5, 6, 7}};
    /**
     * Animation frame ids for the jumping figure: row 0 idle loop, row 1 hit reaction, row 2
     * landing, and row 3 a one-frame crouch that starts the jump when it ends.
     */
    private static final int[][] KEEPER_FRAMES = {{12, 13}, {8, 9, 10}, {11}, {11}};
    /**
     * Position of the chaser in mini-game 1, also used as its offset from rest in the launch
     * sequence. It follows the player horizontally and is pushed up by enemyPush.
     */
    private int enemyX;
    private int enemyY;
    /**
     * Pixels the chaser still has to rise. Each player hit in mini-game 1 adds 10, which is
     * consumed at 2 pixels per frame.
     */
    private int enemyPush;
    /**
     * Frames left on the second hit flash, which marks hits on the chaser or, in mini-game 0, ball
     * hits. While it is above 0, such hits are not counted again.
     */
    private int otherHitTimer;
    /**
     * Hits the chaser can still take in mini-game 1. It is defeated once this drops below 0, so
     * starting from 10 it takes 11 hits.
     */
    private static int enemyLife = 10;
    /**
     * Width and height pairs per obstacle kind, read at kind*2 and kind*2+1. initMiniGame replaces
     * it for each game, and in mini-game 0 kind 2 has size 0.
     */
    private static int[] obstacleSizes = {38, 29, 29, 21, 16, 13};
    /**
     * Top-left of the player sprite in mini-game 1, also its vertical offset in the launch
     * sequence.
     */
    private int playerX;
    private int playerY;
    /**
     * Background scroll in pixels per frame. In mini-game 1 it switches between slow (1 to 5) and
     * fast (6 to 8) each time speedTick passes speedTime.
     */
    private int scrollSpeed;
    private int speedTime;
    private int speedTick;
    /**
     * Background position. Backgrounds wrap by drawing a second copy one image length away.
     */
    private int bgX;
    private int bgY;
    /**
     * Centres of the two hit flashes, each drawn 25 pixels left and 23 up from its point.
     */
    private int hitX;
    private int hitY;
    private int otherHitX;
    private int otherHitY;
    /**
     * Set once the chaser in mini-game 1 is beaten. Spawning, collisions and the timer stop, and
     * the player starts flying off.
     */
    private boolean enemyDefeated;
    /**
     * Frames left on the player hit flash. In mini-games 1 and 2 it also blocks further hits until
     * it reaches 0.
     */
    private int hitTimer;
    /**
     * Vertical velocity and per-frame acceleration for the jumpers in mini-games 0 and 2;
     * jumpAccel 0 means standing on the ground.
     */
    private static int jumpSpeed = 0;
    /**
     * Fixed x of the fish in mini-game 2.
     */
    private static int fishX = 114;
    /**
     * Resting line of the fish in mini-game 2. Late in that game it moves down toward 125,
     * carrying the fish with it.
     */
    private static int groundY = 73;
    /**
     * Lives in the current mini-game. The game is lost once this drops below 0, so 4 lives allow
     * four hits and the fifth loses.
     */
    private static int lives = 10;
    /**
     * Initialized from groundY, which works only because groundY is declared above it; static
     * fields are initialized in text order.
     */
    private static int fishY = groundY;
    /**
     * Size of the jump acceleration: 6 in mini-game 0 and 4 in mini-game 2.
     */
    private static int gravity = 4;
    private static int jumpAccel = 0;
    /**
     * Wave scroll phase in mini-game 2, advancing 8 pixels per frame modulo the 62-pixel wave
     * spacing; waveStartX and waveStartY anchor the diagonal row of waves.
     */
    private static int waveOffsetX = 0;
    private static int waveOffsetY = 0;
    private static int waveStartX = -112;
    private static int waveStartY = 336;
    /**
     * Fish animation frame, 0 to 3.
     */
    private int fishFrame;
    /**
     * Obstacle rows of kind, x and y. In mini-games 0 and 1 a negative kind marks a free row; in
     * mini-game 2 kind 0 is free and any other kind is live.
     */
    private int[][] obstacles;
    /**
     * Frames between spawns, and the counter toward that delay. A spawnDelay of 0 makes the first
     * spawn happen on the first unpaused frame.
     */
    private int spawnDelay;
    private int spawnTick;
    /**
     * Ticks played. They drive the timer display and end mini-games 0 and 2 once past 420 and 500.
     */
    private int gameTime;
    private boolean finished;
    /**
     * Freezes mini-game motion while drawing continues. It is static and public, so it persists
     * across mini-games until initMiniGame clears it.
     */
    public static boolean paused = false;
    /**
     * Sparkle rows of countdown, x, y, frame and frame step. A sparkle shows while its countdown
     * is positive and respawns once the countdown drops below -36.
     */
    private int[][] sparkles;
    /**
     * Screen shake: shakeMode picks the axis, shakeStep counts frames (0 means idle), and shakeX
     * and shakeY hold the current translation.
     */
    private int shakeMode;
    private int shakeStep;
    private int shakeX;
    private int shakeY;
    private static int shakePower = 4;
    /**
     * Speed-streak rectangles drawn during fast scrolling and the fly-away; initMiniGame sizes
     * them per mini-game.
     */
    private int[] streakX;
    private int[] streakY;
    private int[] streakW;
    private int[] streakH;
    private int[] streakColor;
    private int[] streakAngle;
    /**
     * Streak settings: minimum and maximum width, minimum and maximum height, x and y movement per
     * frame, then two colours.
     */
    private static int[] streakParams = {1, 1, 20, 120, 0, 32, 11184810, 8947848};

    /**
     * Starts in state 0 with defaults for the mini-game fields. Both text boxes get the same
     * colours, '|' as separator and a hidden scroll bar.
     */
    public GameScreen(GameCanvas canvas) {
        winTick = 0;
        shownPage = -1;
        shopCursor = -1;
        shopShown = -1;
        menuOpen = true;
        skillShown = -1;
        itemCursor = -1;
        itemShown = -1;
        keeperX = 90;
        keeperY = 143;
        ballFlying = false;
        enemyPush = 0;
        playerX = 70;
        playerY = 80;
        scrollSpeed = 1;
        speedTime = 0;
        speedTick = 0;
        bgX = 0;
        bgY = 110;
        enemyDefeated = false;
        hitTimer = 0;
        fishFrame = 0;
        spawnDelay = Integer.MAX_VALUE;
        spawnTick = 0;
        gameTime = 0;
        finished = false;
        shakeMode = -1;
        streakAngle = new int[1];
        this.canvas = canvas;
        infoText = new ScrollText();
        infoText.setColors(2228338, 16711680);
        infoText.setSeparator('|');
        infoText.hideScrollBar(0);
        infoText.activate(1);
        dialogText = new ScrollText();
        dialogText.setColors(2228338, 16711680);
        dialogText.setSeparator('|');
        dialogText.hideScrollBar(0);
        dialogText.activate(1);
    }

    /**
     * Clears all scene state through reset and builds a fresh scene; loading a save calls this
     * before restoring fields into the new world.
     */
    public final void newGame() {
        reset();
        world = new FarmScene(this);
        world.init();
    }

    /**
     * Returns global and screen state to a fresh start: tile map, shared images, actors and story
     * progress are reset, overlays are cleared and the scene is unloaded. The state field itself
     * is left unchanged.
     */
    private void reset() {
        TileMap.reset();
        if (Strings.images != null) {
            Strings.images.release();
        }
        Actor.resetAll();
        // Story progress goes back to 0, which the load dispatch on map 3 treats as the start of
        // the game.
        Interpreter.vars[7] = 0;
        floodOn = false;
        floodHeight = 0;
        whiteFlash = false;
        flashStep = 0;
        effectOn = false;
        effectFrame = 0;
        showMiners = false;
        noticeOn = false;
        leaveMiniGame = false;
        fadeIn = false;
        fadeAlpha = 0;
        miniGame = false;
        scripted = false;
        creditScroll = 0;
        creditLoaded = false;
        creditShown = false;
        sleepStep = 0;
        sleepTick = 0;
        if (world != null) {
            world.unload();
            world = null;
        }
    }

    /**
     * Picks the mini-game loop while a mini-game is active and the field loop otherwise.
     */
    public final void playBackgroundMusic() {
        String s;
        if (miniGame) {
            s = "smlgame2bg";
        } else {
            s = "bgkeya";
        }
        GameCanvas.playLoopSound(s);
    }

    /**
     * Prepares the pause menu on the status tab for the first member: fresh pending points, that
     * member's free points, a closed panel that starts growing, and item focus on the tab header.
     */
    public final void openMenu() {
        memberIndex = 0;
        addedPoints = new int[4];
        // world must exist here; the first member's unspent points become the editable pool.
        freePoints = world.actors[memberIndex].statPoints;
        missionLoaded = false;
        menuOpen = true;
        panelWidth = 0;
        panelHeight = 0;
        menuTab = 0;
        itemCursor = -1;
        recordMenu = false;
        skillSelecting = false;
        allocating = false;
    }

    /**
     * Only queues the change; paint applies it at its next call. Code after setState in the same
     * frame still sees the old state, and a second call before then overwrites the first.
     */
    public final void setState(int next) {
        runTransition = true;
        nextState = next;
    }

    /**
     * Handles the last key press. An open conversation takes all input; otherwise handling depends
     * on state, and states not listed here read keys in their paint code.
     */
    public final void keyPressed() {
        if (talking) {
            switch (BitOps.pressedKey) {
                // The -7 case shares this branch, but the inner test lets only key 48 end the
                // conversation early and resume a waiting script; -7 is ignored.
                case -7:
                case 48:
                    if (BitOps.pressedKey != -7) {
                        if (canvas.scriptRunning) {
                            canvas.resumeScript();
                        }
                        talking = false;
                        speakers = null;
                        speakerPoses = null;
                        return;
                    }
                    break;
                case -5:
                case 53:
                    // Pages within one wrapped line two lines at a time. For 5 lines, the first
                    // press leaves 3 and scrolls up two font heights, the second leaves 1, and the
                    // third moves on to the next line.
                    if (textLines > 2) {
                        textLines -= 2;
                        textScroll -= BitOps.fontHeight << 1;
                        return;
                    }
                    speakers = null;
                    // Moves to the next conversation line. With lineTotal 3, the third such press
                    // brings lineCursor to 3 and closes the conversation instead.
                    lineCursor++;
                    if (lineCursor >= lineTotal) {
                        if (canvas.scriptRunning) {
                            canvas.resumeScript();
                        }
                        talking = false;
                        return;
                    }
                    // paintDialog sees the changed index and parses the new line, which resets the
                    // scroll and the line count.
                    lineIndex++;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (state) {
            case 2:
                // No field input is taken while a mini-game runs or an encounter is about to
                // start.
                if (!miniGame && !world.battlePending) {
                    if (Dialog.isActive()) {
                        if (Dialog.isCancelled()) {
                            Dialog.clearResult();
                            // 否 ends the event that asked; the paused script would hold the player forever
                            canvas.stopScript();
                        }
                        // A confirmed prompt goes to a running script first, which receives the
                        // chosen index in vars[2]; the prompt ids below apply only when no script
                        // is running.
                        if (Dialog.isConfirmed()) {
                            Dialog.clearResult();
                            if (canvas.scriptRunning) {
                                Interpreter.vars[2] = Dialog.getSelection();
                                canvas.resumeScript();
                                break;
                            }
                            // Prompt 100 accepts sleeping and starts the sleep sequence.
                            if (Dialog.promptId == 100) {
                                setState(8);
                                break;
                            }
                            // Prompt 200 plants a crop. Choices 0 and 1 use seed items 4 and 5 and
                            // set the crop's kind to the same id; choice 2 does nothing. A choice
                            // with no seeds left shows a message and leaves the plot unchanged.
                            if (Dialog.promptId == 200) {
                                if (Dialog.getSelection() != 2) {
                                    if (world.getItemCount(Dialog.getSelection() == 0 ? 4 : 5) <= 0) {
                                        Dialog.showMessage("\u79cd\u5b50\u4e0d\u8db3\uff01", -1);
                                        break;
                                    }
                                    world.removeItem(Dialog.getSelection() == 0 ? 4 : 5, 1);
                                    Crop crop = world.crops[world.plantIndex];
                                    crop.kind = Dialog.getSelection() == 0 ? 4 : 5;
                                    // The newly planted crop starts at stage 2.
                                    crop.stage = 2;
                                    break;
                                }
                            } else if (Dialog.promptId == 500) {
                                world.removeItem(6, world.dishCount);
                                world.removeItem(7, world.dishCount);
                                world.addItem(world.cookedDish().id, world.dishCount);
                                Dialog.showMessage(new StringBuffer().append("\u83b7\u5f97").append(world.dishCount)
                                        .append("\u4e2a").append(world.cookedDish().name).toString(), -1);
                                world.dishesCooked += world.dishCount;
                                break;
                            }
                        }
                    } else if (canvas.scriptRunning) {
                        // A script waiting on a key resumes only for the awaited code. A wait for
                        // 53 also accepts -5, the same pairing used for confirm elsewhere.
                        if (waitKey && (BitOps.pressedKey == waitKeyCode || waitKeyCode == 53 && BitOps.pressedKey == -5)) {
                            canvas.resumeScript();
                            waitKey = false;
                            waitKeyCode = 268435455;
                            break;
                        }
                    } else if (world != null) {
                        // Free roaming: -6 opens the pause menu, and confirm calls
                        // world.checkPlantSpot.
                        switch (BitOps.pressedKey) {
                            case -6:
                                setState(7);
                                break;
                            case -5:
                            case 53:
                                world.checkPlantSpot();
                                break;
                            default:
                                break;
                        }
                        // Held and released keys reach the scene whatever key was pressed, so
                        // movement continues alongside other key handling.
                        world.onKeyHeld(BitOps.heldKey);
                        world.onKeyReleased(BitOps.releasedKey);
                    }
                }
                return;
            case 4:
                // During the tutorial the leader can still walk, and each direction key also marks
                // its arrow as done.
                world.onKeyHeld(BitOps.heldKey);
                world.onKeyReleased(BitOps.releasedKey);
                switch (guideMode) {
                    case 0:
                        switch (BitOps.pressedKey) {
                            case -4:
                            case 54:
                                arrowsDone[3] = true;
                                return;
                            case -3:
                            case 52:
                                arrowsDone[2] = true;
                                return;
                            case -2:
                            case 56:
                                arrowsDone[1] = true;
                                return;
                            case -1:
                            case 50:
                                arrowsDone[0] = true;
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
            // While a dialog is open, the battle receives no keys.
            case 5:
                if (!Dialog.isActive()) {
                    battle.onKey(BitOps.pressedKey);
                }
                break;
            // Menu keys are read by paintMenu instead.
            case 7:
                return;
            default:
                break;
        }
    }

    /**
     * Advances the simulation one tick outside mini-games: the scene in the roaming and tutorial
     * states, the battle in state 5. Crops grow in every state except menu (7) and loading (0), so
     * they keep growing during battles and mini-games. Because state starts at 0, no crop update
     * runs before paint has created world.
     */
    public final void update() {
        if (!miniGame) {
            if (state != 2 && state != 4) {
                if (state == 5) {
                    battle.update();
                }
            } else if (world != null) {
                world.update();
            }
        }
        if (state != 7 && state != 0) {
            world.updateCrops();
        }
    }

    /**
     * Draws state 1, the scripted launch before mini-game 1, and advances the launch and fly-away
     * animations once per frame; playerY and enemyY here are offsets from the rest positions 150
     * and 190.
     */
    private void paintLaunch(Graphics graphics) {
        if (launching) {
            // Step 0 accelerates the chaser upward by 1 more pixel each frame. After 9 frames it
            // has risen 45 and passed -40, so it is clamped there and its speed of 9 is handed to
            // the player.
            if (launchStep == 0) {
                accel++;
                enemyY -= accel;
                if (enemyY < -40) {
                    enemyY = -40;
                    flash = true;
                    speed = accel;
                    accel = 0;
                    launchStep = 1;
                }
            } else if (launchStep == 1) {
                playerY -= speed;
                speed--;
                if (speed <= 0) {
                    speed = 0;
                    launchStep = 2;
                }
            } else if (launchStep == 2) {
                // Step 2 lowers both sprites 2 pixels per frame back to offset 0. Only when both
                // are home does the launch end and the script resume.
                enemyY += 2;
                if (enemyY > 0) {
                    enemyY = 0;
                }
                playerY += 2;
                if (playerY > 0) {
                    playerY = 0;
                }
                if (enemyY == 0 && playerY == 0) {
                    launchStep = 0;
                    launching = false;
                    if (canvas.scriptRunning) {
                        canvas.resumeScript();
                    }
                }
            }
        }
        // The fly-away adds 3 to the speed every frame. Past -220 the sprite is off screen and the
        // script resumes.
        if (flyAway) {
            speed += 3;
            playerY -= speed;
            if (playerY < -220) {
                flyAway = false;
                if (canvas.scriptRunning) {
                    canvas.resumeScript();
                }
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        // The background is drawn twice, 220 apart, so scrolling down by scrollSpeed and wrapping
        // at 220 leaves no gap.
        graphics.drawImage(miniImages.getImage(1), bgX, bgY, 20);
        graphics.drawImage(miniImages.getImage(1), bgX, bgY - 220, 20);
        if (!paused) {
            bgY += scrollSpeed;
            if (bgY > 220) {
                bgY = 0;
            }
        }
        if (flyAway) {
            paintStreaks(graphics);
        }
        // Each sparkle shows while its countdown is positive, cycling frames 0-1-2-1-0 by flipping
        // its step at the ends. After 36 more frames below zero it respawns at a random place with
        // a countdown of 10 to 30.
        for (int i = 0; i < sparkles.length; i++) {
            if (sparkles[i][0] > 0) {
                sparkles[i][3] += sparkles[i][4];
                if (!paused) {
                    sparkles[i][2] += scrollSpeed;
                }
                // The parity of x picks one of two sparkle images; each frame is a 17-pixel cell
                // cut out by drawClipped.
                drawClipped(graphics, miniImages.getImage(26 + sparkles[i][1] % 2), sparkles[i][1], sparkles[i][2],
                        sparkles[i][3] * 17, 0, 17, 18, 20);
                if (sparkles[i][3] == 2 || sparkles[i][3] == 0) {
                    sparkles[i][4] = -sparkles[i][4];
                }
            }
            sparkles[i][0]--;
            if (sparkles[i][0] < -36) {
                sparkles[i][0] = BitOps.randomRange(10, 30);
                sparkles[i][1] = BitOps.randomRange(7, 176);
                sparkles[i][2] = BitOps.randomRange(7, 220);
                sparkles[i][3] = 0;
                sparkles[i][4] = 1;
            }
        }
        // The player is drawn only while its bottom edge is at or below y 30.
        if (150 + playerY >= 30) {
            graphics.drawImage(miniImages.getImage(15), 88, 150 + playerY, 33);
        }
        // The chaser is drawn as two halves 28 pixels apart, the right one mirrored.
        graphics.drawImage(miniImages.getImage(16), enemyX, 190 + enemyY, 20);
        BitOps.drawMirrored(miniImages.getImage(16), enemyX + 28, 190 + enemyY, 20);
        if (flash) {
            flash = false;
            graphics.drawImage(miniImages.getImage(2), 88, 150, 3);
        }
    }

    /**
     * Called once per frame. It applies a pending state change with its exit and entry work,
     * creates the scene on first use, draws the current state, then the overlays common to all
     * states (black fade, notice, miner group, dialog).
     */
    public final void paint(Graphics graphics) {
        if (nextState >= 0) {
            prevState = state;
            state = nextState;
            nextState = -1;
            if (!runTransition) {
                runTransition = true;
            } else {
                // Exit work: leaving launch frees mini-game resources. Leaving the menu drops the
                // pending points and falls through to release the shared images, as leaving the
                // win banner does.
                switch (prevState) {
                    case 1:
                        releaseMiniGame();
                        break;
                    case 7:
                        addedPoints = null;
                    case 11:
                        Strings.images.release();
                        break;
                    default:
                        break;
                }
                switch (state) {
                    // Entering launch sets up mini-game 1, then overrides its speed and offsets
                    // for the launch view before starting script 105.
                    case 1:
                        initMiniGame(1);
                        scrollSpeed = 5;
                        enemyY = 0;
                        playerY = 0;
                        speed = 0;
                        accel = 0;
                        flash = false;
                        GameCanvas.playLoopSound("smlgame2bg");
                        canvas.runScript(105, true);
                        break;
                    case 2:
                        // an answer left by another screen's prompt is not the answer to the next one here
                        Dialog.clearResult();
                        playBackgroundMusic();
                        break;
                    case 5: {
                        GameCanvas.playLoopSound("fight");
                        int playerCount = FarmScene.partySize;
                        int level;
                        // Ordinary encounters use the leader's level plus BitOps.randomRange(-1,
                        // 1), raised to 1 if the result falls below 1.
                        if ((level = world.actors[0].level + BitOps.randomRange(-1, 1)) < 1) {
                            level = 1;
                        }
                        // -1 marks an empty enemy slot; the met actor's enemyIds must have at most
                        // three entries to fit.
                        int[] enemies = new int[3];
                        for (int i = 0; i < enemies.length; i++) {
                            enemies[i] = -1;
                        }
                        if (specialMode == -1) {
                            if (world.metEnemy > 0) {
                                for (int i = 0; i < world.actors[world.metEnemy].enemyIds.length; i++) {
                                    enemies[i] = world.actors[world.metEnemy].enemyIds[i];
                                }
                            }
                        } else {
                            switch (specialMode) {
                                case 0:
                                case 1:
                                    playerCount = 2;
                                    enemies[0] = 21;
                                    enemies[1] = 22;
                                    break;
                                case 2:
                                    playerCount = 2;
                                    enemies[0] = 24;
                                    break;
                                case 3: {
                                    playerCount = 3;
                                    enemies[0] = 21;
                                    enemies[1] = 23;
                                    enemies[2] = 22;
                                    // Mode 3 brings the third member to the leader's level. Each
                                    // stat becomes base + level*3/4, so at level 8 each stat is
                                    // base + 6; HP and SP are then filled and the party size
                                    // becomes 3.
                                    world.actors[2].level = world.actors[0].level;
                                    int bonus = world.actors[2].level * 3;
                                    world.actors[2].strength = Actor.baseStr[2] + bonus / 4;
                                    world.actors[2].intellect = Actor.baseInt[2] + bonus / 4;
                                    world.actors[2].vitality = Actor.baseVit[2] + bonus / 4;
                                    world.actors[2].speed = Actor.baseSpd[2] + bonus / 4;
                                    world.actors[2].hp = world.actors[2].maxHp();
                                    world.actors[2].sp = world.actors[2].maxSp();
                                    FarmScene.partySize = 3;
                                    break;
                                }
                                case 4:
                                    playerCount = 3;
                                    enemies[0] = 26;
                                    break;
                                default:
                                    break;
                            }
                            // Fixed lineups use battleLevel rather than the leader-based level.
                            level = battleLevel;
                        }
                        // If no slot was filled, three enemies of id 18 fill the lineup.
                        if (enemies[0] == -1 && enemies[1] == -1 && enemies[2] == -1) {
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i] = 18;
                            }
                        }
                        battle = new BattleManager(world, playerCount, enemies, level);
                        break;
                    }
                    case 6: {
                        GameCanvas.playLoopSound("illu2bg");
                        break;
                    }
                    case 7:
                        GameCanvas.coverShown = false;
                        // Both key fields are cleared so the key that opened the menu is not read
                        // as menu input on the first menu frame.
                        BitOps.pressedKey = 268435455;
                        BitOps.heldKey = 268435455;
                        openMenu();
                        break;
                    case 10:
                        // initShop leaves the panel closed, so menuOpen is set afterwards to make
                        // it grow open; the order matters.
                        initShop(1);
                        menuOpen = true;
                        break;
                    case 11:
                        // Starts the win banner with stars at staggered heights, three moving up
                        // and two moving down.
                        GameCanvas.playOnceSound("win");
                        winTick = 0;
                        starY = new int[5];
                        starDy = new int[5];
                        starY[0] = 0;
                        starY[1] = 4;
                        starY[2] = 8;
                        starY[3] = 8;
                        starY[4] = 4;
                        starDy[0] = -2;
                        starDy[1] = -2;
                        starDy[2] = -2;
                        starDy[3] = 2;
                        starDy[4] = 2;
                        break;
                    case 12:
                        slideX = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        // The scene is created lazily on the first frame, which also starts script 52.
        if (world == null) {
            world = new FarmScene(this);
            world.init();
            canvas.runScript(52, true);
        }
        paintState: switch (state) {
            case 0:
                paintScene(graphics);
                // Loading phase 0 fades to black over 10 frames, then clears the general fade so
                // only loadAlpha covers the screen.
                if (loadStep == 0) {
                    loadAlpha += 10;
                    if (loadAlpha >= 100) {
                        loadAlpha = 100;
                        loadStep = 1;
                        fadeIn = false;
                        fadeAlpha = 0;
                    }
                } else if (loadStep == 1) {
                    // Phase 1 first releases a finished mini-game and turns event reloading back
                    // on. It then sets up a mini-game, shows the credits, or places the leader on
                    // the target map.
                    if (leaveMiniGame) {
                        SceneState.reloadEvents = true;
                        miniGame = false;
                        leaveMiniGame = false;
                        releaseMiniGame();
                    }
                    if (miniGame) {
                        SceneState.reloadEvents = false;
                        // Mini-game 0 draws its background from map 21, so that map is entered now
                        // and loaded in phase 2; the other games skip the tile map.
                        if (miniGameId == 0) {
                            enterMap(21);
                        }
                        initMiniGame(miniGameId);
                        if (scripted) {
                            paused = true;
                        }
                        loadStep = 2;
                    } else if (world.targetMap == 16 && Interpreter.vars[7] == 40) {
                        if (!creditLoaded) {
                            creditLoaded = true;
                            try {
                                Strings.openPack();
                                infoText.load(Strings.pack.openStream(4));
                                infoText.setText(infoText.getLine(11));
                                infoText.setColorEven(16777215);
                                // The credit text is wrapped to 156 pixels with room for 9 lines,
                                // even lines in white.
                                infoText.wrapLines(156, BitOps.fontHeight * 9);
                                Strings.closePack();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            creditPause = 0;
                            creditScroll = 0;
                            creditShown = true;
                        }
                    } else {
                        enterMap(world.targetMap);
                        loadStep = 2;
                    }
                } else if (loadStep == 2) {
                    // Phase 2 loads the tile map, except in mini-games 1 and 2, which draw their
                    // own backgrounds.
                    if (!miniGame || miniGameId == 0) {
                        world.loadMap();
                    }
                    loadStep = 3;
                    playBackgroundMusic();
                } else if (loadStep == 3) {
                    // Phase 3 fades in over 10 frames, then switches to roaming and starts the
                    // arrival script for this map and story value, if there is one.
                    loadAlpha -= 10;
                    if (loadAlpha <= 0) {
                        loadAlpha = 0;
                        loadStep = 0;
                        setState(2);
                        // Mini-games started with scripted set run scripts 102 to 104 according to
                        // game id.
                        if (miniGame) {
                            if (scripted) {
                                switch (miniGameId) {
                                    case 0:
                                        canvas.runScript(102, true);
                                        break;
                                    case 1:
                                        canvas.runScript(103, true);
                                        break;
                                    case 2:
                                        canvas.runScript(104, true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            // The map id and the story value together pick the event that plays on
                            // arrival; a pair not listed runs nothing.
                            switch (world.mapId) {
                                case 0:
                                    if (Interpreter.vars[7] == 131) {
                                        canvas.runScript(96, true);
                                        FarmScene.partySize = 3;
                                    } else if (Interpreter.vars[7] == 133) {
                                        canvas.runScript(98, true);
                                    }
                                    break;
                                case 2:
                                    if (Interpreter.vars[7] == 111) {
                                        canvas.runScript(82, true);
                                    } else if (Interpreter.vars[7] == 113) {
                                        canvas.runScript(84, true);
                                    } else if (Interpreter.vars[7] == 116) {
                                        canvas.runScript(87, true);
                                    } else if (Interpreter.vars[7] == 132) {
                                        canvas.runScript(97, true);
                                    }
                                    break;
                                case 3:
                                    // Story value 0 on map 3 starts script 52, the same script run
                                    // when the scene is first created.
                                    if (Interpreter.vars[7] == 0) {
                                        canvas.runScript(52, true);
                                    }
                                    if (Interpreter.vars[7] == 114) {
                                        canvas.runScript(85, true);
                                    } else if (Interpreter.vars[7] == 119) {
                                        canvas.runScript(90, true);
                                    } else if (Interpreter.vars[7] == 122) {
                                        canvas.runScript(93, true);
                                    }
                                    // Story values 60 and 92 on map 3 show the same message, and
                                    // 50 shows another, through Dialog.showMessage with 25 as its
                                    // second argument.
                                    if (Interpreter.vars[7] == 60) {
                                        Dialog.showMessage("\u73a9\u7684\u597d\u7d2f\u554a\uff0c\u8d76\u7d27\u4f11\u606f\u4e00\u4e0b\u5427\u3002", 25);
                                    } else if (Interpreter.vars[7] == 92) {
                                        Dialog.showMessage("\u73a9\u7684\u597d\u7d2f\u554a\uff0c\u8d76\u7d27\u4f11\u606f\u4e00\u4e0b\u5427\u3002", 25);
                                    } else if (Interpreter.vars[7] == 50) {
                                        Dialog.showMessage("\u79fb\u52a8\u5230\u5927\u96c4\u5bb6\u69bb\u69bb\u7c73\u4e0a\u7684\u5730\u56fe\u5207\u6362\u70b9\uff0c\u5373\u53ef\u8fdb\u5165\u53ef\u4e9a\u661f\u3002", 25);
                                    }
                                    break;
                                case 4:
                                    if (Interpreter.vars[7] <= 20) {
                                        canvas.runScript(53, true);
                                    } else if (Interpreter.vars[7] == 123) {
                                        canvas.runScript(94, true);
                                    }
                                    break;
                                case 7:
                                    if (Interpreter.vars[7] <= 30) {
                                        canvas.runScript(56, true);
                                    }
                                    break;
                                case 8:
                                    if (Interpreter.vars[7] == 41) {
                                        canvas.runScript(58, true);
                                    }
                                    break;
                                case 9:
                                    if (Interpreter.vars[7] == 52) {
                                        canvas.runScript(67, true);
                                    } else if (Interpreter.vars[7] == 117) {
                                        canvas.runScript(88, true);
                                    }
                                    break;
                                case 10:
                                    if (Interpreter.vars[7] == 42) {
                                        canvas.runScript(59, true);
                                    }
                                    break;
                                case 11:
                                    if (Interpreter.vars[7] == 110) {
                                        canvas.runScript(81, true);
                                    } else if (Interpreter.vars[7] == 112) {
                                        canvas.runScript(83, true);
                                    }
                                    break;
                                case 14:
                                    if (Interpreter.vars[7] <= 20) {
                                        canvas.runScript(54, true);
                                    }
                                    break;
                                case 15:
                                    if (Interpreter.vars[7] == 51) {
                                        canvas.runScript(66, true);
                                    } else if (Interpreter.vars[7] == 80) {
                                        canvas.runScript(75, true);
                                    } else if (Interpreter.vars[7] == 115) {
                                        canvas.runScript(86, true);
                                    } else if (Interpreter.vars[7] == 120) {
                                        canvas.runScript(91, true);
                                    }
                                    break;
                                case 16:
                                    if (Interpreter.vars[7] == 40) {
                                        canvas.runScript(57, true);
                                    }
                                    break;
                                case 17:
                                    if (Interpreter.vars[7] == 50) {
                                        canvas.runScript(65, true);
                                    }
                                    if (Interpreter.vars[7] == 53) {
                                        canvas.runScript(68, true);
                                    } else if (Interpreter.vars[7] == 91) {
                                        canvas.runScript(77, true);
                                    } else if (Interpreter.vars[7] == 101) {
                                        canvas.runScript(80, true);
                                    } else if (Interpreter.vars[7] == 118) {
                                        canvas.runScript(89, true);
                                    } else if (Interpreter.vars[7] == 121) {
                                        canvas.runScript(92, true);
                                    } else if (Interpreter.vars[7] == 130) {
                                        canvas.runScript(95, true);
                                    }
                                    break;
                                case 19:
                                    if (Interpreter.vars[7] == 71) {
                                        canvas.runScript(71, true);
                                    }
                                    break;
                                case 20:
                                    if (Interpreter.vars[7] == 74) {
                                        canvas.runScript(74, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
                // The loading overlay is drawn over the scene while any phase leaves it above 0.
                if (loadAlpha > 0) {
                    fillAlpha(0, 0, 176, 220, 0, loadAlpha);
                }
                // Credits: the text starts at the bottom and rises 2 pixels per frame inside a
                // clip below the cover image. It stops after 70 frames at 140, waits 20 frames,
                // then enters the target map and resumes loading at phase 2.
                if (creditShown) {
                    graphics.drawImage(Strings.coverImages.getImage(0), 88, 20, 17);
                    graphics.setClip(0, 70, 176, 150);
                    infoText.drawLines(10, 220 - creditScroll, null);
                    graphics.setClip(0, 0, 176, 220);
                    creditScroll += 2;
                    if (creditScroll >= 140) {
                        creditScroll = 140;
                        creditPause++;
                        if (creditPause >= 20) {
                            creditPause = 0;
                            creditShown = false;
                            enterMap(world.targetMap);
                            loadStep = 2;
                        }
                    }
                }
                break;
            case 1:
                paintLaunch(graphics);
                break;
            case 2:
                paintScene(graphics);
                if (!miniGame) {
                    if (!canvas.scriptRunning && !Dialog.isActive()) {
                        // While roaming with no script or dialog, a two-frame hint image blinks at
                        // the bottom-left, switching every 3 frames.
                        GameCanvas.drawImageRegion(Strings.images.getImage(92), 1, 219, blink / 3 * 13, 0, 13, 8, 36);
                        blink++;
                        blink %= 6;
                    }
                }
                break;
            case 4:
                paintScene(graphics);
                paintGuide(graphics);
                break;
            case 5:
                battle.paint(graphics);
                break;
            case 6: {
                // Story phase 0 fades to black over 10 frames; a mini-game left from the win
                // banner is released once the screen is black.
                if (storyStep == 0) {
                    fillAlpha(0, 0, 176, 220, 0, loadAlpha);
                    loadAlpha += 10;
                    if (loadAlpha >= 100) {
                        loadAlpha = 100;
                        storyStep = 1;
                        if (leaveMiniGame) {
                            releaseMiniGame();
                            leaveMiniGame = false;
                        }
                    }
                    break;
                }
                if (storyStep == 1) {
                    // Phase 1 loads and wraps a page only when storyPage changes, and restarts its
                    // scroll.
                    if (storyPage != shownPage) {
                        shownPage = storyPage;
                        infoText.setText(Strings.storyPages.getLine(storyPage));
                        infoText.setColorEven(16777215);
                        infoText.wrapLines(170, BitOps.fontHeight * 99);
                        storyScroll = 0;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    // top centres the wrapped text in the area above the soft-key line. With a
                    // 12-pixel font and 5 lines, top = (220 - 12 - 60) / 2 = 74.
                    int top = (220 - BitOps.fontHeight - infoText.lineCount * BitOps.fontHeight) / 2;
                    graphics.setClip(0, 0, 176, 220 - BitOps.fontHeight);
                    infoText.drawLines(3, 220 - BitOps.fontHeight - storyScroll, null);
                    graphics.setClip(0, 0, 176, 220);
                    // The text rises 3 pixels per frame until its top reaches the centred
                    // position; in the example the scroll stops at 220 - 12 - 74 = 134.
                    storyScroll += 3;
                    if (storyScroll >= 220 - BitOps.fontHeight - top) {
                        storyScroll = 220 - BitOps.fontHeight - top;
                        // Once the text has settled, confirm goes to the next page, or ends the
                        // story on its last page (storyEnd - 1).
                        GameCanvas.drawLeftText("\u7ee7\u7eed", 16776960);
                        switch (BitOps.pressedKey) {
                            case -6:
                            case -5:
                            case 53:
                                if (storyPage >= storyEnd - 1) {
                                    storyStep = 2;
                                    break;
                                }
                                storyPage++;
                                break;
                            default:
                                break;
                        }
                    }
                    // Stories other than 2 can be skipped with -7 at any point of phase 1.
                    if (storyId != 2) {
                        GameCanvas.drawRightText("\u8df3\u8fc7", 16776960);
                        switch (BitOps.pressedKey) {
                            case -7:
                                storyStep = 2;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                if (storyStep == 2) {
                    // Phase 2 picks where the story leads. Stories 0 and 1 enter map 3; story 2
                    // switches to the ending and leaves the whole state switch, skipping the map
                    // phases.
                    switch (storyId) {
                        case 0:
                            enterMap(3);
                            break;
                        case 1:
                            enterMap(3);
                            break;
                        case 2:
                            setState(9);
                            break paintState;
                        default:
                            break;
                    }
                    storyStep = 3;
                    break;
                }
                // Phase 3 loads the map in a frame of its own before phase 4 fades it in.
                if (storyStep == 3) {
                    world.loadMap();
                    storyStep = 4;
                    break;
                }
                // Phase 4 fades the scene in over 10 frames, then returns to roaming and runs the
                // follow-up script of stories 0 and 1.
                if (storyStep == 4) {
                    paintScene(graphics);
                    fillAlpha(0, 0, 176, 220, 0, loadAlpha);
                    loadAlpha -= 10;
                    if (loadAlpha <= 0) {
                        loadAlpha = 0;
                        storyStep = 0;
                        setState(2);
                        playBackgroundMusic();
                        switch (storyId) {
                            case 0:
                                canvas.runScript(55, true);
                                break;
                            case 1:
                                canvas.runScript(61, true);
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            }
            case 7:
                paintScene(graphics);
                paintMenu(graphics);
                break;
            case 8:
                paintScene(graphics);
                paintSleep(graphics);
                break;
            case 9:
                // Ending screen: any of the listed keys switches to screen 2 and resets the game
                // state.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(16777215);
                graphics.drawString("~\u5267\u7ec8~", 88, 110, 33);
                switch (BitOps.pressedKey) {
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        GameCanvas.setScreen(2);
                        reset();
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                paintScene(graphics);
                paintShop(graphics);
                break;
            case 11:
                paintScene(graphics);
                paintWin(graphics);
                break;
            case 12: {
                // Loss banner: the image slides left 10 pixels per frame from just past the right
                // edge; once it is centred, confirm restarts the same mini-game through a fresh
                // load.
                paintScene(graphics);
                fillAlpha(0, 0, 176, 220, 0, 60);
                Image image = Strings.images.getImage(44);
                int width = image.getWidth();
                int y = 110 - image.getHeight();
                graphics.drawImage(image, 176 + width / 2 - slideX, y, 17);
                slideX += 10;
                // The anchor is top-centre, so the banner's centre sits at 176 + width/2 - slideX,
                // and it is centred on x 88 when slideX reaches 88 + width/2.
                if (slideX >= 88 + width / 2) {
                    slideX = 88 + width / 2;
                    GameCanvas.drawLeftText("\u91cd\u65b0\u6311\u6218", 16776960);
                    switch (BitOps.pressedKey) {
                        case -6:
                        case -5:
                        case 53:
                            releaseMiniGame();
                            startMiniGame(miniGameId);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
        // The general fade runs every frame after the state is drawn, moving 10 toward its target.
        if (fadeIn) {
            fadeAlpha += 10;
            if (fadeAlpha > 100) {
                fadeAlpha = 100;
            }
        } else {
            fadeAlpha -= 10;
            if (fadeAlpha < 0) {
                fadeAlpha = 0;
            }
        }
        fillAlpha(0, 0, 176, 220, 0, fadeAlpha);
        // Notice text is shown only for an index inside Strings.noticeTexts, and it hides itself
        // after noticeDuration frames.
        if (noticeOn && (noticeIndex >= 0 && noticeIndex <= Strings.noticeTexts.length - 1)) {
            graphics.setColor(16777215);
            graphics.drawString(Strings.noticeTexts[noticeIndex], 88, 110, 33);
            noticeTime++;
            if (noticeTime > noticeDuration) {
                noticeTime = 0;
                noticeOn = false;
            }
        }
        // The image sources are opened on first use and kept in static Actor fields for later
        // frames.
        if (showMiners) {
            if (Actor.npcImages == null) {
                try {
                    (Actor.npcImages = new ResourceSource("npc", 24, 24)).open();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (Actor.minerImages == null) {
                try {
                    (Actor.minerImages = new ResourceSource("miner", 32, 32)).open();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            graphics.drawImage(Actor.minerImages.getImage(26), 63, 85, 33);
            graphics.drawImage(Actor.minerImages.getImage(22), 63, 64, 33);
            graphics.drawImage(Actor.minerImages.getImage(17), 113, 85, 33);
            graphics.drawImage(Actor.npcImages.getImage(22), 88, 110, 17);
        }
        // The dialog is drawn last, so it covers the state and all overlays.
        if (talking) {
            paintDialog(graphics);
        }
    }

    /**
     * Draws the win banner over the dimmed scene. After 40 frames, confirm leaves the mini-game in
     * a way that depends on which game was won.
     */
    private void paintWin(Graphics graphics) {
        fillAlpha(0, 0, 176, 220, 0, 60);
        int shift = winTick;
        for (int i = 0; i < 5; i++) {
            // Stars enter from the right edge at 5 pixels per tick, 38 apart, each bobbing by its
            // own step.
            BitOps.drawRegion(Strings.images.getImage(93), 176 - shift * 5 + i * 38, 80 + starY[i], 27 * (i - 1), 0, 27, 28);
            starY[i] += starDy[i];
            if (starY[i] <= -10 || starY[i] >= 10) {
                starDy[i] = -starDy[i];
            }
        }
        // Fifteen random sparkles per frame, each one of three image cells picked by kind, are
        // scattered over a band that moves with the stars.
        for (int i = 0; i < 15; i++) {
            int x = BitOps.randomRange(176 - shift * 5 + 15, 176 - shift * 5 + 15 + 152);
            int y = BitOps.randomRange(65, 95);
            int kind = BitOps.randomRange(0, 2);
            GameCanvas.drawImageRegion(Strings.images.getImage(89), x, y, kind == 0 ? 0 : kind == 1 ? 11 : 18,
                    kind == 0 ? 0 : kind == 1 ? 2 : 4, kind == 0 ? 11 : kind == 1 ? 7 : 3,
                    kind == 0 ? 11 : kind == 1 ? 7 : 3, 17);
        }
        winTick++;
        if (winTick >= 40) {
            winTick = 40;
            GameCanvas.drawLeftText("\u7ee7\u7eed", 16776960);
            switch (miniGameId) {
                // Game 0 leads into story 0. Game 1 sets story value 74 and moves to map 20, whose
                // arrival script then runs. Game 2 returns to map 0 with the leader frozen.
                // leaveMiniGame defers releasing the images to the next fade.
                case 0:
                    switch (BitOps.pressedKey) {
                        case -6:
                        case -5:
                        case 53:
                            miniGame = false;
                            startStory(0);
                            leaveMiniGame = true;
                            break;
                        default:
                            break;
                    }
                    return;
                case 1:
                    switch (BitOps.pressedKey) {
                        case -6:
                        case -5:
                        case 53:
                            leaveMiniGame = true;
                            Interpreter.vars[7] = 74;
                            changeMap(20, 0, 0, (byte) 3);
                            break;
                        default:
                            break;
                    }
                    return;
                case 2:
                    switch (BitOps.pressedKey) {
                        case -6:
                        case -5:
                        case 53:
                            leaveMiniGame = true;
                            changeMap(0, 60, 388, (byte) 1);
                            world.actors[world.leader()].frozen = true;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restarts the general fade from 0. Fading in climbs to full black over 10 frames; fading out
     * from 0 has nothing left to remove, so it only clears an overlay in progress.
     */
    public final void setFade(boolean fadeIn) {
        this.fadeIn = fadeIn;
        fadeAlpha = 0;
    }

    /**
     * Translucent fill helper. Alpha runs from 0 to 100 in this file, and 0 or less draws nothing.
     */
    public static void fillAlpha(int x, int y, int width, int height, int color, int alpha) {
        if (alpha <= 0) {
            return;
        }
        Effects.fillAlphaRect(x, y, width, height, color, alpha);
    }

    /**
     * Shows Strings.noticeTexts[noticeIndex] centred for noticeDuration frames; a new call
     * restarts the count.
     */
    public final void showNotice(int noticeIndex, int noticeDuration) {
        noticeOn = true;
        noticeTime = 0;
        this.noticeIndex = noticeIndex;
        this.noticeDuration = noticeDuration;
    }

    /**
     * Draws the world or the active mini-game. The mini-game code also runs that game's logic
     * (movement, spawning, collisions, win and loss), so it must be called exactly once per frame.
     * The world branch adds the map-name bar and screen effects.
     */
    private void paintScene(Graphics graphics) {
        if (miniGame) {
            // Nothing is drawn for a mini-game until loading reaches its fade-in phase.
            if (state == 0 && loadStep < 3) {
                return;
            }
            switch (miniGameId) {
                case 0: {
                    // Mini-game 0: the background scrolls left while obstacles and balls come at
                    // the jumper, who must jump them; surviving past tick 420 wins.
                    graphics.setClip(0, 0, 176, 220);
                    BitOps.clearScreen(11914701);
                    // Two copies 480 apart tile the scrolling background, and bgX wraps once the
                    // second copy reaches the left edge.
                    world.map.drawBackground(bgX, 0);
                    world.map.drawBackground(bgX + 480, 0);
                    if (!paused) {
                        bgX -= scrollSpeed;
                        if (bgX + 480 <= 0) {
                            bgX = 0;
                        }
                    }
                    if (!paused) {
                        gameTime++;
                    }
                    if (!paused && !enemyDefeated) {
                        // Each spawn picks a new delay of 20 to 35 frames. An even delay, or a
                        // random(100) roll of 68 or more, places an obstacle in the first free
                        // row; otherwise a kick starts instead.
                        spawnTick++;
                        if (spawnTick > spawnDelay) {
                            spawnDelay = BitOps.randomRange(20, 35);
                            spawnTick = 0;
                            if ((spawnDelay & 1) != 1 || BitOps.random(100) >= 68) {
                                for (int i = 0; i < obstacles.length; i++) {
                                    if (obstacles[i][0] < 0) {
                                        obstacles[i][0] = BitOps.random(100) < 20 ? 2 : BitOps.random(100) < 60 ? 1 : 0;
                                        obstacles[i][0] = 2;
                                        if (obstacles[i][0] == 2 && BitOps.random(100) > 70) {
                                            kickerAction = 1;
                                            kickerFrame = 0;
                                        }
                                        // New obstacles enter at x 216, just right of the screen,
                                        // at a height set by their kind.
                                        obstacles[i][1] = 216;
                                        obstacles[i][2] = 173 + (obstacles[i][0] == 0 ? 5 : obstacles[i][0] == 2 ? 10 : 0);
                                        break;
                                    }
                                }
                            } else {
                                kickerAction = 1;
                                kickerFrame = 0;
                            }
                        }
                    }
                    if (!enemyDefeated) {
                        for (int i = 0; i < obstacles.length; i++) {
                            if (obstacles[i][0] >= 0) {
                                // Only kinds 0 and 1 are tested against the jumper's box, which is
                                // 30 by 42 and sits 41 pixels right of keeperX.
                                if (obstacles[i][0] < 2 && overlaps(obstacles[i][1] + 6, obstacles[i][2] + 12,
                                        obstacleSizes[obstacles[i][0] << 1], obstacleSizes[(obstacles[i][0] << 1) + 1],
                                        keeperX + 41, keeperY, 30, 42)) {
                                    // A hit records the flash point at the obstacle's centre,
                                    // plays the hit action, shakes the screen vertically, costs a
                                    // life and frees the row. The break ends the pass, so the
                                    // remaining obstacles are not drawn this frame.
                                    hitX = obstacles[i][1] + obstacleSizes[obstacles[i][0] << 1] / 2;
                                    hitY = obstacles[i][2] + obstacleSizes[(obstacles[i][0] << 1) + 1] / 2;
                                    keeperAction = 1;
                                    keeperFrame = 0;
                                    shakeHit(1, 2);
                                    hitTimer = 4;
                                    lives--;
                                    enemyPush += 20;
                                    obstacles[i][0] = -1;
                                    break;
                                }
                                graphics.drawImage(miniImages.getImage(6 + obstacles[i][0]), obstacles[i][1], obstacles[i][2], 20);
                                if (!paused) {
                                    // Obstacles move with the background and are recycled once
                                    // fully past the left edge.
                                    obstacles[i][1] -= scrollSpeed;
                                    if (obstacles[i][1] + obstacleSizes[obstacles[i][0] << 1] < 0) {
                                        obstacles[i][0] = -1;
                                        obstacles[i][1] = 176 + BitOps.randomRange(20, 156);
                                        obstacles[i][2] = 168;
                                    }
                                }
                            }
                        }
                    }
                    if (!paused) {
                        // Jump physics with gravity 6: starting from accel -6 the figure rises 6,
                        // 12, 18 pixels and turns around once above y 113. It peaks at 89 and
                        // lands on the frame it would pass 143, which shakes the screen and plays
                        // the landing action.
                        jumpSpeed += jumpAccel;
                        keeperY += jumpSpeed;
                        if (keeperY > 143) {
                            shake(1);
                            keeperY = 143;
                            jumpAccel = 0;
                            jumpSpeed = 0;
                            keeperFrame = 0;
                            keeperAction = 2;
                        }
                        if (keeperY < 113) {
                            jumpAccel = gravity;
                        }
                        // With no acceleration, the figure is pinned to the ground.
                        if (jumpAccel == 0) {
                            keeperY = 143;
                            jumpSpeed = 0;
                        }
                        hitTimer--;
                        hitTimer = hitTimer < 0 ? 0 : hitTimer;
                        otherHitTimer--;
                        otherHitTimer = otherHitTimer < 0 ? 0 : otherHitTimer;
                        // A flying ball that hits the upper 21 pixels of the box costs a life, at
                        // most once per 4-frame flash window, and is removed.
                        if (ballFlying && overlaps(ballX - 16, ballY - 8, 10, 10, keeperX + 41, keeperY, 30, 21)
                                && otherHitTimer <= 0) {
                            otherHitX = ballX;
                            otherHitY = ballY;
                            keeperAction = 1;
                            keeperFrame = 0;
                            lives--;
                            otherHitTimer = 4;
                            ballX = 0;
                            ballY = 0;
                            ballFlying = false;
                        }
                    }
                    spriteAnim.setAction(KEEPER_FRAMES[keeperAction][keeperFrame]);
                    graphics.setColor(7770003);
                    // The shadow shrinks as the figure rises: at the 54-pixel peak it is 42 - 13 =
                    // 29 wide and 14 - 6 = 8 tall.
                    int lift = 143 - keeperY;
                    graphics.fillArc(keeperX + 32, 143 - spriteAnim.getAnchorY() + 30, 42 - (lift >> 2), 14 - (lift >> 3), 0, 360);
                    spriteAnim.draw(keeperX - spriteAnim.getAnchorX(), keeperY - spriteAnim.getAnchorY(), 0);
                    // The kicker stands at the left edge, and its shadow bobs one pixel with its
                    // frames.
                    spriteAnim.setAction(KICKER_FRAMES[kickerAction][kickerFrame]);
                    graphics.fillArc(0, 137 + (kickerFrame & 1), 42, 14, 0, 360);
                    spriteAnim.draw(24 - spriteAnim.getAnchorX() / 2, 147 - spriteAnim.getAnchorY(), 0);
                    if (ballFlying) {
                        graphics.drawImage(spriteImages.getImage(12), ballX, ballY, 20);
                        if (!paused) {
                            ballX += 8;
                            ballY += 4;
                        }
                    }
                    // Animations advance on even ticks only, at half the frame rate; any action
                    // other than idle returns to idle after its last frame.
                    if (!paused && (gameTime & 1) == 0) {
                        switch (keeperAction) {
                            case 0:
                                keeperFrame = ++keeperFrame & 1;
                                break;
                            case 1:
                                if (++keeperFrame >= KEEPER_FRAMES[keeperAction].length) {
                                    keeperFrame = 0;
                                    keeperAction = 0;
                                }
                                break;
                            case 2:
                                if (++keeperFrame >= KEEPER_FRAMES[keeperAction].length) {
                                    keeperFrame = 0;
                                    keeperAction = 0;
                                }
                                break;
                            case 3:
                                if (++keeperFrame >= KEEPER_FRAMES[keeperAction].length) {
                                    keeperFrame = 0;
                                    keeperAction = 0;
                                    if (jumpAccel == 0) {
                                        jumpAccel = -gravity;
                                        fishY = groundY - jumpAccel;
                                        jumpSpeed = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        switch (kickerAction) {
                            case 0:
                                kickerFrame = ++kickerFrame & 1;
                                break;
                            case 1:
                                // The ball is released from (78, 119) when the kick reaches frame
                                // index 4.
                                if (++kickerFrame == KICKER_FRAMES[kickerAction].length - 2) {
                                    ballX = 78;
                                    ballY = 119;
                                    ballFlying = true;
                                }
                                if (kickerFrame >= KICKER_FRAMES[kickerAction].length) {
                                    kickerFrame = 0;
                                    kickerAction = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (hitTimer > 0 && !enemyDefeated) {
                        graphics.drawImage(miniImages.getImage(2 + (hitTimer > 2 ? 0 : 1)), hitX - 25, hitY - 23, 20);
                    }
                    if (otherHitTimer > 0 && !enemyDefeated) {
                        graphics.drawImage(miniImages.getImage(2 + (otherHitTimer > 2 ? 0 : 1)), otherHitX - 25, otherHitY - 23, 20);
                    }
                    if (!paused && scrollSpeed >= 6) {
                        paintStreaks(graphics);
                    }
                    graphics.drawImage(Strings.images.getImage(83), 2, 2, 20);
                    graphics.drawImage(miniImages.getImage(5), 5, 4, 20);
                    graphics.drawImage(Strings.images.getImage(98), 25, 10, 20);
                    // Lives are shown clamped to 0 because drawDigits draws nothing for negative
                    // values.
                    drawDigits(Strings.images.getImage(17), lives < 0 ? 0 : lives, 10, 0, 33, 8, 20);
                    // Any translation is cleared before switching to the banner state, and paused
                    // freezes the game underneath it.
                    if (state == 2 && lives < 0) {
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        paused = true;
                        setState(12);
                        break;
                    }
                    if (state == 2 && gameTime > 420) {
                        paused = true;
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        setState(11);
                        break;
                    }
                    // A jump key unpauses the game, which is how a scripted start begins. On the
                    // ground it starts the crouch, and the jump itself begins when the crouch
                    // frame ends.
                    if (state == 2 && !Dialog.isActive() && !canvas.scriptRunning) {
                        switch (BitOps.pressedKey) {
                            case -5:
                            case -1:
                            case 50:
                            case 53:
                                paused = false;
                                if (jumpAccel == 0) {
                                    keeperFrame = 0;
                                    keeperAction = 3;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                case 1: {
                    // Mini-game 1: obstacles fall toward the player, who dodges left and right.
                    // Obstacles that get past and reach the chaser below hurt it, and beating the
                    // chaser wins.
                    if (!paused) {
                        // The shake is applied as a translation for the whole frame and removed
                        // before the method returns.
                        graphics.translate(shakeX, shakeY);
                    }
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(miniImages.getImage(1), bgX, bgY, 20);
                    graphics.drawImage(miniImages.getImage(1), bgX, bgY - 220, 20);
                    if (!paused) {
                        if (!enemyDefeated) {
                            speedTick++;
                        }
                        // Speed alternates between a slow and a fast band; fast speeds of 6 or
                        // more also draw speed streaks.
                        if (speedTick > speedTime) {
                            scrollSpeed = scrollSpeed >= 6 ? BitOps.randomRange(1, 5) : BitOps.randomRange(6, 8);
                            speedTime = BitOps.randomRange(30, 60);
                            speedTick = 0;
                        }
                        bgY += scrollSpeed;
                        if (bgY > 220) {
                            bgY = 0;
                        }
                    }
                    if (!paused && !enemyDefeated) {
                        gameTime++;
                    }
                    for (int i = 0; i < sparkles.length; i++) {
                        if (sparkles[i][0] > 0) {
                            sparkles[i][3] += sparkles[i][4];
                            if (!paused) {
                                sparkles[i][2] += scrollSpeed;
                            }
                            drawClipped(graphics, miniImages.getImage(26 + sparkles[i][1] % 2), sparkles[i][1], sparkles[i][2],
                                    sparkles[i][3] * 17, 0, 17, 18, 20);
                            if (sparkles[i][3] == 2 || sparkles[i][3] == 0) {
                                sparkles[i][4] = -sparkles[i][4];
                            }
                        }
                        sparkles[i][0]--;
                        if (sparkles[i][0] < -36) {
                            sparkles[i][0] = BitOps.randomRange(10, 30);
                            sparkles[i][1] = BitOps.randomRange(7, 176);
                            sparkles[i][2] = BitOps.randomRange(7, 220);
                            sparkles[i][3] = 0;
                            sparkles[i][4] = 1;
                        }
                    }
                    // The chaser counts as defeated once its life drops below 0.
                    if (enemyLife < 0) {
                        enemyDefeated = true;
                    }
                    // Running out of lives is checked before any other game logic this frame.
                    if (state == 2 && lives < 0) {
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        paused = true;
                        setState(12);
                    } else {
                        if (!paused && !enemyDefeated) {
                            spawnTick++;
                            if (spawnTick > spawnDelay) {
                                // Every 30 to 50 frames, up to two free rows spawn: the first in
                                // the left band 20 to 96, the second in the right band 80 to 156,
                                // both starting 120 to 180 pixels above the screen.
                                spawnDelay = BitOps.randomRange(30, 50);
                                spawnTick = 0;
                                int spawned = 0;
                                for (int i = 0; i < obstacles.length; i++) {
                                    if (obstacles[i][0] < 0) {
                                        obstacles[i][0] = BitOps.randomRange(0, 2);
                                        obstacles[i][1] = spawned > 0 ? BitOps.randomRange(80, 156) : BitOps.randomRange(20, 96);
                                        obstacles[i][2] = -BitOps.randomRange(120, 180);
                                        if (++spawned > 1) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (!enemyDefeated) {
                            for (int i = 0; i < obstacles.length; i++) {
                                if (obstacles[i][0] >= 0) {
                                    // Player hits are tested before chaser hits and end the pass.
                                    // The player's box is 35 by 65 at its top-left, and a hit
                                    // pushes the chaser up by 10.
                                    if (overlaps(obstacles[i][1], obstacles[i][2], obstacleSizes[obstacles[i][0] << 1],
                                            obstacleSizes[(obstacles[i][0] << 1) + 1], playerX, playerY, 35, 65) && hitTimer <= 0) {
                                        hitX = obstacles[i][1] + obstacleSizes[obstacles[i][0] << 1] / 2;
                                        hitY = obstacles[i][2] + obstacleSizes[(obstacles[i][0] << 1) + 1] / 2;
                                        shakeHit(1, 2);
                                        hitTimer = 4;
                                        lives--;
                                        enemyPush += 10;
                                        obstacles[i][0] = -1;
                                        break;
                                    }
                                    // The chaser's box is 56 wide, offset 10 left of the player,
                                    // and spans from enemyY to the bottom of the screen.
                                    if (overlaps(obstacles[i][1], obstacles[i][2], obstacleSizes[obstacles[i][0] << 1],
                                            obstacleSizes[(obstacles[i][0] << 1) + 1], playerX - 10, enemyY, 56, 220 - enemyY)
                                            && otherHitTimer <= 0) {
                                        otherHitX = obstacles[i][1] + obstacleSizes[obstacles[i][0] << 1] / 2;
                                        otherHitY = obstacles[i][2] + obstacleSizes[(obstacles[i][0] << 1) + 1] / 2;
                                        shakeHit(1, 2);
                                        otherHitTimer = 4;
                                        enemyLife--;
                                        obstacles[i][0] = -1;
                                        break;
                                    }
                                    graphics.drawImage(miniImages.getImage(12 + obstacles[i][0]), obstacles[i][1], obstacles[i][2], 20);
                                    if (!paused) {
                                        // Obstacles fall 6 pixels per frame. Once fully below the
                                        // screen they respawn above it as free rows.
                                        obstacles[i][2] += 6;
                                        if (obstacles[i][2] - obstacleSizes[(obstacles[i][0] << 1) + 1] > 220) {
                                            obstacles[i][0] = -1;
                                            obstacles[i][1] = BitOps.randomRange(20, 156);
                                            obstacles[i][2] = -BitOps.randomRange(40, 180);
                                        }
                                    }
                                }
                            }
                        }
                        if (!paused) {
                            int dx;
                            // The chaser follows 10 pixels left of the player at up to 6 pixels
                            // per frame, snapping into place once within 6.
                            if (Math.abs(dx = playerX - 10 - enemyX) > 6) {
                                enemyX += dx > 0 ? 6 : -6;
                            } else {
                                enemyX = playerX - 10;
                            }
                            if (enemyPush > 0) {
                                enemyPush -= 2;
                                enemyY -= 2;
                            }
                        }
                        graphics.drawImage(miniImages.getImage(15), playerX, playerY, 20);
                        if (hitTimer > 0 && !enemyDefeated) {
                            graphics.drawImage(miniImages.getImage(2 + (hitTimer > 2 ? 0 : 1)), hitX - 25, hitY - 23, 20);
                        }
                        if (!enemyDefeated) {
                            graphics.drawImage(miniImages.getImage(16), enemyX, enemyY, 20);
                            BitOps.drawMirrored(miniImages.getImage(16), enemyX + 28, enemyY, 20);
                        }
                        if (otherHitTimer > 0 && !enemyDefeated) {
                            graphics.drawImage(miniImages.getImage(2 + (otherHitTimer > 2 ? 0 : 1)), otherHitX - 25, otherHitY - 23, 20);
                        }
                        if (!paused && scrollSpeed >= 6) {
                            paintStreaks(graphics);
                        }
                        if (!enemyDefeated) {
                            // The timer counts 14 ticks per displayed second: tick 100 shows 7
                            // seconds and 2 * 100 / 14 = 14 hundredths.
                            drawTimer(miniImages.getImage(24), gameTime / 14, gameTime % 14 * 100 / 14, 118, 3);
                        }
                        graphics.drawImage(Strings.images.getImage(83), 2, 2, 20);
                        graphics.drawImage(miniImages.getImage(5), 5, 4, 20);
                        graphics.drawImage(Strings.images.getImage(98), 25, 10, 20);
                        drawDigits(Strings.images.getImage(17), lives < 0 ? 0 : lives, 10, 0, 33, 8, 20);
                        if (!paused && !enemyDefeated) {
                            // Once a key has been held more than 2 ticks, the held key repeats.
                            // Each step moves 2 pixels per tick held, or 16 for a press with no
                            // hold time.
                            switch (BitOps.holdTime > 2 ? BitOps.heldKey : BitOps.pressedKey) {
                                case -4:
                                case 54:
                                    playerX += BitOps.holdTime > 0 ? BitOps.holdTime << 1 : 16;
                                    break;
                                case -3:
                                case 52:
                                    playerX -= BitOps.holdTime > 0 ? BitOps.holdTime << 1 : 16;
                                    break;
                                default:
                                    break;
                            }
                            // Clamped so the 35-pixel sprite stays on the 176-pixel screen, with x
                            // at most 141.
                            playerX = playerX < 0 ? 0 : playerX;
                            playerX = playerX + 35 > 176 ? 141 : playerX;
                            hitTimer--;
                            hitTimer = hitTimer < 0 ? 0 : hitTimer;
                            otherHitTimer--;
                            otherHitTimer = otherHitTimer < 0 ? 0 : otherHitTimer;
                        }
                        // After the chaser falls, a running script is resumed each frame. With no
                        // script or dialog, the player flies up 8 pixels per frame, and the game
                        // is won once it is fully off the top.
                        if (enemyDefeated) {
                            if (state == 2 && playerY + 65 < 0) {
                                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                setState(11);
                            } else if (canvas.scriptRunning) {
                                canvas.resumeScript();
                            } else if (!talking) {
                                playerY -= 8;
                            }
                        }
                    }
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    if (!paused) {
                        updateShake();
                        return;
                    }
                    break;
                }
                case 2: {
                    // Mini-game 2: waves roll diagonally at a fish that must jump them. Lives
                    // below 0 lose, and surviving past tick 500 wins.
                    graphics.drawImage(miniImages.getImage(1), 0, 0, 20);
                    if (state == 2 && lives < 0) {
                        setState(12);
                    } else if (state == 2 && gameTime > 500) {
                        setState(11);
                    } else {
                        if (!paused) {
                            gameTime++;
                            waveOffsetX = (waveOffsetX + 8) % 62;
                            waveOffsetY = (waveOffsetY + 8) % 62;
                            // Waves are launched only during the first 400 ticks, every 18 to 40
                            // frames, each into the first free row.
                            if (gameTime < 400) {
                                spawnTick++;
                                if (spawnTick > spawnDelay) {
                                    spawnDelay = BitOps.randomRange(18, 40);
                                    spawnTick = 0;
                                    for (int i = 0; i < obstacles.length; i++) {
                                        if (obstacles[i][0] == 0) {
                                            obstacles[i][0] = 1;
                                            obstacles[i][1] = -112;
                                            obstacles[i][2] = 356;
                                            break;
                                        }
                                    }
                                }
                            } else if (gameTime > 450 && groundY < 125) {
                                groundY += 8;
                                waveStartY += 8;
                            }
                            // Cycles the fish frame through 0 to 3.
                            fishFrame++;
                            fishFrame &= 7;
                            fishFrame %= 4;
                            // The fish falls back once it is more than 48 pixels above its ground
                            // line, and lands with a vertical shake when it passes that line.
                            jumpSpeed += jumpAccel;
                            if ((fishY += jumpSpeed) > groundY) {
                                shake(1);
                                fishY = groundY;
                                jumpAccel = 0;
                                jumpSpeed = 0;
                            }
                            if (fishY < groundY - 48) {
                                jumpAccel = gravity;
                            }
                            if (jumpAccel == 0) {
                                fishY = groundY;
                                jumpSpeed = 0;
                            }
                        }
                        graphics.translate(shakeX, shakeY);
                        for (int i = 0; i < 6; i++) {
                            // Six wave tiles sit on a diagonal 62 pixels apart. The offsets shift
                            // them 8 pixels per frame along it, wrapping every 62, so the row
                            // appears to roll.
                            int waveX = waveStartX + i * 62 + waveOffsetX;
                            int waveY = waveStartY - i * 62 - waveOffsetY;
                            if (gameTime > 450) {
                                // After tick 450 a strip rises from the bottom by 8 pixels per
                                // tick, to at most 25: tick 452 shows 16 pixels, and from tick 454
                                // it is capped at 25.
                                int rise = gameTime - 450 << 3;
                                int shown = rise > 25 ? 25 : rise;
                                graphics.drawImage(miniImages.getImage(17), waveX, 220 - shown, 20);
                            }
                            if (groundY < 125) {
                                graphics.drawImage(miniImages.getImage(18), waveX, waveY, 20);
                            }
                        }
                        for (int i = 0; i < obstacles.length; i++) {
                            if (obstacles[i][0] != 0) {
                                // A live wave hits when its 18-pixel width lies within the fish's
                                // 64-pixel span and its top is above fishY + 74. The 14-frame hit
                                // timer then blocks further hits and makes the fish blink.
                                if (obstacles[i][1] >= fishX && obstacles[i][1] + 18 <= fishX + 64
                                        && obstacles[i][2] < fishY + 74 && hitTimer <= 0) {
                                    shake(0);
                                    hitTimer = 14;
                                    lives--;
                                }
                                if (!paused) {
                                    obstacles[i][1] += 8;
                                    obstacles[i][2] -= 8;
                                    // Waves move 8 right and 8 up per frame, and return to the
                                    // start point as free rows once past the right edge.
                                    if (obstacles[i][1] - 72 > 176) {
                                        obstacles[i][0] = 0;
                                        obstacles[i][1] = -112;
                                        obstacles[i][2] = 356;
                                    }
                                }
                                graphics.drawImage(miniImages.getImage(19), obstacles[i][1], obstacles[i][2], 20);
                            }
                        }
                        // While the hit timer is odd the hurt image is shown, so the fish blinks
                        // on alternate frames.
                        if (hitTimer % 2 == 1) {
                            graphics.drawImage(miniImages.getImage(23), fishX, fishY, 20);
                        } else {
                            miniImages.getImage(20);
                            switch (fishFrame) {
                                case 0:
                                    graphics.drawImage(miniImages.image, fishX, fishY, 20);
                                    break;
                                case 1:
                                    BitOps.drawTransformed(miniImages.image, fishX, fishY, 20, 5);
                                    break;
                                case 2:
                                    BitOps.drawTransformed(miniImages.image, fishX, fishY, 20, 3);
                                    break;
                                case 3:
                                    BitOps.drawTransformed(miniImages.image, fishX, fishY, 20, 6);
                                    break;
                                default:
                                    break;
                            }
                        }
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        if (!paused) {
                            hitTimer--;
                            hitTimer = hitTimer < 0 ? 0 : hitTimer;
                        }
                        drawTimer(miniImages.getImage(24), gameTime / 14, gameTime % 14 * 100 / 14, 118, 3);
                        graphics.drawImage(Strings.images.getImage(83), 2, 2, 20);
                        graphics.drawImage(miniImages.getImage(5), 5, 4, 20);
                        graphics.drawImage(Strings.images.getImage(98), 25, 10, 20);
                        drawDigits(Strings.images.getImage(17), lives < 0 ? 0 : lives, 10, 0, 33, 8, 20);
                        if (state == 2) {
                            switch (BitOps.pressedKey) {
                                case -5:
                                case -1:
                                case 50:
                                case 53:
                                    // A jump starts only from the ground (no acceleration) and
                                    // only while the game is not paused.
                                    if (!paused && jumpAccel == 0) {
                                        jumpAccel = -gravity;
                                        fishY = groundY - jumpAccel;
                                        jumpSpeed = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (!paused) {
                        updateShake();
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Field view: the scene is drawn over black, followed by map-specific and scripted
        // overlays.
        if (world == null) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        world.paint(graphics);
        if (world.mapId == 7) {
            if (floodOn) {
                // The flood covers the bottom floodHeight pixels at alpha 60.
                fillAlpha(0, 220 - floodHeight, 176, floodHeight, 2341375, 60);
                if (!talking) {
                    floodHeight += 5;
                }
            }
        }
        // The map name bar is hidden during loading.
        if (state != 0) {
            fillAlpha(0, 0, 176, BitOps.fontHeight + 2, 0, 50);
            GameCanvas.drawOutlinedText(graphics, Strings.mapNames[world.mapId], 88, 0, 17, 16776192, 727371);
        }
        if (whiteFlash) {
            // The white rectangle grows with flashStep: at step 5 it is 58 by 73 around the
            // centre, and at 15 it fills the screen.
            int width = flashStep * 176 / 15;
            int height = flashStep * 220 / 15;
            fillAlpha(88 - width / 2, 110 - height / 2, width, height, 16777215, 70);
            flashStep++;
            if (flashStep >= 15) {
                flashStep = 15;
            }
        }
        if (effectOn) {
            // The effect is centred on screen using the animation's anchor.
            Actor.effectAnim.setAction(549 + effectFrame);
            Actor.effectAnim.draw(88 - Actor.effectAnim.getAnchorX(), 110 - Actor.effectAnim.getAnchorY(), 0);
            effectFrame++;
            if (effectFrame > 13) {
                effectFrame = 13;
            }
        }
        // menuOverlay draws the menu on top of the scene without the screen being in state 7.
        if (menuOverlay) {
            paintMenu(graphics);
        }
    }

    /**
     * Starts or stops the flood overlay from zero height; it only shows on map 7.
     */
    public final void setFlood(boolean floodOn) {
        this.floodOn = floodOn;
        floodHeight = 0;
    }

    // The battle that follows the final boss
    public final void setBattleType(int type) {
        // Stores the lineup mode read on entry to state 5 and requests that state; the battle is
        // built at the next paint.
        specialMode = type;
        setState(5);
    }

    /**
     * Requests a map change. The leader's saved position and facing are set here and applied by
     * enterMap during loading, and state 0 restarts the load from phase 0.
     */
    public final void changeMap(int mapId, int x, int y, byte direction) {
        loadStep = 0;
        loadAlpha = 0;
        world.targetMap = mapId;
        world.actors[world.leader()].savedX = x;
        world.actors[world.leader()].savedY = y;
        world.actors[world.leader()].savedDir = direction;
        world.actors[world.leader()].moving = false;
        setState(0);
    }

    /**
     * Places the leader on mapId at its saved position and centres the camera on it, clamped to
     * the map edges.
     */
    private void enterMap(int mapId) {
        world.mapId = mapId;
        world.actors[world.leader()].setPose((byte) 0);
        world.actors[world.leader()].x = world.actors[world.leader()].savedX;
        world.actors[world.leader()].y = world.actors[world.leader()].savedY;
        world.actors[world.leader()].setDirection(world.actors[world.leader()].savedDir);
        world.sortVisibleActors();
        TileMap.screenX = world.actors[world.leader()].x - 88;
        TileMap.screenY = world.actors[world.leader()].y - 110;
        if (TileMap.screenX > world.map.width() - 176) {
            TileMap.screenX = world.map.width() - 176;
        }
        if (TileMap.screenX < 0) {
            TileMap.screenX = 0;
        }
        if (TileMap.screenY > world.map.height() - 220) {
            TileMap.screenY = world.map.height() - 220;
        }
        if (TileMap.screenY < 0) {
            TileMap.screenY = 0;
        }
        // Maps smaller than the screen are centred. For a map 120 pixels wide, the clamps leave
        // screenX at 0, and this shifts it to -28.
        if (world.map.width() < 176) {
            TileMap.screenX -= (176 - world.map.width()) / 2;
        }
        if (world.map.height() < 220) {
            TileMap.screenY -= (220 - world.map.height()) / 2;
        }
        // Scene events restart unless loading a mini-game has turned reloading off.
        if (SceneState.reloadEvents) {
            world.map.grid.restart();
        }
    }

    /**
     * Starts the story sequence for storyId. Each story is a range of lines in Strings.storyPages:
     * 0 to 5, 6 to 7, or 8 to 10.
     */
    public final void startStory(int storyId) {
        storyStep = 0;
        loadAlpha = 0;
        storyScroll = 0;
        this.storyId = storyId;
        setState(6);
        switch (storyId) {
            case 0:
                storyPage = 0;
                storyEnd = 6;
                return;
            case 1:
                storyPage = 6;
                storyEnd = 8;
                return;
            case 2:
                storyPage = 8;
                storyEnd = 11;
                break;
            default:
                break;
        }
    }

    /**
     * Sleep sequence over the scene: fade to black, then 25 frames of text during which the party
     * is healed and moved home to map 3, then a fade back and any follow-up script.
     */
    private void paintSleep(Graphics graphics) {
        fillAlpha(0, 0, 176, 220, 0, loadAlpha);
        if (sleepStep == 0) {
            loadAlpha += 10;
            if (loadAlpha >= 100) {
                loadAlpha = 100;
                sleepStep = 1;
                return;
            }
        } else if (sleepStep == 1) {
            switch (sleepTick) {
                case 0:
                    // Tick 0 fully heals the first three actors; story values 60 and 92 also start
                    // scripts 69 and 78.
                    for (int i = 0; i < 3; i++) {
                        world.actors[i].hp = world.actors[i].maxHp();
                        world.actors[i].sp = world.actors[i].maxSp();
                    }
                    if (Interpreter.vars[7] == 60) {
                        canvas.runScript(69, true);
                        break;
                    }
                    if (Interpreter.vars[7] == 92) {
                        canvas.runScript(78, true);
                    }
                    break;
                // The move to map 3 is split across ticks 3 and 4, so entering the map and loading
                // it happen on separate frames.
                case 3:
                    enterMap(3);
                    break;
                case 4:
                    world.loadMap();
                    break;
                default:
                    break;
            }
            graphics.setColor(16777215);
            // The first text shows for ticks 0 to 13, and the recovery text for the rest.
            if (sleepTick <= 13) {
                graphics.drawString("\u4e00\u591c\u8fc7\u53bb\u4e86...", 88, 110, 33);
            } else {
                graphics.drawString("HP\u3001SP\u5168\u6062\u590d", 88, 110, 33);
            }
            sleepTick++;
            if (sleepTick >= 25) {
                sleepStep = 2;
                return;
            }
        } else if (sleepStep == 2) {
            loadAlpha -= 10;
            if (loadAlpha <= 0) {
                loadAlpha = 0;
                sleepStep = 0;
                sleepTick = 0;
                setState(2);
                // Story values 70 and 100 run scripts 70 and 79 on waking.
                if (Interpreter.vars[7] == 70) {
                    canvas.runScript(70, true);
                    return;
                }
                if (Interpreter.vars[7] == 100) {
                    canvas.runScript(79, true);
                }
            }
        }
    }

    /**
     * Draws the walking tutorial arrows around the leader in screen coordinates, and ends the
     * tutorial once every direction has been pressed.
     */
    private void paintGuide(Graphics graphics) {
        int x = world.actors[world.leader()].x - world.map.offsetX();
        int y = world.actors[world.leader()].y - world.map.offsetY();
        switch (guideMode) {
            case 0: {
                int done = 0;
                Image arrow = Strings.images.getImage(0);
                Image keys = Strings.images.getImage(3);
                // Directions already done are counted instead of drawn. Each remaining one shows
                // its arrow, transformed for its direction, and its key label cut from image 3.
                for (int i = 0; i < arrowsDone.length; i++) {
                    if (arrowsDone[i]) {
                        done++;
                    } else {
                        switch (i) {
                            case 0:
                                graphics.drawImage(arrow, x, y - 36 - arrowBob / 2, 33);
                                GameCanvas.drawImageRegion(keys, x, y - 36 - arrowBob / 2, 0, 0, 7, 9, 33);
                                break;
                            case 1:
                                BitOps.drawTransformed(arrow, x, y + arrowBob / 2, 17, 3);
                                GameCanvas.drawImageRegion(keys, x, y + arrowBob / 2, 21, 0, 7, 9, 17);
                                break;
                            case 2:
                                BitOps.drawTransformed(arrow, x - 37 - arrowBob / 2, y - 27, 6, 6);
                                GameCanvas.drawImageRegion(keys, x - 37 - arrowBob / 2 + 11, y - 27 + 9, 7, 0, 7, 9, 6);
                                break;
                            case 3:
                                BitOps.drawTransformed(arrow, x + 18 + arrowBob / 2, y - 27, 6, 5);
                                GameCanvas.drawImageRegion(keys, x + 18 + arrowBob / 2 + 1, y - 27 + 9, 14, 0, 7, 9, 6);
                                break;
                            default:
                                break;
                        }
                    }
                }
                arrowBob++;
                arrowBob %= 4;
                // With all four done: back to roaming, the leader's task is finished, the held key
                // is cleared so the last direction does not keep walking, and a waiting script
                // resumes.
                if (done > arrowsDone.length - 1) {
                    setState(2);
                    world.actors[world.leader()].finishTask();
                    BitOps.heldKey = 268435455;
                    if (canvas.scriptRunning) {
                        canvas.resumeScript();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Copies the leader's position, action and direction into script variables 3 to 6; does
     * nothing when there is no leader actor.
     */
    public final void storePosition() {
        if (world.actors[world.leader()] == null) {
            return;
        }
        Interpreter.vars[3] = world.actors[world.leader()].x;
        Interpreter.vars[4] = world.actors[world.leader()].y;
        Interpreter.vars[5] = world.actors[world.leader()].action;
        Interpreter.vars[6] = world.actors[world.leader()].direction;
    }

    /**
     * Draws each actor listed by the current dialog line in its parsed pose, offset by the map
     * scroll; missing actors are skipped.
     */
    public final void paintSpeakers(Graphics graphics) {
        if (speakers == null) {
            return;
        }
        for (int i = 0; i < speakers.length; i++) {
            if (world.actors[speakers[i]] != null) {
                world.actors[speakers[i]].draw(-world.map.offsetX(), -world.map.offsetY(), speakerPoses[i]);
            }
        }
    }

    /**
     * Draws the two-frame cursor with a one-pixel bob. cursorFrame / 3 picks both the half of
     * image 9 and the offset, so each frame lasts 3 calls.
     */
    public static void drawCursor(Graphics graphics, int x, int y, int unused) {
        Image image = Strings.images.getImage(9);
        GameCanvas.drawImageRegion(image, x, y + cursorFrame / 3, cursorFrame / 3 * image.getWidth() / 2, 0,
                image.getWidth() / 2, image.getHeight(), 3);
        graphics.drawImage(Strings.images.getImage(43), x, y + cursorFrame / 3, 3);
        cursorFrame = (cursorFrame + 1) % 6;
    }

    /**
     * Draws a bordered panel from image 90: a filled centre, 13-pixel corners, and edges tiled in
     * 24-pixel horizontal and 13-pixel vertical pieces, with the last piece cut to fit. The right
     * side is drawn by Effects.drawRegion with transform 2.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color) {
        Image image = Strings.images.getImage(90);
        graphics.setColor(color);
        graphics.fillRect(x + 5, y + 5, width - 10, height - 10);
        // For width 176: (176 - 26) / 24 = 6 full pieces with a 6-pixel remainder, so 7 pieces
        // fill x 13 to 163 and meet the right corner.
        int columns = (width - 26) / 24;
        int restX = (width - 26) % 24;
        for (int i = 0; i < columns + (restX != 0 ? 1 : 0); i++) {
            BitOps.drawRegion(image, x + 13 + i * 24, y, 26, 0, i == columns ? restX : 24, 5);
            BitOps.drawRegion(image, x + 13 + i * 24, y + height - 5, 26, 5, i == columns ? restX : 24, 5);
        }
        // The vertical edges follow the same scheme, with 13-pixel pieces between the corners.
        int rows = (height - 26) / 13;
        int restY = (height - 26) % 13;
        for (int i = 0; i < rows + (restY != 0 ? 1 : 0); i++) {
            BitOps.drawRegion(image, x, y + 13 + i * 13, 50, 0, 5, i == rows ? restY : 13);
            Effects.drawRegion(image, x + width - 5, y + 13 + i * 13, 50, 0, 5, i == rows ? restY : 13, 2);
        }
        BitOps.drawRegion(image, x, y, 0, 0, 13, 13);
        Effects.drawRegion(image, x + width - 13, y, 0, 0, 13, 13, 2);
        BitOps.drawRegion(image, x, y + height - 13, 13, 0, 13, 13);
        Effects.drawRegion(image, x + width - 13, y + height - 13, 13, 0, 13, 13, 2);
    }

    /**
     * Draws the conversation panel. When lineIndex changes, it parses the line's optional
     * prefixes, fills the text box and records how many lines paging must go through.
     */
    private void paintDialog(Graphics graphics) {
        if (shownLine != lineIndex) {
            shownLine = lineIndex;
            textScroll = 0;
            String s;
            // '^' marks a three-digit prefix that is skipped
            if ((s = canvas.textTable.getLine(lineIndex)).indexOf(94) > 0) {
                // Each of the first three characters must be a digit, or parseInt throws. The text
                // from index 4 on, after the marker, is kept.
                Integer.parseInt(s.substring(0, 1));
                Integer.parseInt(s.substring(1, 2));
                Integer.parseInt(s.substring(2, 3));
                s = s.substring(4);
            }
            int split;
            // '&' ends a list of speaker ids (two digits) and poses (one digit)
            if ((split = s.indexOf(38)) > 0) {
                // Every three characters before '&' form one entry. For "012035&..." split is 6,
                // giving speakers 1 and 3 with poses 2 and 5.
                speakers = new int[split / 3];
                speakerPoses = new int[split / 3];
                for (int i = 0; i < split / 3; i++) {
                    speakers[i] = Integer.parseInt(s.substring(i * 3, i * 3 + 2));
                    speakerPoses[i] = Integer.parseInt(s.substring(i * 3 + 2, i * 3 + 3));
                }
                s = s.substring(split + 1);
            } else {
                speakers = null;
                speakerPoses = null;
            }
            // The text is wrapped to 141 pixels, and textLines is the count that keyPressed pages
            // through.
            dialogText.setText(s);
            dialogText.wrapLines(141, BitOps.fontHeight * 99);
            textLines = dialogText.lineCount;
        }
        int height = DialogPanel.height;
        drawFrame(graphics, 0, 220 - height, 176, height, 16777215);
        // The clip shows two lines starting 10 pixels below the panel top, and textScroll shifts
        // the text up inside it.
        graphics.setClip(0, 220 - DialogPanel.height + 10, 176, BitOps.fontHeight << 1);
        dialogText.drawLines(10, 220 - DialogPanel.height + 10 + textScroll, null, 0, 20);
        graphics.setClip(0, 0, 176, 220);
        // The cursor sits at the bottom-right of the panel.
        drawCursor(graphics, 160, 204, 53);
    }

    /**
     * Draws the right soft-key label at the bottom-right corner.
     */
    private static void drawBackKey(Graphics graphics) {
        GameCanvas.drawRightSoftKey(graphics, 163, 216, 40);
    }

    /**
     * Draws the left soft-key label at the bottom-left corner.
     */
    private static void drawOkKey(Graphics graphics) {
        GameCanvas.drawLeftSoftKey(graphics, 13, 216, 36);
    }

    /**
     * Draws one of three adjacent name slices from image 25: index 0 covers x 0 to 27, 1 covers 27
     * to 72, any other 72 to 111.
     */
    public static void drawNameLabel(int x, int y, int index) {
        Strings.images.getImage(25);
        BitOps.drawRegion(Strings.images.image, x, y, index == 0 ? 0 : index == 1 ? 27 : 72, 0,
                index == 0 ? 27 : index == 1 ? 45 : 39, 15);
    }

    /**
     * Draws one of three label slices from image 24: index 0 covers x 0 to 12, 1 covers 12 to 21,
     * any other 21 to 30.
     */
    public static void drawBarLabel(int x, int y, int index) {
        Strings.images.getImage(24);
        BitOps.drawRegion(Strings.images.image, x, y, index == 0 ? 0 : index == 1 ? 12 : 21, 0, index == 0 ? 12 : 9, 7);
    }

    /**
     * Draws a two-frame arrow (image 18 facing right, 28 otherwise). The shared counter switches
     * frame every 8 calls, and with two arrows drawn per frame that is every 4 frames.
     */
    private void drawArrow(int x, int y, int anchor, boolean right) {
        Image image = Strings.images.getImage(right ? 18 : 28);
        GameCanvas.drawImageRegion(image, x, y, arrowFrame / 8 * image.getWidth() / 2, 0, image.getWidth() / 2,
                image.getHeight(), anchor);
        arrowFrame = (arrowFrame + 1) % 16;
    }

    /**
     * Writes the game into one slot through BitOps records, each value keyed by a field id and an
     * index derived from the slot, then commits with saveRecords.
     */
    private void saveRecord(int slot) {
        // Field 193 marks the slot as used; the record list treats 0 there as empty.
        BitOps.writeRecord(1, 193, slot);
        // The tutorial flag is stored inverted (0 when set), matching the == 0 test when loading.
        BitOps.writeRecord(FarmScene.battleTutorial ? 0 : 1, 145, slot);
        BitOps.writeRecord(FarmScene.partySize, 241, slot);
        BitOps.writeRecord(world.mapId, 289, slot);
        BitOps.writeRecord(world.money, 340, slot);
        BitOps.writeRecord(world.dishesCooked, 530, slot);
        BitOps.writeRecord(world.leader(), 9649, slot);
        BitOps.writeRecord(world.actors[world.leader()].x, 9698, slot);
        BitOps.writeRecord(world.actors[world.leader()].y, 9794, slot);
        BitOps.writeRecord(world.actors[world.leader()].direction, 9889, slot);
        BitOps.writeRecord(world.actors[world.leader()].mounted ? 1 : 0, 9937, slot);
        // Per-member fields use index slot*3 + member, so the three slots do not overlap for three
        // members.
        for (int i = 0; i < 3; i++) {
            BitOps.writeRecord(world.actors[i].level, 9985, slot * 3 + i);
            BitOps.writeRecord(world.actors[i].expValue, 10130, slot * 3 + i);
            BitOps.writeRecord(world.actors[i].hp, 10418, slot * 3 + i);
            BitOps.writeRecord(world.actors[i].sp, 10706, slot * 3 + i);
            BitOps.writeRecord(world.actors[i].strength, 10994, slot * 3 + i);
            BitOps.writeRecord(world.actors[i].intellect, 11282, slot * 3 + i);
            BitOps.writeRecord(world.actors[i].speed, 11570, slot * 3 + i);
            BitOps.writeRecord(world.actors[i].vitality, 11858, slot * 3 + i);
            BitOps.writeRecord(world.actors[i].statPoints, 12146, slot * 3 + i);
        }
        // Each slot has twelve item positions, and unused positions get -1, which loading skips.
        // Items are written from position 0 without gaps, and loading relies on that.
        for (int i = 0; i < 12; i++) {
            if (i < world.items.size()) {
                BitOps.writeRecord(((Item) world.items.elementAt(i)).id, 625, slot * 12 + i);
                BitOps.writeRecord(((Item) world.items.elementAt(i)).count, 1201, slot * 12 + i);
                new StringBuffer().append("vProp[").append(i).append("].id = ").append(((Item) world.items.elementAt(i)).id)
                        .toString();
            } else {
                BitOps.writeRecord(-1, 625, slot * 12 + i);
                BitOps.writeRecord(-1, 1201, slot * 12 + i);
            }
        }
        // Script variables use index slot*10 + i, so more than 10 variables would run into the
        // next slot.
        for (int i = 0; i < Interpreter.vars.length; i++) {
            BitOps.writeRecord(Interpreter.vars[i], 1778, slot * 10 + i);
        }
        // Crops use index slot*36 + i, which holds up to 36 plots per slot.
        for (int i = 0; i < world.crops.length; i++) {
            BitOps.writeRecord(world.crops[i].stage, 2737, slot * 36 + i);
            BitOps.writeRecord(world.crops[i].growth, 4466, slot * 36 + i);
            BitOps.writeRecord(world.crops[i].kind, 7921, slot * 36 + i);
        }
        // The records are committed after every field is written, and then a message confirms the
        // save.
        BitOps.saveRecords();
        Dialog.showMessage("\u5b58\u6863\u5b8c\u6bd5\uff01", -1);
    }

    /**
     * Draws the three save slots and handles choosing one. It is used both as its own screen and
     * inside the system tab, where the list sits 17 pixels lower.
     */
    public final void paintRecords(Graphics graphics) {
        if (GameCanvas.currentScreen == 9) {
            GameCanvas.drawMenuItem(graphics, 0, 0, 0, 176, 220);
            GameCanvas.drawMenuItem(graphics, 1, 6, 7, 164, 195);
        }
        GameCanvas.drawMenuItem(graphics, 2, 12, 13 + (state == 7 ? 17 : 0), 152, 183 - (state == 7 ? 17 : 0));
        Image image = Strings.images.getImage(96);
        int width = image.getWidth();
        int height = image.getHeight();
        // Image 96 holds three stacked slot labels, and gap spaces the three rows evenly in the
        // 183-pixel box.
        int gap = (183 - height - 20) / 4;
        int top = gap + 23;
        for (int i = 0; i < 3; i++) {
            graphics.drawImage(Strings.images.getImage(i == saveSlot ? 35 : 34), 88, top - 9 + i * (gap + height / 3), 17);
            // An unused slot shows image 94 instead of its label.
            if (BitOps.readRecord(193, i) == 0) {
                graphics.drawImage(Strings.images.getImage(94), 88, top + i * (gap + height / 3), 17);
            } else {
                Image label = Strings.images.getTinted(96, (byte) (i == saveSlot ? 5 : -1));
                BitOps.drawRegion(label, 88 - width / 2, top + i * (gap + height / 3), 0, i * height / 3, width, height / 3);
            }
        }
        // A confirmed dialog saves into the selected slot or loads from it.
        if (Dialog.isActive()) {
            if (Dialog.isConfirmed()) {
                Dialog.clearResult();
                if (saving) {
                    saveRecord(saveSlot);
                    return;
                }
                // Loading builds a new scene first, then overwrites its fields from the slot; the
                // saved position is copied so enterMap places the leader there.
                int slot = saveSlot;
                newGame();
                FarmScene.battleTutorial = BitOps.readRecord(145, slot) == 0;
                FarmScene.partySize = BitOps.readRecord(241, slot);
                world.mapId = BitOps.readRecord(289, slot);
                world.targetMap = world.mapId;
                world.money = BitOps.readRecord(340, slot);
                world.dishesCooked = BitOps.readRecord(530, slot);
                world.setActiveIndex(BitOps.readRecord(9649, slot));
                world.actors[world.leader()].x = BitOps.readRecord(9698, slot);
                world.actors[world.leader()].y = BitOps.readRecord(9794, slot);
                world.actors[world.leader()].direction = (byte) BitOps.readRecord(9889, slot);
                world.actors[world.leader()].savedX = world.actors[world.leader()].x;
                world.actors[world.leader()].savedY = world.actors[world.leader()].y;
                world.actors[world.leader()].savedDir = world.actors[world.leader()].direction;
                world.actors[world.leader()].mounted = BitOps.readRecord(9937, slot) == 1;
                for (int i = 0; i < 3; i++) {
                    world.actors[i].level = BitOps.readRecord(9985, slot * 3 + i);
                    world.actors[i].expValue = BitOps.readRecord(10130, slot * 3 + i);
                    world.actors[i].hp = BitOps.readRecord(10418, slot * 3 + i);
                    world.actors[i].sp = BitOps.readRecord(10706, slot * 3 + i);
                    world.actors[i].strength = BitOps.readRecord(10994, slot * 3 + i);
                    world.actors[i].intellect = BitOps.readRecord(11282, slot * 3 + i);
                    world.actors[i].speed = BitOps.readRecord(11570, slot * 3 + i);
                    world.actors[i].vitality = BitOps.readRecord(11858, slot * 3 + i);
                    world.actors[i].statPoints = BitOps.readRecord(12146, slot * 3 + i);
                }
                // Items are rebuilt in order. elementAt(i) finds the item just added only because
                // saved items have no -1 gaps before them.
                world.items.removeAllElements();
                for (int i = 0; i < 12; i++) {
                    int id = BitOps.readRecord(625, slot * 12 + i);
                    if (id != -1) {
                        world.items.addElement(new Item(id));
                        ((Item) world.items.elementAt(i)).count = BitOps.readRecord(1201, slot * 12 + i);
                    }
                }
                for (int i = 0; i < Interpreter.vars.length; i++) {
                    Interpreter.vars[i] = BitOps.readRecord(1778, slot * 10 + i);
                }
                for (int i = 0; i < world.crops.length; i++) {
                    world.crops[i].stage = BitOps.readRecord(2737, slot * 36 + i);
                    world.crops[i].growth = BitOps.readRecord(4466, slot * 36 + i);
                    world.crops[i].kind = BitOps.readRecord(7921, slot * 36 + i);
                }
                // Switches to screen 6 and starts loading the saved map from phase 0.
                GameCanvas.setScreen(6);
                setState(0);
                return;
            }
        } else {
            // On confirm, saving into an empty slot writes at once and an occupied slot asks
            // first; loading an empty slot shows a message and an occupied one asks first.
            switch (BitOps.pressedKey) {
                case -6:
                case -5:
                case 53:
                    if (saving) {
                        if (BitOps.readRecord(193, saveSlot) == 0) {
                            saveRecord(saveSlot);
                            return;
                        }
                        Dialog.showYesNo("\u8986\u76d6\u539f\u6709\u5b58\u6863\u5417\uff1f", "\u662f", "\u5426");
                        return;
                    }
                    if (BitOps.readRecord(193, saveSlot) == 0) {
                        Dialog.showMessage("\u65e0\u5b58\u6863\uff01", -1);
                        return;
                    }
                    Dialog.showYesNo("\u8bfb\u53d6\u5f53\u524d\u5b58\u6863\u5417\uff1f", "\u662f", "\u5426");
                    return;
                // Up and down cycle the slot through 0 to 2.
                case -2:
                case 56:
                    saveSlot++;
                    if (saveSlot > 2) {
                        saveSlot = 0;
                    }
                    break;
                case -1:
                case 50:
                    saveSlot--;
                    if (saveSlot < 0) {
                        saveSlot = 2;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the shop with new items from the general (0) or special (1) stock and resets the
     * cursor. It leaves menuOpen false, so the caller must set it to open the panel.
     */
    public final void initShop(int shopId) {
        menuOpen = false;
        panelWidth = 0;
        panelHeight = 0;
        shopCursor = 0;
        shopShown = -1;
        switch (shopId) {
            case 0:
                shopItems = new Item[Item.generalStock.length];
                for (int i = 0; i < shopItems.length; i++) {
                    shopItems[i] = new Item(Item.generalStock[i]);
                }
                break;
            case 1:
                shopItems = new Item[Item.specialStock.length];
                for (int i = 0; i < shopItems.length; i++) {
                    shopItems[i] = new Item(Item.specialStock[i]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Animates the shop frame. Once it is fully open, it draws the 6-by-2 item grid, the selected
     * item's description and the money, and handles buying and cursor keys.
     */
    public final void paintShop(Graphics graphics) {
        boolean opened = false;
        if (menuOpen) {
            panelWidth += 40;
            panelHeight += 50;
            // Opening takes 6 frames: height passes 251 on the sixth step and is clamped, which
            // sets opened on that frame and on every later frame while menuOpen stays true.
            if (panelWidth > 200) {
                panelWidth = 200;
            }
            if (panelHeight > 251) {
                panelHeight = 251;
                opened = true;
            }
        } else {
            panelWidth -= 40;
            panelHeight -= 50;
            // Closing returns to the battle's previous state when the shop was opened in battle;
            // otherwise it returns to roaming and resumes the script.
            if (panelWidth < 0) {
                if (state == 5) {
                    battle.setState(battle.prevState);
                } else {
                    setState(2);
                    if (canvas.scriptRunning) {
                        canvas.resumeScript();
                    }
                }
                panelWidth = 0;
                panelHeight = 0;
            }
        }
        // The frame is drawn only while both sizes exceed 30.
        if (panelWidth > 30 && panelHeight > 30) {
            drawFrame(graphics, (176 - panelWidth) / 2, (220 - panelHeight) / 2, panelWidth, panelHeight, 16777215);
        }
        if (menuOpen && opened) {
            GameCanvas.drawTrackBar(2, 0, 172);
            GameCanvas.drawMenuItem(graphics, 0, 0, 17, 176, 203);
            GameCanvas.drawMenuItem(graphics, 1, 6, 24, 164, 178);
            GameCanvas.drawHorizontalBar(60, -2, 58);
            graphics.drawImage(Strings.images.getImage(66), 89, 2, 17);
            GameCanvas.drawMenuItem(graphics, 2, 12, 30, 152, 156);
            for (int i = 0; i < 12; i++) {
                // Each cell is 24 pixels; cell i sits at column i % 6 and row i / 6, and the
                // selected cell uses image 40.
                graphics.drawImage(Strings.images.getImage(39 + (i == shopCursor ? 1 : 0)), 16 + i % 6 * 24, 35 + i / 6 * 24, 20);
            }
            for (int i = 0; i < shopItems.length; i++) {
                shopItems[i].draw(graphics, 16 + i % 6 * 24 + 12, 35 + i / 6 * 24 + 12, 3);
            }
            graphics.setColor(16055275);
            graphics.fillRect(16, 93, 144, 83);
            // The description is rebuilt only when the cursor moves; an empty cell keeps the
            // previous text but does not draw it.
            if (shopCursor > -1 && shopShown != shopCursor) {
                shopShown = shopCursor;
                if (shopCursor < shopItems.length) {
                    infoText.setColorEven(2853803);
                    infoText.setText(new StringBuffer().append(shopItems[shopCursor].name).append("\uff1a")
                            .append(shopItems[shopCursor].description).append("\u4ef7\u683c\uff1a")
                            .append(shopItems[shopCursor].price).append("\u91d1\u5e01\u3002").toString());
                    infoText.wrapLines(134, BitOps.fontHeight * 9);
                }
            }
            if (shopCursor > -1 && shopCursor < shopItems.length) {
                boolean scrolling = false;
                // Text taller than the 73-pixel box scrolls up 2 pixels per frame, entering from
                // the bottom and restarting once it has passed.
                if (infoText.lineCount * BitOps.fontHeight > 73) {
                    scrolling = true;
                    textScrollY += 2;
                    if (textScrollY > 73 + infoText.lineCount * BitOps.fontHeight) {
                        textScrollY = 0;
                    }
                }
                graphics.setClip(21, 98, 134, 73);
                infoText.drawLines(21, 98 + (scrolling ? 73 - textScrollY : 0), null);
                graphics.setClip(0, 0, 176, 220);
            }
            graphics.drawImage(Strings.images.getImage(42), 103, 188, 20);
            GameCanvas.drawNumber(graphics, Strings.images.getImage(45), 6, world.money, 6, 120, 191, 20);
            drawBackKey(graphics);
            drawOkKey(graphics);
            if (Dialog.isActive()) {
                if (Dialog.isConfirmed()) {
                    Dialog.clearResult();
                    // Prompt 99 is the quantity counter: the chosen count times the price is paid,
                    // and that many items are added.
                    if (Dialog.promptId == 99) {
                        world.money -= shopItems[shopCursor].price * Dialog.getValue();
                        world.addItem(shopItems[shopCursor].id, Dialog.getValue());
                        Dialog.showMessage("\u8d2d\u4e70\u6210\u529f\uff01", -1);
                        return;
                    }
                }
            } else {
                switch (BitOps.pressedKey) {
                    case -7:
                        menuOpen = false;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // Buying from an empty cell does nothing. Otherwise the counter runs from
                        // 1 up to what the money covers, for example 4 for 50 coins at price 12.
                        if (shopCursor < shopItems.length) {
                            if (world.money < shopItems[shopCursor].price) {
                                Dialog.showMessage("\u91d1\u5e01\u4e0d\u8db3\u3002", -1);
                                return;
                            }
                            Dialog.showCounter("\u8bf7\u9009\u62e9\u8d2d\u4e70\u6570\u91cf", 1, world.money / shopItems[shopCursor].price);
                            Dialog.promptId = 99;
                            return;
                        }
                        break;
                    case -4:
                    case 54:
                        textScrollY = 0;
                        shopCursor++;
                        // Right and left step through all 12 cells with wrap; up and down jump 6
                        // cells to switch rows.
                        if (shopCursor > 11) {
                            shopCursor = 0;
                        }
                        break;
                    case -3:
                    case 52:
                        textScrollY = 0;
                        shopCursor--;
                        if (shopCursor < 0) {
                            shopCursor = 11;
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        textScrollY = 0;
                        shopCursor = (shopCursor + 6) % 12;
                        return;
                    case -1:
                    case 50:
                        textScrollY = 0;
                        shopCursor = (shopCursor - 6 + 12) % 12;
                        return;
                    case 48:
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Animates the pause menu frame and, once it is open, draws the selected tab's header and
     * contents and handles that tab's keys. Nothing follows the tab switch, so break tabs and
     * return both end the method.
     */
    public final void paintMenu(Graphics graphics) {
        boolean opened = false;
        if (menuOpen) {
            panelWidth += 40;
            panelHeight += 50;
            if (panelWidth > 200) {
                panelWidth = 200;
            }
            if (panelHeight > 251) {
                panelHeight = 251;
                opened = true;
            }
        } else {
            // When the frame has shrunk away, the menu returns to the state it was opened from, or
            // to the battle's previous state, and clears menuOverlay.
            panelWidth -= 40;
            panelHeight -= 50;
            if (panelWidth < 0) {
                if (state == 7) {
                    setState(prevState);
                } else if (state == 5) {
                    battle.setState(battle.prevState);
                }
                panelWidth = 0;
                panelHeight = 0;
                menuOverlay = false;
            }
        }
        if (panelWidth > 30 && panelHeight > 30) {
            drawFrame(graphics, (176 - panelWidth) / 2, (220 - panelHeight) / 2, panelWidth, panelHeight, 16777215);
        }
        if (!(menuOpen && opened)) {
            return;
        }
        GameCanvas.drawTrackBar(2, 0, 172);
        GameCanvas.drawMenuItem(graphics, 0, 0, 17, 176, 203);
        GameCanvas.drawMenuItem(graphics, 1, 6, 24, 164, 178);
        // Each tab header shows its own icon highlighted (the right half of its image) with its
        // title, and the other tab icons in their plain left halves.
        switch (menuTab) {
            case 0:
                GameCanvas.drawHorizontalBar(8, -2, 58);
                Strings.images.getImage(19);
                GameCanvas.drawImageRegion(Strings.images.image, 16, 0, Strings.images.image.getWidth() / 2, 0,
                        Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                graphics.drawImage(Strings.images.getImage(29), 31, 2, 20);
                for (int i = 0; i < 4; i++) {
                    Strings.images.getImage(i + 20);
                    GameCanvas.drawImageRegion(Strings.images.image, 73 + i * 27, 2, 0, 0,
                            Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                }
                break;
            case 1:
                GameCanvas.drawHorizontalBar(30, -2, 66);
                Strings.images.getImage(20);
                GameCanvas.drawImageRegion(Strings.images.image, 33, 2, Strings.images.image.getWidth() / 2, 0,
                        Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                graphics.drawImage(Strings.images.getImage(30), 50, 2, 20);
                Strings.images.getImage(19);
                GameCanvas.drawImageRegion(Strings.images.image, 10, 0, Strings.images.image.getWidth() / 2, 0,
                        Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                for (int i = 0; i < 3; i++) {
                    Strings.images.getImage(i + 21);
                    GameCanvas.drawImageRegion(Strings.images.image, 100 + i * 26, 2, 0, 0,
                            Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                }
                break;
            case 2:
                GameCanvas.drawHorizontalBar(60, -2, 58);
                Strings.images.getImage(21);
                GameCanvas.drawImageRegion(Strings.images.image, 66, 2, Strings.images.image.getWidth() / 2, 0,
                        Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                graphics.drawImage(Strings.images.getImage(31), 82, 2, 20);
                for (int i = 0; i < 2; i++) {
                    Strings.images.getImage(i + 19);
                    GameCanvas.drawImageRegion(Strings.images.image, 10 + i * 27, i == 0 ? 0 : 2, 0, 0,
                            Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                }
                for (int i = 0; i < 2; i++) {
                    Strings.images.getImage(i + 22);
                    GameCanvas.drawImageRegion(Strings.images.image, 126 + i * 24, 2, 0, 0,
                            Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                }
                break;
            case 3:
                GameCanvas.drawHorizontalBar(90, -2, 58);
                Strings.images.getImage(22);
                GameCanvas.drawImageRegion(Strings.images.image, 96, 2, Strings.images.image.getWidth() / 2, 0,
                        Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                graphics.drawImage(Strings.images.getImage(32), 112, 2, 20);
                for (int i = 0; i < 3; i++) {
                    Strings.images.getImage(i + 19);
                    GameCanvas.drawImageRegion(Strings.images.image, 10 + i * 27, i == 0 ? 0 : 2, 0, 0,
                            Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                }
                Strings.images.getImage(23);
                GameCanvas.drawImageRegion(Strings.images.image, 150, 2, Strings.images.image.getWidth() / 2, 0,
                        Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                break;
            case 4:
                GameCanvas.drawHorizontalBar(109, -2, 58);
                Strings.images.getImage(23);
                GameCanvas.drawImageRegion(Strings.images.image, 115, 2, Strings.images.image.getWidth() / 2, 0,
                        Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                graphics.drawImage(Strings.images.getImage(33), 131, 2, 20);
                for (int i = 0; i < 4; i++) {
                    Strings.images.getImage(i + 19);
                    GameCanvas.drawImageRegion(Strings.images.image, 10 + i * 25, i == 0 ? 0 : 2, 0, 0,
                            Strings.images.image.getWidth() / 2, Strings.images.image.getHeight(), 20);
                }
                break;
            default:
                break;
        }
        drawBackKey(graphics);
        drawOkKey(graphics);
        // The left soft key shows an animated hint while the member has unspent points.
        if (menuTab == 0) {
            boolean hasPoints = false;
            if (world.actors[memberIndex].statPoints > 0) {
                hasPoints = true;
            }
            if (hasPoints) {
                Strings.images.getImage(67 + hintFrame / 3);
                graphics.drawImage(Strings.images.image, 13, 216, 36);
                hintFrame++;
                hintFrame %= 6;
            }
        }
        tabs: switch (menuTab) {
            case 0: {
                int members = FarmScene.partySize;
                // Member portraits run down the left side, and the highlight box moves 55 pixels
                // per member.
                GameCanvas.drawMenuItem(graphics, 2, 10, 31 + memberIndex * 55, 45, 54);
                for (int i = 0; i < members; i++) {
                    world.actors[i].drawPortrait(37, 76 + i * 56, memberIndex == i);
                }
                GameCanvas.drawMenuItem(graphics, 2, 45, 31, 119, 164);
                drawNameLabel(55, 32, world.actors[memberIndex].portrait);
                graphics.setColor(16777215);
                graphics.fillRect(55, 48, 99, 14);
                drawBarLabel(59, 52, 0);
                GameCanvas.drawNumber(graphics, Strings.images.getImage(26), 7, world.actors[memberIndex].level, 0, 89, 52, 17);
                int rowY = 65;
                graphics.fillRect(55, 65, 99, 18);
                drawBarLabel(59, 66, 1);
                // The HP and SP bars fill by percentage of the bar width. 30 of 120 HP gives 25,
                // so a quarter of the filled lower half of the image is drawn over the empty upper
                // half.
                int hpPercent = 100 * world.actors[memberIndex].hp / world.actors[memberIndex].maxHp();
                Image hpBar = Strings.images.getImage(38);
                BitOps.drawRegion(hpBar, 69, 66, 0, 0, hpBar.getWidth(), hpBar.getHeight() / 2);
                if (hpPercent > 0) {
                    BitOps.drawRegion(hpBar, 69, 66, 0, hpBar.getHeight() / 2, hpPercent * hpBar.getWidth() / 100,
                            hpBar.getHeight() / 2);
                }
                GameCanvas.drawNumber(graphics, Strings.images.getImage(45), 6, world.actors[memberIndex].hp, 3, 109, 66, 20);
                BitOps.drawRegion(Strings.images.getImage(45), 127, 66, 60, 0, 6, 7);
                GameCanvas.drawNumber(graphics, Strings.images.getImage(45), 6, world.actors[memberIndex].maxHp(), 3, 133, 66, 20);
                drawBarLabel(59, 74, 2);
                int spPercent = 100 * world.actors[memberIndex].sp / world.actors[memberIndex].maxSp();
                Image spBar = Strings.images.getImage(88);
                BitOps.drawRegion(spBar, 69, 74, 0, 0, spBar.getWidth(), spBar.getHeight() / 2);
                if (spPercent > 0) {
                    BitOps.drawRegion(spBar, 69, 74, 0, spBar.getHeight() / 2, spPercent * spBar.getWidth() / 100,
                            spBar.getHeight() / 2);
                }
                GameCanvas.drawNumber(graphics, Strings.images.getImage(45), 6, world.actors[memberIndex].sp, 3, 109, 74, 20);
                BitOps.drawRegion(Strings.images.getImage(45), 127, 74, 60, 0, 6, 7);
                GameCanvas.drawNumber(graphics, Strings.images.getImage(45), 6, world.actors[memberIndex].maxSp(), 3, 133, 74, 20);
                rowY += 21;
                int value = -1;
                // Six rows: experience with the amount for the next level, four stats including
                // pending points, and the free points. While allocating, the row for statCursor
                // (row = statCursor + 1) is tinted and given arrows.
                for (int row = 0; row < 6; row++) {
                    if (allocating) {
                        graphics.setColor(row < 5 && statCursor == row - 1 ? 16741673 : 16777215);
                    }
                    graphics.fillRect(55, rowY, 99, 14);
                    BitOps.drawRegion(Strings.images.getImage(27), 58, rowY + 2, 0, row * 11, 35, 11);
                    if (allocating && row < 5 && statCursor == row - 1) {
                        drawArrow(106, rowY + 2, 17, false);
                        drawArrow(152, rowY + 2, 24, true);
                    }
                    switch (row) {
                        case 1:
                            value = world.actors[memberIndex].strength + addedPoints[0];
                            break;
                        case 2:
                            value = world.actors[memberIndex].intellect + addedPoints[1];
                            break;
                        case 3:
                            value = world.actors[memberIndex].speed + addedPoints[2];
                            break;
                        case 4:
                            value = world.actors[memberIndex].vitality + addedPoints[3];
                            break;
                        case 5:
                            value = freePoints;
                            break;
                        default:
                            break;
                    }
                    if (row == 0) {
                        GameCanvas.drawNumber(graphics, Strings.images.getImage(45), 6, world.actors[memberIndex].expValue, 0, 111, rowY + 4, 17);
                        BitOps.drawRegion(Strings.images.getImage(45), 122, rowY + 4, 60, 0, 6, 7);
                        GameCanvas.drawNumber(graphics, Strings.images.getImage(45), 6,
                                Actor.expForLevel(world.actors[memberIndex].level + 1), 0, 140, rowY + 4, 17);
                    } else if (value != -1) {
                        GameCanvas.drawNumber(graphics, Strings.images.getImage(45), 6, value, 0, 132, rowY + 4, 24);
                    }
                    rowY += 17;
                }
                // While allocating, the hint for the selected stat scrolls along the bottom, and
                // keys move points instead of members.
                if (allocating) {
                    fillAlpha(0, 220 - BitOps.fontHeight - 6, 176, BitOps.fontHeight + 6, 10873855, 70);
                    graphics.setColor(16711680);
                    graphics.drawString(Strings.statHints[statCursor], 30 - hintScroll, 217, 36);
                    hintScroll += 3;
                    // Once the hint has scrolled fully off the left it restarts at -206, which
                    // places it at x 236, beyond the right edge.
                    if (hintScroll > 10 + BitOps.font.stringWidth(Strings.statHints[statCursor])) {
                        hintScroll = -206;
                    }
                    if (Dialog.isActive()) {
                        if (Dialog.isConfirmed()) {
                            Dialog.clearResult();
                            // Prompt 1 confirms discarding: pending points are cleared and the
                            // pool is reset. Prompt 2 confirms the plan: pending points are added
                            // to the stats, and the remaining pool becomes the member's
                            // statPoints.
                            if (Dialog.promptId == 1) {
                                allocating = false;
                                for (int i = 0; i < addedPoints.length; i++) {
                                    addedPoints[i] = 0;
                                }
                                freePoints = world.actors[memberIndex].statPoints;
                                return;
                            }
                            if (Dialog.promptId == 2) {
                                world.actors[memberIndex].strength += addedPoints[0];
                                world.actors[memberIndex].intellect += addedPoints[1];
                                world.actors[memberIndex].speed += addedPoints[2];
                                world.actors[memberIndex].vitality += addedPoints[3];
                                world.actors[memberIndex].statPoints = freePoints;
                                for (int i = 0; i < addedPoints.length; i++) {
                                    addedPoints[i] = 0;
                                }
                                allocating = false;
                                return;
                            }
                        }
                        break;
                    }
                    switch (BitOps.pressedKey) {
                        // Back asks before discarding only when some points are pending; otherwise
                        // it just leaves allocation.
                        case -7: {
                            boolean changed = false;
                            for (int i = 0; i < addedPoints.length; i++) {
                                if (addedPoints[i] > 0) {
                                    changed = true;
                                    break;
                                }
                            }
                            if (changed) {
                                Dialog.showYesNo("\u653e\u5f03\u5f53\u524d\u52a0\u70b9\u65b9\u6848\uff1f", "\u662f", "\u5426");
                                Dialog.promptId = 1;
                                break tabs;
                            }
                            allocating = false;
                            for (int i = 0; i < addedPoints.length; i++) {
                                addedPoints[i] = 0;
                            }
                            freePoints = world.actors[memberIndex].statPoints;
                            break tabs;
                        }
                        case -6:
                        case -5:
                        // Confirm asks before applying a plan that has pending points; with none
                        // pending it shows a message.
                        case 53: {
                            boolean changed = false;
                            for (int i = 0; i < addedPoints.length; i++) {
                                if (addedPoints[i] > 0) {
                                    changed = true;
                                    break;
                                }
                            }
                            if (changed) {
                                Dialog.showYesNo("\u786e\u8ba4\u5f53\u524d\u52a0\u70b9\u65b9\u6848\uff1f", "\u662f", "\u5426");
                                Dialog.promptId = 2;
                                break tabs;
                            }
                            Dialog.showMessage("\u5f53\u524d\u6ca1\u6709\u5206\u914d\u4efb\u4f55\u70b9\u6570\u3002", -1);
                            break;
                        }
                        // Right moves one point from the pool to the selected stat and left moves
                        // it back; neither side goes below 0.
                        case -4:
                        case 54:
                            if (freePoints > 0) {
                                freePoints--;
                                addedPoints[statCursor]++;
                                break tabs;
                            }
                            break;
                        case -3:
                        case 52:
                            if (addedPoints[statCursor] > 0) {
                                addedPoints[statCursor]--;
                                freePoints++;
                                break tabs;
                            }
                            break;
                        // Up and down wrap the stat cursor through 0 to 3 and restart the hint
                        // scroll.
                        case -2:
                        case 56:
                            statCursor++;
                            if (statCursor > 3) {
                                statCursor = 0;
                            }
                            hintScroll = 0;
                            break tabs;
                        case -1:
                        case 50:
                            statCursor--;
                            if (statCursor < 0) {
                                statCursor = 3;
                            }
                            hintScroll = 0;
                            break tabs;
                        default:
                            break;
                    }
                    return;
                }
                // Outside allocation, keys start allocation, change tabs (right to skills, left
                // wraps to system) or step through members, reloading the free points for the new
                // member.
                statCursor = 0;
                switch (BitOps.pressedKey) {
                    case -7:
                        menuOpen = false;
                        break tabs;
                    case -6:
                    case -5:
                    case 53:
                        allocating = true;
                        break tabs;
                    case -4:
                    case 54:
                        menuTab = 1;
                        break;
                    case -3:
                    case 52:
                        menuTab = 4;
                        systemCursor = 0;
                        break tabs;
                    case -2:
                    case 56:
                        world.actors[memberIndex].animFrame = 0;
                        memberIndex++;
                        if (memberIndex > members - 1) {
                            memberIndex = 0;
                        }
                        freePoints = world.actors[memberIndex].statPoints;
                        break tabs;
                    case -1:
                    case 50:
                        world.actors[memberIndex].animFrame = 0;
                        memberIndex--;
                        if (memberIndex < 0) {
                            memberIndex = members - 1;
                        }
                        freePoints = world.actors[memberIndex].statPoints;
                        break tabs;
                    default:
                        break;
                }
                return;
            }
            case 1:
                // The skill tab covers only the first two members, so a larger index is brought
                // down to 1.
                if (memberIndex > 1) {
                    memberIndex = 1;
                }
                GameCanvas.drawMenuItem(graphics, 2, 10, 31 + memberIndex * 55, 45, 54);
                for (int i = 0; i < 2; i++) {
                    world.actors[i].drawPortrait(37, 76 + i * 56, memberIndex == i);
                }
                GameCanvas.drawMenuItem(graphics, 2, 45, 31, 119, 110);
                // Each member has seven skills at plots[memberIndex * 7 + i], laid out 3-2-2: i 0
                // to 2 on row 0, 3 and 4 on row 1, 5 and 6 on row 2, 30 pixels apart. Skills above
                // the member's level are tinted.
                for (int i = 0; i < 7; i++) {
                    graphics.drawImage(Strings.images.getTinted(39 + (skillSelecting && i == skillCursor ? 1 : 0),
                            (byte) (world.actors[memberIndex].level >= world.plots[memberIndex * 7 + i].requiredLevel ? -1 : 100)),
                            63 + (i < 3 ? i : i < 5 ? i - 3 : i - 5) * 30,
                            41 + (i < 3 ? 0 : i < 5 ? 1 : 2) * 30, 20);
                    Plot skill = world.plots[memberIndex * 7 + i];
                    boolean learned = world.actors[memberIndex].level >= world.plots[memberIndex * 7 + i].requiredLevel;
                    int anchor = 3;
                    int iconY = 41 + (i < 3 ? 0 : i < 5 ? 1 : 2) * 30 + 12;
                    int iconX = 63 + (i < 3 ? i : i < 5 ? i - 3 : i - 5) * 30 + 12;
                    Strings.images.getTinted(69 + skill.icon, (byte) (learned ? -1 : 100));
                    graphics.drawImage(Strings.images.image, iconX, iconY, anchor);
                }
                if (skillSelecting) {
                    // The selection mark shows on 2 of every 4 frames.
                    if (blink < 2) {
                        graphics.drawImage(Strings.images.getImage(41),
                                63 + (skillCursor < 3 ? skillCursor : skillCursor < 5 ? skillCursor - 3 : skillCursor - 5) * 30 + 12,
                                41 + (skillCursor < 3 ? 0 : skillCursor < 5 ? 1 : 2) * 30 + 12, 3);
                    }
                    blink = (blink + 1) % 4;
                }
                graphics.setColor(16055275);
                graphics.fillRect(10, 151, 156, 45);
                if (skillSelecting) {
                    // The description is rebuilt when the selection changes. It then scrolls up
                    // from the bottom of the 45-pixel box at 2 pixels per frame, restarting once
                    // it has passed.
                    if (skillShown != skillCursor) {
                        skillShown = skillCursor;
                        infoText.setColorEven(2853803);
                        infoText.setText(new StringBuffer().append(world.plots[memberIndex * 7 + skillCursor].name)
                                .append("\uff1a\n\u6d88\u8017SP\uff1a").append(world.plots[memberIndex * 7 + skillCursor].spCost)
                                .append("\u3002\n").append(world.plots[memberIndex * 7 + skillCursor].description).toString());
                        infoText.wrapLines(146, BitOps.fontHeight * 9);
                        textScrollY = 0;
                    }
                    graphics.setClip(15, 151, 146, 45);
                    infoText.drawLines(15, 196 - textScrollY, null);
                    graphics.setClip(0, 0, 176, 220);
                    textScrollY += 2;
                    if (textScrollY >= 45 + infoText.lineCount * BitOps.fontHeight) {
                        textScrollY = 0;
                    }
                }
                if (!Dialog.isActive()) {
                    if (skillSelecting) {
                        switch (BitOps.pressedKey) {
                            case -7:
                                // Back leaves skill selection only in the menu state; in other
                                // states this key does nothing here.
                                if (state == 7) {
                                    skillSelecting = false;
                                    skillShown = -1;
                                    break tabs;
                                }
                                break;
                            case -4:
                            case 54:
                                skillCursor++;
                                if (skillCursor > 6) {
                                    skillCursor = 0;
                                }
                                break;
                            case -3:
                            case 52:
                                skillCursor--;
                                if (skillCursor < 0) {
                                    skillCursor = 6;
                                    break tabs;
                                }
                                break;
                            case -2:
                            case 56:
                                // Down and up move between the 3-2-2 rows by lookup: down from 0
                                // goes to 3 and from 5 wraps to 0, and up from 0 wraps to 5.
                                switch (skillCursor) {
                                    case 0:
                                        skillCursor = 3;
                                        break;
                                    case 1:
                                        skillCursor = 4;
                                        break;
                                    case 2:
                                        skillCursor = 4;
                                        break;
                                    case 3:
                                        skillCursor = 5;
                                        break;
                                    case 4:
                                        skillCursor = 6;
                                        break;
                                    case 5:
                                        skillCursor = 0;
                                        break;
                                    case 6:
                                        skillCursor = 1;
                                        break tabs;
                                    default:
                                        break tabs;
                                }
                                break;
                            case -1:
                            case 50:
                                switch (skillCursor) {
                                    case 0:
                                        skillCursor = 5;
                                        break;
                                    case 1:
                                        skillCursor = 6;
                                        break;
                                    case 2:
                                        skillCursor = 6;
                                        break;
                                    case 3:
                                        skillCursor = 0;
                                        break;
                                    case 4:
                                        skillCursor = 1;
                                        break;
                                    case 5:
                                        skillCursor = 3;
                                        break;
                                    case 6:
                                        skillCursor = 4;
                                        break tabs;
                                    default:
                                        break tabs;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    // Outside selection, the cursor and the cached description reset. Confirm
                    // starts selection, left and right change tabs, and up and down toggle between
                    // the two members.
                    skillCursor = 0;
                    skillShown = -1;
                    switch (BitOps.pressedKey) {
                        case -7:
                            menuOpen = false;
                            break tabs;
                        case -6:
                        case -5:
                        case 53:
                            skillSelecting = true;
                            break tabs;
                        case -4:
                        case 54:
                            menuTab = 2;
                            break;
                        case -3:
                        case 52:
                            menuTab = 0;
                            break tabs;
                        case -2:
                        case 56:
                            world.actors[memberIndex].animFrame = 0;
                            memberIndex++;
                            if (memberIndex > 1) {
                                memberIndex = 0;
                                break tabs;
                            }
                            break;
                        case -1:
                        case 50:
                            world.actors[memberIndex].animFrame = 0;
                            memberIndex--;
                            if (memberIndex < 0) {
                                memberIndex = 1;
                                break tabs;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 2:
                GameCanvas.drawMenuItem(graphics, 2, 12, 30, 152, 156);
                // Twelve item cells laid out as in the shop; counts are drawn for items whose type
                // is not 2.
                for (int i = 0; i < 12; i++) {
                    graphics.drawImage(Strings.images.getImage(39 + (i == itemCursor ? 1 : 0)), 16 + i % 6 * 24, 35 + i / 6 * 24, 20);
                }
                if (!world.items.isEmpty()) {
                    for (int i = 0; i < world.items.size(); i++) {
                        ((Item) world.items.elementAt(i)).draw(graphics, 16 + i % 6 * 24 + 12, 35 + i / 6 * 24 + 12, 3);
                        if (((Item) world.items.elementAt(i)).type != 2) {
                            GameCanvas.drawNumber(graphics, Strings.images.getImage(46), 5, ((Item) world.items.elementAt(i)).count, 2,
                                    16 + i % 6 * 24 + 23, 35 + i / 6 * 24 + 23, 40);
                        }
                    }
                }
                graphics.setColor(16055275);
                graphics.fillRect(16, 93, 144, 83);
                // The description is rebuilt when the cursor moves onto a new occupied cell.
                if (itemCursor > -1 && itemShown != itemCursor) {
                    itemShown = itemCursor;
                    if (itemCursor < world.items.size()) {
                        infoText.setColorEven(2853803);
                        infoText.setText(new StringBuffer().append(((Item) world.items.elementAt(itemCursor)).name).append("\uff1a")
                                .append(((Item) world.items.elementAt(itemCursor)).description).toString());
                        infoText.wrapLines(134, BitOps.fontHeight * 9);
                    }
                }
                if (itemCursor > -1 && !world.items.isEmpty() && itemCursor < world.items.size()) {
                    boolean scrolling = false;
                    if (infoText.lineCount * BitOps.fontHeight > 73) {
                        scrolling = true;
                        textScrollY += 2;
                        if (textScrollY > 73 + infoText.lineCount * BitOps.fontHeight) {
                            textScrollY = 0;
                        }
                    }
                    graphics.setClip(21, 98, 134, 73);
                    infoText.drawLines(21, 98 + (scrolling ? 73 - textScrollY : 0), null);
                    graphics.setClip(0, 0, 176, 220);
                }
                graphics.drawImage(Strings.images.getImage(42), 103, 188, 20);
                GameCanvas.drawNumber(graphics, Strings.images.getImage(45), 6, world.money, 6, 120, 191, 20);
                if (Dialog.isActive()) {
                    // While the character list is open, back closes it. A confirmed choice applies
                    // the item's HP and SP to that member and uses one; when none remain the item
                    // is removed, which shifts later items into the cursor cell.
                    switch (BitOps.pressedKey) {
                        case -7:
                            Dialog.close();
                            break;
                        default:
                            break;
                    }
                    if (Dialog.isConfirmed()) {
                        Dialog.clearResult();
                        Dialog.showMessage(new StringBuffer().append(Strings.characterNames[Dialog.getSelection()]).append("\u6062\u590d")
                                .append(((Item) world.items.elementAt(itemCursor)).hpRestore).append("\u70b9HP\u3001")
                                .append(((Item) world.items.elementAt(itemCursor)).spRestore).append("\u70b9SP\u3002").toString(), -1);
                        world.actors[Dialog.getSelection()].restoreHp(((Item) world.items.elementAt(itemCursor)).hpRestore);
                        world.actors[Dialog.getSelection()].restoreSp(((Item) world.items.elementAt(itemCursor)).spRestore);
                        ((Item) world.items.elementAt(itemCursor)).count--;
                        if (((Item) world.items.elementAt(itemCursor)).count <= 0) {
                            world.items.removeElementAt(itemCursor);
                            itemShown = -1;
                            return;
                        }
                    }
                    break;
                }
                switch (BitOps.pressedKey) {
                    case -7:
                        menuOpen = false;
                        break tabs;
                    case -6:
                    case -5:
                    case 53:
                        // Items can be used only from the menu state and only when canUseItem
                        // allows; the list offers the current party members.
                        if (state == 7 && canUseItem()) {
                            String[] names = new String[FarmScene.partySize];
                            System.arraycopy(Strings.characterNames, 0, names, 0, names.length);
                            Dialog.showList("\u9009\u62e9\u4eba\u7269", names);
                            break tabs;
                        }
                        break;
                    case -4:
                    case 54:
                        textScrollY = 0;
                        // With focus on the header (cursor -1), left and right change tabs; inside
                        // the grid they step through the 12 cells with wrap.
                        if (itemCursor == -1) {
                            menuTab = 3;
                            itemShown = -1;
                            break tabs;
                        }
                        itemCursor++;
                        if (itemCursor > 11) {
                            itemCursor = 0;
                        }
                        break;
                    case -3:
                    case 52:
                        textScrollY = 0;
                        if (itemCursor == -1) {
                            menuTab = 1;
                            itemShown = -1;
                            break tabs;
                        }
                        itemCursor--;
                        if (itemCursor < 0) {
                            itemCursor = 11;
                            break tabs;
                        }
                        break;
                    // Down from the header enters the grid at cell 0 and otherwise switches rows;
                    // in the menu, up from the top row returns to the header.
                    case -2:
                    case 56:
                        textScrollY = 0;
                        itemShown = -1;
                        if (itemCursor == -1) {
                            itemCursor = 0;
                            break tabs;
                        }
                        itemCursor = (itemCursor + 6) % 12;
                        break tabs;
                    case -1:
                    case 50:
                        textScrollY = 0;
                        if (state == 7 && itemCursor < 6) {
                            itemCursor = -1;
                            break tabs;
                        }
                        itemCursor = (itemCursor - 6 + 12) % 12;
                        break tabs;
                    default:
                        break;
                }
                return;
            case 3:
                GameCanvas.drawMenuItem(graphics, 2, 12, 30, 152, 166);
                if (!missionLoaded) {
                    int mission;
                    String text = Strings.missionTexts.getLine((mission = Interpreter.vars[7]) <= 20 ? 0
                            : mission < 30 ? 1
                            : mission < 40 ? 2
                            : mission < 45 ? 3
                            : mission < 50 ? 4
                            : mission < 60 ? 5
                            : mission < 70 ? 6
                            : mission < 80 ? 7
                            : mission < 90 ? 8 : mission < 100 ? 9 : mission < 110 ? 10 : mission < 130 ? 11 : mission < 140 ? 12 : 13);
                    missionLoaded = true;
                    infoText.setColorEven(2853803);
                    infoText.setText(text);
                    // When the wrapped text is taller than the view, it starts at its last lines
                    // so the end of the text is shown.
                    infoText.wrapText(129, BitOps.fontHeight * 9, '\\');
                    if (infoText.lineCount > infoText.viewHeight / BitOps.fontHeight) {
                        infoText.topLine = infoText.lineCount - infoText.viewHeight / BitOps.fontHeight;
                    }
                }
                infoText.drawLines(22, 40, null);
                // Tab keys are ignored while a conversation is open.
                if (!talking) {
                    switch (BitOps.pressedKey) {
                        case -7:
                            menuOpen = false;
                            break tabs;
                        case -4:
                        case 54:
                            missionLoaded = false;
                            menuTab = 4;
                            systemCursor = 0;
                            break;
                        case -3:
                        case 52:
                            missionLoaded = false;
                            menuTab = 2;
                            break tabs;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 4: {
                // The record list replaces the system tab while it is open; back returns to the
                // tab when no dialog is open.
                if (recordMenu) {
                    paintRecords(graphics);
                    if (!Dialog.isActive()) {
                        switch (BitOps.pressedKey) {
                            case -7:
                                recordMenu = false;
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                GameCanvas.drawMenuItem(graphics, 2, 12, 30, 152, 166);
                Image image = Strings.images.getImage(36);
                int width = image.getWidth();
                int height = image.getHeight();
                // Image 36 holds five stacked entry labels, spaced evenly in the 166-pixel box;
                // the selected one is tinted and sits on image 35.
                int gap = (166 - height - 20) / 6;
                int top = gap + 40;
                for (int i = 0; i < 5; i++) {
                    graphics.drawImage(Strings.images.getImage(i == systemCursor ? 35 : 34), 88, top - 9 + i * (gap + height / 5), 17);
                    Image label = Strings.images.getTinted(36, (byte) (i == systemCursor ? 5 : -1));
                    BitOps.drawRegion(label, 88 - width / 2, top + i * (gap + height / 5), 0, i * height / 5, width, height / 5);
                }
                // The only dialog raised from this list is the question from entry 4, and
                // confirming it switches to screen 2.
                if (Dialog.isActive()) {
                    if (Dialog.isConfirmed()) {
                        Dialog.clearResult();
                        GameCanvas.setScreen(2);
                        return;
                    }
                    break;
                }
                switch (BitOps.pressedKey) {
                    case -7:
                        menuOpen = false;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // Entries 0 and 1 open the slot list for saving or loading, 2 and 3 switch
                        // screens, and 4 asks before switching to screen 2.
                        switch (systemCursor) {
                            case 0:
                                saving = true;
                                recordMenu = true;
                                break tabs;
                            case 1:
                                saving = false;
                                recordMenu = true;
                                break tabs;
                            case 2:
                                GameCanvas.setScreen(8);
                                break tabs;
                            case 3:
                                GameCanvas.setScreen(3);
                                break tabs;
                            case 4:
                                Dialog.showYesNo("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", "\u662f", "\u5426");
                                break;
                            default:
                                break;
                        }
                        return;
                    case -4:
                    case 54:
                        menuTab = 0;
                        break;
                    case -3:
                    case 52:
                        menuTab = 3;
                        return;
                    case -2:
                    case 56:
                        systemCursor++;
                        if (systemCursor > 4) {
                            systemCursor = 0;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        systemCursor--;
                        if (systemCursor < 0) {
                            systemCursor = 4;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reports the strong flag of the selected skill; memberIndex and skillCursor must point inside
     * plots.
     */
    public final boolean isStrongSkill() {
        if (world.plots[memberIndex * 7 + skillCursor].strong) {
            return true;
        }
        return false;
    }

    /**
     * True when the member's level is below the selected skill's required level.
     */
    public final boolean isSkillLocked() {
        if (world.actors[memberIndex].level < world.plots[memberIndex * 7 + skillCursor].requiredLevel) {
            return true;
        }
        return false;
    }

    /**
     * True when the member's current SP is below the selected skill's cost.
     */
    public final boolean lacksSp() {
        if (world.actors[memberIndex].sp < world.plots[memberIndex * 7 + skillCursor].spCost) {
            return true;
        }
        return false;
    }

    /**
     * True only for an occupied cell holding an item of type 0 with a positive count.
     */
    public final boolean canUseItem() {
        if (!world.items.isEmpty() && itemCursor >= 0 && itemCursor < world.items.size()
                && ((Item) world.items.elementAt(itemCursor)).type == 0
                && ((Item) world.items.elementAt(itemCursor)).count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Starts mini-game miniGameId unscripted through the loading sequence, which sets the game up
     * in phase 1.
     */
    public final void startMiniGame(int miniGameId) {
        scripted = false;
        miniGame = true;
        this.miniGameId = miniGameId;
        loadStep = 0;
        loadAlpha = 0;
        setState(0);
    }

    /**
     * Resets the fields of one mini-game and opens its images. Shared static fields (lives,
     * gravity, jump state, obstacle sizes, streak settings) are overwritten for each game, so only
     * one game's values are live at a time.
     */
    private void initMiniGame(int mode) {
        finished = false;
        paused = false;
        shakeStep = 0;
        switch (mode) {
            case 0: {
                keeperFrame = 0;
                keeperAction = 0;
                kickerFrame = 0;
                kickerAction = 0;
                // Kinds 0 and 1 get 6 by 16 boxes, and kind 2 has no size.
                obstacleSizes = new int[]{6, 16, 6, 16, 0, 0};
                gameTime = 0;
                // With spawnDelay 0 the first spawn happens on the first unpaused frame.
                spawnDelay = 0;
                spawnTick = 0;
                hitX = -1;
                hitY = -1;
                otherHitX = -1;
                otherHitY = -1;
                ballFlying = false;
                enemyDefeated = false;
                ballX = 0;
                ballY = 0;
                lives = 4;
                keeperX = 90;
                keeperY = 143;
                jumpAccel = 0;
                jumpSpeed = 0;
                gravity = 6;
                bgX = 0;
                bgY = 0;
                scrollSpeed = 7;
                streakParams = new int[]{20, 160, 1, 1, -32, 0, 16777215, 16777215};
                // The streak arrays are allocated only when absent, and releaseMiniGame clears
                // them, so each game gets its own size: 20 here, 10 in game 1.
                if (streakX == null) {
                    streakAngle = new int[20];
                    streakX = new int[20];
                    streakY = new int[20];
                    streakW = new int[20];
                    streakH = new int[20];
                    streakColor = new int[20];
                }
                for (int i = 0; i < 20; i++) {
                    resetStreak(i);
                }
                // Four free obstacle rows are parked beyond the right edge.
                obstacles = new int[4][3];
                for (int i = 0; i < obstacles.length; i++) {
                    obstacles[i][0] = -1;
                    obstacles[i][1] = 176 + BitOps.randomRange(20, 156);
                    obstacles[i][2] = 168;
                }
                break;
            }
            case 1: {
                obstacleSizes = new int[]{38, 29, 29, 21, 16, 13};
                bgX = 0;
                bgY = 110;
                streakParams = new int[]{1, 1, 20, 120, 0, 32, 11184810, 8947848};
                enemyDefeated = false;
                if (streakX == null) {
                    streakAngle = new int[10];
                    streakX = new int[10];
                    streakY = new int[10];
                    streakW = new int[10];
                    streakH = new int[10];
                    streakColor = new int[10];
                }
                for (int i = 0; i < 10; i++) {
                    resetStreak(i);
                }
                enemyX = 60;
                enemyY = 205;
                playerX = 70;
                playerY = 80;
                enemyLife = 10;
                hitX = -1;
                hitY = -1;
                otherHitX = -1;
                otherHitY = -1;
                enemyPush = 0;
                otherHitTimer = 0;
                bgY = 0;
                scrollSpeed = 1;
                speedTime = BitOps.randomRange(30, 60);
                speedTick = 0;
                lives = 4;
                // Game 1 also resets the fish fields that game 2 uses.
                fishY = groundY;
                waveOffsetX = 0;
                waveOffsetY = 0;
                jumpAccel = 0;
                hitTimer = 0;
                jumpSpeed = 0;
                gameTime = 0;
                spawnDelay = 0;
                spawnTick = 0;
                fishX = 114;
                groundY = 73;
                waveStartX = -112;
                waveStartY = 336;
                fishFrame = 0;
                obstacles = new int[6][3];
                for (int i = 0; i < obstacles.length; i++) {
                    // Some rows start live with a random kind and the others free, all placed
                    // above the screen.
                    obstacles[i][0] = BitOps.random(100) > 30 ? -1 : BitOps.randomRange(0, 2);
                    obstacles[i][1] = BitOps.randomRange(20, 156);
                    obstacles[i][2] = -BitOps.randomRange(40, 180);
                }
                // Sparkles start hidden at -36, so each one respawns on its first update.
                sparkles = new int[4][5];
                for (int i = 0; i < sparkles.length; i++) {
                    sparkles[i][0] = -36;
                    sparkles[i][1] = -36;
                    sparkles[i][2] = -36;
                    sparkles[i][3] = 0;
                    sparkles[i][4] = 1;
                }
                break;
            }
            case 2:
                bgX = 0;
                bgY = 110;
                lives = 4;
                fishY = 73;
                waveOffsetX = 0;
                waveOffsetY = 0;
                gravity = 4;
                jumpAccel = 0;
                hitTimer = 0;
                jumpSpeed = 0;
                gameTime = 0;
                spawnDelay = 0;
                spawnTick = 0;
                fishX = 114;
                groundY = 73;
                waveStartX = -112;
                waveStartY = 336;
                fishFrame = 0;
                obstacles = new int[4][3];
                for (int i = 0; i < obstacles.length; i++) {
                    // Game 2 rows start free (kind 0) at the wave start point.
                    obstacles[i][0] = 0;
                    obstacles[i][1] = -112;
                    obstacles[i][2] = 356;
                }
                sparkles = new int[3][5];
                for (int i = 0; i < sparkles.length; i++) {
                    sparkles[i][0] = -36;
                    sparkles[i][1] = -36;
                    sparkles[i][2] = -36;
                    sparkles[i][3] = 0;
                    sparkles[i][4] = 1;
                }
                break;
            default:
                break;
        }
        // The shared strip is opened for every game. Game 0 also opens the sprite strip before
        // creating the animation, which reads it through getImages.
        try {
            miniImages = new ResourceSource("minigame", 28, 14);
            miniImages.open();
            if (mode == 0) {
                spriteImages = new ResourceSource("mg", 23, 23);
                spriteImages.open();
                spriteAnim = new Animation(this, "mga", 14);
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Drops the mini-game arrays and releases the images; the animation is stopped and released
     * before the sprite images it draws from.
     */
    private void releaseMiniGame() {
        obstacles = null;
        sparkles = null;
        streakX = null;
        streakY = null;
        streakW = null;
        streakH = null;
        streakColor = null;
        streakAngle = null;
        if (spriteAnim != null) {
            spriteAnim.stop();
            spriteAnim.release();
            spriteAnim = null;
        }
        if (spriteImages != null) {
            spriteImages.release();
            spriteImages = null;
        }
        if (miniImages != null) {
            miniImages.release();
            miniImages = null;
        }
    }

    /**
     * Image source handed to the mini-game animation; both arguments are ignored.
     */
    public final ResourceSource getImages(int unusedA, int unusedB) {
        return spriteImages;
    }

    /**
     * Starts a 4-pixel shake lasting 7 frames: mode 0 shakes sideways, mode 1 vertically.
     */
    private void shake(int shakeMode) {
        this.shakeMode = shakeMode;
        shakePower = 4;
        shakeStep = 1;
    }

    /**
     * Starts a weaker 2-pixel vertical shake; both arguments are ignored.
     */
    private void shakeHit(int unusedA, int unusedB) {
        shakeMode = 1;
        shakePower = 2;
        shakeStep = 1;
    }

    /**
     * Sets the translation for the current step, alternating its sign each step, and ends the
     * shake after step 7 with the offset back at 0. For example, mode 1 at power 4 gives y 4, -4,
     * 4 and so on for seven frames.
     */
    private void updateShake() {
        if (shakeStep == 0) {
            return;
        }
        switch (shakeMode) {
            case 0:
                if (shakeStep % 2 == 0) {
                    shakeX = shakePower;
                }
                if (shakeStep % 2 == 1) {
                    shakeX = -shakePower;
                }
                shakeY = 0;
                break;
            case 1:
                if (shakeStep % 2 == 0) {
                    shakeY = -shakePower;
                }
                if (shakeStep % 2 == 1) {
                    shakeY = shakePower;
                }
                shakeX = 0;
                break;
            case 3:
                if (shakeStep % 4 == 0) {
                    shakeX = shakePower;
                }
                if (shakeStep % 4 == 1) {
                    shakeX = -shakePower;
                }
                if (shakeStep % 4 == 2) {
                    shakeY = -shakePower;
                }
                if (shakeStep % 4 == 3) {
                    shakeY = shakePower;
                }
                break;
            default:
                break;
        }
        shakeStep++;
        if (shakeStep >= 8) {
            shakeX = 0;
            shakeY = 0;
            shakeStep = 0;
        }
    }

    /**
     * Draws seconds and hundredths as two digit pairs separated by a colon cell, at the fixed
     * position x 118, y 3; the x and y arguments are ignored. The image holds 11 cells: digits 0
     * to 9, then the colon.
     */
    private void drawTimer(Image image, int seconds, int hundredths, int unusedX, int unusedY) {
        int digitWidth = image.getWidth() / 11;
        drawDigits(image, seconds / 10, 11, 0, 118, 3, 20);
        int offset = digitWidth;
        drawDigits(image, seconds % 10, 11, 0, offset + 118, 3, 20);
        int colonOffset = offset + digitWidth;
        drawClipped(BitOps.graphics, image, colonOffset + 118, 3, digitWidth * 10, 0, digitWidth, image.getHeight(), 20);
        int nextOffset = colonOffset + digitWidth;
        drawDigits(image, hundredths / 10, 11, 0, nextOffset + 118, 3, 20);
        drawDigits(image, hundredths % 10, 11, 0, nextOffset + digitWidth + 118, 3, 20);
    }

    /**
     * Draws a number from a strip of equal-width digit cells, with its last digit at x: 42 at x 33
     * puts 2 at 33 and 4 one cell to the left. Zero draws a single 0, and negative values draw
     * nothing.
     */
    private static void drawDigits(Image image, int value, int cells, int unusedA, int x, int y, int unusedB) {
        int srcY = 0;
        if (value == 0) {
            drawClipped(BitOps.graphics, image, x, y, 0, srcY, image.getWidth() / cells, image.getHeight(), 20);
            return;
        }
        // Digits are drawn right to left
        while (value > 0) {
            drawClipped(BitOps.graphics, image, x, y, value % 10 * image.getWidth() / cells, srcY, image.getWidth() / cells,
                    image.getHeight(), 20);
            value /= 10;
            x -= image.getWidth() / cells;
        }
    }

    // Draws a sub-region of the image by clipping to it
    private static void drawClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height,
            int anchor) {
        if (image == null) {
            return;
        }
        // The anchor bits convert (x, y) to the top-left corner: the right and bottom flags
        // subtract the full size, and the centre flags subtract half of it.
        int left = x;
        int top = y;
        if ((anchor & 8) == 8) {
            left = x - width;
        }
        if ((anchor & 0x20) == 32) {
            top = y - height;
        }
        if ((anchor & 1) == 1) {
            left -= width >> 1;
        }
        if ((anchor & 2) == 2) {
            top -= height >> 1;
        }
        // The clip exposes exactly width by height, and the whole image is offset so that (srcX,
        // srcY) lands on the corner. The clip is then reset to the full screen, which discards any
        // clip the caller had set.
        graphics.setClip(left, top, width, height);
        graphics.drawImage(image, left - srcX, top - srcY, 20);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Box overlap by centre distance: the boxes overlap when both centre gaps are less than half
     * their summed sizes, using integer halves. Boxes 10 and 30 wide with centres 19 apart
     * overlap; 20 apart they do not.
     */
    private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (Math.abs(x1 + w1 / 2 - (x2 + w2 / 2)) < (w1 + w2) / 2
                && Math.abs(y1 + h1 / 2 - (y2 + h2 / 2)) < (h1 + h2) / 2) {
            return true;
        }
        return false;
    }

    /**
     * Respawns a streak at a random angle on a circle of radius 110 around the screen centre, with
     * a size taken from streakParams and one of two colours; the first colour is chosen when
     * randomRange(1, 10) is below 6.
     */
    private void resetStreak(int index) {
        streakAngle[index] = BitOps.randomRange(0, 360);
        streakX[index] = SinCosTable.sin(streakAngle[index], 110) + 88;
        streakY[index] = SinCosTable.cos(streakAngle[index], 110) + 110;
        streakW[index] = BitOps.randomRange(streakParams[0], streakParams[1]);
        streakH[index] = BitOps.randomRange(streakParams[2], streakParams[3]);
        streakColor[index] = BitOps.randomRange(1, 10) < 6 ? streakParams[6] : streakParams[7];
    }

    /**
     * Draws and moves every streak by the per-frame step in streakParams, respawning any that
     * leave the bottom, right or left of the screen.
     */
    private void paintStreaks(Graphics graphics) {
        for (int i = 0; i < streakX.length; i++) {
            graphics.setColor(streakColor[i]);
            graphics.fillRect(streakX[i], streakY[i], streakW[i], streakH[i]);
            streakX[i] += streakParams[4];
            streakY[i] += streakParams[5];
            if (streakY[i] > 220) {
                resetStreak(i);
            }
            if (streakX[i] > 176) {
                resetStreak(i);
            }
            if (streakX[i] < 0) {
                resetStreak(i);
            }
        }
    }
}
