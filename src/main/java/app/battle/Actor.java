package app.battle;

import app.core.anim.Animation;
import app.core.res.ResourceSource;
import app.text.BitOps;
import javax.microedition.lcdui.Graphics;

// A character: party member (FarmScene.actors 0..2), map actor or roaming enemy (state 3), or a monster
// made for a battle. (x, y) is the feet point (bottom centre) in map pixels. Map states: 0 stand, 1 walk,
// 3 roaming enemy, 13 planting. Battle states: 3 ready, 4 attack, 9 down, 10 skill.
public final class Actor {
    // base strength / intellect / vitality / speed of party members 0..2 at level 1
    public static int[] baseStr = {8, 7, 10};
    public static int[] baseInt = {6, 9, 4};
    public static int[] baseVit = {6, 5, 8};
    public static int[] baseSpd = {6, 7, 5};
    // monsters 18..26 at level 1 (index id - 18); 24 and 25 hit the whole party, 26 is the final boss.
    // The final battle (26 at level 3, then 24 at level 3 with the HP left over) is won with gadgets by a
    // level 1..3 party and lost by plain attacks; 24 is slow and frail, a quick duel.
    private static final int[] MON_HP = {60, 70, 80, 110, 120, 140, 90, 260, 360};
    private static final int[] MON_STR = {7, 8, 9, 10, 11, 12, 12, 11, 16};
    private static final int[] MON_VIT = {3, 4, 5, 6, 6, 7, 9, 8, 12};
    private static final int[] MON_SPD = {4, 6, 5, 7, 6, 8, 4, 7, 10};
    // the roaming 18 / 19 give a level within two battles
    private static final int[] MON_EXP = {30, 36, 14, 18, 20, 24, 80, 50, 200};
    private static final int[] MON_MONEY = {8, 10, 12, 15, 16, 20, 60, 40, 100};
    private static final int[] PARTY_COLORS = {0xF0C828, 0x2C8CE8, 0xD85A3C};
    private static final int[] COLORS = {0x8C6E50, 0x50A050, 0xB45AB4, 0x5A78C8, 0xC8A03C, 0x3CA0A0, 0xC85050, 0x787878};
    // marks of the bubbles drawn by drawEffect(dx, dy, id) and draw(dx, dy, pose); 7 = the "!" of a met enemy
    private static final String[] MARKS = {"", "!", "?", "…", "~", "#", "*", "!", "^", "+"};
    // frame of an attack / skill at which the hit lands
    private static final int HIT = 6;
    private static final int WALK = 4;

    // full-screen effect animation (GameScreen, actions 549..562)
    public static Animation effectAnim;
    // battle animation, released when a battle ends
    public static Animation instance;
    // packs "npc" and "miner", opened by GameScreen when it shows the miners
    public static ResourceSource npcImages;
    public static ResourceSource minerImages;

    private FarmScene scene;
    public int type;
    // party: member index; battle monster: monster id 18..26; map actor: its type
    public int kind;
    public int x;
    public int y;
    public int width;
    public int height;
    public int frameHeight;
    public byte direction;
    public int state;
    public boolean visible;
    public boolean alive;
    public boolean moving;
    public boolean frozen;
    public boolean settled;
    public boolean mounted;
    public boolean met;
    public int targetX;
    public int targetY;
    public int spawnX;
    public int spawnY;
    public byte spawnDir;
    public int savedX;
    public int savedY;
    public byte savedDir;
    public int action;
    public int animFrame;
    public int portrait;
    public int lifeTicks;
    public boolean stunned;
    public int stunTicks;
    public int[] enemyIds;
    // roaming enemy: chasing the leader / last step hit a wall / ticks until the next wander turn
    public boolean chasing;
    public boolean blocked;
    public int timer;
    public int level;
    public int expValue;
    public int moneyValue;
    public int hp;
    public int sp;
    public int strength;
    public int intellect;
    public int vitality;
    public int speed;
    public int statPoints;
    // battle: buff id (-1 none) and turns left
    public int buff;
    public int buffTime;
    public boolean hitPending;
    public boolean showEffect;
    // battle: drawn position = home position - offset
    public int offsetX;
    public int offsetY;

