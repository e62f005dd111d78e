/**
 * Runs a text box over string indices first to last inclusive. start wraps the first string,
 * derives the delay and base position, and sets ready. update is called each frame: it slides the
 * box in by 8, reveals text in steps of 3 and moves through the indices. It then slides the box
 * out and raises GameScreen close flags, while draw only positions and paints. The text cache and
 * both animations are static and shared by all instances.
 */
final class Dialogue {

    private Layer source;
    private int delay;
    private int elapsed;
    private int offset;
    private boolean active;
    private int yOffset;
    private int targetIndex,  cursor,  index;
    private  short  widths[];
    private  boolean ready;
    private  int baseY;
    private boolean canAdvance;
    private  int lineWidth;
    private static Animation currentLayer,  textLayer;
    private static int cachedIndex = -1;
    private static String cachedText = " ";

    public Dialogue() {
        source = null;
        delay = 0;
        elapsed = 0;
        offset = 0;
        active = false;
        yOffset = 0;
        widths = null;
        ready = false;
        canAdvance = true;
    }

    final void start(Layer font, int first, int last, int action) {
        reset();
        source = font;

        cursor = first;
        index = first;
        targetIndex = last;

        // Codes above 1000 hold the delay plus 1000 and put the box at baseY 220, so 1040 gives
        // delay 40 at 220 and 40 gives delay 40 at 0. Zero or less means no delay, and pages
        // advance on a key press.
        if (action <= 0) {
            delay = 0;
        } else if (action > 1000) {
            delay = action - 1000;
        } else {
            delay = action;
        }

        elapsed = 0;
        offset = 0;
        active = true;
        canAdvance = true;
        lineWidth = GameScreen.getTableValue(10, 5, 5);
        // Starts hidden at -50; update adds 8 per frame and clamps at 0, so sliding in takes 7
        // frames.
        yOffset = -50;

        if (action <= 1000) {
            baseY = 0;
        } else {
            baseY = 220;
        }

        textLayer = GameScreen.buildRootNode();

        // A leading '#' is followed by a one-character style command
        String msg = getText();
        // Stripping the two marker characters keeps them out of the wrapped widths; draw and
        // update re-read the raw cached string and strip it again.
        if (msg.charAt(0) == '#') {
            handleCommand(msg.charAt(1));
            msg = msg.substring(2, msg.length());
        }

        widths = source.wrapText(msg, lineWidth);

        currentLayer = null;
        Animation anim = GameScreen.buildNode(10, 0, false);
        currentLayer = anim;
        anim.setPosition(anim.x, currentLayer.y + baseY);

        Dialogue dlg = this;
        GameScreen.ended = true;

        // With no delay the box waits for input, so the current dialog is paused here; update
        // resumes it on close if delay is still 0.
        if ((dlg.canAdvance = true) && delay == 0 && GameScreen.currentDialog != null) {
            GameScreen.currentDialog.pause();
        }

        // Splits the delay over reveal steps of 3: with delay 40 and widths[0] of 10 the divisor
        // is (10-1)/3+1 = 4, giving 10 frames per step.
        if (delay > 0) {
            short w = widths[0] > 0 ? widths[0] : (short) 1;
            delay /= (w - 1) / 3 + 1;
        }
        ready = true;
    }

    private static void handleCommand(int c) {
        switch (c) {
            case '0':
                textLayer.setAnimation(4);
                return;
            case '1':
                textLayer.setAnimation(21);
                return;
        }
    }

    final void reset() {
        source = null;
        widths = null;
        ready = false;
        GameScreen.bannerTimer = 6;
    }

    static void releaseLayers() {
        currentLayer = null;
        textLayer = null;
    }

    /**
     * The cache is static and keyed only by index, so a string is fetched again only after any
     * instance asks for another index.
     */
    private String getText() {
        if (cachedIndex != index) {
            cachedIndex = index;
            cachedText = GameScreen.getString(index);
        }
        return cachedText;
    }

    final boolean isWaiting() {
        return canAdvance;
    }

    final boolean isActive() {
        return active;
    }

    final boolean isLoaded() {
        return ready;
    }

    final boolean hasNoDelay() {
        if (delay <= 0) {
            return true;
        }
        return false;
    }

