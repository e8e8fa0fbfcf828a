package app.battle;

import java.io.DataInputStream;

import app.core.res.ResourceSource;
import app.text.BitOps;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of the current field map: tile layer, blocked tiles, tile events and the camera.
 *
 * Data (one entry per map id in each pack):
 * - "mapdata" /mapdata/&lt;id&gt;.bin (maps 0..25): width, height (tiles, unsigned bytes), tileset index
 *   (unsigned byte), then width*height tile indices row by row (unsigned bytes, 255 = empty, nothing drawn).
 * - "mapattr" /mapattr/&lt;id&gt;.bin (maps 0..20): width*height bytes, 1 = blocked, 0 = walkable.
 * - "mapevent" /mapevent/&lt;id&gt;.bin (maps 0..20): width*height signed bytes, -1 = none, else the script
 *   block that FarmScene.update runs while the leader stands on the tile.
 * - Tileset index: 0 mpub, 1 lplhome, 2 etcity, 3 dxhome, 4 city, 5 kaihq, 6 yewai, 7 kuangc, 8 xstar.
 *   Image 0 of that pack is the tile sheet: 24-px tiles side by side, tile n at x = n * 24.
 *
 * Coordinates are world pixels; an actor's x is its centre and y its feet. The camera (screenX, screenY)
 * is the world point drawn at the top-left corner of the screen; it is negative when a map smaller than
 * the screen is centred.
 */
public final class TileMap {
    /**
     * Tiles are square, 24 px on a side, both on screen and on the tile sheet.
     */
    public static final int TILE = 24;
    /** tile index that draws nothing (the background shows through) */
    public static final int EMPTY = 255;
    /** extra reach around the leader in which another actor counts as touching it (touchesLeader) */
    private static final int TOUCH = 4;
    /** how far off screen an actor still counts as in view (inView) */
    private static final int VIEW_MARGIN = 48;
    /** colours drawn for tiles when the tile sheet is missing */
    private static final int[] FALLBACK = { 0xcdaa78, 0x785a46, 0xe6c83c, 0x96643c, 0x78be5a, 0x286e32, 0x8c5f37, 0x4682dc, 0xd7c8a0, 0xe67896 };

    /**
     * The packs are static so every TileMap shares them. reset() sets them to null and they must
     * be assigned again before the next load.
     */
    public static ResourceSource mapData;
    public static ResourceSource mapAttr;
    public static ResourceSource mapEvent;
    public static ResourceSource mpub;
    public static ResourceSource lplhome;
    public static ResourceSource etcity;
    public static ResourceSource dxhome;
    public static ResourceSource city;
    public static ResourceSource kaihq;
    public static ResourceSource yewai;
    public static ResourceSource kuangc;
    public static ResourceSource xstar;
    /** the tile sheet must be fetched again from its pack before the next draw */
    public static boolean dirty;
    public static int screenX;
    public static int screenY;

    /** tile events of the loaded map */
    public final Grid grid;
    private final FarmScene scene;
    private int columns;
    private int rows;
    private int tileset;
    private byte[] tiles;
    private byte[] blocked;
    private Image sheet;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    /** layer 0 = tiles; layer 3 = outlines of blocked (red) and event (yellow) tiles; 1, 2 hold nothing */
    private final boolean[] layers;

    /** Tile-event grid: cells[row * columns + column] = event id, -1 = none. */
    public static final class Grid {
        public int[] cells;
        public int columns;
        private int[] loaded;

        /** Puts every tile event back as loaded from the map data. */
        public void restart() {
            if (this.loaded == null) {
                return;
            }
            if (this.cells == null || this.cells.length != this.loaded.length) {
                this.cells = new int[this.loaded.length];
            }
            System.arraycopy(this.loaded, 0, this.cells, 0, this.loaded.length);
        }
    }

