/*
 * Runs a turn-based fight between up to three party members and up to three enemies on a 176 by
 * 220 screen. The owner calls update and paint once per frame and forwards keys to onKey. state
 * selects the phase: command menu (0), turn execution (1), enemy or party target pick (2, 3), host
 * shop and menus (4 to 6), escape (7), victory (8) and defeat (9), while 10 only advances to the
 * next member. Commands are gathered per member into commands; setState(1) then sorts living units
 * by speed, and update plays one action at a time, counting frames in actionFrame and applying
 * damage when an actor raises hitPending. Victory or a successful escape ends in finishBattle,
 * which copies the party back into the scene.
 */
package app.battle;

import app.text.BitOps;
import app.text.Dialog;
import app.script.Interpreter;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one battle. The units array is shared by drawing, turn execution and input, so slot
 * numbers are the common key between them; init puts a lone hero in slot 1 and a lone enemy in
 * slot 4 so each stands on the middle row.
 */
public final class BattleManager {
    /**
     * Scene that supplies the party actors, map id, items, skill plots, money and the host screen;
     * finishBattle writes the party back into it.
     */
    private FarmScene battle;
    /**
     * Fill colour for the whole screen, chosen in init from the scene's map id.
     */
    private int backgroundColor;
    private int partySize;
    /**
     * Number of entries in enemyIds that are not -1. init builds enemies from the first enemyCount
     * entries, so present ids are expected before any -1.
     */
    private int enemyCount;
    private int enemyLevel;
    // slots 0..2 hold the party, slots 3..5 the enemies
    private Actor[] units;
    /**
     * Party levels captured at battle start, compared in hasUnlockableSkill with the levels after
     * victory.
     */
    private int[] levels;
    /**
     * damageShown is the number drawn above each slot while its hitFlags entry is set. hitTimers
     * counts the frames it has shown and lifts it 2 px per frame; after 6 frames update clears all
     * three.
     */
    private int[] damageShown;
    private boolean[] hitFlags;
    private int[] hitTimers;
    // per party member: [0] command, [1] enemy / item / skill index, [2] party target
    private int[][] commands;
    /**
     * Current phase. Change it only through setState, which runs each phase's entry work and
     * records prevState.
     */
    private int state;
    /**
     * Phase before the last setState. The back key in target selection returns to it, and the item
     * and skill menus overwrite it with the phase that should follow (2, 3 or 10).
     */
    public int prevState;
    /**
     * Party slot whose command is being chosen; init and each return from turn execution set it to
     * the first living member.
     */
    private int activeIndex;
    private int selectedPlayer;
    private int selectedEnemy;
    /**
     * turnOrder holds unit slots sorted by descending speed, with -1 for absent or fallen units at
     * the end. turnKeys holds the matching speeds and serves only as the sort key.
     */
    private int[] turnOrder;
    private int[] turnKeys;
    /**
     * Position in turnOrder of the unit now acting; update advances it when the current action's
     * frame count runs out.
     */
    private int turnIndex;
    /**
     * Frames spent on the current action. Frame 0 does the action's setup, and the counter goes
     * back to 0 each time turnIndex advances.
     */
    private int actionFrame;
    private int[] enemyIds;
    /**
     * Roll from the last escape attempt, or 0 once the menu reopens. A roll of 1..50 fails and
     * makes party members skip their actions this round; a roll above 50 ends the battle.
     */
    private int escapeRoll;
    /**
     * Step of the victory sequence in update, reset to 0 on entering state 8.
     */
    private int endPhase;
    /**
     * How far the victory clouds have slid in from each screen edge, capped at 88, half the screen
     * width.
     */
    private int slideOffset;
    /**
     * Rewards summed from every enemy in init; expGain is scaled and rounded there before being
     * split over the party.
     */
    private int expGain;
    private int moneyGain;
    private int focusOffset;
    /**
     * Vertical offset added to every unit while shaking. It alternates 0 and 2 each frame for
     * shakeDuration frames.
     */
    private int shakeOffset;
    private boolean shaking;
    private int shakeTimer;
    private int shakeDuration;
    /**
     * Bobbing counters for the cursor arrows in states 0, 2 and 3. Each cycles 0..3 and is halved
     * when drawn, so the arrow moves by 0 or 1 px.
     */
    private int spinFrame0;
    private int spinFrame2;
    private int spinFrame3;
    /**
     * Screen x of each row for the party (left) and the enemies (right), with the middle row moved
     * toward the centre; the public rowY gives the y for both sides.
     */
    private static int[] partyX = {10, 20, 10};
    public static final int[] rowY = {105, 145, 185};
    private static int[] enemyX = {166, 156, 166};
    /**
     * Tint of the full-screen flash. paint passes it to fillAlpha with 75 and counts flashCounter
     * up to flashDuration before turning the flash off.
     */
    private int flashColor;
    private boolean flashActive;
    private int flashCounter;
    private int flashDuration;
    /**
     * Frames the clouds have rested at full offset. It drives the white overlay on the first two
     * frames and the move to the reward message once it passes 15.
     */
    private int endCounter;
    /**
     * Value passed to fillAlpha for the defeat fade. It rises by 5 per painted frame, is held at
     * 100, and the exit key works only once it reaches 100.
     */
    private int defeatFade;
    /**
     * Highlighted command-menu row 0..4, or -1 during the tutorial so that no row is highlighted.
     */
    public int cursor;
    /**
     * Party slot the current enemy strikes, or -1 for the whole-party attack of kinds 24 and 25.
     * It is switched to the attacker's own slot when the chosen member has buff 4.
     */
    private int aimIndex;

    /**
     * Keeps the scene and the enemy list, counts the entries that are not -1, and builds the
     * battle in init. For example, {5, 7, -1} gives an enemyCount of 2.
     */
    public BattleManager(FarmScene scene, int heroCount, int[] enemyMonsters, int level) {
        this.battle = scene;
        this.partySize = heroCount;
        this.enemyIds = enemyMonsters;
        int aliveEnemies = 0;
        for (int i = 0; i < this.enemyIds.length; i++) {
            if (this.enemyIds[i] != -1) {
                aliveEnemies++;
            }
        }
        this.enemyCount = aliveEnemies;
        this.enemyLevel = level;
        init();
    }

