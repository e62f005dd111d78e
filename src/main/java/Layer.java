import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet (frames, animations, palettes, collision rectangles) that also serves as a font.
 *
 * load() reads one pack entry, all values little-endian:
 *   u8 palette count; per palette: u8 colour count, then that many u32 ARGB colours
 *   u16 frame count; per frame: s16 x, s16 y (its box from the anchor), u16 w, u16 h,
 *     u8 colour (palette index the box is filled with; 0xFF: nothing drawn),
 *     u8 rectangle count, then per rectangle s16 x, y, w, h (0 body, 1 attack, 2 extra)
 *   u16 animation count; per animation: u8 aframe count; per aframe: u16 frame, u8 duration,
 *     s16 ox, s16 oy
 * A blank placeholder of w x h pixels is one palette of one colour, one frame (-w/2, -h, w, h,
 * colour 0xFF, one rectangle the same box) and one animation of that frame with duration 1.
 *
 * There are no glyph images: text is drawn with the phone's font in the colour that setColors gives
 * the current palette. In a string, a backslash and a digit switch the palette, and \n breaks the line.
 */
final class Layer {

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int lineGap = 2;
    private static int[] pools;
    private static int textWidth, textHeight;

    /** The range of a string that drawString and drawChars draw; -1 when unset. */
    static int lineStart = -1, lineEnd = -1;

    /** Number of palettes. */
    int frameCount;
    /** Bit 0x4000: frames are drawn from the images that setRegion built. */
    int flags;
    /** Index of the first aframe of each animation among all aframes. */
    int[] frameOffsets;

    private int[][] palettes;
    private short[][] frames;
    private short[][] rects;
    private short[][] aframes;
    private int[] animLengths;
    private int palette;
    private int paletteOverride = -1;
    private int pool;
    private int[] textColors;
    private Image[] images;
    private int imagePalette;

    static void initPalettes(int n) {
        pools = new int[n];
    }

    static void setValue(int i, int v) {
        pools[i] = v;
    }

    static void reset(int i) {
        pools[i] = 0;
    }

    void applyStyle(int i) {
        pool = i;
    }

    void load(byte[] b, int off) {
        palettes = new int[b[off++] & 0xff][];
        for (int p = 0; p < palettes.length; p++) {
            palettes[p] = new int[b[off++] & 0xff];
            for (int c = 0; c < palettes[p].length; c++, off += 4) {
                palettes[p][c] = BaseCanvas.readInt(b, off);
            }
        }
        frameCount = palettes.length;
        frames = new short[BaseCanvas.readShort(b, off) & 0xffff][];
        rects = new short[frames.length][];
        off += 2;
        for (int f = 0; f < frames.length; f++) {
            frames[f] = new short[5];
            for (int i = 0; i < 4; i++, off += 2) {
                frames[f][i] = BaseCanvas.readShort(b, off);
            }
            // Masked to 0..255 so that the 0xFF "nothing drawn" value compares equal to 0xff.
            frames[f][4] = (short) (b[off++] & 0xff);
            // Four shorts a rectangle.
            rects[f] = new short[(b[off++] & 0xff) * 4];
            for (int i = 0; i < rects[f].length; i++, off += 2) {
                rects[f][i] = BaseCanvas.readShort(b, off);
            }
        }
        animLengths = new int[BaseCanvas.readShort(b, off) & 0xffff];
        frameOffsets = new int[animLengths.length];
        off += 2;
        java.util.Vector all = new java.util.Vector();
        for (int a = 0; a < animLengths.length; a++) {
            // aframes is one flat list; frameOffsets maps (anim, aframe) into it.
            frameOffsets[a] = all.size();
            animLengths[a] = b[off++] & 0xff;
            // Each aframe is 7 bytes.
            for (int i = 0; i < animLengths[a]; i++, off += 7) {
                all.addElement(new short[] {BaseCanvas.readShort(b, off), (short) (b[off + 2] & 0xff),
                        BaseCanvas.readShort(b, off + 3), BaseCanvas.readShort(b, off + 5)});
            }
        }
        aframes = new short[all.size()][];
        all.copyInto(aframes);
    }