    private boolean member;
    private int follow;
    private int walkTicks;
    private int animTick;
    private int wanderDir;
    private int homeX;
    private int homeY;
    private int aimX;
    private int aimY;
    private boolean aimed;
    private int skillId;
    private boolean skillHits;
    private int reactKind;
    private int reactTicks;
    private int effectSkill;
    private int drawX;
    private int drawY;

    // party member 0..2
    public Actor(FarmScene scene, int member) {
        this.setUp(scene, member);
        this.member = true;
        this.portrait = member;
        this.level = 1;
        this.strength = baseStr[member];
        this.intellect = baseInt[member];
        this.vitality = baseVit[member];
        this.speed = baseSpd[member];
        this.hp = this.maxHp();
        this.sp = this.maxSp();
    }

    // monster 18..26 for a battle
    public Actor(FarmScene scene, int monster, int level) {
        this.setUp(scene, monster);
        int k = monster - 18;
        // An id outside 18..26 falls back to the stats of monster 18 instead of indexing past the
        // tables.
        if (k < 0 || k >= MON_HP.length) {
            k = 0;
        }
        this.level = level;
        // Integer growth per level. Monster 26 at level 3: strength 16 + 2 = 18, vitality 12 + 1 =
        // 13, speed 10 + 1 = 11, HP 360 + 720 / 6 = 480, exp 200 + 400 / 2 = 400, money 100 + 200
        // / 4 = 150. At level 1 every term is added as 0.
        this.strength = MON_STR[k] + level * 3 / 4;
        // Monsters have no intellect of their own, so their skill damage scales with strength like
        // their attacks do.
        this.intellect = this.strength;
        this.vitality = MON_VIT[k] + level / 2;
        this.speed = MON_SPD[k] + level / 2;
        this.hp = MON_HP[k] + MON_HP[k] * (level - 1) / 6;
        this.expValue = MON_EXP[k] + MON_EXP[k] * (level - 1) / 2;
        this.moneyValue = MON_MONEY[k] + MON_MONEY[k] * (level - 1) / 4;
        this.direction = 1;
        // Ids 24..26 use the larger 40 x 48 body. Bubbles sit higher because frameHeight grows
        // too.
        if (monster >= 24) {
            this.width = 40;
            this.height = 48;
            this.frameHeight = 48;
        }
    }

    // map actor; a monster type 18..26 roams as an enemy of that monster
    public Actor(FarmScene scene, int type, int x, int y, byte direction) {
        this.setUp(scene, type);
        this.level = 1;
        this.x = x;
        this.y = y;
        this.spawnX = x;
        this.spawnY = y;
        this.direction = direction;
        this.spawnDir = direction;
        if (type >= 18 && type <= 26) {
            this.enemyIds[0] = type;
            this.startRoaming();
        }
    }

    // roaming map enemy: its battle has `count` (1..3) monsters `monster` (18..26)
    public Actor(FarmScene scene, int type, int x, int y, byte direction, int level, int monster, int count) {
        this(scene, type, x, y, direction);
        this.level = level;
        for (int i = 0; i < this.enemyIds.length; i++) {
            // Slot 0 always gets the monster, so a count of 0 still means one foe. Any count above
            // 3 is capped by the three slots. An id outside 18..26 empties all slots, including
            // the one the chained constructor set.
            this.enemyIds[i] = monster >= 18 && monster <= 26 && (i < count || i == 0) ? monster : -1;
        }
        // This runs even when the map type is not 18..26, so every actor built this way roams.
        this.startRoaming();
    }

    private void setUp(FarmScene scene, int type) {
        this.scene = scene;
        this.type = type;
        this.kind = type;
        this.width = 24;
        this.height = 32;
        this.frameHeight = 32;
        this.direction = 3;
        this.visible = true;
        this.alive = true;
        this.buff = -1;
        this.follow = -1;
        this.enemyIds = new int[] {-1, -1, -1};
    }

    // a new enemy waits a moment before it can start a battle
    private void startRoaming() {
        this.state = 3;
        // While stunned, the enemy neither moves nor starts a battle, and it blinks. roam clears
        // the flag only once stunTicks has reached 0.
        this.stunned = true;
        this.stunTicks = 30;
    }