    /**
     * Reports whether any enemy id is 18, 19 or 20. While this holds, the skill menu refuses any
     * skill for which isStrongSkill is true.
     */
    private boolean hasWeakEnemy() {
        for (int i = 0; i < this.enemyIds.length; i++) {
            if (this.enemyIds[i] == 18 || this.enemyIds[i] == 19 || this.enemyIds[i] == 20) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares the fight before the first frame. It picks the background from the map id, sizes
     * every per-slot array at six units (three party, three enemy), places the units, totals the
     * rewards, sets each unit to state 3, records the starting levels and the first living member,
     * and starts the tutorial script when its flag is set.
     */
    private void init() {
        Strings.loadBattleImages();
        switch(this.battle.mapId) {
            case 0:
            case 1:
            case 2:
                this.backgroundColor = 2972830;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 14:
            case 18:
                this.backgroundColor = 9752150;
                break;
            case 11:
                this.backgroundColor = 16303993;
                break;
            case 20:
                this.backgroundColor = 13342558;
                break;
            default:
                this.backgroundColor = 12250204;
                break;
        }
        // Clears the scene's pending-battle flag now that the battle exists.
        this.battle.battlePending = false;
        this.levels = new int[3];
        this.turnKeys = new int[6];
        this.turnOrder = new int[6];
        this.commands = new int[3][3];
        this.units = new Actor[6];
        this.damageShown = new int[6];
        this.hitFlags = new boolean[6];
        this.hitTimers = new int[6];
        // A single hero takes the middle slot 1 so it lines up with rowY[1] and partyX[1]. A
        // partySize outside 1..3 leaves every party slot empty.
        switch(this.partySize) {
            case 1:
                this.units[1] = this.battle.actors[0];
                break;
            case 2:
                this.units[0] = this.battle.actors[0];
                this.units[1] = this.battle.actors[1];
                break;
            case 3:
                for (int i = 0; i < 3; i++) {
                    this.units[i] = this.battle.actors[i];
                }
                break;
        }
        // Enemies follow the same layout: one enemy sits in slot 4, and two fill slots 3 and 4
        // from the first two ids. Each enemy's expValue and moneyValue are added to the rewards.
        switch(this.enemyCount) {
            case 1:
                this.units[4] = new Actor(this.battle, this.enemyIds[0], this.enemyLevel);
                this.expGain += this.units[4].expValue;
                this.moneyGain += this.units[4].moneyValue;
                break;
            case 2:
                this.units[3] = new Actor(this.battle, this.enemyIds[0], this.enemyLevel);
                this.units[4] = new Actor(this.battle, this.enemyIds[1], this.enemyLevel);
                for (int i = 0; i < this.enemyCount; i++) {
                    this.expGain += this.units[i + 3].expValue;
                    this.moneyGain += this.units[i + 3].moneyValue;
                }
                break;
            case 3:
                for (int i = 0; i < 3; i++) {
                    this.units[i + 3] = new Actor(this.battle, this.enemyIds[i], this.enemyLevel);
                }
                for (int i = 0; i < this.enemyCount; i++) {
                    this.expGain += this.units[i + 3].expValue;
                    this.moneyGain += this.units[i + 3].moneyValue;
                }
                break;
        }
        // Takes two thirds of the total, then raises it to a multiple of partySize. For example, a
        // total of 40 gives 80 / 3 = 26; with three members that becomes 27, so each member later
        // receives 9.
        this.expGain = (this.expGain << 1) / 3;
        // round up so the experience splits evenly over the party
        while (this.expGain % this.partySize != 0) {
            this.expGain++;
        }
        // Every unit enters state 3 for the battle; finishBattle returns the party to state 0.
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i] != null) {
                this.units[i].setState((byte) 3);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (this.units[i] != null) {
                this.levels[i] = this.units[i].level;
            }
        }
        for (int i = 0; i < 3; i++) {
            if (this.units[i] != null && this.units[i].alive) {
                this.activeIndex = i;
                break;
            }
        }
        // While the tutorial flag is set, onKey ignores input. If a script is already running, the
        // flag is dropped instead; otherwise script 101 starts and the menu cursor is hidden with
        // -1.
        if (FarmScene.battleTutorial) {
            if (this.battle.host.canvas.scriptRunning) {
                FarmScene.battleTutorial = false;
                return;
            }
            this.battle.host.canvas.runScript(101, true);
            this.cursor = -1;
        }
    }

    /**
     * Releases the battle images and Actor.instance, raises fallen members to 1 hp, clears their
     * buffs and stores them back in the scene in state 0. It then resets the map enemy that was
     * met and hands control back to the host according to specialMode.
     */
    private void finishBattle() {
        Strings.unloadBattleImages();
        if (Actor.instance != null) {
            Actor.instance.release();
        }
        for (int i = 0; i < 3; i++) {
            if (this.units[i] != null) {
                if (this.units[i].hp <= 0) {
                    this.units[i].hp = 1;
                }
                this.units[i].buff = -1;
                this.battle.actors[i] = this.units[i];
                this.battle.actors[i].setState((byte) 0);
            }
        }
        // With no special mode and a metEnemy index above 0, that map enemy stops blocking and
        // chasing and its timer restarts from 0.
        if (this.battle.host.specialMode == -1 && this.battle.metEnemy > 0) {
            this.battle.actors[this.battle.metEnemy].blocked = false;
            this.battle.actors[this.battle.metEnemy].chasing = false;
            this.battle.actors[this.battle.metEnemy].timer = 0;
        }
        // Mode 4 calls setBattleType(2). Any other mode returns the host to state 2, resumes a
        // running script, and sets this battle's three enemy slots chasing when script variable 7
        // exceeds 130.
        if (this.battle.host.specialMode == 4) {
            this.battle.host.setBattleType(2);
        } else {
            this.battle.host.setState(2);
            if (this.battle.host.specialMode != -1 && this.battle.host.canvas.scriptRunning) {
                this.battle.host.canvas.resumeScript();
                if (Interpreter.vars[7] > 130) {
                    for (int i = 0; i < 3; i++) {
                        this.units[i + 3].chasing = true;
                    }
                }
            }
        }
    }

    /**
     * Fills turnKeys with speeds and turnOrder with slot numbers for living units not in state 9,
     * using -1 otherwise. It then sorts both arrays in step, highest speed first, by swapping
     * whenever a later key beats the key at position i. Example: speeds 12, none, 9 for slots 0..2
     * and 15 for slot 4 give turnOrder 4, 0, 2, -1, -1, -1.
     */
    private void sortTurnOrder() {
        for (int i = 0; i < 6; i++) {
            this.turnKeys[i] = -1;
            this.turnOrder[i] = -1;
            if (this.units[i] != null && this.units[i].alive && this.units[i].state != 9) {
                this.turnKeys[i] = this.units[i].speed;
                this.turnOrder[i] = i;
            }
        }
        for (int i = 0; i < 5; i++) {
            for (int j = i; j < 6; j++) {
                if (this.turnKeys[j] > this.turnKeys[i]) {
                    int temp = this.turnKeys[j];
                    this.turnKeys[j] = this.turnKeys[i];
                    this.turnKeys[i] = temp;
                    int temp2 = this.turnOrder[j];
                    this.turnOrder[j] = this.turnOrder[i];
                    this.turnOrder[i] = temp2;
                }
            }
        }
    }

    /**
     * Turns on the screen overlay with flashColor 0. paint counts it down, so a flash started from
     * idle shows for duration + 1 painted frames; a duration of 0 shows for one frame.
     */
    private void startFlash(int color, int duration) {
        this.flashColor = 0;
        this.flashDuration = duration;
        this.flashActive = true;
    }