    private boolean checkDone() {
        GameScreen.clearTopBar = true;
        GameScreen.bannerTimer = 3;
        if (this == null) {
            return true;
        }
        return false;
    }

    void stop() {
        active = false;
        GameScreen.clearTopBar = true;
        GameScreen.bannerTimer = 3;
    }

    final void draw() {
        if (!ready) {
            return;
        }

        // The top box adds yOffset and the bottom box (baseY 220) subtracts it, so at -50 one sits
        // 50 higher and the other 50 lower than at rest.
        textLayer.setPosition(textLayer.x, (baseY == 0 ? yOffset : -yOffset) + baseY + GameScreen.getTableValue(10, 3, 3));

        if (yOffset < 0) {
            GameScreen.clearTopBar = true;
            GameScreen.bannerTimer = 1;
            GameScreen.dialogSliding = true;
            return;
        }

        GameScreen.paintElement(10, 1, 0, baseY);
        textLayer.paint();

        String s = getText();
        if (s.charAt(0) == '#') {
            handleCommand(s.charAt(1));
            s = s.substring(2, s.length());
        }

        GameScreen.drawTextStyled("\\0" + s, 10, 5, 0, baseY, offset, 3);

        if (delay <= 0 && canAdvance) {
            GameScreen.paintElement(10, 2, 0, baseY);
        }

        if (!canAdvance) {
            GameScreen.drawSprite(10, 4, 0, baseY, -1, -1);
        }
    }

    final void update() {
        if (!ready) {
            return;
        }

        // On an active box with canAdvance false the frame does nothing, slide included.
        if (!canAdvance && active) {
            return;
        }

        GameScreen.advanceFrame(10);

        if (!currentLayer.isFinished()) {
            currentLayer.update(BaseCanvas.frameTime);
        }

        textLayer.update(BaseCanvas.frameTime);

        if (active && yOffset < 0) {
            yOffset += 8;
            if (yOffset >= 0) {
                yOffset = 0;
            }
            return;
        }

        // Closing slides up 8 per frame until yOffset is -50 or lower, then clears the box and
        // sets the closing flags.
        if (!active) {
            if (yOffset > -50) {
                yOffset -= 8;
                return;
            } else {
                if (!checkDone()) {
                    reset();
                    GameScreen.dialogClosed = true;
                    GameScreen.ended = false;
                    GameScreen.redrawNeeded = true;
                    GameScreen.quitRequested = true;

                    GameScreen.dialogClosed = true;
                    if (delay == 0 && GameScreen.currentDialog != null) {
                        GameScreen.currentDialog.resume();
                    }
                }
                return;
            }
        }

        if (++elapsed > delay) {
            elapsed = delay;
        }

        // Continues only when a timed box has waited its full delay, or a key-driven box sees mask
        // 0x4020 pressed; a timed box ignores the key here.
        if ((delay <= 0 || elapsed != delay) && (delay > 0 || !GameScreen.isPressed(0x4020))) {
            return;
        }

        if (GameScreen.isPressed(0x4020)) {
            GameScreen.playSound(25);
        }

        String msg = getText();
        if (msg.charAt(0) == '#') {
            msg = msg.substring(2, msg.length());
        }

        if (cachedIndex != index) {
            widths = source.wrapText(msg, lineWidth);
        }

        // With widths[0] of 10, offset goes 0, 3, 6, 9; then 9+3 is not below 10 and the next
        // string is taken.
        if (offset + 3 < widths[0]) {
            offset += 3;
            elapsed = 0;
            return;
        }

        // Moves to the next string, resets offset and timer, and rewraps it without its marker;
        // draw applies its command.
        if (index < targetIndex && cursor < targetIndex) {
            if (cursor < index) {
                cursor = index;
            }
            cursor++;
            index++;
            offset = 0;
            elapsed = 0;
            widths = source.wrapText(getText().charAt(0) == '#' ? getText().substring(2, getText().length()) : getText(), lineWidth);
            return;
        }

        // After the last string, stop clears active so the following updates slide the box out.
        if (checkDone()) {
            stop();
            GameScreen.transition.reset();
        } else {
            stop();
        }
    }
}