    // new game
    public static void resetAll() {
        reset();
        if (effectAnim == null) {
            try {
                // A failed load leaves effectAnim null, and the next resetAll tries again. Users
                // of effectAnim must allow for null.
                effectAnim = new Animation(null, "effect", 563);
            } catch (Exception e) {
                effectAnim = null;
            }
        }
    }

    // each map load: drop the packs that GameScreen opens on demand
    public static void reset() {
        if (npcImages != null) {
            npcImages.release();
            npcImages = null;
        }
        if (minerImages != null) {
            minerImages.release();
            minerImages = null;
        }
    }

    // experience needed to reach level n
    public static int expForLevel(int n) {
        // n = 1 needs 0, n = 2 needs 20, n = 3 needs 60. A roaming 18 at level 1 gives 30.
        return 10 * n * (n - 1);
    }

    public final int maxHp() {
        // Member 0 at level 1: 60 + 15 + 6 * 5 = 105. Each level adds 15 and each vitality point
        // adds 5.
        return 60 + this.level * 15 + this.vitality * 5;
    }

    public final int maxSp() {
        return 20 + this.level * 5 + this.intellect * 3;
    }

    // the stats grow with the 3 points the player hands out; HP and SP are refilled
    public final void levelUp() {
        this.level++;
        this.statPoints += 3;
        // Refilled before the new points are spent. Raising vitality or intellect afterwards grows
        // the maximum but not the current value.
        this.hp = this.maxHp();
        this.sp = this.maxSp();
    }

    public final void restoreHp(int n) {
        this.hp = Math.min(this.hp + n, this.maxHp());
    }

    public final void restoreSp(int n) {
        this.sp = Math.min(this.sp + n, this.maxSp());
    }

    public final void setState(byte state) {
        this.state = state;
        // tick times attacks and skills from animTick, so each new state starts counting at 0.
        this.animTick = 0;
        // Going back to stand or battle-ready drops any lunge offset and hit shake still running.
        if (state == 0 || state == 3) {
            this.moving = false;
            this.offsetX = 0;
            this.offsetY = 0;
            this.reactTicks = 0;
            this.showEffect = false;
        } else if (state == 10) {
            // drawEffect needs showEffect for the whole cast. tick keeps it on while state is 10.
            this.showEffect = true;
        }
    }

    public final void setDirection(byte direction) {
        this.direction = direction;
    }

    // stand still in pose p
    public final void setPose(byte p) {
        // setState(0) also stops a running script move.
        this.setState((byte) 0);
        this.action = p;
        this.animFrame = 0;
    }

    // script opcode 66: the animation the sprite plays (0 = the plain stand / walk cycle)
    public final void setAnim(byte anim) {
        this.action = anim;
        this.animFrame = 0;
    }

    // script opcode 55: an actor that is not enabled takes no key input and does not roam
    public final void setEnabled(boolean enabled) {
        this.frozen = !enabled;
    }

    // script opcode 77: follow actor `leader` around (-1 = stop following)
    public final void link(int leader) {
        this.follow = leader;
    }

    // the guided walk is over
    public final void finishTask() {
        this.walkTicks = 0;
        if (this.state == 1 && !this.moving) {
            this.state = 0;
        }
    }

    public final void remove() {
        if (this.scene == null || this.scene.actors == null) {
            return;
        }
        for (int i = 0; i < this.scene.actors.length; i++) {
            if (this.scene.actors[i] == this) {
                this.scene.actors[i] = null;
            }
        }
    }

    // ---- map ----

    private static int keyDirection(int key) {
        // Directions are 0 up, 1 left, 2 right, 3 down. The negative codes and the digit codes 2,
        // 4, 6, 8 both map to them.
        switch (key) {
            case -1:
            case 50:
                return 0;
            case -3:
            case 52:
                return 1;
            case -4:
            case 54:
                return 2;
            case -2:
            case 56:
                return 3;
            default:
                return -1;
        }
    }

