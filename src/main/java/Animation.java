import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a Layer at a position, and holds the static tile map and camera.
 *
 * Map (loadMap's cells): u16 columns, u16 rows, then one u8 a cell, row by row: the frame of the
 * tile Layer drawn there, 0xFF for none. The flip bytes, when given, hold one u8 a cell (bit 0
 * mirrors the tile); the palette bytes one u8 a cell (the tile's palette). Either may be empty.
 * The map is drawn below the 36-pixel HUD, in the play area of 176 x 168 pixels.
 */
final class Animation {

    /** Milliseconds in one unit of an aframe's duration. */
    private static final int unit = 50;

    private static byte[][] mapCells, mapFlips, mapPalettes;
    private static Layer[] mapTiles;
    private static int[] mapColumns, mapRows, mapTileSize, mapPalette;
    private static int map;
    private static int cameraX, cameraY;

    int x, y;
    /** Draw flags; bit 0 mirrors. */
    int slot;

    private Layer layer;
    private int anim = -1;
    private int pos;
    private int time;
    private int loops;
    private boolean finished;
    private int palette = -1;

    Animation() {
    }

    Animation(Layer layer, int x, int y) {
        this.layer = layer;
        setPosition(x, y);
    }

    Layer getLayer() {
        return layer;
    }

    void setLayer(Layer layer) {
        this.layer = layer;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Plays anim loops times (-1: for ever) from its first aframe. The animation that already plays
     * goes on; (-1, 1) stops it.
     */
    void setAnimation(int anim, int loops) {
        // Asking again for the animation that is already set keeps its aframe and time. A negative
        // anim always resets, so (-1, 1) leaves no animation and update does nothing.
        if (anim == this.anim && anim >= 0) {
            return;
        }
        this.anim = anim;
        this.loops = loops;
        restart();
    }

    void setAnimation(int anim) {
        setAnimation(anim, -1);
    }

    void restart() {
        pos = 0;
        time = 0;
        finished = false;
    }

    /** The animation played. */
    int getFrame() {
        return anim;
    }

    /** The aframe shown. */
    int getCurrentPos() {
        return pos;
    }

    int getFrameCount() {
        return layer != null ? layer.getFrameCount(anim) : 0;
    }

    /** Shows aframe f; with no animation, frame f of the layer. */
    void setFrame(int f) {
        pos = f;
        time = 0;
    }

    boolean isFinished() {
        return finished;
    }

    boolean isPlaying() {
        return !finished;
    }

    void setMode(int palette) {
        this.palette = palette;
    }

    void update(int dt) {
        int count = getFrameCount();
        if (finished || count == 0) {
            return;
        }
        time += dt;
        int duration;
        // One update can pass several aframes when dt is long. With a duration of 2 units (100 ms)
        // and 250 ms pending, it steps two aframes and keeps 50 ms. A zero duration holds that
        // aframe and ends the loop.
        while (!finished && (duration = layer.getFrameDuration(anim, pos) * unit) > 0 && time >= duration) {
            time -= duration;
            if (pos + 1 < count) {
                pos++;
            } else if (loops < 0 || --loops > 0) {
                pos = 0;
            } else {
                finished = true;
            }
        }
    }

    void update() {
        update(BaseCanvas.frameTime);
    }

    void paint() {
        paint(BaseCanvas.graphics);
    }

    void paint(Graphics g) {
        if (layer == null) {
            return;
        }
        // The Layer may be shared with other drawers, so its palette is put back after this draw.
        int saved = layer.getColor();
        if (palette >= 0) {
            layer.setPalette(palette);
        }
        if (anim < 0) {
            layer.drawFrame(g, pos, x, y, slot);
        } else {
            layer.drawAnimFrame(g, anim, pos, x, y, slot, 0, 0);
        }
        layer.setPalette(saved);
    }

    // ---- the tile map and the camera ----

    static void initMaps() {
        mapCells = new byte[2][];
        mapFlips = new byte[2][];
        mapPalettes = new byte[2][];
        mapTiles = new Layer[2];
        mapColumns = new int[2];
        mapRows = new int[2];
        mapTileSize = new int[2];
        mapPalette = new int[2];
    }

    static void releaseMaps() {
        mapCells = mapFlips = mapPalettes = null;
        mapTiles = null;
    }

    static void loadMap(int slot, byte[] cells, byte[] flips, byte[] palettes, Layer tiles, int palette,
            int tileSize, int unused1, int unused2) {
        // The first four bytes are the size header; the cells start at byte 4.
        mapColumns[slot] = BaseCanvas.readShort(cells, 0);
        mapRows[slot] = BaseCanvas.readShort(cells, 2);
        mapCells[slot] = cells;
        mapFlips[slot] = flips;
        mapPalettes[slot] = palettes;
        mapTiles[slot] = tiles;
        mapTileSize[slot] = tileSize;
        mapPalette[slot] = palette;
    }

    static void selectMap(int slot, int unused) {
        map = slot;
    }

    static int getMapWidth() {
        return mapColumns[map] * mapTileSize[map];
    }

    static int getMapHeight() {
        return mapRows[map] * mapTileSize[map];
    }

    static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    static int originX() {
        return cameraX;
    }

    static int originY() {
        return cameraY;
    }

    /** Draws the map with the camera's top-left at screen (x, y). */
    static void paint(Graphics g, int x, int y, int unused) {
        if (mapCells == null || mapCells[map] == null) {
            return;
        }
        int size = mapTileSize[map];
        Layer tiles = mapTiles[map];
        int saved = tiles.getColor();
        // Clips to the play area: 176 wide, from y down to the buffer's bottom row 204.
        g.setClip(x, y, 176, 204 - y);
        // Starts at the tile under the camera's corner. With size 16 and cameraY 40, row 2 is
        // drawn at y - 8, and the clip cuts its top half. Drawing stops at the map's edge or once
        // a row starts below the buffer.
        for (int row = cameraY / size; row < mapRows[map] && row * size - cameraY < 204 - y; row++) {
            for (int col = cameraX / size; col < mapColumns[map] && col * size - cameraX < 176; col++) {
                int cell = row * mapColumns[map] + col;
                int frame = mapCells[map][4 + cell] & 0xff;
                if (frame == 0xff) {
                    continue;
                }
                byte[] p = mapPalettes[map];
                // A cell takes its own palette only when the palette bytes reach it; otherwise it
                // takes the map's palette.
                tiles.setPalette(p != null && cell < p.length ? p[cell] : mapPalette[map]);
                byte[] f = mapFlips[map];
                tiles.drawFrame(g, frame, x + col * size - cameraX, y + row * size - cameraY,
                        f != null && cell < f.length ? f[cell] & 1 : 0, 0, 0);
            }
        }
        tiles.setPalette(saved);
    }
}
