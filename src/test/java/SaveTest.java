import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * The game started twice on one record store on disk. The first run answers the sound
 * question, turns the sound effects off in the options, finishes the intro and is ended by the phone at
 * the world map; the second finds the settings, the game in progress, the chapter and the coins.
 */
public class SaveTest {

    @Test
    public void progressAndSettingsSurviveARestart() throws Exception {
        File home = new File("target/save-home");
        // The folder is cleared first so the first run finds no record store.
        deleteAll(home);
        assertEquals(0, run(home, "first"));
        assertEquals(0, run(home, "second"));
    }

    static int run(File home, String which) throws Exception {
        // Each run gets a fresh JVM, so no static state carries over. Only the file record store
        // under this user.home connects the two runs.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Drms=file",
                "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), "SaveTest", which);
        pb.redirectErrorStream(true);
        // The child's output goes to target/save-first.log or target/save-second.log, since this
        // JVM does not show it.
        pb.redirectOutput(new File(home.getParentFile(), "save-" + which + ".log"));
        return pb.start().waitFor();
    }

    static void deleteAll(File f) {
        File[] children = f.listFiles();
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        f.delete();
    }

    /** One run of the game, in a JVM of its own. */
    public static void main(String[] args) throws Exception {
        try {
            if (args[0].equals("first")) {
                Phone.toLevel();
                Phone.toOptions();
                Phone.press(Phone.DOWN);
                Phone.press(Phone.FIRE);
                Phone.press(Phone.BACK);
                Phone.waitState(13);
                Phone.press(Phone.BACK);
                Phone.waitState(18);
                Phone.completeLevel();
                Phone.waitState(7);
                Phone.set("creditCount", Integer.valueOf(1234));
                // the phone ends the MIDlet, which saves the game
                GloftSPHO.instance.destroyApp(true);
            } else {
                Phone.start();
                Phone.waitState(3);
                Thread.sleep(1000);
                assertEquals(Boolean.FALSE, Phone.get("inGame"));
                assertEquals(Boolean.TRUE, Phone.get("musicOn"));
                assertEquals(Boolean.FALSE, Phone.get("soundFxOn"));
                assertEquals(1, ((Integer) Phone.get("unlockedCount")).intValue());
                assertEquals(1234, ((Integer) Phone.get("creditCount")).intValue());
                Phone.waitFor("the world map", new Phone.Check() {
                    public boolean ok() throws Exception {
                        Phone.press(Phone.FIRE);
                        return GameScreen.state == 7;
                    }
                });
            }
            // The exit code is the only result the parent sees. A failed assertion is an Error, so
            // it is caught below and gives 1.
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }
}