    public TileMap(final FarmScene scene) {
        this.scene = scene;
        this.grid = new Grid();
        // The defaults are the full 176x220 screen, the same fixed size that inView tests against.
        this.viewWidth = 176;
        this.viewHeight = 220;
        // Only the tile layer is drawn at first. The outlines of layer 3 show only after
        // setLayer(3, true).
        this.layers = new boolean[] { true, false, false, false };
    }

    /** Each map load: the cached tile images are dropped and fetched again for the new map. */
    public static void releaseTilesets() {
        // This is a fresh array of the current pack fields, so packs assigned later are picked up
        // on the next call.
        final ResourceSource[] packs = TileMap.tilesets();
        for (int i = 0; i < packs.length; ++i) {
            if (packs[i] != null) {
                packs[i].release();
            }
        }
        // The next draw or drawBackground fetches the sheet again from its pack, because the
        // cached Image may belong to a released pack.
        TileMap.dirty = true;
    }

    /** New game: releases every map pack, so the next map load opens them again. */
    public static void reset() {
        TileMap.releaseTilesets();
        if (TileMap.mapData != null) {
            TileMap.mapData.release();
        }
        if (TileMap.mapAttr != null) {
            TileMap.mapAttr.release();
        }
        if (TileMap.mapEvent != null) {
            TileMap.mapEvent.release();
        }
        TileMap.mapData = null;
        TileMap.mapAttr = null;
        TileMap.mapEvent = null;
        TileMap.mpub = null;
        TileMap.lplhome = null;
        TileMap.etcity = null;
        TileMap.dxhome = null;
        TileMap.city = null;
        TileMap.kaihq = null;
        TileMap.yewai = null;
        TileMap.kuangc = null;
        TileMap.xstar = null;
        TileMap.screenX = 0;
        TileMap.screenY = 0;
    }

    private static ResourceSource[] tilesets() {
        return new ResourceSource[] { TileMap.mpub, TileMap.lplhome, TileMap.etcity, TileMap.dxhome, TileMap.city, TileMap.kaihq, TileMap.yewai, TileMap.kuangc, TileMap.xstar };
    }

    /** Reads the tile layer of map mapId from TileMap.mapData. */
    public void load(final int mapId) {
        // Everything is cleared before reading. A missing or short entry therefore leaves an empty
        // map: draw does nothing, the layers read as null, and isBlocked reports every point as
        // blocked because the size is 0.
        this.columns = 0;
        this.rows = 0;
        this.tileset = 0;
        this.tiles = null;
        this.blocked = null;
        this.sheet = null;
        this.grid.cells = null;
        this.grid.loaded = null;
        this.grid.columns = 0;
        DataInputStream in = null;
        try {
            in = TileMap.mapData.openStream(mapId);
            final int width = in.readUnsignedByte();
            final int height = in.readUnsignedByte();
            final int set = in.readUnsignedByte();
            // The size is at most 255 * 255 tiles, because both dimensions are unsigned bytes.
            final byte[] data = new byte[width * height];
            in.readFully(data);
            // The fields are set only after readFully succeeds, so a failed read never leaves a
            // size that does not match the tile array.
            this.columns = width;
            this.rows = height;
            this.tileset = set;
            this.tiles = data;
            this.grid.columns = width;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            TileMap.close(in);
        }
    }

    /** Reads the blocked tiles of map mapId from TileMap.mapAttr (none blocked when the map has no entry). */
    public void loadBlocked(final int mapId) {
        // This must run after load, because readLayer takes the layer size from the tile layer.
        // Without an entry, blocked is null and no tile is blocked.
        this.blocked = this.readLayer(TileMap.mapAttr, mapId);
    }