    /** Builds the images of frames from..to (-1: the last) in palette pal and draws from them. */
    void setRegion(int pal, int from, int to, int unused) {
        // Frames outside from..to keep no image and are drawn as filled boxes.
        images = new Image[frames.length];
        imagePalette = pal;
        for (int f = from; f < frames.length && (to < 0 || f <= to); f++) {
            if (frames[f][2] > 0 && frames[f][3] > 0 && frames[f][4] != 0xff) {
                // fill reads the current palette, so pal is swapped in for the build and put back
                // after. A set paletteOverride still wins.
                int saved = palette;
                palette = pal;
                images[f] = BaseCanvas.createImage(getFrameData(f), frames[f][2], frames[f][3], true);
                palette = saved;
            }
        }
        flags |= 0x4000;
    }

    /** Builds the images of every frame in the current palette. */
    void prepare() {
        setRegion(palette, 0, -1, -1);
    }

    void release() {
        images = null;
        flags &= ~0x4000;
    }

    void dispose() {
        release();
        frames = null;
        rects = null;
        aframes = null;
    }

    Object getPalette(int p) {
        return palettes[p];
    }

    void setPalette(int p) {
        palette = p;
    }

    int getColor() {
        return palette;
    }

    /** A palette that overrides the current one while drawing; -1 drops it. */
    void setFrame(int p) {
        paletteOverride = p;
    }

