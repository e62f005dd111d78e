import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * With music and sound on, the level's music, About's track (asked for once while it
 * plays) and the options' cursor reach PlaybackThread's player; with both off in the options,
 * neither the cursor nor the restarted level's music does.
 */
public class SoundTest {

    /** The sounds PlaybackThread has been asked for, each request once, seen every millisecond. */
    static final Vector requested = new Vector();

    /**
     * Integers are compared with equals, by value, not by identity.
     */
    static int count(Integer sound) {
        int n = 0;
        for (int i = 0; i < requested.size(); i++) {
            if (requested.elementAt(i).equals(sound)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void levelMusicAndEffectsFollowTheOptions() throws Exception {
        // soundIndex is a private static field, so it is read through reflection with a null
        // instance.
        final Field index = PlaybackThread.class.getDeclaredField("soundIndex");
        index.setAccessible(true);
        Thread watch = new Thread() {
            public void run() {
                try {
                    int last = -1;
                    while (true) {
                        int i = index.getInt(null);
                        // A sound is recorded only when the index changes to a value of 0 or more.
                        // A sound held in the index therefore counts once. A repeat with no other
                        // value between the two requests, or a change shorter than the 1 ms poll,
                        // is not seen.
                        if (i >= 0 && i != last) {
                            requested.addElement(Integer.valueOf(i));
                        }
                        last = i;
                        Thread.sleep(1);
                    }
                } catch (Exception e) {
                }
            }
        };
        // The thread is a daemon so its endless loop does not keep the JVM running. Any exception
        // ends it silently.
        watch.setDaemon(true);
        watch.start();
        Phone.toLevel();
        assertEquals(Boolean.TRUE, Phone.get("musicOn"));
        assertEquals(Boolean.TRUE, Phone.get("soundFxOn"));
        // The value of fadeTimer is taken as the level's track number and looked for among the
        // requests.
        final Integer music = (Integer) Phone.get("fadeTimer");
        Phone.waitFor("the level's music", new Phone.Check() {
            public boolean ok() {
                return requested.contains(music) && GameScreen.menuPlayer != null;
            }
        });
        // in the options the cursor sounds; sound off, then music off, which stops the player
        Phone.toOptions();
        // The list is cleared after entering the options, so only the cursor's sounds are checked.
        requested.removeAllElements();
        Phone.press(Phone.DOWN);
        assertTrue(requested.contains(Integer.valueOf(26)));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get("musicOn"));
        assertEquals(Boolean.FALSE, Phone.get("soundFxOn"));
        assertNull(GameScreen.menuPlayer);
        Phone.press(Phone.BACK);
        Phone.waitState(13);
        requested.removeAllElements();
        // the cursor and the restarted level are silent
        Phone.press(Phone.UP);
        Phone.restartLevel();
        Phone.waitFor("the level's start", new Phone.Check() {
            public boolean ok() throws Exception {
                // forcedRedrawFrames dropping below 1 is taken as the level having started.
                return ((Integer) Phone.get("forcedRedrawFrames")).intValue() < 1;
            }
        });
        assertTrue(requested.toString(), requested.isEmpty());
        assertNull(GameScreen.menuPlayer);
        // music on again: the restarted level keeps its own track playing; About asks for its track
        // once, and it plays on
        Phone.toOptions();
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("musicOn"));
        Phone.press(Phone.BACK);
        Phone.waitState(13);
        Phone.press(Phone.UP);
        requested.removeAllElements();
        Phone.restartLevel();
        Phone.waitFor("the level's start", new Phone.Check() {
            public boolean ok() throws Exception {
                return ((Integer) Phone.get("forcedRedrawFrames")).intValue() < 1;
            }
        });
        assertEquals(music, Phone.get("fadeTimer"));
        assertFalse(requested.toString(), requested.contains(Integer.valueOf(30)));
        Phone.completeLevel();
        Phone.waitState(7);
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(19);
        requested.removeAllElements();
        // About plays for two seconds. A second request for track 1 in that time would mean it was
        // asked for again while playing.
        Thread.sleep(2000);
        assertTrue(requested.toString(), count(Integer.valueOf(1)) <= 1);
    }
}
