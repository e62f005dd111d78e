import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas
  implements TableSource
{
  static Resource primaryResource;
  static Resource secondaryResource;
  public static int state;
  private static int anchorIndex;
  public static Layer[] sprites;
  public static Layer[] dynamicSprites;
  private static int menuIndex;
  private static long elapsedTicks;
  private static int nextScreen;
  private static int[] indexBuffer;
  private static int[] valueBuffer;
  private static int exitTimer;
  private static boolean inGame;
  private static boolean stateFlag;
  private static int animTime;
  private static short[][][] cellData;
  private static int[] mapVersions;
  private static int cellA;
  private static int cellB;
  private static int animFrame2;
  private static int cursorPos;
  private static int cursorMax;
  private static int[] spriteIndex;
  private static char[] charTable;
  private static String statusText;
  public static int screenParam;
  static int stepCount;

  static void advanceFrame(int version)
  {
    // each table is advanced at most once per anchor value
    if (mapVersions[version] == anchorIndex)
    {
      return;
    }

    mapVersions[version] = anchorIndex;
    for (int n = 0; n < cellData[version].length; n++) {
      short[] data = cellData[version][n];
      // Only type 1 cells are animated; other cell types keep their timer in column 13 unchanged.
      if (data[0] != 1)
      {
        continue;
      }

      Layer layer;
      short s2 = data[5];
      // Sprite ids above 19 go through spriteIndex into dynamicSprites; ids 0 to 19 index sprites
      // directly.
      if (s2 > 19) {
        // In state 4 dynamicSprites may not be loaded yet, so such cells are skipped rather than
        // dereferenced.
        if ((state == 4) && (dynamicSprites == null)) {
          continue;
        }
        layer = dynamicSprites[spriteIndex[s2]];
      }
      else
      {
        layer = sprites[s2];
      }

      short frame = data[6];
      short anim = data[7];
      // A negative animation id marks a static frame, which has no timer to advance.
      if ((anim < 0) || (layer == null)) {
        continue;
      }

      int elapsed = data[13] + BaseCanvas.deltaTime;

      // Bits 0x600 flag the animation as play-once; the remaining bits are the real animation id.
      if ((anim & 0x600) != 0) {
        // play-once animation: stops on its last frame and marks itself finished
        int animId = anim & ~0x600;
        int frameCount = layer.getFrameCount(animId);
        // Clamping to 1 keeps the modulo below from dividing by zero on an empty animation.
        if (frameCount == 0) {
          frameCount = 1;
        }
        if (frame < frameCount - 1) {
          // cellA scales every frame duration, so raising it slows all table animations alike.
          int duration = layer.getFrameDuration(animId, frame) * cellA;
          if (elapsed >= duration)
          {
            elapsed = 0;
            // A zero duration would otherwise advance the frame every tick; such frames stay put.
            if (duration != 0)
              data[6] = ((short)((frame + 1) % frameCount));
          }
        }
        else {
          // Column 12 latches the finished state; renderElement then stops drawing it when bit
          // 0x400 is set.
          data[12] = 1;
        }
      }
      else {
        int frameCount = layer.getFrameCount(anim);
        if (frameCount == 0) {
          frameCount = 1;
        }
        int duration = layer.getFrameDuration(anim, frame) * cellA;
        if (elapsed >= duration) {
          elapsed = 0;
          if (duration != 0) {
            data[6] = ((short)((frame + 1) % frameCount));
          }
        }
      }

      // Elapsed time is written back as a short, so a duration above 32767 ticks wraps negative.
      data[13] = ((short)elapsed);
    }
  }

  private static void runTriggers(int version)
  {
    for (int n = 0; n < cellData[version].length; n++)
      switch (cellData[version][n][0])
      {
      case 1:
        // Column 10 on type 1 cells and column 11 on type 4 cells act as draw-enabled flags.
        if (cellData[version][n][10] == 0) break;
        renderElement(version, n, 0, 0);
        break;
      case 4:
        if (cellData[version][n][11] == 0) break;
        drawSprite(version, n, 0, 0, -1, -1);
        break;
      default:
        break;
      }
  }

  static Animation buildRootNode()
  {
    return buildNode(10, 3, true);
  }

  static Animation buildNode(int version, int idx, boolean isRoot)
  {
    Layer layer = null;
    short v_ = getTableValue(10, idx, 5);
    if (v_ > 19)
      layer = dynamicSprites[spriteIndex[v_]];
    else {
      layer = sprites[v_];
    }
    if (layer == null) {
      return null;
    }

    Animation animation = new Animation();
    animation.setLayer(layer);

    boolean cycling = false;
    if (isRoot) {
      short indices = cellData[10][idx][7];
      // Only the root can loop, and only when it has an animation without the play-once bits.
      cycling = (indices != -1) && ((indices & 0x600) == 0);
    }

    short spriteId = getTableValue(10, idx, 5);
    short rawAnim = cellData[10][idx][7];
    int animId = rawAnim == -1 ? -1 : rawAnim & ~0x600;
    Layer animLayer;
    if (spriteId > 19) {
      animLayer = dynamicSprites[spriteIndex[spriteId]];
    }
    else
    {
      animLayer = sprites[spriteId];
    }
    if (animLayer != null) {
      animation.setLayer(animLayer);
      // -1 passed to setAnimation loops the animation; 1 plays it once.
      animation.setAnimation(animId, cycling ? -1 : 1);
    }

    if (getTableValue(10, idx, 9) == 1) {
      animation.setColor(getTableValue(10, idx, 8));
    }

    animation.setPosition(getTableValue(10, idx, 2), getTableValue(10, idx, 3));

    return animation;
  }

  private static void drawElement(int version, int idx)
  {
    renderElement(version, idx, 0, 0);
  }

  static void paintElement(int version, int idx, int offsetX, int offsetY) {
    renderElement(version, idx, offsetX, offsetY);
  }

  private static void renderElement(int version, int idx, int offsetX, int offsetY) {
    Graphics g = BaseCanvas._GC;

    int extX = offsetX;
    int extY = offsetY;

    short[] data = cellData[version][idx];
    short v_2 = data[5];
    short spriteFrame = data[6];
    short v_3 = data[7];
    short delay = data[14];
    short moveX = data[15];
    short moveY = data[16];
    short transform = data[17];

    Layer layer = null;
    if (v_2 > 19) {
      layer = dynamicSprites[spriteIndex[v_2]];
    }
    else {
      layer = sprites[v_2];
    }

    short alphaVal = data[18];

    if (layer == null) {
      return;
    }

    // slide the element in or out while a screen transition runs
    if (((menuIndex == -1) || (menuIndex == 1)) && (elapsedTicks < cellB))
    {
      // The element's own delay pushes its start later, so elements with different delays arrive
      // one after another; a negative result selects the outgoing branch below.
      int remaining = cellB - cursorPos - (int)elapsedTicks - delay;
      // cursorMax is a percentage scale: a moveX of 40 with cursorMax 50 starts the element 20
      // pixels to the left.
      int startX = -(moveX * cursorMax) / 100;
      int startY = -(moveY * cursorMax) / 100;

      int step = remaining * animFrame2 / 1000;
      if (step >= 0)
      {
        int steps = (cellB - cursorPos) * animFrame2 / 1000;
        int total = 0; int passed = 0;

        // Ease-in weights: total sums 1..steps and passed sums the entries at or past the current
        // step, so the offset shrinks quadratically. With steps 4 and step 3, total is 10, passed
        // is 7 and the element sits 3/10 of the way from its start offset.
        for (int n = 1; n <= steps; n++) {
          total += n;
          if (n >= step)
            passed += n;
        }
        // total is zero when steps is zero, meaning the transition span times animFrame2 falls
        // under 1000, and this division then throws ArithmeticException.
        extX += startX + moveX * (total - passed) / total;
        extY += startY + moveY * (total - passed) / total;
      }
      else {
        int steps = cursorPos * animFrame2 / 1000;
        int total = 0; int passed = 0;

        for (int n = 1; n <= steps; n++) {
          total += n;
          if (n >= -step) {
            passed += n;
          }
        }
        // Outgoing side: passed grows as the step moves further below zero, so the element drifts
        // toward its start offset; a zero total throws here too.
        extX += startX * passed / total;
        extY += startY * passed / total;
      }
    }

    int savedColor = layer.getColor();
    boolean colorReplaced = false;

    // Column 9 equal to 1 means column 8 holds a color override for this element.
    if (data[9] == 1) {
      // While the override is active, bit 0x4000 is cleared; it is restored after drawing so the
      // shared layer keeps its flags.
      if (((layer.flags & 0x4000) != 0) && (data[8] > 0)) {
        colorReplaced = true;
        setFlagged(layer, false);
      }
      layer.setColor(data[8]);
    }

    // A static frame is drawn only when column 18 is -1 or lower; animated frames are drawn
    // whatever column 18 holds.
    if ((v_3 >= 0) || (alphaVal <= -1)) {
      if (v_3 < 0) {
        layer.drawFrame(g, spriteFrame, data[2] + extX, data[3] + extY, transform, 0, 0);
      }
      else if (((v_3 & 0x400) == 0) || (data[12] == 0))
      {
        // a finished play-once animation is not drawn any more
        layer.drawAnimFrame(g, v_3 & ~0x600, spriteFrame, data[2] + extX, data[3] + extY, 0, 0, 0);
      }
    }

    if (colorReplaced)
    {
      setFlagged(layer, true);
    }
    // The layer is shared among elements, so its color is restored whatever was drawn.
    layer.setColor(savedColor);
  }

  private static void setFlagged(Layer layer, boolean flag)
  {
    if (flag)
    {
      layer.flags |= 0x4000;
      return;
    }
    layer.flags &= ~0x4000;
  }

  private static void paintElementDefault(int version, int idx)
  {
    drawSprite(version, idx, 0, 0, -1, -1);
  }

  static void drawSprite(int version, int idx, int offsetX, int offsetY, int limitX, int limitY)
  {
    short x = cellData[version][idx][2];
    int y = cellData[version][idx][3] + offsetY;
    short v_7 = cellData[version][idx][5];
    short v_8 = cellData[version][idx][6];

    // Columns 8 to 10 hold the red, green and blue bytes; for example 255, 128, 0 gives 0xFF8000.
    int color = (cellData[version][idx][8] & 0xFF) << 16 | (cellData[version][idx][9] & 0xFF) << 8 | cellData[version][idx][10] & 0xFF;

    // Column 13 equal to 1 fills the rectangle; any other value draws the outline only.
    if (cellData[version][idx][13] == 1) {
      BaseCanvas.setColor(color);
      BaseCanvas.fillRect(x, y, v_7, v_8);
      return;
    }
    BaseCanvas.setColor(color);
    BaseCanvas.drawRect(x, y, v_7, v_8);
  }

  private static void showHelp()
  {
    drawTextAligned(BaseCanvas.loadString(271), 26, 61, 0);
  }

  private static void drawText(String str, int clipY, int regionH)
  {
    drawTextAligned(str, clipY, regionH, 0);
  }

  private static void drawTextAligned(String str, int clipY, int regionH, int dx)
  {
    drawTextElement(str, null, clipY, regionH, dx, 0, false);
  }

  private static void drawStringId(int indexId, int clipY, int regionH) {
    // The column 16 value of the cell is used as the string id.
    drawTextElement(BaseCanvas.loadString(getTableValue(indexId, clipY, 16)), null, indexId, clipY, regionH, 0, false);
  }

  private static void drawTextLine(String str, int regionH)
  {
    drawTextElement(str, null, 1, regionH, 0, 0, false);
  }

  private static void drawTextElement(String str, StringBuffer strs, int version, int idx, int baseX, int baseY, boolean useCharStream)
  {
    Graphics g = BaseCanvas._GC;
    int textY = 0;
    int textX = baseX;
    short delay = cellData[version][idx][13];
    short moveX = cellData[version][idx][14];
    short moveY = cellData[version][idx][15];

    int originX = textX;

    // slide the text in or out while a screen transition runs
    if (((menuIndex == -1) || (menuIndex == 1)) && (elapsedTicks < cellB))
    {
      int remaining = cellB - cursorPos - (int)elapsedTicks - delay;
      int startX = -(moveX * cursorMax) / 100;
      int startY = -(moveY * cursorMax) / 100;
      int step = remaining * animFrame2 / 1000;
      if (step >= 0) {
        int steps = (cellB - cursorPos) * animFrame2 / 1000;
        int total = 0; int passed = 0;

        for (int n = 1; n <= steps; n++) {
          total += n;
          if (n >= step)
            passed += n;
        }
        textX += startX + moveX * (total - passed) / total;
        textY = startY + moveY * (total - passed) / total;
      } else {
        int steps = cursorPos * animFrame2 / 1000;
        int total = 0; int passed = 0;

        for (int n = 1; n <= steps; n++) {
          total += n;
          if (n >= -step) {
            passed += n;
          }
        }
        textX += startX * passed / total;
        textY = startY * passed / total;
      }
    }

    short alignH = cellData[version][idx][9];

    int clipX = BaseCanvas.getClipX();
    int clipY = BaseCanvas.getClipY();
    int clipW = BaseCanvas.getClipWidth();
    int clipH = BaseCanvas.getClipHeight();

    // Column 12 selects the text mode: 1 is a single line with horizontal scroll, 2 is wrapped
    // text, and 3 is wrapped text with vertical scroll.
    if (cellData[version][idx][12] == 1) {
      // single line wider than its box scrolls horizontally
      sprites[cellData[version][idx][7]].measure(str);
      if (Layer.getMeasuredWidth() > cellData[version][idx][5]) {
        int scrollStart = textX + cellData[version][idx][5];
        alignH = 0;
        int time = animTime;
        if (time < 0) {
          time = 0;
        }
        // Scrolls 50 pixels per 1000 time units and wraps after the text width plus the box width
        // plus 3, so the text fully leaves the box before it comes back.
        textX = scrollStart - time * 50 / 1000 % (Layer.getMeasuredWidth() + cellData[version][idx][5] + 3);
      }
      // The clip extends 3 pixels above and below the box so glyphs reaching past the line height
      // are not cut.
      BaseCanvas.setClip(g, cellData[version][idx][2] + originX, cellData[version][idx][3] - 3, cellData[version][idx][5], cellData[version][idx][6] + 6);
    }
    else if (cellData[version][idx][12] == 3) {
      // wrapped text taller than its box scrolls vertically
      sprites[cellData[version][idx][7]].measure(str);
      short lineCount = sprites[cellData[version][idx][7]].wrapText(str, cellData[version][idx][5], false)[0];
      int textHeight = sprites[cellData[version][idx][7]].getTextHeight(lineCount);
      if (textHeight > cellData[version][idx][6]) {
        int scrollStart = textY + cellData[version][idx][6];
        int time = animTime;
        if (time < 0) {
          time = 0;
        }
        // Vertical scroll runs at 10 pixels per 1000 time units and repeats after the text height
        // plus the box height.
        textY = scrollStart - time * 10 / 1000 % (textHeight + cellData[version][idx][6]);
      }
      BaseCanvas.setClip(g, cellData[version][idx][2] + originX, cellData[version][idx][3], cellData[version][idx][5], cellData[version][idx][6]);
    }

    boolean isOvertext = (cellData[version][idx][12] == 2) || (cellData[version][idx][12] == 3);
    int x = cellData[version][idx][2] + textX;
    int y = cellData[version][idx][3] + textY;
    short w = cellData[version][idx][5];
    short h = cellData[version][idx][6];
    short alignV = cellData[version][idx][10];
    short fontIndex = cellData[version][idx][7];
    short color = cellData[version][idx][8];

    if (str != null) {
      int drawFlags = 0;
      int ax = 0; int ay = 0;

      switch (alignV) {
      case 0:
        // These flags match Graphics anchors: 16 TOP, 2 VCENTER, 32 BOTTOM, 4 LEFT, 1 HCENTER, 8
        // RIGHT.
        drawFlags = 16;
        ay = y;
        break;
      case 1:
        drawFlags = 2;
        ay = y + (h >> 1);
        break;
      case 2:
        drawFlags = 32;
        // Bottom alignment sits 3 pixels above the box edge, matching the clip margin used for
        // scrolling text.
        ay = y + h - 3;
        break;
      default:
        break;
      }

      switch (alignH) {
      case 0:
        drawFlags |= 4;
        ax = x;
        break;
      case 1:
        drawFlags |= 1;
        ax = x + (w >> 1);
        break;
      case 2:
        drawFlags |= 8;
        ax = x + w;
        break;
      default:
        break;
      }

      int savedColor = sprites[fontIndex].getColor();

      if (color >= 0) {
        sprites[fontIndex].setColor(color);
      }
      if (isOvertext)
      {
        if (str == null) {
          str = new String(strs.toString());
        }
        short[] wInfo = sprites[fontIndex].wrapText(str, w, false);
        sprites[fontIndex].drawWrapped(g, str, wInfo, ax, ay, 0, -1, drawFlags);
      } else if (str == null) {
        int savedStart = Layer.rangeStart;
        int savedLength = Layer.rangeLength;
        char[] tmp = charTable;
        strs.getChars(0, strs.length(), tmp, 0);
        Layer.setRange(0, strs.length());
        sprites[fontIndex].drawChars(g, str, tmp, ax, ay, drawFlags, true, true);
        Layer.setRange(savedStart, savedLength);
      } else if (useCharStream) {
        drawTypedText(g, sprites[fontIndex], str, ax, ay, drawFlags);
      } else {
        sprites[fontIndex].drawString(g, str, ax, ay, drawFlags);
      }

      sprites[fontIndex].setColor(savedColor);
    }

    // The clip saved before any scroll clip was set is restored, so later drawing is not confined
    // to this box.
    BaseCanvas.setClip(g, clipX, clipY, clipW, clipH);
  }

  private static void drawTextCentered(String str, int indexId, int idx)
  {
    drawTextStyled(str, indexId, idx, 0, 0, 0, 50);
  }

  static void drawTextStyled(String str, int indexId, int idx, int dx, int dy, int width, int height)
  {
    short text_font = getTableValue(indexId, idx, 7);
    int x_line = getTableValue(indexId, idx, 2);
    int y_line = getTableValue(indexId, idx, 3) + dy;
    short w_line = getTableValue(indexId, idx, 5);
    short h_line = getTableValue(indexId, idx, 6);
    short font_color = getTableValue(indexId, idx, 8);
    short alignH = getTableValue(indexId, idx, 9);
    short alignV = getTableValue(indexId, idx, 10);

    sprites[text_font].setColor(font_color);
    short[] wArray = sprites[text_font].wrapLines(str, w_line);

    if (alignH == 1) {
      x_line += w_line / 2;
    } else if (alignH == 2) {
      x_line += w_line;
    }

    if (alignV == 1) {
      y_line += h_line / 2;
    } else if (alignV == 2) {
      y_line += h_line;
    }

    Layer layer = sprites[text_font];
    Graphics g = BaseCanvas._GC;
    int drawFlags = 0;
    switch (alignV) {
    case 0:
      drawFlags = 16;
      break;
    case 1:
      drawFlags = 2;
      break;
    case 2:
      drawFlags = 32;
      break;
    default:
      break;
    }
    switch (alignH) {
    case 0:
      drawFlags |= 4;
      break;
    case 1:
      drawFlags |= 1;
      break;
    case 2:
      drawFlags |= 8;
      break;
    default:
      break;
    }
    layer.drawWrapped(g, str, wArray, x_line, y_line, width, height, drawFlags);
  }

  /**
   * Phase -1 counts elapsedTicks down from cellB, phase 1 counts up from 0, and phase 0 holds
   * still at cellB.
   */
  private static void setPhase2(int phase)
  {
    switch (phase) {
    case -1:
      menuIndex = -1;
      elapsedTicks = cellB;
      break;
    case 0:
      menuIndex = 0;
      elapsedTicks = cellB;
      break;
    case 1:
      menuIndex = 1;
      elapsedTicks = 0L;
      break;
    default:
      break;
    }
  }

  private static void updatePhase()
  {
    switch (menuIndex) {
    case -1:
      // The action named by exitTimer runs only once the countdown has reached zero, at the start
      // of the next update.
      if (elapsedTicks == 0L) {
        if (exitTimer == 4)
        {
          setScreen(nextScreen);
        } else if (exitTimer == 1)
        {
          setScreen(4);
        } else if (exitTimer == 2)
        {
          // Modes 2 and 3 toggle inGame and then play the incoming transition rather than changing
          // screen.
          inGame = true;
          menuIndex = 1;
        } else if (exitTimer == 3)
        {
          inGame = false;
          menuIndex = 1;
        }
      }
      elapsedTicks -= BaseCanvas.deltaTime;
      if (elapsedTicks < 0L)
        elapsedTicks = 0L;
      break;
    case 1:
      // The incoming transition ends one update after reaching cellB, so the final position is
      // drawn once before the phase goes idle.
      if (elapsedTicks == cellB)
      {
        menuIndex = 0;
      }
      elapsedTicks += BaseCanvas.deltaTime;
      if (elapsedTicks > cellB) {
        elapsedTicks = cellB;
      }
      break;
    default:
      break;
    }
  }

  public static final String getString(int id)
  {
    return BaseCanvas.loadString(id);
  }
}