    /** Reads the tile-event grid of map mapId from TileMap.mapEvent (grid.cells stays null without an entry). */
    public void loadEvents(final int mapId) {
        this.grid.cells = null;
        this.grid.loaded = null;
        // columns is set even when the map has no events.
        this.grid.columns = this.columns;
        final byte[] data = this.readLayer(TileMap.mapEvent, mapId);
        if (data == null) {
            return;
        }
        final int[] cells = new int[data.length];
        for (int i = 0; i < data.length; ++i) {
            // The bytes are signed, so 0xFF in the file becomes -1, which means no event.
            cells[i] = data[i];
        }
        this.grid.loaded = cells;
        // loaded keeps the events as read. cells is a copy that can change, and restart() copies
        // loaded back into it.
        this.grid.restart();
    }

    /** One byte per tile of map mapId from a pack; null when the map or its entry is missing. */
    private byte[] readLayer(final ResourceSource pack, final int mapId) {
        // The layer size comes from the tile layer, so there is nothing to read before load has
        // succeeded.
        if (this.tiles == null) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = pack.openStream(mapId);
            // An entry shorter than columns * rows fails in readFully and gives null, the same
            // result as a missing entry.
            final byte[] data = new byte[this.columns * this.rows];
            in.readFully(data);
            return data;
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            TileMap.close(in);
        }
    }

    /**
     * Errors on close are ignored so they cannot override a result or exception from the try
     * block.
     */
    private static void close(final DataInputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        }
        catch (Exception ex) {}
    }

    /** After load and setView: fetches the map's tile sheet. */
    public void finishLoad() {
        this.fetchSheet();
    }

    private void fetchSheet() {
        // dirty is cleared first, so a sheet that is still missing is not fetched again on every
        // frame.
        TileMap.dirty = false;
        this.sheet = null;
        final ResourceSource[] packs = TileMap.tilesets();
        // A tileset index past the nine packs is treated as having no pack.
        final ResourceSource pack = (this.tileset >= 0 && this.tileset < packs.length) ? packs[this.tileset] : null;
        if (pack != null) {
            this.sheet = pack.getImage(0);
        }
        // The mpub sheet stands in when the map's own sheet is missing. If that is missing too,
        // drawTiles fills tiles with the FALLBACK colours.
        if (this.sheet == null && TileMap.mpub != null) {
            this.sheet = TileMap.mpub.getImage(0);
        }
    }

    /** Map width in pixels. */
    public int width() {
        return this.columns * TileMap.TILE;
    }

    /** Map height in pixels. */
    public int height() {
        return this.rows * TileMap.TILE;
    }

    /** Camera x: the world x drawn at the left screen edge. */
    public int offsetX() {
        return TileMap.screenX;
    }

    /** Camera y: the world y drawn at the top screen edge. */
    public int offsetY() {
        return TileMap.screenY;
    }

    /** The part of the screen the map is drawn in (smaller than the screen for small maps). */
    public void setView(final int x, final int y, final int width, final int height) {
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /** Shows or hides a layer: 0 = tiles, 3 = blocked/event outlines. */
    public void setLayer(final int layer, final boolean visible) {
        if (layer >= 0 && layer < this.layers.length) {
            this.layers[layer] = visible;
        }
    }

    /**
     * Camera follows the world point (x, y): it is put in the middle of the view; with clampX / clampY
     * the camera stays inside the map on that axis (a map smaller than the view stays centred).
     */
    public void centerOn(final int x, final int y, final boolean clampX, final boolean clampY) {
        // The point goes to the middle of the view. Example: x = 200 with a view 176 wide gives
        // left = 112; on a map 10 tiles wide (240 px) the clamp brings it to 240 - 176 = 64.
        int left = x - this.viewWidth / 2;
        if (clampX) {
            // The upper clamp runs before the lower one. On a map narrower than the view the first
            // clamp gives a negative left and the second raises it to 0, so the map sits at the
            // view's left edge.
            if (left > this.width() - this.viewWidth) {
                left = this.width() - this.viewWidth;
            }
            if (left < 0) {
                left = 0;
            }
        }
        int top = y - this.viewHeight / 2;
        if (clampY) {
            if (top > this.height() - this.viewHeight) {
                top = this.height() - this.viewHeight;
            }
            if (top < 0) {
                top = 0;
            }
        }
        // The view's screen offset is subtracted so that world left is drawn at screen viewX.
        // Example: viewX = 20 and left = 0 give screenX = -20.
        TileMap.screenX = left - this.viewX;
        TileMap.screenY = top - this.viewY;
    }

    /** True when the world rectangle (x, y, w, h) is on screen or near it (actors are updated and drawn). */
    public static boolean inView(final int x, final int y, final int w, final int h) {
        // This tests the fixed 176x220 screen, not the view. The margin of 48 px (two tiles)
        // counts actors just off screen as in view.
        return x + w + TileMap.VIEW_MARGIN > TileMap.screenX && x - TileMap.VIEW_MARGIN < TileMap.screenX + 176 && y + h + TileMap.VIEW_MARGIN > TileMap.screenY && y - TileMap.VIEW_MARGIN < TileMap.screenY + 220;
    }

    /**
     * True when the actor-style rectangle (centre x, feet y, width w, height h) touches the leader: the two
     * bodies (x - width/2 .. x + width/2, y - height .. y) overlap or are at most TOUCH pixels apart. A zero
     * w or h stands for the leader's own size (FarmScene passes another actor's feet point).
     */
    public boolean touchesLeader(final int x, final int y, final int w, final int h) {
        if (this.scene == null || this.scene.actors == null) {
            return false;
        }
        final Actor leader = this.scene.actors[this.scene.leader()];
        if (leader == null) {
            return false;
        }
        // A w or h of 0 means the leader's own size.
        final int width = (w > 0) ? w : leader.width;
        final int height = (h > 0) ? h : leader.height;
        final int dx = Math.abs(x - leader.x);
        // dy is signed. The other point may lie up to leader.height + TOUCH above the leader's
        // feet or height + TOUCH below them. Example: with a leader 32 high, dy must be at least
        // -36.
        final int dy = y - leader.y;
        return dx <= (leader.width + width) / 2 + TileMap.TOUCH && dy >= -(leader.height + TileMap.TOUCH) && dy <= height + TileMap.TOUCH;
    }

    /** True on a blocked tile or outside the map. */
    public boolean isBlocked(final int px, final int py) {
        // Points outside the map count as blocked, so nothing can walk off the map edge.
        if (px < 0 || py < 0 || px >= this.width() || py >= this.height()) {
            return true;
        }
        if (this.blocked == null) {
            return false;
        }
        // px and py are not negative here, so integer division gives the tile column and row.
        return this.blocked[py / TileMap.TILE * this.columns + px / TileMap.TILE] != 0;
    }

    /** Draws the visible layers on BitOps.graphics inside the view, at the camera moved by (dx, dy). */
    public void draw(final int dx, final int dy) {
        final Graphics g = BitOps.graphics;
        if (g == null || this.tiles == null) {
            return;
        }
        if (TileMap.dirty) {
            this.fetchSheet();
        }
        // The caller's clip is saved, narrowed to the view by clipRect, and restored at the end,
        // so drawing after this one is not limited to the view.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        g.clipRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        // This is where map (0,0) lands on screen. dx and dy shift the whole map without moving
        // the camera.
        final int originX = dx - TileMap.screenX;
        final int originY = dy - TileMap.screenY;
        if (this.layers[0]) {
            // Only the tiles under the narrowed clip are visited.
            this.drawTiles(g, originX, originY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        if (this.layers[3]) {
            this.drawAttributes(g, originX, originY, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Draws the whole tile layer with its top-left corner at screen (x, y), ignoring the camera (mini-game 0). */
    public void drawBackground(final int x, final int y) {
        final Graphics g = BitOps.graphics;
        if (g == null || this.tiles == null) {
            return;
        }
        if (TileMap.dirty) {
            this.fetchSheet();
        }
        this.drawTiles(g, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    private static int floorTile(final int v) {
        // Java division rounds toward zero, so negative values are handled separately to round
        // down. Examples: -1 gives -1, -24 gives -1, -25 gives -2.
        return (v >= 0) ? (v / TileMap.TILE) : -((TileMap.TILE - 1 - v) / TileMap.TILE);
    }

    /** Draws the tiles that fall inside the screen area (left, top, width, height); map (0,0) is at screen (originX, originY). */
    private void drawTiles(final Graphics g, final int originX, final int originY, final int left, final int top, final int width, final int height) {
        // The range is limited to the map. When the map lies wholly outside the area, the first
        // index ends above the last and the loops do not run.
        final int firstColumn = Math.max(0, TileMap.floorTile(left - originX));
        final int lastColumn = Math.min(this.columns - 1, TileMap.floorTile(left + width - 1 - originX));
        final int firstRow = Math.max(0, TileMap.floorTile(top - originY));
        final int lastRow = Math.min(this.rows - 1, TileMap.floorTile(top + height - 1 - originY));
        // Tile indices past the end of the sheet, or every tile when there is no sheet, are filled
        // with a colour instead.
        final int sheetTiles = (this.sheet == null) ? 0 : this.sheet.getWidth() / TileMap.TILE;
        for (int row = firstRow; row <= lastRow; ++row) {
            final int py = originY + row * TileMap.TILE;
            for (int column = firstColumn; column <= lastColumn; ++column) {
                // The byte is read as unsigned, so indices 128..254 stay positive and 255 is
                // EMPTY.
                final int tile = this.tiles[row * this.columns + column] & 0xff;
                if (tile == TileMap.EMPTY) {
                    continue;
                }
                final int px = originX + column * TileMap.TILE;
                if (tile < sheetTiles) {
                    g.drawRegion(this.sheet, tile * TileMap.TILE, 0, TileMap.TILE, TileMap.TILE, 0, px, py, Graphics.TOP | Graphics.LEFT);
                }
                else {
                    // The colour repeats every ten tile indices: tile 13 uses FALLBACK[3].
                    g.setColor(TileMap.FALLBACK[tile % TileMap.FALLBACK.length]);
                    g.fillRect(px, py, TileMap.TILE, TileMap.TILE);
                }
            }
        }
    }

    /** Layer 3: outlines blocked tiles in red and event tiles in yellow. */
    private void drawAttributes(final Graphics g, final int originX, final int originY, final int left, final int top, final int width, final int height) {
        final int firstColumn = Math.max(0, TileMap.floorTile(left - originX));
        final int lastColumn = Math.min(this.columns - 1, TileMap.floorTile(left + width - 1 - originX));
        final int firstRow = Math.max(0, TileMap.floorTile(top - originY));
        final int lastRow = Math.min(this.rows - 1, TileMap.floorTile(top + height - 1 - originY));
        for (int row = firstRow; row <= lastRow; ++row) {
            for (int column = firstColumn; column <= lastColumn; ++column) {
                final int i = row * this.columns + column;
                final int px = originX + column * TileMap.TILE;
                final int py = originY + row * TileMap.TILE;
                if (this.blocked != null && this.blocked[i] != 0) {
                    g.setColor(0xff0000);
                    // The outline uses TILE - 1 so it stays inside its 24-px cell. The yellow
                    // outline is inset a further 2 px on each side, so both can show on one tile.
                    g.drawRect(px, py, TileMap.TILE - 1, TileMap.TILE - 1);
                }
                // The current cells are used, so events changed since loading are drawn as they
                // are now.
                if (this.grid.cells != null && this.grid.cells[i] != -1) {
                    g.setColor(0xffff00);
                    g.drawRect(px + 2, py + 2, TileMap.TILE - 5, TileMap.TILE - 5);
                }
            }
        }
    }
}
