import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/** Runs the MIDlet in MicroEmulator's Headless phone, in this JVM, and drives its keys. */
final class Phone {

    /** The game's own key codes. */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, MENU = -22, BACK = -21;

    /**
     * Set before the emulator thread starts, so every later call returns at once and the emulator
     * runs only once per JVM.
     */
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        new Thread() {
            public void run() {
                // The system property "rms" chooses the record store, "memory" by default.
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", System.getProperty("rms", "memory"),
                        "--propertiesjad", "GloftSPHO.jad", "GloftSPHO"});
            }
        }.start();
        waitFor("the MIDlet", new Check() {
            public boolean ok() {
                // A state above 0 means the game's screen is running.
                return GameScreen.state > 0;
            }
        });
    }

    /** From the start, the sound question answered and a new game begun, into the intro level. */
    static void toLevel() throws Exception {
        start();
        waitFor("the sound question", new Check() {
            public boolean ok() throws Exception {
                // State 3 with inGame true is the sound question; FIRE answers it.
                return GameScreen.state == 3 && Boolean.TRUE.equals(get("inGame"));
            }
        });
        press(FIRE);
        waitFor("the intro level", new Check() {
            public boolean ok() throws Exception {
                // FIRE is pressed on every poll until the level starts (state 18), so each screen
                // on the way is passed.
                press(FIRE);
                return GameScreen.state == 18;
            }
        });
    }

    /** In a level: the cheat menu's seventh entry completes the level. */
    static void completeLevel() throws Exception {
        cheat(6);
    }

    /** # 1 3 7 9 # unlocks the cheat menu, * opens it; the cursor goes to the item, FIRE runs it. */
    static void cheat(final int item) throws Exception {
        final int[] sequence = {'#', '1', '3', '7', '9', '#'};
        // keys count once a level has faded in
        waitFor("the cheat menu", new Check() {
            public boolean ok() throws Exception {
                // The sequence is typed again on every poll until the unlock shows, since keys
                // typed before the level has faded in are lost.
                if (!Boolean.TRUE.equals(get("cheatUnlocked"))) {
                    for (int i = 0; i < sequence.length; i++) {
                        press(sequence[i]);
                    }
                }
                if (!Boolean.TRUE.equals(get("cheatMenuOpen"))) {
                    press('*');
                }
                return Boolean.TRUE.equals(get("cheatMenuOpen"));
            }
        });
        waitFor("the cheat " + item, new Check() {
            public boolean ok() throws Exception {
                // Scroll plus cursor is the item's index in the whole list: scroll 4 with cursor 2
                // is item 6. DOWN is pressed until they match.
                if (((Integer) get("cheatScroll")).intValue() + ((Integer) get("cheatCursor")).intValue() == item) {
                    return true;
                }
                press(DOWN);
                return false;
            }
        });
        press(FIRE);
    }

    /** From the start, through the intro's level (ended by the cheat menu), to the world map. */
    static void toWorldMap() throws Exception {
        toLevel();
        completeLevel();
        waitState(7);
    }

    /** On the world map: its story read, the left soft key opens the shop; back returns. */
    static void shopAndBack() throws Exception {
        toShop();
        press(BACK);
    }

    /** On the world map: its story read, the left soft key opens the shop. */
    static void toShop() throws Exception {
        waitFor("the shop", new Check() {
            public boolean ok() throws Exception {
                // On the map's first visit a story is on screen (transition set); FIRE reads it
                // before MENU can open the shop.
                press(GameScreen.state == 7 && get("transition") != null ? FIRE : MENU);
                return GameScreen.state == 31;
            }
        });
    }

    /** From the world map, a chapter or the shop: the chosen chapter's level (the shop starts it). */
    static void toChapterLevel() throws Exception {
        waitFor("the chapter's level", new Check() {
            public boolean ok() throws Exception {
                // From the shop, MENU starts the level; from the map or a chapter, FIRE goes on.
                press(GameScreen.state == 31 ? MENU : FIRE);
                return GameScreen.state == 18;
            }
        });
    }

    /**
     * From the world map's first visit: the shop and back, the first chapter (its story read), back
     * to the map, whose menu (right soft key) leads to the main menu.
     */
    static void toMainMenu() throws Exception {
        shopAndBack();
        waitFor("the chapter's story read", new Check() {
            public boolean ok() throws Exception {
                // FIRE goes on pressing while on the map or in a story until hasMap turns true.
                if (GameScreen.state == 7 || get("transition") != null) {
                    press(FIRE);
                }
                return Boolean.TRUE.equals(get("hasMap"));
            }
        });
        waitFor("the map", new Check() {
            public boolean ok() throws Exception {
                if (GameScreen.state == 8) {
                    press(BACK);
                }
                // The map counts only once its transition has finished (phase 0); keys pressed
                // before then are not counted.
                return GameScreen.state == 7 && ((Integer) get("transitionPhase")).intValue() == 0;
            }
        });
        press(BACK);
        waitFor("the map's menu", new Check() {
            public boolean ok() throws Exception {
                // FIRE is pressed only after the menu has slid fully in (slide 0).
                return ((Integer) get("menuSlide")).intValue() == 0;
            }
        });
        press(FIRE);
        waitState(9);
    }

    /** In a level: the pause menu, then its third entry, the options. */
    static void toOptions() throws Exception {
        press(MENU);
        waitState(13);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(11);
    }

    /** In the pause menu, the cursor on RESTART: its question answered yes, the level again. */
    static void restartLevel() throws Exception {
        press(FIRE);
        waitState(26);
        press(UP);
        press(FIRE);
        waitState(18);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Each check waits at most 20 seconds, polled every 100 ms; a check that already holds
        // returns without sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Checks that press keys are also steered by this 100 ms poll.
            Thread.sleep(100);
        }
    }

    static void waitState(final int state) throws Exception {
        waitFor("state " + state, new Check() {
            public boolean ok() {
                return GameScreen.state == state;
            }
        });
    }

    static GameScreen screen() {
        // Only valid while the game's canvas is the current screen; the cast fails on any other.
        return (GameScreen) Display.getDisplay(GloftSPHO.instance).getCurrent();
    }

    /** Presses and releases a key, a few frames apart. */
    static void press(int code) throws Exception {
        GameScreen screen = screen();
        screen.keyPressed(code);
        // Held 150 ms and followed by a 250 ms pause, so the game's frames see both the press and
        // the release.
        Thread.sleep(150);
        screen.keyReleased(code);
        Thread.sleep(250);
    }

    static Object get(String name) throws Exception {
        // Static fields only: the field is read with a null instance.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