    // the key held this frame (BitOps.heldKey): walk while a direction is held
    public final void onKeyHeld(int key) {
        // Keys do nothing during a script move or planting, or while disabled.
        if (this.frozen || this.moving || this.state == 13) {
            return;
        }
        int dir = keyDirection(key);
        if (dir < 0) {
            if (this.state == 1) {
                this.state = 0;
            }
            return;
        }
        this.direction = (byte) dir;
        this.state = 1;
        // Walking lasts two frames per held key. update drops back to standing once the key stops
        // arriving.
        this.walkTicks = 2;
        this.step(dir, WALK);
    }

    // the key released this frame (BitOps.releasedKey)
    public final void onKeyReleased(int key) {
        if (keyDirection(key) >= 0 && this.state == 1 && !this.moving) {
            this.state = 0;
            this.walkTicks = 0;
        }
    }

    // per frame on the map
    public final void update() {
        this.animFrame++;
        // A script move takes priority over planting, roaming and following.
        if (this.moving) {
            this.scriptStep();
            return;
        }
        switch (this.state) {
            case 13:
                // Planting lasts 12 frames, then the actor stands.
                if (++this.animTick >= 12) {
                    this.setState((byte) 0);
                }
                return;
            case 3:
                this.roam();
                return;
            default:
                break;
        }
        if (this.follow >= 0) {
            this.followLeader();
        }
        if (this.walkTicks > 0) {
            this.walkTicks--;
        } else if (this.state == 1) {
            this.state = 0;
        }
    }

    // a script move (FarmScene.moveActorX/Y): along x when facing left/right, else along y
    private void scriptStep() {
        if (this.direction == 1 || this.direction == 2) {
            // Up to WALK px a frame, clamped at the target. From x 10 to 17 it goes 14, then 17.
            // Tiles are not checked, and only one axis moves, chosen by the facing.
            this.x = this.x < this.targetX ? Math.min(this.x + WALK, this.targetX) : Math.max(this.x - WALK, this.targetX);
            if (this.x != this.targetX) {
                return;
            }
        } else {
            this.y = this.y < this.targetY ? Math.min(this.y + WALK, this.targetY) : Math.max(this.y - WALK, this.targetY);
            if (this.y != this.targetY) {
                return;
            }
        }
        this.moving = false;
        this.state = 0;
    }

    // moves up to d px in direction dir, as far as the tiles let it; false when it could not move at all
    private boolean step(int dir, int d) {
        int dx = dir == 1 ? -1 : dir == 2 ? 1 : 0;
        int dy = dir == 0 ? -1 : dir == 3 ? 1 : 0;
        boolean stuck = this.blockedAt(this.x, this.y);
        // Tries d, d - 1, ... 1 px, so the actor slides up to a wall. With a wall 2 px ahead and d
        // = 4 it moves 2.
        for (int s = d; s > 0; s--) {
            // An actor already inside a blocked box moves the full d regardless, so it can walk
            // out.
            if (stuck || !this.blockedAt(this.x + dx * s, this.y + dy * s)) {
                this.x += dx * s;
                this.y += dy * s;
                return true;
            }
        }
        return false;
    }

    // the 16 x 8 foot box at feet point (px, py) touches a blocked tile
    private boolean blockedAt(int px, int py) {
        if (this.scene == null || this.scene.map == null) {
            return false;
        }
        TileMap map = this.scene.map;
        // Only the four corners of the box are tested: x from px - 8 to px + 7, y from py - 8 to
        // py - 1.
        return map.isBlocked(px - 8, py - 8) || map.isBlocked(px + 7, py - 8) || map.isBlocked(px - 8, py - 1) || map.isBlocked(px + 7, py - 1);
    }

    private Actor leaderActor() {
        if (this.scene == null || this.scene.actors == null) {
            return null;
        }
        // Null when the leader slot is empty. roam then treats the distance as 0 and does not
        // chase.
        return this.scene.actors[this.scene.leader()];
    }