    /** The text colours, one a palette, as 0x0RGB. */
    void setColors(short[] colors) {
        textColors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            int c = colors[i];
            // Each 4-bit channel is doubled into 8 bits: 0xF80 gives 0xFF8800.
            textColors[i] = (c >> 8 & 15) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11;
        }
    }

    // ---- frames and animations ----

    int getFrameCount(int anim) {
        // An out-of-range anim counts 0 aframes, which Animation.update treats as nothing to play.
        return anim >= 0 && anim < animLengths.length ? animLengths[anim] : 0;
    }

    private short[] aframe(int anim, int aframe) {
        return aframes[frameOffsets[anim] + aframe];
    }

    int getFrameDuration(int anim, int aframe) {
        return aframe(anim, aframe)[1];
    }

    int getFrameAt(int anim, int aframe) {
        return aframe(anim, aframe)[0];
    }

    /**
     * globalAFrame is frameOffsets[anim] plus the aframe's index.
     */
    int getOffsetX(int globalAFrame) {
        return aframes[globalAFrame][2];
    }

    int getOffsetY(int globalAFrame) {
        return aframes[globalAFrame][3];
    }

    int getX(int frame) {
        return frames[frame][0];
    }

    int getY(int frame) {
        return frames[frame][1];
    }

    int getWidth(int frame) {
        return frames[frame][2];
    }

    int getHeight(int frame) {
        return frames[frame][3];
    }

    int getFrameLimit(int frame) {
        return rects[frame].length / 4;
    }

    /** Frames read as a table: the number of rows, and field j (x, y, w, h) of row i. */
    int getRowCount() {
        return frames.length;
    }

    int getValue(int i, int j) {
        return frames[i][j];
    }

    /** Rectangle rect of the aframe as {x, y, w, h} from the anchor; flags bit 0 mirrors it. */
    void getBounds(int anim, int aframe, int rect, int[] out, int flags) {
        short[] a = aframe(anim, aframe);
        short[] r = rects[a[0]];
        // When the frame lacks that rectangle, out is left unchanged.
        if (rect * 4 >= r.length) {
            return;
        }
        out[0] = a[2] + r[rect * 4];
        out[1] = a[3] + r[rect * 4 + 1];
        out[2] = r[rect * 4 + 2];
        out[3] = r[rect * 4 + 3];
        if ((flags & 1) != 0) {
            // Mirrors around the anchor: x 2 with width 10 becomes -12.
            out[0] = -out[0] - out[2];
        }
    }

    /** The pixel box {x1, y1, x2, y2} of the aframe drawn at (x, y). */
    void computeBox(int[] out, int anim, int aframe, int x, int y, int flags) {
        short[] a = aframe(anim, aframe);
        short[] f = frames[a[0]];
        int left = a[2] + f[0];
        if ((flags & 1) != 0) {
            left = -left - f[2];
        }
        out[0] = x + left;
        out[1] = y + a[3] + f[1];
        out[2] = out[0] + f[2];
        out[3] = out[1] + f[3];
    }

    private int fill(int frame) {
        int p = paletteOverride >= 0 ? paletteOverride : palette;
        // A palette past the end falls back to palette 0. A colour index past the palette gives 0,
        // which is transparent black.
        int[] colors = palettes[p < palettes.length ? p : 0];
        int c = frames[frame][4];
        return c < colors.length ? colors[c] : 0;
    }

    /** The ARGB pixels of the frame. */
    int[] getFrameData(int frame) {
        int[] px = new int[frames[frame][2] * frames[frame][3]];
        int c = frames[frame][4] == 0xff ? 0 : fill(frame);
        for (int i = 0; i < px.length; i++) {
            px[i] = c;
        }
        return px;
    }

    /** Draws the frame with its anchor at (x + hx, y + hy); flags bit 0 mirrors it. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        if (frame < 0 || frame >= frames.length || frames[frame][4] == 0xff) {
            return;
        }
        short[] f = frames[frame];
        int left = (flags & 1) != 0 ? -f[0] - f[2] : f[0];
        // The prebuilt image is used only if it was built in the palette now set and no override
        // applies; otherwise a box is filled.
        if ((this.flags & 0x4000) != 0 && images != null && images[frame] != null
                && imagePalette == palette && paletteOverride < 0) {
            g.drawImage(images[frame], x + hx + left, y + hy + f[1], 20);
            return;
        }
        g.setColor(fill(frame));
        g.fillRect(x + hx + left, y + hy + f[1], f[2], f[3]);
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags, 0, 0);
    }

    void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
        if (aframe < 0 || aframe >= getFrameCount(anim)) {
            return;
        }
        short[] a = aframe(anim, aframe);
        // Mirroring also negates the aframe's x offset.
        drawFrame(g, a[0], x + ((flags & 1) != 0 ? -a[2] : a[2]), y + a[3], flags, hx, hy);
    }

    // ---- text ----

    int getFontHeight() {
        return font.getHeight();
    }

    int getLineGap() {
        return lineGap;
    }

    int getTextHeight(int lines) {
        return lines * (font.getHeight() + lineGap);
    }

    static int lastTextWidth() {
        return textWidth;
    }

    static int getTextHeight() {
        return textHeight;
    }

    static void setRange(int start, int end) {
        lineStart = start;
        lineEnd = end;
    }

    /** The width of s in pixels, leaving out the colour escapes. */
    private static int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            // An escape takes the next char and adds no width; a trailing backslash is measured as
            // a char.
            if (c == '\\' && i + 1 < to) {
                i++;
            } else if (c != '\n') {
                w += font.charWidth(c);
            }
        }
        return w;
    }

    /** Keeps the size of s for lastTextWidth and getTextHeight. */
    void setText(String s) {
        // With no width limit, lines break only at \n.
        short[] lines = wrapText(s, Integer.MAX_VALUE);
        textWidth = 0;
        for (int i = 0; i < lines[0]; i++) {
            textWidth = Math.max(textWidth, lines[3 * i + 2]);
        }
        textHeight = getTextHeight(lines[0]);
    }

    /** s with line breaks where it passes maxW. */
    String measure(String s, int maxW) {
        short[] lines = wrapText(s, maxW);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < lines[0]; i++) {
            // A line after a \n starts on that \n, which already breaks it; only wrapped lines
            // need a break added.
            if (i > 0 && s.charAt(lines[3 * i + 3]) != '\n') {
                out.append('\n');
            }
            out.append(s.substring(lines[3 * i + 3], lines[3 * i + 1]));
        }
        return out.toString();
    }

    /**
     * Breaks s into lines no wider than maxW: [0] the line count, then for line i [3i+1] its end,
     * [3i+2] its width and [3i+3] its start (a line after a \n starts on the \n). A text not
     * built yet (null) has no lines.
     */
    short[] wrapText(String s, int maxW) {
        if (s == null) {
            return new short[] {0};
        }
        java.util.Vector ends = new java.util.Vector();
        int start = 0;
        while (true) {
            int end = start, fit = -1, w = 0;
            // A \n at a line's start belongs to that line, so the scan goes past it.
            while (end < s.length() && (s.charAt(end) != '\n' || end == start)) {
                if (s.charAt(end) == ' ') {
                    fit = end;
                }
                w = width(s, start, end + 1);
                // A line always keeps at least one char, so a char wider than maxW still moves on.
                if (w > maxW && end > start) {
                    // Breaks back at the last space; with none, it breaks just before the char
                    // that overflows.
                    if (fit > start) {
                        end = fit;
                    }
                    break;
                }
                end++;
            }
            ends.addElement(new int[] {end, width(s, start, end), start});
            if (end >= s.length()) {
                break;
            }
            // The space at a wrap is dropped; a \n starts the next line.
            start = s.charAt(end) == ' ' ? end + 1 : end;
        }
        // Stored as shorts, so positions and widths must stay under 32768.
        short[] out = new short[1 + ends.size() * 3];
        out[0] = (short) ends.size();
        for (int i = 0; i < ends.size(); i++) {
            int[] e = (int[]) ends.elementAt(i);
            out[3 * i + 1] = (short) e[0];
            out[3 * i + 2] = (short) e[1];
            out[3 * i + 3] = (short) e[2];
        }
        return out;
    }

    short[] wrapText(String s, int maxW, boolean unused) {
        return wrapText(s, maxW);
    }

    /** Draws count lines (-1: all) of s from line first, as wrapped in lines, anchored as drawString. */
    void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
        if (count < 0 || first + count > lines[0]) {
            count = lines[0] - first;
        }
        int pitch = font.getHeight() + lineGap;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * pitch / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * pitch;
        }
        for (int i = first; i < first + count; i++) {
            int start = lines[3 * i + 3];
            // Skips the \n that the line starts on.
            if (start < s.length() && s.charAt(start) == '\n') {
                start++;
            }
            drawLine(g, s, start, lines[3 * i + 1], x, y, anchor);
            y += pitch;
        }
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        // A range set by setRange picks the part of s drawn; -1 means from the start or to the
        // end.
        int from = lineStart >= 0 ? lineStart : 0;
        int to = lineEnd >= 0 ? lineEnd : s.length();
        short[] lines = wrapText(s.substring(from, to), Integer.MAX_VALUE);
        drawWrapped(g, s.substring(from, to), lines, x, y, 0, -1, anchor);
    }

    void drawChars(Graphics g, String s, char[] chars, int x, int y, int anchor, boolean a, boolean b) {
        drawString(g, new String(chars, lineStart, lineEnd - lineStart), x, y, anchor);
    }

    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(s, from, to) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(s, from, to);
        }
        g.setFont(font);
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < to) {
                // "\3" picks palette 3. The change stays on the layer after the string is drawn.
                palette = s.charAt(++i) - '0';
                continue;
            }
            int p = paletteOverride >= 0 ? paletteOverride : palette;
            // Without text colours, or with a palette outside them, text is white.
            g.setColor(textColors != null && p >= 0 && p < textColors.length ? textColors[p] : 0xffffff);
            g.drawChar(c, x, y, 20);
            x += font.charWidth(c);
        }
    }
}
