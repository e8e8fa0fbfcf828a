/*
 * Runs one map scene of the game: it loads a map and its tile resources by map id, keeps the
 * actors on it, moves them each frame, fires tile and touch events, and draws the map, a crop
 * field and the actors in depth order. Call init first to build the party, crops, plots and
 * starting inventory, then set mapId and call loadMap. If temporary actors are needed, set
 * extraSlots and then call expandActors. After that, update runs once per frame and paint draws
 * it. The actor array is shared by every step. Slots 0–2 hold the party, slots 3–33 hold map
 * actors and slots from 34 up hold temporary actors. update also fills the depth order that paint
 * reads. Inventory is a Vector of Item entries with counts capped at 99, and script variable 7
 * gates many tile events and the farm.
 */
package app.battle;

import java.util.Vector;

import app.core.res.ResourceSource;
import app.script.Interpreter;
import app.text.Dialog;
import javax.microedition.lcdui.Graphics;

public final class FarmScene {
    /**
     * Static, so it is shared by every instance and survives unload; init sets it back to true.
     */
    public static boolean battleTutorial = true;
    GameScreen host;
    TileMap map;
    /**
     * Slots 0–2 are the party, created by init and kept across loadMap. Slots 3–33 are map actors,
     * dropped on each loadMap. Slots from 34 up exist only after expandActors has grown the array.
     */
    Actor[] actors;
    /**
     * Scratch copy of the three party slots, set and cleared within expandActors.
     */
    private Actor[] tempActors;
    /**
     * Rebuilt as 14 entries by init and dropped by unload.
     */
    Plot[] plots;
    /**
     * Holds Item objects, at most one per id as long as entries are only added through addItem.
     */
    Vector items;
    /**
     * 36 cells of a 6 by 6 field on map 17, each 24 pixels square, starting at map position (336,
     * 288).
     */
    Crop[] crops;
    public int mapId;
    public int targetMap;
    /**
     * Actor indices in ascending y order. Only the first visibleCount entries are meaningful, and
     * the array length must match actors.length, which is why both init and expandActors
     * reallocate it.
     */
    private int[] visibleOrder;
    /**
     * Index of the actor the player controls; keys, camera, tile events and touch checks all use
     * it.
     */
    private int activeIndex;
    public static int partySize = 2;
    private boolean active;
    public boolean paused;
    public int money;
    public static boolean fullScreen;
    public int extraSlots;
    /**
     * When viewFixed is set, update centres the camera on (viewX, viewY) instead of on the
     * controlled actor.
     */
    private boolean viewFixed;
    private int viewX;
    private int viewY;
    /**
     * Set while the controlled actor stands in the prompt zone on map 3, so the yes/no prompt
     * opens once per entry and not on every frame.
     */
    private boolean promptShown;
    public int dishesCooked;
    /**
     * Once set, update counts battleDelay up to 15 and then switches the host to state 5.
     */
    public boolean battlePending;
    private int battleDelay;
    /**
     * Index of the last actor engaged on touch; -1 until one is.
     */
    public int metEnemy;
    private int visibleCount;
    /**
     * Number of dishes the current ingredients allow, computed when a type 9 actor is touched on
     * map 15.
     */
    public int dishCount;
    /**
     * Blink counter shared by every met actor drawn in paint.
     */
    private int blinkFrame;
    /**
     * shakeTick counts updates since startShake; shaking stops once it passes shakeDuration.
     */
    private boolean shaking;
    private int shakeTick;
    private int shakeDuration;
    public boolean bubbleVisible;
    /**
     * Advances once per paint while the map 3 bubble is shown and stops at 3.
     */
    private int introFrame;
    /**
     * swapStep counts the updates of the current swap. swapPhase ends the swap once it becomes
     * positive.
     */
    private boolean swapping;
    private int swapStep;
    private int swapPhase;
    /**
     * Crop cell under the controlled actor, set by checkPlantSpot; it can be read after a dialog
     * closes.
     */
    public int plantIndex;
    private int shakeBase;
    /**
     * Vertical offset of ±2 pixels added to map and actor drawing while shaking, and 0 otherwise.
     */
    private int shakeOffset;
    
    /**
     * Leaves map and actors unset and active false, so update does nothing until init has run.
     */
    public FarmScene(final GameScreen gs) {
        this.items = new Vector();
        this.metEnemy = -1;
        this.host = gs;
    }
    