    /**
     * Draws back to front: background and flash, living enemies, party members, rising damage
     * numbers, the overlay for the current state, the party status bars, and the defeat fade on
     * top. It also advances the flash and defeat-fade counters, so those run at the paint rate
     * rather than the update rate.
     */
    public final void paint(Graphics g) {
        g.setColor(this.backgroundColor);
        g.fillRect(0, 0, 176, 220);
        if (this.flashActive) {
            this.flashCounter++;
            if (this.flashCounter > this.flashDuration) {
                this.flashCounter = 0;
                this.flashActive = false;
            }
            GameScreen.fillAlpha(0, 0, 176, 220, this.flashColor, 75);
        }
        int slot;
        for (slot = 0; slot < 3; slot++) {
            if (this.units[slot + 3] != null) {
                // Enemies in state 9 are hidden unless their kind is 26, and enemies that are not
                // alive are never drawn.
                if (this.units[slot + 3].kind == 26 || this.units[slot + 3].state != 9) {
                    if (this.units[slot + 3].alive) {
                        this.units[slot + 3].drawBody(g, enemyX[slot] - this.units[slot + 3].width / 2, rowY[slot] + this.shakeOffset);
                        this.units[slot + 3].drawShadow(g, enemyX[slot] - this.units[slot + 3].width / 2, rowY[slot] + this.shakeOffset);
                        if (this.units[slot + 3].showEffect) {
                            this.units[slot + 3].drawEffect(g);
                        }
                    }
                }
            }
        }
        for (slot = 0; slot < 3; slot++) {
            if (this.units[slot] != null) {
                Actor.drawHpBar(g, partyX[slot] + this.units[slot].width / 2, rowY[slot] + this.shakeOffset);
                this.units[slot].drawShadow(g, partyX[slot] + this.units[slot].width / 2, rowY[slot] + this.shakeOffset);
                this.units[slot].drawHud(partyX[slot] + this.units[slot].width / 2, rowY[slot] + this.shakeOffset);
                if (this.units[slot].showEffect) {
                    this.units[slot].drawEffect(g);
                }
            }
        }
        // For slots 3..5 the row index is slot - 3, so one rowY table serves both sides; enemy
        // numbers also shift left by the unit's offsetX.
        for (slot = 0; slot < 6; slot++) {
            if (this.hitFlags[slot]) {
                Image numFont = Strings.images.getImage(17);
                int value = this.damageShown[slot];
                int x;
                if (slot < 3) {
                    x = partyX[slot] + this.units[slot].width / 2;
                } else {
                    x = (enemyX[slot - 3] - this.units[slot].width / 2) - this.units[slot].offsetX;
                }
                GameCanvas.drawNumber(g, numFont, 12, value, 0, x, (rowY[slot < 3 ? slot : slot - 3] - this.units[slot].height) - 5 - (this.hitTimers[slot] << 1), 17);
            }
        }
        switch(this.state) {
            case 0:
                // Arrow above the member who is choosing a command, bobbing by spinFrame0 / 2.
                g.drawImage(Strings.assets.getImage(5), (partyX[this.activeIndex] + this.units[this.activeIndex].width / 2) + 3, (rowY[this.activeIndex] - 35) + this.spinFrame0 / 2, 33);
                // The box is five text rows plus 16 px tall and three font heights plus 26 px
                // wide, centred on the point (88, 110).
                int menuW = BitOps.fontHeight * 3 + 16 + 10;
                int menuH = BitOps.fontHeight * 5 + 16;
                int menuX = 88 - menuW / 2;
                int menuY = 110 - menuH / 2;
                GameCanvas.drawMenuItem(g, 0, menuX, menuY, menuW, menuH);
                for (slot = 0; slot < 5; slot++) {
                    if (this.cursor == slot) {
                        g.setColor(13826302);
                        g.fillRect(menuX + 2, menuY + 8 + this.cursor * BitOps.fontHeight, menuW - 4, BitOps.fontHeight);
                    }
                    g.setColor(slot == this.cursor ? 15939859 : 2204388);
                    // Rows that onKey skips are drawn in grey: escape (row 4) in any special mode,
                    // and skill (row 1) for the member in slot 2.
                    if (slot == 4 && this.battle.host.specialMode != -1 || slot == 1 && this.activeIndex == 2) {
                        g.setColor(8092539);
                    }
                    g.drawString(Strings.battleCommands[slot], 88, menuY + 8 + slot * BitOps.fontHeight, 17);
                }
                break;
            case 2:
                // Marker over the selected enemy, placed above its head using the unit's height
                // and offsets and bobbing with spinFrame2.
                g.drawImage(Strings.assets.getImage(34), (enemyX[this.selectedEnemy] - this.units[3 + this.selectedEnemy].width / 2) - this.units[3 + this.selectedEnemy].offsetX, (((rowY[this.selectedEnemy] - this.units[3 + this.selectedEnemy].height) - 1) - this.units[3 + this.selectedEnemy].offsetY) + this.spinFrame2 / 2, 33);
                break;
            case 3:
                g.drawImage(Strings.assets.getImage(34), (partyX[this.selectedPlayer] + this.units[this.selectedPlayer].width / 2) - this.units[this.selectedPlayer].offsetX, (((rowY[this.selectedPlayer] - this.units[this.selectedPlayer].height) - 1) - this.units[this.selectedPlayer].offsetY) + this.spinFrame3 / 2, 33);
                break;
            case 4:
                this.battle.host.paintShop(g);
                break;
            case 5:
            case 6:
                this.battle.host.paintMenu(g);
                break;
            case 8:
                // Victory clouds: the left half of image 37 slides right from x 0 and the right
                // half slides left from x 176 until both meet at 88. A white overlay covers the
                // first two frames at rest.
                if (this.endPhase == 0) {
                    if (this.slideOffset == 88 && this.endCounter <= 2) {
                        GameScreen.fillAlpha(0, 0, 176, 220, 16777215, 80);
                    }
                    Strings.assets.getImage(37);
                    int cloudW = Strings.assets.image.getWidth();
                    int cloudH = Strings.assets.image.getHeight();
                    GameCanvas.drawImageRegion(Strings.assets.image, 0 + this.slideOffset, 110, 0, 0, cloudW / 2, cloudH, 40);
                    GameCanvas.drawImageRegion(Strings.assets.image, 176 - this.slideOffset, 110, cloudW / 2, 0, cloudW / 2, cloudH, 36);
                }
                break;
        }
        int slot2;
        // Status bars are hidden while the shop, a host menu or the tutorial owns the display.
        if (!(this.state == 5 || this.state == 6 || this.state == 4 || FarmScene.battleTutorial)) {
            Strings.assets.getImage(36);
            for (slot2 = 0; slot2 < this.partySize; slot2++) {
                g.drawImage(Strings.assets.image, 20 + slot2 * 45, 220, 36);
            }
            if (this.partySize == 1) {
                // Bar widths scale hp to 25 px and sp to 23 px with integer division. For example,
                // 30 of 60 hp gives 750 / 60 = 12 px.
                GameCanvas.drawImageRegion(Strings.assets.getImage(6), 30, 209, 0, 0, (this.units[1].hp * 25) / this.units[1].maxHp(), 4, 20);
                GameCanvas.drawImageRegion(Strings.assets.getImage(35), 30, 216, 0, 0, (this.units[1].sp * 23) / this.units[1].maxSp(), 3, 20);
                GameScreen.drawBarLabel(20, 201, 0);
                GameCanvas.drawNumber(g, Strings.images.getImage(26), 7, this.units[1].level, 0, 33, 201, 20);
                GameScreen.drawNameLabel(65, 186, 0);
            } else {
                for (slot2 = 0; slot2 < this.partySize; slot2++) {
                    GameCanvas.drawImageRegion(Strings.assets.getImage(6), 20 + (slot2 * 45) + 10, 209, 0, 0, (this.units[slot2].hp * 25) / this.units[slot2].maxHp(), 4, 20);
                    GameCanvas.drawImageRegion(Strings.assets.getImage(35), 20 + (slot2 * 45) + 10, 216, 0, 0, (this.units[slot2].sp * 23) / this.units[slot2].maxSp(), 3, 20);
                    GameScreen.drawBarLabel(20 + (slot2 * 45), 201, 0);
                    GameCanvas.drawNumber(g, Strings.images.getImage(26), 7, this.units[slot2].level, 0, (20 + (slot2 * 45)) + 13, 201, 20);
                    GameScreen.drawNameLabel(20 + (slot2 * 45), 186, slot2);
                }
            }
        }
        switch(this.state) {
            case 9:
                // The defeat overlay darkens by 5 each painted frame. At 100 it stops growing and
                // adds the defeat image and the bottom icon.
                GameScreen.fillAlpha(0, 0, 176, 220, 0, this.defeatFade);
                this.defeatFade += 5;
                if (this.defeatFade >= 100) {
                    this.defeatFade = 100;
                    g.drawImage(Strings.images.getImage(91), 88, 110, 33);
                    GameCanvas.drawBottomIcon(g);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Advances one frame of the battle. It runs the screen shake, each unit's tick and
     * damage-number timers, and the win and loss checks, then does the work of the current state.
     */
    public final void update() {
        if (this.shaking) {
            // (shakeTimer % 2) << 1 gives 0, 2, 0, 2, so the whole field jolts by 2 px on every
            // other frame.
            this.shakeOffset = (this.shakeTimer % 2) << 1;
            this.shakeTimer++;
            if (this.shakeTimer >= this.shakeDuration) {
                this.shaking = false;
                this.shakeDuration = 0;
                this.shakeTimer = 0;
                this.focusOffset = 0;
                this.shakeOffset = 0;
            }
        }
        for (int slot = 0; slot < 6; slot++) {
            if (this.units[slot] != null) {
                this.units[slot].tick();
            }
            // When a number's 6 frames end, any unit at 0 hp or below enters state 9. Party
            // attacks and skills lower enemy hp without this check, so enemies fall here, about 6
            // frames after the blow.
            if (this.hitFlags[slot]) {
                this.hitTimers[slot]++;
                if (this.hitTimers[slot] >= 6) {
                    this.hitTimers[slot] = 0;
                    this.hitFlags[slot] = false;
                    this.damageShown[slot] = 0;
                    if (this.units[slot].hp <= 0) {
                        this.units[slot].setState((byte) 9);
                    }
                }
            }
        }
        // Checked every frame outside states 8 and 9. A unit counts as down when it is missing,
        // not alive or in state 9. Enemies are tested first, so if both sides are down at once the
        // battle is won.
        if (!(this.state == 8 || this.state == 9)) {
            boolean enemiesDefeated;
            if (this.enemyCount == 1) {
                enemiesDefeated = !this.units[4].alive || this.units[4].state == 9;
            } else {
                int deadEnemies = 0;
                for (int slot = 0; slot < 3; slot++) {
                    deadEnemies = (this.units[slot + 3] == null || !this.units[slot + 3].alive || this.units[slot + 3].state == 9) ? deadEnemies + 1 : deadEnemies;
                }
                enemiesDefeated = deadEnemies == 3;
            }
            if (enemiesDefeated) {
                setState(8);
            } else {
                boolean partyDefeated;
                if (this.partySize == 1) {
                    partyDefeated = !this.units[1].alive || this.units[1].state == 9;
                } else {
                    int deadAllies = 0;
                    for (int slot = 0; slot < this.partySize; slot++) {
                        deadAllies = (this.units[slot] == null || !this.units[slot].alive || this.units[slot].state == 9) ? deadAllies + 1 : deadAllies;
                    }
                    partyDefeated = deadAllies == this.partySize;
                }
                if (partyDefeated) {
                    setState(9);
                }
            }
        }
        switch(this.state) {
            case 0:
                this.spinFrame0++;
                this.spinFrame0 %= 4;
                return;
            case 1: {
                // Running past six entries, or reaching the first -1, ends the round and returns
                // to the command menu.
                if (this.turnIndex >= 6) {
                    setState(0);
                    return;
                }
                int slot = this.turnOrder[this.turnIndex];
                if (slot == -1) {
                    setState(0);
                    return;
                }
                // Units that are down or carry buff 2 lose their turn, and the code at the bottom
                // of this case advances turnIndex.
                if (this.units[slot].alive && this.units[slot].state != 9 && this.units[slot].buff != 2) {
                    // After a failed escape (roll 1..50), party slots skip their actions, so only
                    // enemies act for the rest of the round.
                    if (this.escapeRoll > 0 && this.escapeRoll <= 50 && slot < 3) {
                        this.actionFrame = 0;
                        this.turnIndex++;
                        return;
                    }
                    if (slot >= 3) {
                        // enemy turn
                        if (this.actionFrame == 0) {
                            // Frame 0 does the setup: it sets the enemy's home position, puts it
                            // in state 4 and chooses a target.
                            this.units[slot].setHome(enemyX[slot - 3] - this.units[slot].width / 2, rowY[slot - 3] - this.units[slot].height / 2);
                            this.units[slot].setState((byte) 4);
                            if (this.units[slot].kind != 24 && this.units[slot].kind != 25) {
                                // single target: pick a random living party member
                                this.aimIndex = this.partySize == 1 ? 1 : BitOps.randomRange(0, this.partySize - 1);
                                // Redraws from 0..partySize-1 until the pick is a living member.
                                while (this.units[this.aimIndex] == null || !this.units[this.aimIndex].alive || this.units[this.aimIndex].state == 9) {
                                    this.aimIndex = BitOps.randomRange(0, this.partySize - 1);
                                }
                                this.units[slot].aimAt(partyX[this.aimIndex] + this.units[this.aimIndex].width / 2, rowY[this.aimIndex] - this.units[this.aimIndex].height / 2);
                            } else {
                                // kinds 24 and 25 hit the whole party
                                this.aimIndex = -1;
                                if (this.units[slot].kind == 24) {
                                    this.units[slot].aimAt(partyX[1], rowY[1] - 50);
                                }
                            }
                        }
                        // The actor raises hitPending at the moment of impact. Damage is applied
                        // once, the flag is cleared, and any member brought to 0 hp is clamped at
                        // 0 and enters state 9 at once.
                        if (this.units[slot].hitPending) {
                            if (this.aimIndex == -1) {
                                for (int target = 0; target < 3; target++) {
                                    if (this.units[target] != null && this.units[target].alive && this.units[target].state != 9) {
                                        this.units[target].hitReact((byte) 0, 3);
                                        this.damageShown[target] = computeHitDamage(this.units[slot], this.units[target]);
                                        this.hitFlags[target] = true;
                                        this.hitTimers[target] = 0;
                                        this.units[target].hp -= this.damageShown[target];
                                        if (this.units[target].hp <= 0) {
                                            this.units[target].hp = 0;
                                            this.units[target].setState((byte) 9);
                                        }
                                    }
                                }
                            } else {
                                // Buff 4 on the chosen member turns the blow back on the attacking
                                // enemy itself.
                                if (this.units[this.aimIndex].buff == 4) {
                                    this.aimIndex = slot;
                                }
                                this.units[this.aimIndex].hitReact((byte) 0, 3);
                                this.damageShown[this.aimIndex] = computeHitDamage(this.units[slot], this.units[this.aimIndex]);
                                this.hitFlags[this.aimIndex] = true;
                                this.hitTimers[this.aimIndex] = 0;
                                this.units[this.aimIndex].hp -= this.damageShown[this.aimIndex];
                                if (this.units[this.aimIndex].hp <= 0) {
                                    this.units[this.aimIndex].hp = 0;
                                    this.units[this.aimIndex].setState((byte) 9);
                                }
                            }
                            this.units[slot].hitPending = false;
                        }
                        // Extra effects for whole-party attacks: kind 24 flashes on frames 18, 20,
                        // 22, 24 and 26 and starts a 12-frame shake at frame 18, while kind 25
                        // flashes once at frame 1.
                        if (this.aimIndex == -1) {
                            if (this.units[slot].kind == 24) {
                                switch (this.actionFrame) {
                                    case 18:
                                    case 20:
                                    case 22:
                                    case 24:
                                    case 26:
                                        startFlash(0, 0);
                                        break;
                                }
                                if (this.actionFrame == 18) {
                                    if (!this.shaking) {
                                        this.shaking = true;
                                        this.shakeTimer = 0;
                                        this.shakeDuration = 12;
                                    }
                                }
                            } else if (this.actionFrame == 1) {
                                startFlash(0, 2);
                            }
                        }
                        this.actionFrame++;
                        // An enemy turn lasts 15 frames (0..14), or 35 frames for kind 24.
                        if (this.actionFrame > 14 + (this.units[slot].kind == 24 ? 20 : 0)) {
                            this.actionFrame = 0;
                            this.turnIndex++;
                            return;
                        }
                        return;
                    }
                    // party member turn; an item command with no item left falls back to attacking
                    int command = this.commands[slot][0];
                    // nextAliveEnemy(2) wraps to slot 0 first, so the fallback attack targets the
                    // first living enemy.
                    if (command == 2 && (this.battle.items.isEmpty() || this.commands[slot][1] >= this.battle.items.size())) {
                        this.commands[slot][0] = 0;
                        this.commands[slot][1] = nextAliveEnemy(2);
                    }
                    switch (this.commands[slot][0]) {
                        case 0:
                            if (this.actionFrame == 0) {
                                this.units[slot].setState((byte) 4);
                                // The stored enemy may have fallen since it was chosen, so this
                                // steps forward to the next living one.
                                while (!this.units[3 + this.commands[slot][1]].alive || this.units[3 + this.commands[slot][1]].state == 9) {
                                    this.commands[slot][1] = nextAliveEnemy(this.commands[slot][1]);
                                }
                            }
                            // Enemy hp can drop below 0 here; state 9 follows when the damage
                            // number expires in update.
                            if (this.units[slot].hitPending) {
                                this.units[3 + this.commands[slot][1]].hitReact((byte) 0, 5);
                                this.units[slot].hitPending = false;
                                this.damageShown[3 + this.commands[slot][1]] = computeHitDamage(this.units[slot], this.units[3 + this.commands[slot][1]]);
                                this.hitFlags[3 + this.commands[slot][1]] = true;
                                this.hitTimers[3 + this.commands[slot][1]] = 0;
                                this.units[3 + this.commands[slot][1]].hp -= this.damageShown[3 + this.commands[slot][1]];
                            }
                            this.actionFrame++;
                            if (this.actionFrame > 14) {
                                this.actionFrame = 0;
                                this.turnIndex++;
                                return;
                            }
                            return;
                        // Escape is handled by the escapeRoll check above, so this case does
                        // nothing.
                        case 1:
                            return;
                        case 2:
                            // Items take effect at frame 4, where the code raises hitPending
                            // itself. A fallen target is replaced by the user, who is alive
                            // because fallen units don't act.
                            if (this.actionFrame == 0) {
                                this.units[slot].prepareAction();
                                while (!this.units[this.commands[slot][2]].alive || this.units[this.commands[slot][2]].state == 9) {
                                    this.commands[slot][2] = slot;
                                }
                            } else if (this.actionFrame == 4) {
                                this.units[slot].hitPending = true;
                            }
                            if (this.units[slot].hitPending) {
                                this.units[slot].hitPending = false;
                                // The item's effect id becomes the target's buff and is also shown
                                // as the number; it lasts for the item's duration, counted in
                                // rounds. The count drops, and an empty stack is removed, which
                                // shifts the indexes of later items.
                                Item chosen = (Item) this.battle.items.elementAt(this.commands[slot][1]);
                                int effectId = chosen.effect;
                                int remaining = chosen.duration;
                                this.damageShown[this.commands[slot][2]] = effectId;
                                this.hitFlags[this.commands[slot][2]] = true;
                                this.hitTimers[this.commands[slot][2]] = 0;
                                this.units[this.commands[slot][2]].setBuff(effectId);
                                this.units[this.commands[slot][2]].setBuffTime(remaining);
                                chosen.count--;
                                if (chosen.count <= 0) {
                                    this.battle.items.removeElementAt(this.commands[slot][1]);
                                }
                            }
                            this.actionFrame++;
                            if (this.actionFrame > 14) {
                                this.actionFrame = 0;
                                this.turnIndex++;
                            }
                            return;
                        case 3: {
                            // Each member owns seven plots, so member 1's third skill is plots[1 *
                            // 7 + 2] = plots[9]. A lone hero uses the first seven plots even
                            // though it sits in slot 1.
                            Plot plot = this.battle.plots[(this.partySize == 1 ? 0 : slot) * 7 + this.commands[slot][1]];
                            int skillId = plot.skillId;
                            int targetType = plot.targetType;
                            if (this.actionFrame == 0) {
                                this.units[slot].prepareAction();
                            } else if (this.actionFrame == 4) {
                                this.units[slot].setHome(partyX[slot] + this.units[slot].width / 2, rowY[slot] - this.units[slot].height / 2);
                                int target = this.commands[slot][2];
                                // targetType 0 aims at a party member, or at the caster itself for
                                // skill 10. Skill 6 with targetType 0 and all targetType 1 skills
                                // aim at an enemy in the branch below; targetType 2 sets no aim.
                                if (targetType == 0 && skillId != 6) {
                                    while (!this.units[this.commands[slot][2]].alive || this.units[this.commands[slot][2]].state == 9) {
                                        this.commands[slot][2] = nextAlivePlayer(this.commands[slot][2]);
                                    }
                                    target = this.commands[slot][2];
                                    if (skillId == 10) {
                                        target = slot;
                                    }
                                    this.units[slot].aimAt(partyX[target] + this.units[target].width / 2, rowY[target]);
                                } else if (targetType != 2) {
                                    while (!this.units[3 + this.commands[slot][2]].alive || this.units[3 + this.commands[slot][2]].state == 9) {
                                        this.commands[slot][2] = nextAliveEnemy(this.commands[slot][2]);
                                    }
                                    target = this.commands[slot][2];
                                    int aimY;
                                    // Skills 5 to 9 aim at the enemy's row baseline; all other
                                    // skills aim at the middle of its height.
                                    switch (skillId) {
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                            aimY = rowY[target];
                                            break;
                                        default:
                                            aimY = rowY[target] - this.units[target + 3].height / 2;
                                            break;
                                    }
                                    this.units[slot].aimAt(enemyX[target] + this.units[target + 3].width / 2, aimY);
                                }
                                // Party-target skills apply heal and stopTurns at frame 4; skill 6
                                // passes them to the enemy slot instead.
                                if (targetType == 0) {
                                    this.units[skillId == 6 ? target + 3 : target].applySkill(plot.heal, plot.stopTurns);
                                }
                                this.units[slot].setSkill(skillId);
                                this.units[slot].setState((byte) 10);
                                // The SP cost is paid at frame 4 and the result is clamped at 0.
                                this.units[slot].sp -= plot.spCost;
                                if (this.units[slot].sp <= 0) {
                                    this.units[slot].sp = 0;
                                }
                            }
                            if (this.units[slot].hitPending) {
                                this.units[slot].hitPending = false;
                                // targetType 2 damages every living enemy, rolling fresh damage
                                // for each one. Otherwise damage lands on enemy slot 3 + the
                                // stored target, and skill 6 uses hit style 2 with 10 in place of
                                // 11.
                                if (targetType == 2) {
                                    for (int enemy = 0; enemy < 3; enemy++) {
                                        if (this.units[enemy + 3] != null && this.units[enemy + 3].alive && this.units[enemy + 3].state != 9) {
                                            this.units[enemy + 3].skillHit((byte) 1, skillId, 11);
                                            this.damageShown[enemy + 3] = computeSkillDamage(this.units[slot], plot);
                                            this.hitFlags[enemy + 3] = true;
                                            this.hitTimers[enemy + 3] = 0;
                                            this.units[enemy + 3].hp -= this.damageShown[enemy + 3];
                                        }
                                    }
                                } else {
                                    int target = 3 + this.commands[slot][2];
                                    if (skillId == 6) {
                                        this.units[target].skillHit((byte) 2, skillId, 10);
                                    } else {
                                        this.units[target].skillHit((byte) 1, skillId, 11);
                                    }
                                    this.damageShown[target] = computeSkillDamage(this.units[slot], plot);
                                    this.hitFlags[target] = true;
                                    this.hitTimers[target] = 0;
                                    this.units[target].hp -= this.damageShown[target];
                                }
                            }
                            this.actionFrame++;
                            int skillFrames;
                            // Skills 3, 4, 10 and 11 finish after 21 frames; all others take 51.
                            switch (skillId) {
                                case 3:
                                case 4:
                                case 10:
                                case 11:
                                    skillFrames = 20;
                                    break;
                                default:
                                    skillFrames = 50;
                                    break;
                            }
                            if (this.actionFrame > skillFrames) {
                                this.actionFrame = 0;
                                this.turnIndex++;
                                return;
                            }
                            return;
                        }
                        default:
                            return;
                    }
                }
                // Reached when the acting unit was down or held by buff 2.
                this.turnIndex++;
                return;
            }
            case 2:
                this.spinFrame2++;
                this.spinFrame2 %= 4;
                return;
            case 3:
                this.spinFrame3++;
                this.spinFrame3 %= 4;
                return;
            // Waits for the escape message to close, then resumes the round after a failure or
            // ends the battle after a success.
            case 7:
                if (!Dialog.isActive()) {
                    if (this.escapeRoll <= 50) {
                        setState(1);
                        return;
                    } else {
                        finishBattle();
                        return;
                    }
                } else {
                    return;
                }
            case 8:
                // Special mode 4 gives no rewards: it shows one message, ends the battle when that
                // message closes, then restores the dialog text colour.
                if (this.battle.host.specialMode == 4) {
                    switch (this.endPhase) {
                        case 0:
                            Dialog.setTextColor(16714250);
                            Dialog.showMessage("大雄，决战了！拔枪！！", -1);
                            this.endPhase = 1;
                            return;
                        case 1:
                            if (!Dialog.isActive()) {
                                finishBattle();
                                Dialog.setTextColor(20352);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                switch (this.endPhase) {
                    case 0:
                        // Phase 0: the clouds slide 20 px a frame (20, 40, 60, 80, then capped at
                        // 88). They then rest until endCounter passes 15, when phase 1 begins.
                        this.slideOffset += 20;
                        if (this.slideOffset > 88) {
                            this.slideOffset = 88;
                            this.endCounter++;
                            if (this.endCounter > 15) {
                                this.endPhase = 1;
                                return;
                            }
                            return;
                        }
                        return;
                    case 1:
                        // Phase 1 runs once. It shows the rewards and gives every member expGain /
                        // partySize, which divides exactly because init rounded expGain to a
                        // multiple of the party size.
                        Dialog.showMessage("获得经验" + this.expGain + "\n" + "获得金钱" + this.moneyGain, -1);
                        if (this.partySize == 1) {
                            this.units[1].expValue += this.expGain / this.partySize;
                        } else {
                            for (int slot = 0; slot < this.partySize; slot++) {
                                this.units[slot].expValue += this.expGain / this.partySize;
                            }
                        }
                        this.battle.money += this.moneyGain;
                        this.endPhase = 2;
                        return;
                    case 2:
                        if (!Dialog.isActive()) {
                            this.endPhase = 3;
                            return;
                        }
                        return;
                    case 3:
                        // Phase 3 joins the names of members whose experience reaches the next
                        // level's threshold. Each such member then levels up repeatedly until
                        // below it, so one battle can raise several levels.
                        if (anyCanLevelUp()) {
                            String name = "";
                            int member = 0;
                            while (member < 3) {
                                if (this.units[member] != null) {
                                    if (this.units[member].expValue >= Actor.expForLevel(this.units[member].level + 1)) {
                                        name = new StringBuffer().append(name).append("【").append(this.partySize == 1 ? Strings.characterNames[0] : Strings.characterNames[member]).append("】").toString();
                                    }
                                    while (this.units[member].expValue >= Actor.expForLevel(this.units[member].level + 1)) {
                                        this.units[member].levelUp();
                                    }
                                }
                                member++;
                            }
                            Dialog.showMessage(new StringBuffer().append(name).append("升级了，获得了3点勇气点，请到游戏菜单下的人物状态界面分配勇气点。").toString(), -1);
                            this.endPhase = 4;
                            return;
                        }
                        finishBattle();
                        return;
                    case 4:
                        if (!Dialog.isActive()) {
                            // Shows the unlock message when a member has crossed a multiple of 3
                            // since battle start; otherwise the battle ends.
                            if (hasUnlockableSkill()) {
                                Dialog.showMessage("百宝袋中有新的道具解锁了。", -1);
                                this.endPhase = 5;
                                return;
                            }
                            finishBattle();
                            return;
                        }
                        return;
                    case 5:
                        if (!Dialog.isActive()) {
                            finishBattle();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 9:
                return;
            default:
                return;
        }
    }

    /**
     * Records the old phase in prevState, then runs the entry work of the new one; every phase
     * change goes through here.
     */
    public final void setState(int newState) {
        this.prevState = this.state;
        this.state = newState;
        int slot;
        switch(this.state) {
            case 0:
                this.escapeRoll = 0;
                this.cursor = 0;
                // Returning from turn execution ends a round. The first living member chooses
                // first, and each living unit's buff loses one round and is cleared at 0. For
                // example, a buffTime of 2 set during a round expires at the end of the following
                // round.
                if (this.prevState == 1) {
                    for (slot = 0; slot < 3; slot++) {
                        if (this.units[slot] != null && this.units[slot].alive && this.units[slot].state != 9) {
                            this.activeIndex = slot;
                            break;
                        }
                    }
                    for (slot = 0; slot < 6; slot++) {
                        if (!(this.units[slot] == null || !this.units[slot].alive || this.units[slot].state == 9 || this.units[slot].buff == -1)) {
                            Actor actor = this.units[slot];
                            actor.buffTime--;
                            if (this.units[slot].buffTime <= 0) {
                                this.units[slot].buff = -1;
                            }
                        }
                    }
                    return;
                }
                return;
            case 1:
                sortTurnOrder();
                this.turnIndex = 0;
                return;
            case 2:
                // Pre-selects the first living enemy; if none is found, the previous selection
                // stays.
                for (slot = 0; slot < 3; slot++) {
                    if (this.units[slot + 3] != null && this.units[slot + 3].alive && this.units[slot + 3].state != 9) {
                        this.selectedEnemy = slot;
                        return;
                    }
                }
                return;
            case 3:
                // Pre-selects the first living party member, with the same fallback.
                for (slot = 0; slot < 3; slot++) {
                    if (this.units[slot] != null && this.units[slot].alive && this.units[slot].state != 9) {
                        this.selectedPlayer = slot;
                        return;
                    }
                }
                return;
            // States 4 to 6 hand the display to the host's shop, item tab or skill tab; paint and
            // onKey defer to those screens.
            case 4:
                this.battle.host.initShop(0);
                this.battle.host.menuOpen = true;
                return;
            case 5:
                this.battle.host.openMenu();
                this.battle.host.menuTab = 2;
                this.battle.host.itemCursor = 0;
                this.battle.host.itemShown = -1;
                return;
            case 6:
                this.battle.host.openMenu();
                this.battle.host.menuTab = 1;
                if (this.partySize == 1) {
                    this.battle.host.memberIndex = 0;
                } else {
                    this.battle.host.memberIndex = this.activeIndex;
                }
                this.battle.host.skillSelecting = true;
                this.battle.host.skillCursor = 0;
                this.battle.host.skillShown = -1;
                return;
            case 7:
                // Escape fails on a roll of 50 or less. The message stays up while update waits in
                // state 7.
                this.escapeRoll = BitOps.randomRange(1, 100);
                if (this.escapeRoll <= 50) {
                    Dialog.showMessage("逃跑失败！", 15);
                    return;
                } else {
                    Dialog.showMessage("逃跑成功！", 15);
                    return;
                }
            case 8:
                if (this.battle.host.specialMode != 4) {
                    GameCanvas.playOnceSound("win");
                }
                this.endPhase = 0;
                this.slideOffset = 0;
                this.endCounter = 0;
                return;
            case 9:
                GameCanvas.playOnceSound("lose");
                this.defeatFade = 0;
                return;
            // State 10 is never kept. Entering it only chooses the next member or starts the round
            // through advanceCommand, which replaces the state.
            case 10:
                advanceCommand();
                return;
            default:
                return;
        }
    }

    /**
     * Steps forward over party slots 0..2, wrapping around, to the next living member. It returns
     * the start slot when that is the only one alive, and at least one member must be alive or the
     * loop never ends. Example: from 2 with slot 0 empty, it checks 0 and then returns 1.
     */
    private int nextAlivePlayer(int index) {
        index++;
        if (index > 2) {
            index = 0;
        }
        while (this.units[index] == null || !this.units[index].alive || this.units[index].state == 9) {
            index++;
            if (index > 2) {
                index = 0;
            }
        }
        return index;
    }

    /**
     * Mirror of nextAlivePlayer, stepping backward from 0 to 2 with the same need for a living
     * member.
     */
    private int prevAlivePlayer(int index) {
        index--;
        if (index < 0) {
            index = 2;
        }
        while (this.units[index] == null || !this.units[index].alive || this.units[index].state == 9) {
            index--;
            if (index < 0) {
                index = 2;
            }
        }
        return index;
    }

    /**
     * Same walk over enemy slots; the result is 0..2 relative to slot 3, which is how commands and
     * selectedEnemy store enemies.
     */
    private int nextAliveEnemy(int index) {
        index++;
        if (index > 2) {
            index = 0;
        }
        while (this.units[index + 3] == null || !this.units[index + 3].alive || this.units[index + 3].state == 9) {
            index++;
            if (index > 2) {
                index = 0;
            }
        }
        return index;
    }

    /**
     * Routes a key press by state, and only while the tutorial is off. The codes 53, 50 and 56 are
     * the characters 5, 2 and 8, each paired with a negative code for confirm, up and down; -7
     * backs out.
     */
    public final void onKey(int keyCode) {
        if (!FarmScene.battleTutorial) {
            switch(this.state) {
                case 0:
                    switch (keyCode) {
                        case -5:
                        case 53:
                            // Confirm stores the command type in commands[active][0]: 0 for
                            // attack, 3 for skill, 2 for item and 1 for escape. The shop row
                            // stores nothing.
                            switch (this.cursor) {
                                case 0:
                                    this.commands[this.activeIndex][0] = 0;
                                    setState(2);
                                    return;
                                case 1:
                                    this.commands[this.activeIndex][0] = 3;
                                    setState(6);
                                    return;
                                case 2:
                                    this.commands[this.activeIndex][0] = 2;
                                    setState(5);
                                    return;
                                case 3:
                                    setState(4);
                                    return;
                                case 4:
                                    this.commands[this.activeIndex][0] = 1;
                                    setState(7);
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                        case 56:
                            // Down wraps from 4 to 0, skips escape in special modes and skips
                            // skill for slot 2. Example: in a special mode, from 3 the cursor
                            // moves to 4 and is sent back to 0.
                            this.cursor++;
                            if (this.cursor > 4) {
                                this.cursor = 0;
                            }
                            if (this.battle.host.specialMode != -1 && this.cursor == 4) {
                                this.cursor = 0;
                            }
                            if (this.cursor == 1 && this.activeIndex == 2) {
                                this.cursor = 2;
                                return;
                            }
                            return;
                        case -1:
                        case 50:
                            // Up wraps from 0 to 4, or to 3 in a special mode, and skips skill for
                            // slot 2 by going to 0.
                            this.cursor--;
                            if (this.cursor < 0) {
                                this.cursor = 4;
                            }
                            if (this.battle.host.specialMode != -1 && this.cursor == 4) {
                                this.cursor = 3;
                            }
                            if (this.cursor == 1 && this.activeIndex == 2) {
                                this.cursor = 0;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 2:
                    int i;
                    switch (keyCode) {
                        case -7:
                            setState(this.prevState);
                            return;
                        case -5:
                        case 53:
                            // An attack stores the enemy in [1] and a skill stores it in [2];
                            // advanceCommand then moves on.
                            switch (this.commands[this.activeIndex][0]) {
                                case 0:
                                    this.commands[this.activeIndex][1] = this.selectedEnemy;
                                    break;
                                case 3:
                                    this.commands[this.activeIndex][2] = this.selectedEnemy;
                                    break;
                            }
                            advanceCommand();
                            return;
                        case -2:
                        case 56:
                            this.selectedEnemy = nextAliveEnemy(this.selectedEnemy);
                            return;
                        case -1:
                        case 50:
                            // Same as nextAliveEnemy but stepping backward from 0 to 2.
                            i = this.selectedEnemy - 1;
                            if (i < 0) {
                                i = 2;
                            }
                            while (this.units[i + 3] == null || !this.units[i + 3].alive || this.units[i + 3].state == 9) {
                                i--;
                                if (i < 0) {
                                    i = 2;
                                }
                            }
                            this.selectedEnemy = i;
                            return;
                        default:
                            return;
                    }
                case 3:
                    switch (keyCode) {
                        case -7:
                            setState(this.prevState);
                            return;
                        case -5:
                        case 53:
                            this.commands[this.activeIndex][2] = this.selectedPlayer;
                            advanceCommand();
                            return;
                        case -2:
                        case 56:
                            this.selectedPlayer = nextAlivePlayer(this.selectedPlayer);
                            return;
                        case -1:
                        case 50:
                            this.selectedPlayer = prevAlivePlayer(this.selectedPlayer);
                            return;
                        default:
                            return;
                    }
                case 5:
                    // -7 only closes the menu. Confirm with a usable item stores the cursor as the
                    // item index and records state 3, the party-target pick, in prevState before
                    // closing.
                    switch (keyCode) {
                        case -7:
                            break;
                        case -6:
                        case -5:
                        case 53:
                            if (this.battle.host.canUseItem()) {
                                this.commands[this.activeIndex][1] = this.battle.host.itemCursor;
                                this.prevState = 3;
                                break;
                            }
                            return;
                        default:
                            return;
                    }
                    this.battle.host.menuOpen = false;
                    return;
                case 6:
                    switch (keyCode) {
                        case -7:
                            this.battle.host.menuOpen = false;
                            return;
                        case -6:
                        case -5:
                        case 53:
                            // The checks run in order: locked skill, not enough SP, then a strong
                            // skill while an enemy id 18 to 20 is present. Each shows a message
                            // and keeps the menu open.
                            if (this.battle.host.menuOpen) {
                                if (this.battle.host.isSkillLocked()) {
                                    Dialog.showMessage("尚未解锁。", -1);
                                    return;
                                }
                                if (this.battle.host.lacksSp()) {
                                    Dialog.showMessage("SP不足。", -1);
                                    return;
                                }
                                if (this.battle.host.isStrongSkill() && hasWeakEnemy()) {
                                    Dialog.showMessage("不能使用那么强大的道具哦！", -1);
                                    return;
                                }
                                this.commands[this.activeIndex][1] = this.battle.host.skillCursor;
                                // prevState is set from the plot. Party skills 3, 4 and 11 get 3
                                // (member pick); skill 6 and targetType 1 get 2 (enemy pick);
                                // skill 10 and targetType 2 get 10 (no pick). Other party skills
                                // leave prevState unchanged.
                                switch (this.battle.plots[(this.partySize == 1 ? 0 : this.activeIndex) * 7 + this.battle.host.skillCursor].targetType) {
                                    case 0:
                                        switch (this.battle.plots[(this.partySize == 1 ? 0 : this.activeIndex) * 7 + this.battle.host.skillCursor].skillId) {
                                            case 3:
                                            case 4:
                                            case 11:
                                                this.prevState = 3;
                                                this.battle.host.menuOpen = false;
                                                return;
                                            case 6:
                                                this.prevState = 2;
                                                this.battle.host.menuOpen = false;
                                                return;
                                            case 10:
                                                this.prevState = 10;
                                                this.battle.host.menuOpen = false;
                                                return;
                                            default:
                                                this.battle.host.menuOpen = false;
                                                return;
                                        }
                                    case 1:
                                        this.prevState = 2;
                                        break;
                                    case 2:
                                        this.prevState = 10;
                                        break;
                                }
                                this.battle.host.menuOpen = false;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                case 8:
                    return;
                case 9:
                    // On defeat only -7 acts, and only once defeatFade reaches 100; it switches to
                    // screen 2 and releases the shared assets.
                    switch (keyCode) {
                        case -7:
                            if (this.defeatFade >= 100) {
                                GameCanvas.setScreen(2);
                                Strings.assets.release();
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Opens the next living member's command menu. When the search wraps to a slot at or below the
     * current one, every member has chosen and the round starts. Example: members in slots 0 and 1
     * with slot 1 active; the next is 0, so state 1 begins.
     */
    private void advanceCommand() {
        if (nextAlivePlayer(this.activeIndex) <= this.activeIndex) {
            setState(1);
            return;
        }
        this.activeIndex = nextAlivePlayer(this.activeIndex);
        setState(0);
    }

    /**
     * Base damage is (strength / 2 - vitality / 3) * 10 plus -5..5, so strength 40 against
     * vitality 30 gives 100 plus or minus 5. A target of type 0 halves it, attacker buff 0
     * multiplies it by 1.5, and target buff 3 halves it. A kind 26 attacker below 35 gets 35 plus
     * -10..20, and any result under 15 becomes 15 plus -5..5, so even a negative base still does
     * damage.
     */
    private static int computeHitDamage(Actor attacker, Actor target) {
        int rand = BitOps.randomRange(-5, 5);
        int damage = (((attacker.strength / 2) - (target.vitality / 3)) * 10) + rand;
        if (target.type == 0) {
            damage /= 2;
        }
        if (attacker.buff == 0) {
            damage = (damage * 150) / 100;
        }
        if (target.buff == 3) {
            damage /= 2;
        }
        if (attacker.kind == 26 && damage < 35) {
            damage = BitOps.randomRange(-10, 20) + 35;
        }
        if (damage < 15) {
            damage = BitOps.randomRange(-5, 5) + 15;
        }
        return damage;
    }

    /**
     * Damage is intellect * power / 15 plus a roll of -5..20; intellect 30 with power 20 gives 40
     * before the roll. Unlike computeHitDamage, no minimum is applied.
     */
    private static int computeSkillDamage(Actor caster, Plot skill) {
        return ((caster.intellect * skill.power) / 15) + BitOps.randomRange(-5, 20);
    }

    /**
     * True when any member's experience reaches expForLevel(level + 1), the same test phase 3 uses
     * to level them up.
     */
    private boolean anyCanLevelUp() {
        for (int i = 0; i < 3; i++) {
            if (this.units[i] != null && this.units[i].expValue >= Actor.expForLevel(this.units[i].level + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the current level with the next multiple of 3 above the level at battle start: a
     * start of 5 needs 6, and a start of 6 needs 9. Levels of 16 and above never count, and only
     * slots 0 and 1 are checked.
     */
    private boolean hasUnlockableSkill() {
        for (int i = 0; i < 2; i++) {
            if (this.units[i] != null && this.units[i].level >= (this.levels[i] / 3 + 1) * 3 && this.units[i].level < 16) {
                return true;
            }
        }
        return false;
    }
}
