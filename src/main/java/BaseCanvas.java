import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base of the game canvas: the frame loop and the 176x204 back buffer, resource packs, text pages,
 * record stores, little-endian byte helpers, fixed-point maths and drawing helpers.
 *
 * Pack (a resource such as "/4"): u16 entry count n, then n + 1 u32 offsets from the start of the
 * file (entry i is the bytes from offset i to offset i + 1), then the entries. All values are
 * little-endian.
 * Typed entry (readSection): a tag byte, 1 = byte[], 2 = short[], 3 = int[], 4 = int[][]; then a
 * u16 length and the values; an int[][] is a u16 row count, then per row a u16 length and its ints.
 * Text page: entry p of the pack "/" + getTextPack(): a u16 string count, then per string a u16
 * byte length and its bytes in the set encoding. Text id = p << 10 | index.
 */
abstract class BaseCanvas extends Canvas implements Runnable {

    static MIDlet midlet;
    static Display display;
    private static BaseCanvas canvas;
    private static Image buffer;
    /** The back buffer's graphics; every frame is drawn into it. */
    static Graphics graphics;

    static boolean running;
    private static boolean paused;
    /** Set when the canvas is shown again, so the next frame repaints everything. */
    static boolean ready;
    /** Milliseconds since the previous frame. */
    static int frameTime;
    static int frameCounter;
    /** One frame step for the actors' timers, 1.0 in 24.8 fixed point. */
    static final int frameStep = 256;
    /** Number of the Layer image pools. */
    static int slotCount = 3;

    private static String resourcePath = "/";
    private static String encoding = "UTF-8";
    private static byte[] pack;
    private static String[][] texts = new String[5][];

    private static Random random = new Random();
    private static int[] sines = new int[256];
    /** Crossing points written by lineIntersectsRect. */
    static int[][] anchorPoints = new int[2][2];
    static final int curveScale = 256;
    static int curveX, curveY;

    static {
        for (int i = 0; i < 256; i++) {
            // Quarter-turn values: sines[64] is 256 and sines[192] is -256.
            sines[i] = (int) (Math.sin(i * Math.PI / 128) * 256);
        }
    }

    BaseCanvas(Object midlet, Object display) {
        BaseCanvas.midlet = (MIDlet) midlet;
        BaseCanvas.display = (Display) display;
        canvas = this;
        setFullScreenMode(true);
    }

    abstract void render();

    public abstract void tick();

    void init() {
        buffer = Image.createImage(176, 204);
        graphics = buffer.getGraphics();
        running = true;
        new Thread(this).start();
        new Thread(new UpdateLoop()).start();
    }

    void resume() {
        display.setCurrent(this);
        paused = false;
        ready = true;
    }

    static void pause() {
        paused = true;
    }

    static void shutdown() {
        running = false;
        midlet.notifyDestroyed();
    }