    /**
     * Rebuilds the map for mapId. It opens the shared sources and the tileset group for this map,
     * loads and positions the view, then releases the per-load sources. It resets the party, drops
     * every other actor and runs the map's entry script. It reads actors, so init must have run
     * first.
     */
    public final void loadMap() {
        // Clears extraSlots, so any grown actor array is not grown again until extraSlots is set
        // once more and expandActors is called.
        this.paused = false;
        this.extraSlots = 0;
        this.viewFixed = false;
        this.bubbleVisible = false;
        this.map = null;
        this.map = new TileMap(this);
        TileMap.releaseTilesets();
        Actor.reset();
        final int mapId = this.mapId;
        // Any exception while opening a source is swallowed, and loading continues with whatever
        // sources did open.
        try {
            // The three data sources are opened only when absent and are released again once the
            // map has loaded. mpub is never released here, so it stays open across loads.
            if (TileMap.mapData == null) {
                (TileMap.mapData = new ResourceSource("mapdata", 27, 27)).open();
            }
            if (TileMap.mapAttr == null) {
                (TileMap.mapAttr = new ResourceSource("mapattr", 21, 21)).open();
            }
            if (TileMap.mapEvent == null) {
                (TileMap.mapEvent = new ResourceSource("mapevent", 21, 21)).open();
            }
            if (TileMap.mpub == null) {
                (TileMap.mpub = new ResourceSource("mpub", 29, 29)).open();
            }
            // Map ids are grouped by tileset, and every id from 0 to 25 falls in exactly one
            // group. A tileset source is opened only if not already held and is not released here,
            // so it is reused whenever a later map uses the same group. An id outside 0–25 opens
            // no tileset.
            switch (mapId) {
                case 15:
                    if (TileMap.lplhome == null) {
                        (TileMap.lplhome = new ResourceSource("lplhome", 8, 8)).open();
                        break;
                    }
                    break;
                case 19:
                    if (TileMap.etcity == null) {
                        (TileMap.etcity = new ResourceSource("etcity", 4, 4)).open();
                        break;
                    }
                    break;
                case 3:
                    if (TileMap.dxhome == null) {
                        (TileMap.dxhome = new ResourceSource("dxhome", 14, 14)).open();
                        break;
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 14:
                case 18:
                case 21:
                case 24:
                    if (TileMap.city == null) {
                        (TileMap.city = new ResourceSource("city", 29, 29)).open();
                        break;
                    }
                    break;
                case 7:
                case 8:
                case 10:
                case 11:
                case 16:
                case 23:
                    if (TileMap.kaihq == null) {
                        (TileMap.kaihq = new ResourceSource("kaihq", 27, 27)).open();
                        break;
                    }
                    break;
                case 9:
                case 12:
                case 13:
                case 17:
                case 25:
                    if (TileMap.yewai == null) {
                        (TileMap.yewai = new ResourceSource("yewai", 24, 24)).open();
                        break;
                    }
                    break;
                case 0:
                case 1:
                case 2:
                    if (TileMap.kuangc == null) {
                        (TileMap.kuangc = new ResourceSource("kuangc", 52, 52)).open();
                        break;
                    }
                    break;
                case 20:
                case 22:
                    if (TileMap.xstar == null) {
                        (TileMap.xstar = new ResourceSource("xstar", 17, 17)).open();
                        break;
                    }
                    break;
            }
        }
        catch (Exception ex) {}
        TileMap.dirty = false;
        this.map.load(this.mapId);
        // In a mini-game the view always covers the full 176 by 220 screen. Otherwise a smaller
        // map is centred. For example, a map 120 wide gets x = (176 − 120) / 2 = 28 and width 120,
        // and a map 300 tall gets y 0 and height 220.
        if (this.host.miniGame) {
            this.map.setView(0, 0, 176, 220);
        }
        else {
            this.map.setView((this.map.width() < 176) ? ((176 - this.map.width()) / 2) : 0, (this.map.height() < 220) ? ((220 - this.map.height()) / 2) : 0, Math.min(176, this.map.width()), Math.min(220, this.map.height()));
        }
        this.map.finishLoad();
        // Blocked cells and tile events are loaded only outside a mini-game.
        if (!this.host.miniGame) {
            this.map.loadBlocked(this.mapId);
            this.map.loadEvents(this.mapId);
        }
        // These sources were only needed while loading, so they are closed here; the next loadMap
        // reopens them.
        if (TileMap.mapData != null) {
            TileMap.mapData.release();
            TileMap.mapData = null;
        }
        if (TileMap.mapAttr != null) {
            TileMap.mapAttr.release();
            TileMap.mapAttr = null;
        }
        if (TileMap.mapEvent != null) {
            TileMap.mapEvent.release();
            TileMap.mapEvent = null;
        }
        this.map.setLayer(3, false);
        // Party slots survive the map change but are stopped, and all except the controlled actor
        // are hidden; empty slots are skipped.
        for (int i = 0; i < 3; ++i) {
            if (this.actors[i] != null) {
                this.actors[i].settled = false;
                this.actors[i].moving = false;
                if (i != this.activeIndex) {
                    this.actors[i].visible = false;
                }
            }
        }
        // Clears every slot from 3 to the end, including temporary slots of an expanded array.
        for (int i = 3; i < this.actors.length; ++i) {
            this.actors[i] = null;
        }
        // Picks the entry script for the new map. Ids 21–25 have no case, so they run no script.
        int eventId = -1;
        switch (this.mapId) {
            case 3: {
                eventId = 30;
                break;
            }
            case 4: {
                eventId = 31;
                break;
            }
            case 5: {
                eventId = 32;
                break;
            }
            case 6: {
                eventId = 33;
                break;
            }
            case 14: {
                eventId = 35;
                break;
            }
            case 18: {
                eventId = 34;
                break;
            }
            case 9: {
                eventId = 41;
                break;
            }
            case 12: {
                eventId = 47;
                break;
            }
            case 13: {
                eventId = 48;
                break;
            }
            case 17: {
                eventId = 40;
                break;
            }
            case 19: {
                eventId = 42;
                break;
            }
            case 20: {
                eventId = 43;
                break;
            }
            case 15: {
                eventId = 44;
                break;
            }
            case 0: {
                eventId = 49;
                break;
            }
            case 1: {
                eventId = 50;
                break;
            }
            case 2: {
                eventId = 51;
                break;
            }
            case 7: {
                eventId = 36;
                break;
            }
            case 8: {
                eventId = 38;
                break;
            }
            case 10: {
                eventId = 39;
                break;
            }
            case 11: {
                eventId = 46;
                break;
            }
            case 16: {
                eventId = 37;
                break;
            }
        }
        if (eventId != -1) {
            this.host.canvas.runScript(eventId, true);
        }
    }
    
    /**
     * Grows the actor array to 34 + extraSlots so temporary slots from 34 up can be used. Only the
     * three party slots are carried over, so any map actor already present is lost. The call has
     * no effect when extraSlots is zero or negative, and then the array keeps its current length.
     */
    public final void expandActors() {
        if (this.extraSlots <= 0) {
            return;
        }
        this.tempActors = new Actor[3];
        // Requires actors to exist with at least three slots, which init ensures.
        System.arraycopy(this.actors, 0, this.tempActors, 0, 3);
        for (int i = 0; i < this.actors.length; ++i) {
            this.actors[i] = null;
        }
        this.actors = null;
        this.actors = new Actor[34 + this.extraSlots];
        System.arraycopy(this.tempActors, 0, this.actors, 0, 3);
        for (int i = 0; i < this.tempActors.length; ++i) {
            this.tempActors[i] = null;
        }
        this.tempActors = null;
        // The new order array starts all zero and not -1, which is harmless because
        // sortVisibleActors rewrites the counted entries before paint reads them.
        this.visibleOrder = new int[this.actors.length];
    }
    
    /**
     * Resets everything a new game starts with, including the static flags, money 100, the three
     * party actors, a 34-slot actor array, the crop field, the plots, a single starting item and
     * map 3 as the start map.
     */
    public final void init() {
        this.dishesCooked = 0;
        FarmScene.partySize = 2;
        FarmScene.battleTutorial = true;
        FarmScene.fullScreen = false;
        this.money = 100;
        this.activeIndex = 0;
        this.paused = false;
        this.viewFixed = false;
        this.map = new TileMap(this);
        this.actors = new Actor[34];
        this.actors[0] = new Actor(this, 0);
        this.actors[1] = new Actor(this, 1);
        this.actors[2] = new Actor(this, 2);
        this.crops = new Crop[36];
        for (int i = 0; i < this.crops.length; ++i) {
            this.crops[i] = new Crop();
            // Row-major layout of 6 columns. For example, cell 7 is column 1, row 1, so x = 336 +
            // 24 = 360 and y = 288 + 24 = 312.
            this.crops[i].x = 336 + i % 6 * 24;
            this.crops[i].y = 288 + i / 6 * 24;
            this.crops[i].setStage(4);
            // Cells 0–17 get kind 4 and cells 18–35 get kind 5, while every cell starts at stage
            // 4.
            if (i < this.crops.length / 2) {
                this.crops[i].kind = 4;
            }
            else {
                this.crops[i].kind = 5;
            }
        }
        if (this.plots != null) {
            for (int i = 0; i < this.plots.length; ++i) {
                this.plots[i] = null;
            }
            this.plots = null;
        }
        this.plots = new Plot[14];
        for (int i = 0; i < this.plots.length; ++i) {
            this.plots[i] = new Plot(i);
        }
        this.items.removeAllElements();
        // The starting inventory is 10 of item 8.
        this.addItem(8, 10);
        this.visibleOrder = new int[this.actors.length];
        for (int i = 0; i < this.visibleOrder.length; ++i) {
            this.visibleOrder[i] = -1;
        }
        final int savedMapId = 3;
        this.mapId = savedMapId;
        this.targetMap = savedMapId;
        // Enables update, which returns at once while this is false.
        this.active = true;
    }
    
    /**
     * Stops updates and drops the map, actors, items, plots and depth order. Crops and the static
     * tileset sources are left as they are, so init has to run again before the scene is used.
     */
    public final void unload() {
        this.active = false;
        this.map = null;
        if (this.actors != null) {
            for (int i = 0; i < this.actors.length; ++i) {
                this.actors[i] = null;
            }
            this.actors = null;
        }
        this.items.removeAllElements();
        if (this.plots != null) {
            for (int i = 0; i < this.plots.length; ++i) {
                this.plots[i] = null;
            }
            this.plots = null;
        }
        this.visibleOrder = null;
    }
    
    /**
     * Starts a horizontal walk toward x. Direction 2 is used when x is larger and 1 when it is
     * smaller. The call has no effect when the slot is empty or the actor is already at x.
     */
    public final void moveActorX(final int index, final int x) {
        if (this.actors[index] == null) {
            return;
        }
        if (x != this.actors[index].x) {
            this.actors[index].targetX = x;
            this.actors[index].setDirection((byte)((x > this.actors[index].x) ? 2 : 1));
            this.actors[index].setState((byte)1);
            this.actors[index].moving = true;
        }
    }
    
    /**
     * Vertical counterpart of moveActorX; direction 3 is used when y is larger and 0 when it is
     * smaller.
     */
    public final void moveActorY(final int index, final int y) {
        if (this.actors[index] == null) {
            return;
        }
        if (y != this.actors[index].y) {
            this.actors[index].targetY = y;
            this.actors[index].setDirection((byte)((y > this.actors[index].y) ? 3 : 0));
            this.actors[index].setState((byte)1);
            this.actors[index].moving = true;
        }
    }
    
    public final void setActorDirection(final int index, final byte direction) {
        if (this.actors[index] == null) {
            return;
        }
        this.actors[index].setDirection(direction);
    }
    
    public final void setActorVisible(final int index, final boolean visible) {
        if (this.actors[index] == null) {
            return;
        }
        this.actors[index].visible = visible;
    }
    
    /**
     * Places actor i, creating it if the slot is empty. An existing actor is moved to the spot,
     * which also becomes its spawn point, reset to state 0 and made visible. Indices 12, 14 and 15
     * are ignored.
     */
    public final void spawnActor(final int i, final int x, final int y, final byte direction) {
        switch (i) {
            case 12:
            case 14:
            case 15: {
                return;
            }
            default: {
                if (this.actors[i] == null) {
                    this.actors[i] = new Actor(this, i, x, y, direction);
                }
                else {
                    this.actors[i].spawnX = x;
                    this.actors[i].spawnY = y;
                    this.actors[i].spawnDir = direction;
                    this.actors[i].x = x;
                    this.actors[i].y = y;
                    this.actors[i].direction = direction;
                    this.actors[i].setState((byte)0);
                    this.actors[i].visible = true;
                }
                // An actor left in state 3 after placement is switched to state 1.
                if (this.actors[i].state == 3) {
                    this.actors[i].state = 1;
                }
            }
        }
    }
    
    /**
     * tempSlot is counted from slot 34, so tempSlot 0 writes slot 34 and needs expandActors to
     * have run with extraSlots of at least tempSlot + 1.
     */
    public final void spawnTempActor(final int type, final int x, final int y, final byte direction, final int tempSlot) {
        this.actors[tempSlot + 34] = new Actor(this, type, x, y, direction);
    }
    
    /**
     * The level is always read from slot 0 even when another party member is active. slot is
     * offset by 34 as in spawnTempActor.
     */
    public final void spawnTargetActor(final int type, final int x, final int y, final byte direction, final int monster, final int count, final int slot) {
        // the new actor takes the lead actor's level
        this.actors[slot + 34] = new Actor(this, type, x, y, direction, this.actors[0].level, monster, count);
    }
    
    /**
     * Empties slot i directly, with no cleanup of the actor.
     */
    public final void removeActor(final int i) {
        this.actors[i] = null;
    }
    
    public final void setActiveIndex(final int i) {
        this.activeIndex = i;
    }
    
    public final int leader() {
        return this.activeIndex;
    }
    
    /**
     * Held keys are ignored during a swap so the outgoing actor is not moved, while released keys
     * below are still passed on.
     */
    public final void onKeyHeld(final int n) {
        if (this.swapping) {
            return;
        }
        this.actors[this.activeIndex].onKeyHeld(n);
    }
    
    public final void onKeyReleased(final int n) {
        this.actors[this.activeIndex].onKeyReleased(n);
    }
    
    public final void setViewOverride(final boolean fixed, final int x, final int y) {
        this.viewFixed = fixed;
        this.viewX = x;
        this.viewY = y;
    }
    
    /**
     * Runs one frame. First comes the battle countdown, then actor updates, the character swap and
     * tile events on the controlled actor's cell. The map 3 prompt zone follows, then the depth
     * sort and the touch checks. Last come the camera, the screen shake and, on map 17 only, the
     * choice of actor for the field.
     */
    public final void update() {
        if (!this.active) {
            return;
        }
        // Once a battle is pending, every other step waits, so actors freeze. On the 15th update
        // after battlePending is set, the host switches to state 5.
        if (this.battlePending) {
            if (++this.battleDelay >= 15) {
                this.battleDelay = 0;
                this.battlePending = false;
                this.host.setState(5);
            }
            return;
        }
        if (this.actors != null) {
            for (int i = 0; i < this.actors.length; ++i) {
                // Only actors inside the view are updated, except type 32, which updates wherever
                // it is.
                if (this.actors[i] != null && (this.actors[i].type == 32 || TileMap.inView(this.actors[i].x, this.actors[i].y, 0, 0))) {
                    this.actors[i].update();
                    // Temporary actors also count stun time down to a floor of 0. A state 3 actor
                    // that is invisible counts lifeTicks and is removed when the count reaches
                    // 142.
                    if (i >= 34) {
                        if (this.actors[i].stunned) {
                            --this.actors[i].stunTicks;
                            if (this.actors[i].stunTicks <= 0) {
                                this.actors[i].stunTicks = 0;
                            }
                        }
                        if (this.actors[i].state == 3 && !this.actors[i].visible) {
                            final Actor actor = this.actors[i];
                            ++actor.lifeTicks;
                            if (this.actors[i].lifeTicks >= 142) {
                                this.actors[i].remove();
                            }
                        }
                    }
                }
            }
            // swaps the active character between actor 0 and actor 1 at the same spot
            if (this.swapping) {
                // Step 0 hides the current actor, switches to the other of slots 0 and 1 (any
                // other index becomes 1) and puts that actor at the same position and facing. Step
                // 1 shows it. The counter ends the swap when swapStep reaches 2, because swapPhase
                // is only incremented on even steps, so each swap takes two updates.
                switch (this.swapStep) {
                    case 0: {
                        final int x = this.actors[this.activeIndex].x;
                        final int y = this.actors[this.activeIndex].y;
                        final byte direction = this.actors[this.activeIndex].direction;
                        this.actors[this.activeIndex].visible = false;
                        this.setActiveIndex((this.activeIndex == 1) ? 0 : 1);
                        this.actors[this.activeIndex].x = x;
                        this.actors[this.activeIndex].y = y;
                        this.actors[this.activeIndex].direction = direction;
                        this.actors[this.activeIndex].setState((byte)0);
                        break;
                    }
                }
                if (this.swapStep == 1) {
                    this.actors[this.activeIndex].visible = true;
                }
                if (++this.swapStep % 2 == 0 && ++this.swapPhase > 0) {
                    this.swapping = false;
                    this.swapStep = 0;
                    this.swapPhase = 0;
                }
            }
            // Tile events are read from the cell under the actor's vertical centre. For example, x
            // 100, y 130 and height 40 give tileX 4 and tileY (130 − 20) / 24 = 4, so cell 4 ×
            // columns + 4 is read. They are skipped while a script is running.
            if (this.map != null && this.map.grid.cells != null && !this.host.canvas.scriptRunning) {
                final int tileX = this.actors[this.activeIndex].x / 24;
                final int tileY = (this.actors[this.activeIndex].y - this.actors[this.activeIndex].height / 2) / 24;
                final int tileEvent = this.map.grid.cells[tileY * this.map.grid.columns + tileX];
                if (tileEvent != -1) {
                    // some tile events only fire at certain mission stages
                    boolean trigger = true;
                    // Event 1 fires only when variable 7 is at least 50 and is neither 60 nor 92.
                    // Event 13 fires unless it is 60, and event 18 needs at least 110. Events 62,
                    // 63, 64 and 100 each need one exact value, and any other event always fires.
                    switch (tileEvent) {
                        case 1: {
                            if (!(Interpreter.vars[7] >= 50 && Interpreter.vars[7] != 60 && Interpreter.vars[7] != 92)) {
                                trigger = false;
                            }
                            break;
                        }
                        case 13: {
                            if (Interpreter.vars[7] == 60) {
                                trigger = false;
                            }
                            break;
                        }
                        case 62: {
                            if (Interpreter.vars[7] != 45) {
                                trigger = false;
                            }
                            break;
                        }
                        case 63: {
                            if (Interpreter.vars[7] != 46) {
                                trigger = false;
                            }
                            break;
                        }
                        case 64: {
                            if (Interpreter.vars[7] != 47) {
                                trigger = false;
                            }
                            break;
                        }
                        case 18: {
                            if (Interpreter.vars[7] < 110) {
                                trigger = false;
                            }
                            break;
                        }
                        case 99: {
                            // At value 134 every temporary actor is hidden before the event fires;
                            // at any other value the event does not fire.
                            if (Interpreter.vars[7] == 134) {
                                for (int j = 34; j < this.actors.length; ++j) {
                                    if (this.actors[j] != null) {
                                        this.actors[j].visible = false;
                                    }
                                }
                                break;
                            }
                            trigger = false;
                            break;
                        }
                        case 100: {
                            if (Interpreter.vars[7] != 140) {
                                trigger = false;
                            }
                            break;
                        }
                    }
                    if (trigger) {
                        // The cell value itself is the script id passed to runScript.
                        this.host.canvas.runScript(this.map.grid.cells[tileY * this.map.grid.columns + tileX], false);
                    }
                }
            }
        }
        // The zone is inclusive on all sides, x 170–215 and y 150–220. Leaving it clears
        // promptShown, so walking back in opens the prompt again. promptId 100 marks which prompt
        // the answer belongs to.
        if (this.mapId == 3 && !this.host.canvas.scriptRunning) {
            if (this.actors[this.activeIndex].x >= 170 && this.actors[this.activeIndex].x <= 215 && this.actors[this.activeIndex].y >= 150 && this.actors[this.activeIndex].y <= 220) {
                if (!this.promptShown) {
                    this.promptShown = true;
                    this.actors[this.activeIndex].onTouch();
                    Dialog.showYesNo(Strings.prompts[0], "\u662f", "\u5426");
                    Dialog.promptId = 100;
                }
            }
            else {
                this.promptShown = false;
            }
        }
        // Sorting here gives paint this frame's order and is done before the touch checks.
        this.sortVisibleActors();
        // Touch checks run only while the scene is not paused, no script is running and the
        // controlled actor has stopped moving.
        if (!this.paused && this.actors != null && this.map != null && this.actors[this.activeIndex] != null && !this.actors[this.activeIndex].moving && !this.host.canvas.scriptRunning) {
            scan:
            for (int k = 0; k < this.actors.length; ++k) {
                // An actor must be visible and touch the leader according to the map. An actor in
                // state 3 does not end the scan, so if several qualify, metEnemy ends as the
                // highest index.
                if (k != this.activeIndex && this.actors[k] != null && this.map.touchesLeader(this.actors[k].x, this.actors[k].y, 0, 0) && this.actors[k].visible) {
                    final Actor other = this.actors[k];
                    if (other.state == 3) {
                        // An actor engages only when its stun has run out and the leader's
                        // canEngage accepts it. battlePending then starts the countdown at the top
                        // of later updates.
                        if (other.stunTicks == 0 && this.actors[this.activeIndex].canEngage(other)) {
                            other.met = true;
                            this.metEnemy = k;
                            this.host.specialMode = -1;
                            this.battlePending = true;
                        }
                    }
                    else if (this.actors[this.activeIndex].canInteract(other)) {
                        other.onTouch();
                        this.actors[this.activeIndex].onTouch();
                        // Snaps the leader next to the other actor and turns that actor to face
                        // back. For example, when the leader faces direction 2, other.x is 200
                        // with width 24 and the leader's width is 20, the leader's x becomes 200 −
                        // 12 − 10 = 178 and the other actor turns to direction 1.
                        switch (this.actors[this.activeIndex].direction) {
                            case 1: {
                                final Actor player = this.actors[this.activeIndex];
                                player.x = other.x + other.width / 2 + this.actors[this.activeIndex].width / 2;
                                other.setDirection((byte)2);
                                break;
                            }
                            case 2: {
                                final Actor player = this.actors[this.activeIndex];
                                player.x = other.x - other.width / 2 - this.actors[this.activeIndex].width / 2;
                                other.setDirection((byte)1);
                                break;
                            }
                            case 0: {
                                final Actor player = this.actors[this.activeIndex];
                                player.y = other.y + this.actors[this.activeIndex].height;
                                other.setDirection((byte)3);
                                break;
                            }
                            case 3: {
                                final Actor player = this.actors[this.activeIndex];
                                player.y = other.y - this.actors[this.activeIndex].height;
                                other.setDirection((byte)0);
                                break;
                            }
                        }
                        // Type 9 on map 15 offers cooking, and its dish count is the smaller of
                        // the counts of items 6 and 7, so 3 and 5 give 2. Type 9 on other maps
                        // falls through to the generic script. Type 7 switches the host to state
                        // 10 and runs no script.
                        switch (other.type) {
                            case 9: {
                                if (this.mapId == 15) {
                                    int wheatCount = 0;
                                    int beanCount = 0;
                                    for (int l = 0; l < this.items.size(); ++l) {
                                        if (((Item)this.items.elementAt(l)).id == 6) {
                                            wheatCount = ((Item)this.items.elementAt(l)).count;
                                        }
                                        else if (((Item)this.items.elementAt(l)).id == 7) {
                                            beanCount = ((Item)this.items.elementAt(l)).count;
                                        }
                                    }
                                    this.dishCount = Math.min(wheatCount, beanCount);
                                    if (this.dishCount <= 0) {
                                        Dialog.showMessage("\u6750\u6599\u4e0d\u8db3\u3002", -1);
                                    }
                                    else {
                                        // promptId 500 tags this yes/no prompt so its answer can
                                        // be matched to cooking.
                                        Dialog.showYesNo(new StringBuffer().append("\u5f53\u524d\u53ef\u505a").append(this.dishCount).append("\u4e2a\u6599\u7406\uff0c\u662f\u5426\u7ee7\u7eed\uff1f").toString(), "\u662f", "\u5426");
                                        Dialog.promptId = 500;
                                    }
                                    break scan;
                                }
                                break;
                            }
                            case 7: {
                                this.host.setState(10);
                                break scan;
                            }
                        }
                        // The generic touch script 106 reads the current map from variable 1 and
                        // the touched actor's index from variable 8.
                        Interpreter.vars[1] = this.mapId;
                        Interpreter.vars[8] = k;
                        this.host.canvas.runScript(106, true);
                        // Ends the scan after the first actor that interacts.
                        break;
                    }
                }
            }
        }
        if (this.map != null) {
            this.map.centerOn(this.viewFixed ? this.viewX : this.actors[this.activeIndex].x, this.viewFixed ? this.viewY : this.actors[this.activeIndex].y, true, true);
        }
        // The offset alternates +2 on odd ticks and −2 on even ticks. With a duration of 3, ticks
        // 1–3 shake and tick 4 returns the offset to 0.
        if (this.shaking) {
            ++this.shakeTick;
            this.shakeOffset = (this.shakeTick % 2 == 0) ? -2 : 2;
            if (this.shakeTick > this.shakeDuration) {
                this.shakeOffset = 0;
                this.shakeBase = 0;
                this.shaking = false;
                this.shakeTick = 0;
            }
        }
        // Field handling applies only to map 17 and is skipped while a script runs.
        if (this.mapId != 17) {
            return;
        }
        if (this.host.canvas.scriptRunning) {
            return;
        }
        // inside the field actor 1 is used, outside it actor 0
        if (this.actors[this.activeIndex].x >= 336 && this.actors[this.activeIndex].x < 480 && this.actors[this.activeIndex].y >= 288 && this.actors[this.activeIndex].y < 432) {
            if (this.activeIndex != 1) {
                this.swapping = true;
            }
            return;
        }
        if (this.activeIndex != 0) {
            this.swapping = true;
        }
    }
    
    /**
     * Chooses the dish by how many have been cooked: 0–19 give item 8, 20–39 item 9, 40–59 item
     * 10, and 60 or more item 11. It does not change dishesCooked.
     */
    public final Item cookedDish() {
        if (this.dishesCooked < 20) {
            return new Item(8);
        }
        if (this.dishesCooked < 40) {
            return new Item(9);
        }
        if (this.dishesCooked < 60) {
            return new Item(10);
        }
        return new Item(11);
    }
    
    /**
     * Collects the in-view actors into visibleOrder and sorts them by ascending y with an exchange
     * sort, so actors higher on the map are drawn first and lower ones overlap them. For example,
     * actors at y 200, 120 and 160 end in the order 120, 160, 200.
     */
    public final void sortVisibleActors() {
        if (this.actors == null) {
            return;
        }
        this.visibleCount = 0;
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null && TileMap.inView(this.actors[i].x, this.actors[i].y, 0, 0)) {
                this.visibleOrder[this.visibleCount] = i;
                ++this.visibleCount;
            }
        }
        if (this.visibleCount <= 1) {
            return;
        }
        for (int j = 0; j < this.visibleCount - 1; ++j) {
            for (int l = j + 1; l < this.visibleCount; ++l) {
                if (this.actors[this.visibleOrder[l]].y < this.actors[this.visibleOrder[j]].y) {
                    final int swap = this.visibleOrder[l];
                    this.visibleOrder[l] = this.visibleOrder[j];
                    this.visibleOrder[j] = swap;
                }
            }
        }
    }
    
    /**
     * Draws the map and letterbox first, then the map 3 bubble, the crop field, a body pass and an
     * overlay pass over the sorted actors, the swap icon and the host's speakers. Drawing overlays
     * in a second pass keeps them above every body.
     */
    public final void paint(final Graphics graphics) {
        this.renderLetterbox(graphics);
        // Anchor 20 is TOP|LEFT in MIDP Graphics. introFrame 0–1 shows image 10 and 2–3 shows
        // image 11, and because the counter stops at 3, image 11 stays after the second paint.
        if (this.mapId == 3 && this.bubbleVisible) {
            graphics.drawImage(TileMap.dxhome.getImage(12), 78 - this.map.offsetX(), 167 - this.map.offsetY(), 20);
            switch (this.introFrame / 2) {
                case 0: {
                    graphics.drawImage(TileMap.dxhome.getImage(10), 113 - this.map.offsetX(), 126 - this.map.offsetY(), 20);
                    break;
                }
                case 1: {
                    graphics.drawImage(TileMap.dxhome.getImage(11), 152 - this.map.offsetX(), 125 - this.map.offsetY(), 20);
                    break;
                }
            }
            ++this.introFrame;
            if (this.introFrame > 3) {
                this.introFrame = 3;
            }
        }
        // Crop positions are in map coordinates and are shifted by the map offset. Stage 0 draws
        // image 51 alone. Stages 1–4 draw the base image 52, and stages 2–4 add a picture chosen
        // by kind.
        if (this.mapId == 17 && this.isFarmReady()) {
            for (int i = 0; i < this.crops.length; ++i) {
                final Crop crop = this.crops[i];
                switch (crop.stage) {
                    case 2: {
                        graphics.drawImage(Strings.images.getImage(52), crop.x + -this.map.offsetX(), crop.y + -this.map.offsetY(), 20);
                        // Anchor 3 is HCENTER|VCENTER, so the 12-pixel shift centres the picture
                        // in its 24-pixel cell.
                        graphics.drawImage(Strings.images.getImage((crop.kind == 4) ? 53 : 57), crop.x + 12 + -this.map.offsetX(), crop.y + 12 + -this.map.offsetY(), 3);
                        break;
                    }
                    case 3: {
                        graphics.drawImage(Strings.images.getImage(52), crop.x + -this.map.offsetX(), crop.y + -this.map.offsetY(), 20);
                        graphics.drawImage(Strings.images.getImage((crop.kind == 4) ? 48 : 49), crop.x + 12 + -this.map.offsetX(), crop.y + 12 + -this.map.offsetY(), 3);
                        break;
                    }
                    case 4: {
                        graphics.drawImage(Strings.images.getImage(52), crop.x + -this.map.offsetX(), crop.y + -this.map.offsetY(), 20);
                        switch (crop.kind) {
                            case 4: {
                                graphics.drawImage(Strings.images.getImage(58), crop.x + 3 + -this.map.offsetX(), crop.y + -this.map.offsetY(), 20);
                                break;
                            }
                            case 5: {
                                graphics.drawImage(Strings.images.getImage(50), crop.x + 3 + -this.map.offsetX(), crop.y + 1 + -this.map.offsetY(), 20);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        graphics.drawImage(Strings.images.getImage(52), crop.x + -this.map.offsetX(), crop.y + -this.map.offsetY(), 20);
                        break;
                    }
                    case 0: {
                        graphics.drawImage(Strings.images.getImage(51), crop.x + -this.map.offsetX(), crop.y + -this.map.offsetY(), 20);
                        break;
                    }
                }
            }
        }
        if (this.actors == null) {
            return;
        }
        int index;
        // Actors are drawn through visibleOrder from the latest sort, and the shake offset moves
        // them with the map.
        for (int j = 0; j < this.visibleCount; ++j) {
            if (this.actors[this.visibleOrder[j]] != null) {
                this.actors[this.visibleOrder[j]].drawBody(graphics, -this.map.offsetX(), -this.map.offsetY() + this.shakeOffset);
            }
        }
        for (index = 0; index < this.visibleCount; ++index) {
            if (this.actors[this.visibleOrder[index]] != null) {
                this.actors[this.visibleOrder[index]].drawOverlay(graphics, -this.map.offsetX(), -this.map.offsetY() + this.shakeOffset);
                // blinkFrame goes up once for every met actor drawn, so the effect shows on two of
                // every four counts. With several met actors the count is shared between them.
                if (this.actors[this.visibleOrder[index]].met) {
                    ++this.blinkFrame;
                    this.blinkFrame %= 4;
                    if (this.blinkFrame < 2) {
                        this.actors[this.visibleOrder[index]].drawEffect(-this.map.offsetX(), -this.map.offsetY() + this.shakeOffset, 7);
                    }
                }
            }
        }
        // During a swap, the image that Strings.images holds after getImage(15) is centred on the
        // controlled actor's mid-body point.
        if (this.swapping) {
            Strings.images.getImage(15);
            graphics.drawImage(Strings.images.image, this.actors[this.activeIndex].x - this.map.offsetX(), this.actors[this.activeIndex].y - this.actors[this.activeIndex].frameHeight / 2 - this.map.offsetY(), 3);
        }
        this.host.paintSpeakers(graphics);
    }
    
    /**
     * Draws the map with the shake offset, then covers the margins left by a map smaller than the
     * 176 by 220 screen. For example, a width of 120 leaves 28-pixel black bars at x 0 and x 148,
     * and a height of 180 leaves 20-pixel bars at y 0 and y 200.
     */
    public final void renderLetterbox(final Graphics graphics) {
        if (this.map == null) {
            return;
        }
        this.map.draw(0, this.shakeOffset);
        if (this.map.width() < 176) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, (176 - this.map.width()) / 2, 220);
            graphics.fillRect(176 - (176 - this.map.width()) / 2, 0, (176 - this.map.width()) / 2, 220);
        }
        if (this.map.height() < 220) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, (220 - this.map.height()) / 2);
            graphics.fillRect(0, 220 - (220 - this.map.height()) / 2, 176, (220 - this.map.height()) / 2);
        }
    }
    
    /**
     * Merges into the existing entry for id, or appends a new one. Both the amount added and the
     * resulting total are capped at 99, so 95 plus 10 gives 99. Counts below 1 are not checked.
     */
    public final void addItem(final int id, final int count) {
        int num = count;
        if (num > 99) {
            num = 99;
        }
        for (int i = 0; i < this.items.size(); ++i) {
            if (((Item)this.items.elementAt(i)).id == id) {
                final Item value = (Item)this.items.elementAt(i);
                value.count += num;
                if (((Item)this.items.elementAt(i)).count > 99) {
                    ((Item)this.items.elementAt(i)).count = 99;
                }
                return;
            }
        }
        this.items.addElement(new Item(id, num));
    }
    
    /**
     * Subtracts from the first entry with this id and drops the entry once it reaches zero or
     * less. An unknown id changes nothing.
     */
    public final void removeItem(final int id, final int quantity) {
        for (int i = 0; i < this.items.size(); ++i) {
            if (((Item)this.items.elementAt(i)).id == id) {
                final Item value = (Item)this.items.elementAt(i);
                value.count -= quantity;
                if (((Item)this.items.elementAt(i)).count <= 0) {
                    this.items.removeElementAt(i);
                }
                return;
            }
        }
    }
    
    /**
     * A new call restarts the tick count. The duration is the number of updates that shake.
     */
    public final void startShake(final int shakeDuration) {
        this.shaking = true;
        this.shakeTick = 0;
        this.shakeDuration = shakeDuration;
    }
    
    /**
     * Farm drawing and actions require variable 7 to be at least 50 and the crop array to exist.
     */
    private boolean isFarmReady() {
        return Interpreter.vars[7] >= 50 && this.crops != null;
    }
    
    /**
     * Each call adds one growth point to every crop in stage 2 or 3. Once growth passes 857, stage
     * 2 moves to 3 and stage 3 moves to 4. Stages 0, 1 and 4 wait for player actions.
     */
    public final void updateCrops() {
        if (!this.isFarmReady()) {
            return;
        }
        for (int i = 0; i < this.crops.length; ++i) {
            final Crop crop = this.crops[i];
            switch (crop.stage) {
                case 2: {
                    final Crop growing = crop;
                    ++growing.growth;
                    if (crop.growth > 857) {
                        crop.setStage((crop.stage == 2) ? 3 : 4);
                        break;
                    }
                    break;
                }
                case 3: {
                    final Crop growing = crop;
                    ++growing.growth;
                    if (crop.growth > 857) {
                        crop.setStage((crop.stage == 2) ? 3 : 4);
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * On map 17, acts on the field cell under the controlled actor. For example, x 400 and y 340
     * give (340 − 288) / 24 × 6 + (400 − 336) / 24 = 12 + 2 = cell 14. Stage 0 needs actor 1: any
     * other actor starts a swap and nothing else happens on that call. Stage 1 asks which seed to
     * use. Stage 4 harvests one item, 6 for kind 4 and 7 otherwise, and resets the cell to 0.
     */
    public final void checkPlantSpot() {
        if (this.mapId != 17) {
            return;
        }
        if (!this.isFarmReady()) {
            return;
        }
        if (this.actors[this.activeIndex].x < 336 || this.actors[this.activeIndex].x >= 480 || this.actors[this.activeIndex].y < 288 || this.actors[this.activeIndex].y >= 432) {
            return;
        }
        this.plantIndex = (this.actors[this.activeIndex].y - 288) / 24 * 6 + (this.actors[this.activeIndex].x - 336) / 24;
        // plantIndex is still updated while a dialog is open, but no action is taken.
        if (Dialog.isActive()) {
            return;
        }
        if (this.crops[this.plantIndex].stage == 0) {
            if (this.activeIndex != 1) {
                this.swapping = true;
                return;
            }
            // Sets the stage field directly rather than through setStage.
            this.actors[this.activeIndex].setState((byte)13);
            this.crops[this.plantIndex].stage = 1;
        }
        else if (this.crops[this.plantIndex].stage == 1) {
            Dialog.showList("\u9009\u62e9\u79cd\u5b50", new String[] { new StringBuffer().append("\u5c0f\u9ea6\u79cd\u5b50\uff1a").append(this.getItemCount(4)).toString(), new StringBuffer().append("\u7ea2\u8c46\u79cd\u5b50\uff1a").append(this.getItemCount(5)).toString(), "\u8fd4\u56de" });
            // The list shows the counts of items 4 and 5. promptId 200 tags it so the choice is
            // applied to crops[plantIndex].
            Dialog.promptId = 200;
        }
        else if (this.crops[this.plantIndex].stage == 4) {
            this.crops[this.plantIndex].stage = 0;
            this.addItem((this.crops[this.plantIndex].kind == 4) ? 6 : 7, 1);
            Dialog.showMessage(new StringBuffer().append("\u83b7\u5f97").append((this.crops[this.plantIndex].kind == 4) ? "\u6210\u719f\u5c0f\u9ea6" : "\u6210\u719f\u7ea2\u8c46").append("1\u4e2a").toString(), -1);
        }
    }
    
    /**
     * Returns the count of the first entry with this id, or 0 when there is none.
     */
    public final int getItemCount(final int id) {
        if (this.items.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < this.items.size(); ++i) {
            if (((Item)this.items.elementAt(i)).id == id) {
                return ((Item)this.items.elementAt(i)).count;
            }
        }
        return 0;
    }
}
