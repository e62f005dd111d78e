import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/** Runs the MIDlet in MicroEmulator's Headless phone, in this JVM, and drives its keys. */
final class Phone {

    /** The game's own key codes. */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, MENU = -22, BACK = -21;

    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                        "--propertiesjad", "GloftSPHO.jad", "GloftSPHO"});
            }
        }.start();
        waitFor("the MIDlet", new Check() {
            public boolean ok() {
                return GameScreen.state > 0;
            }
        });
    }

    /** From the start, the sound question answered and a new game begun, into the intro level. */
    static void toLevel() throws Exception {
        start();
        waitFor("the sound question", new Check() {
            public boolean ok() throws Exception {
                return GameScreen.state == 3 && Boolean.TRUE.equals(get("inGame"));
            }
        });
        press(FIRE);
        waitFor("the intro level", new Check() {
            public boolean ok() throws Exception {
                press(FIRE);
                return GameScreen.state == 18;
            }
        });
    }

    /** In a level: # 1 3 7 9 # unlocks the cheat menu, * opens it; its seventh entry completes the level. */
    static void completeLevel() throws Exception {
        int[] sequence = {'#', '1', '3', '7', '9', '#', '*'};
        for (int i = 0; i < sequence.length; i++) {
            press(sequence[i]);
        }
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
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
        return (GameScreen) Display.getDisplay(GloftSPHO.instance).getCurrent();
    }

    /** Presses and releases a key, a few frames apart. */
    static void press(int code) throws Exception {
        screen().keyPressed(code);
        Thread.sleep(150);
        screen().keyReleased(code);
        Thread.sleep(250);
    }

    static Object get(String name) throws Exception {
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