    static void quit() {
        shutdown();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            if (!paused) {
                // last advances even while paused, so the first frame after a pause gets one
                // loop's time, not the whole pause.
                frameTime = (int) (now - last);
                frameCounter++;
                try {
                    tick();
                    render();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // ready only asks for one full repaint; it is cleared once that frame has been
                // drawn.
                ready = false;
                repaint();
                // Waits until paint has copied the buffer, so the next tick does not draw into it
                // while it is shown.
                serviceRepaints();
            }
            last = now;
            // Aims at 50 ms a frame. When a frame overruns, it still sleeps 1 ms so other threads
            // get to run.
            long wait = 50 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (Exception e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            // 20 is TOP|LEFT.
            g.drawImage(buffer, 0, 0, 20);
        }
    }

    protected void showNotify() {
        ready = true;
    }

    static void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    static String getDefaultSupportUrl() {
        return midlet.getAppProperty("URL-SUPPORT");
    }

    // ---- packs ----

    private static byte[] readResource(String path) {
        try {
            // A missing resource makes this throw, so the method returns null.
            InputStream in = canvas.getClass().getResourceAsStream(path);
            byte[] data = new byte[in.available()];
            int n = 0;
            while (n < data.length) {
                n += in.read(data, n, data.length - n);
            }
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] entry(byte[] file, int i) {
        // Offset i sits after the u16 count, at byte 2 + 4i. The entry ends where offset i + 1
        // points, so entry 0 spans the values at bytes 2 and 6.
        int start = readInt(file, 2 + i * 4);
        byte[] data = new byte[readInt(file, 6 + i * 4) - start];
        System.arraycopy(file, start, data, 0, data.length);
        return data;
    }

    /** Opens the pack at path, replacing the one open before. */
    static void loadResource(String path) {
        pack = readResource(path);
    }

    /** Ends the reads of the open pack; its entries stay readable until resetCache. */
    static void flushLoad() {
    }

    static void resetCache() {
        pack = null;
        System.gc();
    }

    static void collectGarbage() {
        System.gc();
    }

    static byte[] readPackData(int i) {
        return entry(pack, i);
    }

    static Object readSection(int i) {
        byte[] b = entry(pack, i);
        switch (b[0]) {
            case 1: {
                // Masking reads the length as 0..65535 rather than a negative number.
                byte[] a = new byte[readShort(b, 1) & 0xffff];
                System.arraycopy(b, 3, a, 0, a.length);
                return a;
            }
            case 2: {
                short[] a = new short[readShort(b, 1) & 0xffff];
                for (int j = 0; j < a.length; j++) {
                    a[j] = readShort(b, 3 + j * 2);
                }
                return a;
            }
            case 3: {
                int[] a = new int[readShort(b, 1) & 0xffff];
                for (int j = 0; j < a.length; j++) {
                    a[j] = readInt(b, 3 + j * 4);
                }
                return a;
            }
            // Any tag other than 1 to 3 is read as int[][].
            default: {
                int[][] a = new int[readShort(b, 1) & 0xffff][];
                int off = 3;
                for (int j = 0; j < a.length; j++) {
                    a[j] = new int[readShort(b, off) & 0xffff];
                    off += 2;
                    for (int k = 0; k < a[j].length; k++, off += 4) {
                        a[j][k] = readInt(b, off);
                    }
                }
                return a;
            }
        }
    }

    // ---- text pages ----

    static void setResourcePath(String path) {
        resourcePath = path;
    }

    static void setEncoding(String name) {
        encoding = name;
    }

    /** The pack that holds the text pages, without its slash. */
    static String getTextPack() {
        // Drops the leading slash: "/4" gives "4".
        return resourcePath.substring(1);
    }

    static void loadPack(String path, int page) {
        try {
            byte[] b = entry(readResource(path), page);
            // page also indexes texts, so it must be 0 to 4.
            String[] page_ = new String[readShort(b, 0) & 0xffff];
            for (int i = 0, off = 2; i < page_.length; i++) {
                int len = readShort(b, off) & 0xffff;
                page_[i] = new String(b, off + 2, len, encoding);
                off += 2 + len;
            }
            texts[page] = page_;
        } catch (Exception e) {
            // A page that fails to read stays unloaded, and its ids give "".
            texts[page] = null;
        }
    }

    static void closePack(int page) {
        texts[page] = null;
    }

    /** The same String object for the same id while its page stays loaded; "" for a missing one. */
    static String getText(int id) {
        // The high bits give the page and the low 10 bits the string: id 4100 is page 4, string 4.
        String[] page = texts[id >> 10];
        int i = id & 1023;
        return page != null && i < page.length ? page[i] : "";
    }

    // ---- record stores ----

    static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // Only record 1 is used. An empty store gives null, the same as a missing one.
            byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void saveRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // The first save adds record 1; later saves overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // ---- little-endian bytes ----

    static byte readByte(byte[] b, int off) {
        return b[off];
    }

    static short readShort(byte[] b, int off) {
        // The high byte keeps its sign, so bytes FE FF read as -2. Callers mask with 0xffff when
        // they want an unsigned value.
        return (short) (b[off] & 0xff | b[off + 1] << 8);
    }

    static int readInt(byte[] b, int off) {
        return b[off] & 0xff | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | b[off + 3] << 24;
    }

    static void writeByte(byte[] b, int off, byte v) {
        b[off] = v;
    }

    static void writeShort(byte[] b, int off, short v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    static void writeInt(byte[] b, int off, int v) {
        writeShort(b, off, (short) v);
        writeShort(b, off + 2, (short) (v >> 16));
    }

    static void writeLong(byte[] b, int off, long v) {
        writeInt(b, off, (int) v);
        writeInt(b, off + 4, (int) (v >> 32));
    }

    // ---- maths; positions are 24.8 fixed point, angles 256 steps a turn with 0 = +x, 64 = +y ----

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int toFixed(int v) {
        return v << 8;
    }

    static int fromFixed(int v) {
        return v >> 8;
    }

    /** sin of the angle, times 256. */
    static int sin(int a) {
        return sines[a & 255];
    }

    static int cos(int a) {
        // Parsed as (a + 64) & 255: the sine a quarter turn further on.
        return sines[a + 64 & 255];
    }

    static int normalizeAngle(int a) {
        return a & 255;
    }

    static int degrees(int deg) {
        // Truncates: 90 gives 64 and 45 gives 32.
        return deg * 256 / 360;
    }

    /** The angle that points along (dx, dy). */
    static int angleOf(int dx, int dy) {
        // Tries all 256 angles and keeps the one with the largest dot product. Longs keep the
        // products from overflowing. For (0, 0) every dot is 0, so the result is 0.
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            long dot = (long) dx * cos(a) + (long) dy * sin(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    /** The threshold a remaining amount in 24.8 stands for: its whole pixels, at least 0. */
    static int computeThreshold(int amount) {
        // 0x280 (2.5) gives 2; zero and negative amounts give 0.
        return amount > 0 ? amount >> 8 : 0;
    }

    /** The last offset of the curve from its start point: x for 0, y for 1. */
    static int deltaAt(int axis) {
        return axis == 0 ? curveX : curveY;
    }

    /** Uniform in [lo, hi). */
    static int randomRange(int lo, int hi) {
        // When hi <= lo, the result is lo.
        return hi > lo ? lo + random.nextInt(hi - lo) : lo;
    }

    /** Quadratic Bezier through (x0,y0), (x1,y1), (x2,y2) at t in 0..curveScale, into curveX/curveY. */
    static void bezier(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        int s = curveScale - t;
        // The weights add up to 65536, so the sums fit in an int only while the coordinates stay
        // under 32768 in size. t = 0 gives the start point and t = 256 the end point.
        curveX = (s * s * x0 + 2 * s * t * x1 + t * t * x2) / (curveScale * curveScale);
        curveY = (s * s * y0 + 2 * s * t * y1 + t * t * y2) / (curveScale * curveScale);
    }

    /**
     * Number of points where the segment crosses the border of the rectangle (0 to 2); the points
     * go into anchorPoints.
     */
    static int lineIntersectsRect(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
        int n = 0;
        int[] edges = {rx, rx + rw, ry, ry + rh};
        // anchorPoints holds two points, so the search stops at the second one.
        for (int e = 0; e < 4 && n < 2; e++) {
            boolean vertical = e < 2;
            int d = vertical ? x2 - x1 : y2 - y1;
            // A segment parallel to this edge cannot cross it.
            if (d == 0) {
                continue;
            }
            // t is the crossing's place along the segment, scaled so that 1024 is the far end;
            // only 0 to 1024 lies on the segment.
            int t = ((vertical ? edges[e] - x1 : edges[e] - y1) << 10) / d;
            if (t < 0 || t > 1024) {
                continue;
            }
            int px = vertical ? edges[e] : x1 + ((x2 - x1) * t >> 10);
            int py = vertical ? y1 + ((y2 - y1) * t >> 10) : edges[e];
            if (vertical ? py >= ry && py <= ry + rh : px >= rx && px <= rx + rw) {
                anchorPoints[n][0] = px;
                anchorPoints[n][1] = py;
                n++;
            }
        }
        return n;
    }

    // ---- drawing on the back buffer ----

    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    /** System-font text; anchor 0 is TOP|LEFT. */
    static void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor == 0 ? 20 : anchor);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static int getClipX() {
        return graphics.getClipX();
    }

    static int getClipY() {
        return graphics.getClipY();
    }

    static int getClipWidth() {
        return graphics.getClipWidth();
    }

    static int getClipHeight() {
        return graphics.getClipHeight();
    }

    /** A scroll arrow centred on the screen, its tip at row tip and its base from row base1 to base2. */
    static void drawArrow(Graphics g, int tip, int base1, int base2) {
        int half = abs(tip - base1);
        // 88 is the middle of the 176-pixel screen. The base is twice the arrow's height wide.
        g.fillTriangle(88, tip, 88 - half, base1, 88 + half, base2);
    }

    static void fillBar(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    static void outlineBar(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    /** A hit flash: the screen shakes for a few frames around (x, y). */
    static void flashAt(int x, int y) {
        flashFrames = 3;
        vibrateFor(50);
    }

    static int flashFrames;

    private static void vibrateFor(int ms) {
        try {
            display.vibrate(ms);
        } catch (Exception e) {
        }
    }

    static Image createImage(int[] argb, int w, int h, boolean alpha) {
        return Image.createRGBImage(argb, w, h, alpha);
    }

    // ---- in-app purchases ----
    // The purchase data is text page 4 of the locale pack: its first string is the address of the
    // billing server, then the four Cash and the four Coin pack labels. A purchase is one GET of
    // that address with the profile and the pack; the server answers PAID, UNPAID (not paid: the
    // player may enter an unlock code or leave to pay) or anything else (refused).

    private static String[] purchaseData;
    private static String profile;
    private static String request;
    private static int requestState;
    private static HttpDownloader downloader = new HttpDownloader((byte) 0);

    /** The strings of text page 4. */
    static String[] readValue() {
        return texts[4];
    }

    static void applyPurchaseData(String[] data) {
        purchaseData = data;
    }

    static boolean isPurchaseAvailable() {
        // Nine strings are needed: the server address and eight labels.
        return purchaseData != null && purchaseData.length > 8 && currentProfile() != null;
    }

    static boolean canPurchase() {
        // No new purchase starts while a request is waiting.
        return isPurchaseAvailable() && requestState != 1;
    }

    /** The first billing profile that the descriptor's IAP-Profiles lists. */
    static String currentProfile() {
        String list = midlet.getAppProperty("IAP-Profiles");
        if (list == null || list.length() == 0) {
            return null;
        }
        int end = list.indexOf(';');
        // The list is separated by ';'. Without one, the whole value is the profile.
        return end < 0 ? list : list.substring(0, end);
    }

    static void applyProfile(String id) {
        profile = id;
    }

    static String getItemLabel(int tier, String currency) {
        // tier runs from 1 to 4, so Cash reads strings 1 to 4 and Coin strings 5 to 8, skipping
        // the address at 0.
        return purchaseData == null ? "" : purchaseData[(currency.equals("Cash") ? 0 : 4) + tier];
    }

    static long getItemAmount(long base, int tier) {
        // Parsed as base << (tier - 1): Cash tier 3 is 80, Coin tier 4 is 320000.
        return base << tier - 1;
    }

    static String getPurchaseText(int tier, String currency) {
        return getItemLabel(tier, currency) + " " + getItemAmount(currency.equals("Cash") ? 20L : 40000L, tier);
    }

    /** Prepares the request for one pack; the next processRequest sends it. */
    static void submitEntry(int tier, String currency) {
        request = purchaseData[0] + "?profile=" + profile + "&pack=" + currency + tier;
        requestState = 0;
    }

    static String currentRequest() {
        return request;
    }

    static void processRequest(String url) {
        if (url == null) {
            // A forgotten request (null) fails at once without sending.
            requestState = 8;
            return;
        }
        downloader.load(url, "");
        requestState = 1;
    }

    static void retryRequest() {
        processRequest(request);
    }

    /** The pack's request is sent again at the next poll. */
    static void resetRequest() {
        requestState = 0;
    }

    /** 0 ready to send, 1 waiting, 2 not paid (a code or leaving), 3 refused, 7 paid, 8 failed. */
    static int getRequestState() {
        // The state leaves 1 only here, so the answer is read when a caller polls after the
        // download ends.
        if (requestState == 1 && !downloader.loading) {
            if (downloader.failed || downloader.content == null) {
                requestState = 8;
            } else {
                String answer = downloader.content.trim();
                // Trimmed so trailing whitespace in the answer does not matter; any other answer
                // counts as refused.
                requestState = answer.equals("PAID") ? 7 : answer.equals("UNPAID") ? 2 : 3;
            }
        }
        return requestState;
    }

    /** An unlock code is valid only when the billing server says so; none is known here. */
    static boolean checkCode(int code) {
        // Always false.
        return false;
    }

    // ---- string records ----

    static String load(String name) {
        byte[] data = loadRecord(name);
        try {
            // A missing record or an unknown encoding gives null.
            return data == null ? null : new String(data, encoding);
        } catch (Exception e) {
            return null;
        }
    }

    static void save(String name, String value) {
        if (value != null) {
            try {
                saveRecord(name, value.getBytes(encoding));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Drops the billing state after a request timed out: the hung download is cancelled and the
     * request forgotten, so the next processRequest fails it without sending. The billing records
     * are the caller's to keep; the game's own records are not touched.
     */
    static void clearRecords() {
        downloader.close();
        request = null;
    }
}