    // roaming enemy: waits while stunned, chases the leader when near, else wanders around its spawn point;
    // once its battle is over (it was met) it disappears and FarmScene drops it
    private void roam() {
        if (this.met) {
            // met is set when its battle starts. The first roam afterwards hides it instead of
            // moving.
            this.met = false;
            this.visible = false;
            return;
        }
        if (this.stunned && this.stunTicks <= 0) {
            this.stunned = false;
        }
        if (!this.visible || this.frozen || this.stunned) {
            return;
        }
        Actor lead = this.leaderActor();
        int dx = lead == null ? 0 : lead.x - this.x;
        int dy = lead == null ? 0 : lead.y - this.y;
        // Chases within a Manhattan distance of 72 px. The leader itself never chases.
        this.chasing = lead != null && lead != this && Math.abs(dx) + Math.abs(dy) < 72;
        // A new wander pick comes when the timer runs out or the last step hit a wall.
        if (--this.timer <= 0 || this.blocked) {
            this.timer = 12 + BitOps.random(24);
            this.wanderDir = BitOps.random(5);
            this.blocked = false;
            int hx = this.spawnX - this.x;
            int hy = this.spawnY - this.y;
            // More than 48 px (Manhattan) from spawn, it heads home along the longer axis.
            if (Math.abs(hx) + Math.abs(hy) > 48) {
                this.wanderDir = Math.abs(hx) > Math.abs(hy) ? (hx > 0 ? 2 : 1) : (hy > 0 ? 3 : 0);
            }
        }
        int dir = this.wanderDir;
        if (this.chasing) {
            dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 2 : 1) : (dy > 0 ? 3 : 0);
        }
        // A wander value of 4 or more stands still for that stretch.
        if (dir < 4) {
            this.direction = (byte) dir;
            this.blocked = !this.step(dir, 2);
        }
    }

    // walks after the followed actor and stops before touching it (so the leader does not talk to it)
    private void followLeader() {
        if (this.scene == null || this.scene.actors == null || this.follow >= this.scene.actors.length) {
            return;
        }
        Actor lead = this.scene.actors[this.follow];
        if (lead == null || lead == this) {
            return;
        }
        int dx = lead.x - this.x;
        int dy = lead.y - this.y;
        // Keeps a gap of width + 8 px across and height + 8 px along y. For a 24 x 32 actor that
        // is 32 and 40 px.
        int gapX = Math.abs(dx) - (this.width + 8);
        int gapY = Math.abs(dy) - (this.height + 8);
        // The x gap closes first, then y, never both in a frame, and tiles are not checked.
        if (gapX > 0) {
            this.direction = (byte) (dx > 0 ? 2 : 1);
            this.x += (dx > 0 ? 1 : -1) * Math.min(WALK, gapX);
        } else if (gapY > 0) {
            this.direction = (byte) (dy > 0 ? 3 : 0);
            this.y += (dy > 0 ? 1 : -1) * Math.min(WALK, gapY);
        } else {
            return;
        }
        this.state = 1;
        this.walkTicks = 2;
    }

    private boolean overlaps(Actor other) {
        // Boxes run x +- width / 2 and from the feet up by height. The strict < means edges that
        // only touch do not count.
        return other != null && other != this
                && this.x - this.width / 2 < other.x + other.width / 2 && other.x - other.width / 2 < this.x + this.width / 2
                && this.y - this.height < other.y && other.y - other.height < this.y;
    }

    // the leader walked into a roaming enemy: a battle starts (once per enemy)
    public final boolean canEngage(Actor other) {
        // other must not be null: met is read before the null test in overlaps.
        return !other.met && this.overlaps(other);
    }

    // the leader walked into another actor: they talk (FarmScene then puts them side by side)
    public final boolean canInteract(Actor other) {
        return other.visible && this.overlaps(other);
    }

    // touched by or touching another actor: stop walking
    public final void onTouch() {
        this.walkTicks = 0;
        if (this.state == 1 && !this.moving) {
            this.state = 0;
        }
    }

    private int bodyColor() {
        // The mask keeps the modulo non-negative for a negative type.
        return this.member ? PARTY_COLORS[this.kind] : COLORS[(this.type & 0x7fffffff) % COLORS.length];
    }

    // the placeholder sprite, feet point (cx, fy), facing dir
    private void paintBody(Graphics g, int cx, int fy, int dir) {
        this.drawX = cx;
        this.drawY = fy;
        // Down: drawn lying, with width and height swapped and half as tall.
        if (this.state == 9) {
            g.setColor(0x808080);
            g.fillRect(cx - this.height / 2, fy - this.width / 2, this.height, this.width / 2);
            g.setColor(0);
            g.drawRect(cx - this.height / 2, fy - this.width / 2, this.height - 1, this.width / 2 - 1);
            return;
        }
        int top = fy - this.height;
        if (this.state == 13) {
            top += 8;
        } else if (this.state == 1 || this.moving) {
            // Walking bob: frames 0 and 1 are level, frames 2 and 3 are raised 1 px.
            top -= (this.animFrame >> 1) & 1;
        }
        int left = cx - this.width / 2;
        int h = fy - top;
        // White on every even reaction tick, so a hit flashes.
        boolean flash = this.reactTicks > 0 && (this.reactTicks & 1) == 0;
        // A stunned roaming enemy is white two frames out of four.
        boolean blink = this.state == 3 && this.stunned && (this.animFrame & 2) != 0;
        g.setColor(flash || blink ? 0xFFFFFF : this.bodyColor());
        g.fillRect(left, top, this.width, h);
        // Yellow outline while the item glow from prepareAction lasts.
        g.setColor(this.reactKind == 3 && this.reactTicks > 0 ? 0xFFFF00 : 0);
        g.drawRect(left, top, this.width - 1, h - 1);
        int mx = cx - 2;
        int my = top + 8;
        switch (dir) {
            case 0:
                my = top + 2;
                break;
            case 1:
                mx = left + 2;
                break;
            case 2:
                mx = left + this.width - 6;
                break;
            default:
                my = top + 12;
                break;
        }
        g.setColor(0);
        g.fillRect(mx, my, 4, 4);
        // The line across the middle marks any pose other than 0.
        if (this.action != 0) {
            g.drawLine(left - 3, top + h / 2, left + this.width + 2, top + h / 2);
        }
    }

    // a bubble with MARKS[id] over the head of the sprite whose feet point is (cx, fy)
    private void paintBubble(Graphics g, int cx, int fy, int id) {
        // Id 0 and ids outside MARKS draw nothing.
        if (id <= 0 || id >= MARKS.length) {
            return;
        }
        // 18 px above the top of the frame, so the 14 px box clears the head.
        int top = fy - this.frameHeight - 18;
        g.setColor(0xFFFFFF);
        g.fillRect(cx - 7, top, 14, 14);
        g.setColor(0);
        g.drawRect(cx - 7, top, 13, 13);
        g.setColor(0xC81E1E);
        g.drawString(MARKS[id], cx, top, Graphics.HCENTER | Graphics.TOP);
    }

    // the sprite at its position moved by (dx, dy) (map: minus the camera; battle monsters: their place)
    public final void drawBody(Graphics g, int dx, int dy) {
        if (!this.visible) {
            return;
        }
        // Battle offsets are subtracted, so a lunge moves the sprite toward its target.
        this.paintBody(g, this.x + dx - this.offsetX, this.y + dy - this.offsetY, this.direction);
    }

    // drawn over all sprites: the marks of the shop keeper (coin) and the cook (hat)
    public final void drawOverlay(Graphics g, int dx, int dy) {
        if (!this.visible) {
            return;
        }
        // Offsets are not applied here; the marks stay at the map position.
        int cx = this.x + dx;
        int top = this.y + dy - this.frameHeight;
        if (this.type == 7) {
            g.setColor(0xF0C828);
            g.fillArc(cx - 4, top - 10, 8, 8, 0, 360);
        } else if (this.type == 9) {
            g.setColor(0xFFFFFF);
            g.fillRect(cx - 6, top - 8, 12, 8);
            g.setColor(0);
            g.drawRect(cx - 6, top - 8, 11, 7);
        }
    }

    // map bubble id (7 = a met enemy's "!") over the head, at the position moved by (dx, dy)
    public final void drawEffect(int dx, int dy, int id) {
        Graphics g = BitOps.graphics;
        if (g != null) {
            this.paintBubble(g, this.x + dx, this.y + dy, id);
        }
    }

    // a speaker of the dialogue: outlined, with the bubble of pose 1..9
    public final void draw(int dx, int dy, int pose) {
        Graphics g = BitOps.graphics;
        if (g == null || !this.visible) {
            return;
        }
        int cx = this.x + dx;
        int fy = this.y + dy;
        g.setColor(0xFFFF00);
        g.drawRect(cx - this.width / 2 - 2, fy - this.height - 2, this.width + 3, this.height + 3);
        this.paintBubble(g, cx, fy, pose);
    }

    // the status menu's picture: feet point (x, y); the selected member hops
    public final void drawPortrait(int x, int y, boolean selected) {
        Graphics g = BitOps.graphics;
        if (g == null) {
            return;
        }
        int hop = 0;
        if (selected) {
            // The hop advances its own frame counter, 2 px up for 4 frames out of 8.
            this.animFrame++;
            hop = ((this.animFrame >> 2) & 1) * 2;
        }
        this.paintBody(g, x, y - hop, 3);
    }

    // ---- battle ----

    // the empty HP bar under a party member whose feet point is (x, y)
    public static void drawHpBar(Graphics g, int x, int y) {
        g.setColor(0x282828);
        g.fillRect(x - 13, y + 4, 26, 5);
    }

    public final void drawShadow(Graphics g, int x, int y) {
        g.setColor(0x3C3C3C);
        // Only offsetX applies, so the shadow stays on the ground while the body lunges up or
        // down.
        g.fillArc(x - this.offsetX - this.width / 2, y - 3, this.width, 6, 0, 360);
    }

    // a party member in battle, feet point (x, y), and its HP in the bar of drawHpBar
    public final void drawHud(int x, int y) {
        Graphics g = BitOps.graphics;
        if (g == null) {
            return;
        }
        // Party members always face right in battle.
        this.paintBody(g, x - this.offsetX, y - this.offsetY, 2);
        int max = this.maxHp();
        g.setColor(0x3CC83C);
        // Fits the 24 x 3 bar inside drawHpBar's 26 x 5 frame. Half of 100 HP fills 12 px. The HP
        // is clamped so the bar never goes negative or over full.
        g.fillRect(x - 12, y + 5, Math.max(0, Math.min(this.hp, max)) * 24 / max, 3);
    }

    // the skill shot of a caster (state 10), or the hit spark of a unit that was hit
    public final void drawEffect(Graphics g) {
        int color = this.effectSkill < 0 ? 0xFFFFFF : COLORS[this.effectSkill % COLORS.length];
        if (this.state == 10) {
            // The shot flies for HIT frames, then waits on the target until the cast ends at HIT +
            // 4.
            int t = Math.min(this.animTick, HIT);
            // Without aimAt the shot goes to the fixed point (150, 140).
            int tx = this.aimed ? this.aimX : 150;
            int ty = this.aimed ? this.aimY : 140;
            // From home (40, 100) to (160, 100), frame 3 gives x = 40 + 120 * 3 / 6 = 100.
            int px = this.homeX + (tx - this.homeX) * t / HIT;
            int py = this.homeY + (ty - this.homeY) * t / HIT;
            // Skill ids past the colour table wrap: skill 13 uses COLORS[5].
            g.setColor(COLORS[this.skillId % COLORS.length]);
            g.fillArc(px - 5, py - 5, 10, 10, 0, 360);
            return;
        }
        if (this.reactTicks <= 0) {
            return;
        }
        int cx = this.drawX;
        int cy = this.drawY - this.height / 2;
        // The spark's radius cycles through 6, 8, 10, 12 px.
        int r = 6 + (this.reactTicks & 3) * 2;
        g.setColor(color);
        g.drawLine(cx - r, cy, cx + r, cy);
        g.drawLine(cx, cy - r, cx, cy + r);
        g.drawArc(cx - r / 2, cy - r / 2, r, r, 0, 360);
        // A ring over the head marks a unit stopped by the hit.
        if (this.reactKind == 2) {
            g.setColor(0xF0F000);
            g.drawArc(cx - 8, this.drawY - this.height - 6, 16, 6, 0, 360);
        }
    }

    // the home point of the next attack or skill shot
    public final void setHome(int x, int y) {
        this.homeX = x;
        this.homeY = y;
        // Clears any earlier aim, so call setHome before aimAt for each action.
        this.aimed = false;
    }

    // the point the attack goes to / the skill shot flies to
    public final void aimAt(int x, int y) {
        this.aimX = x;
        this.aimY = y;
        this.aimed = true;
    }

    // skill about to be used (state 10): it hits enemies unless it heals a party member
    public final void setSkill(int skillId) {
        this.skillId = skillId;
        // Skill 6 has target type 0 in Plot, yet it hits an enemy, so it is named here.
        this.skillHits = skillId == 6;
        if (this.scene != null && this.scene.plots != null) {
            for (int i = 0; i < this.scene.plots.length; i++) {
                // Only skills whose target type is 1 or 2 set hitPending; party-member skills do
                // not.
                if (this.scene.plots[i] != null && this.scene.plots[i].skillId == skillId && this.scene.plots[i].targetType != 0) {
                    this.skillHits = true;
                }
            }
        }
    }

    // a skill's effect on this unit: heal HP restored, and the unit loses its next `stop` turns
    public final void applySkill(int heal, int stop) {
        if (heal > 0) {
            this.restoreHp(heal);
        }
        if (stop > 0) {
            // Buff 2 is the stop. It replaces any other buff, and buffTime counts its turns.
            this.buff = 2;
            this.buffTime = stop;
        }
    }

    public final void setBuff(int buff) {
        this.buff = buff;
    }

    public final void setBuffTime(int turns) {
        this.buffTime = turns;
    }

    // takes out a gadget or an item: a short glow
    public final void prepareAction() {
        this.reactKind = 3;
        this.reactTicks = 4;
    }

    // hit by an attack: kind 0, shaken for `ticks` frames
    public final void hitReact(byte kind, int ticks) {
        this.reactKind = kind;
        this.reactTicks = ticks;
        // -1 draws the spark white.
        this.effectSkill = -1;
        this.showEffect = true;
    }

    // hit by skill skillId: kind 1 hurt, 2 hurt and stopped, for `ticks` frames
    public final void skillHit(byte kind, int skillId, int ticks) {
        this.reactKind = kind;
        this.reactTicks = ticks;
        this.effectSkill = skillId;
        this.showEffect = true;
    }

    // per frame in battle: attack (state 4) and skill (state 10) animations, hit reactions
    public final void tick() {
        this.animFrame++;
        if (this.reactTicks > 0) {
            this.reactTicks--;
            // No shake while lunging or casting, nor for the item glow.
            if (this.state != 4 && this.state != 10 && this.reactKind != 3) {
                // Shakes on odd ticks: monsters 2 px to the right, party members 2 px to the left.
                // The offset ends at 0.
                this.offsetX = this.reactTicks == 0 || (this.reactTicks & 1) == 0 ? 0 : (this.kind >= 18 ? -2 : 2);
            }
            // A caster keeps showEffect for its shot.
            if (this.reactTicks == 0 && this.state != 10) {
                this.showEffect = false;
            }
        }
        switch (this.state) {
            case 4: {
                this.animTick++;
                // Unaimed, the lunge is a fixed 20 px: monsters move right, party members left.
                int dx = this.aimed ? this.homeX - this.aimX : (this.kind >= 18 ? 20 : -20);
                int dy = this.aimed ? this.homeY - this.aimY : 0;
                // t climbs 0..6 and falls back to 0 at frame 12. At t = 6 the drawn position is
                // exactly the aim point.
                int t = this.animTick <= HIT ? this.animTick : 2 * HIT - this.animTick;
                this.offsetX = dx * t / HIT;
                this.offsetY = dy * t / HIT;
                // Set on exactly one frame per attack.
                if (this.animTick == HIT) {
                    this.hitPending = true;
                }
                // The attack lasts 12 frames. State 3 then zeroes the offsets.
                if (this.animTick >= 2 * HIT) {
                    this.aimed = false;
                    this.setState((byte) 3);
                }
                return;
            }
            case 10:
                this.animTick++;
                // A cast lasts 10 frames, and only enemy-hitting skills raise a hit.
                if (this.animTick == HIT && this.skillHits) {
                    this.hitPending = true;
                }
                if (this.animTick >= HIT + 4) {
                    this.aimed = false;
                    this.setState((byte) 3);
                }
                return;
            default:
                return;
        }
    }
}
