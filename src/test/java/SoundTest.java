import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * Job 11: with music and sound on, the level's music and the options' cursor reach
 * PlaybackThread's player; with both off in the options, neither the cursor nor the restarted
 * level's music does.
 */
public class SoundTest {

    /** The sounds PlaybackThread has been asked for, seen every millisecond. */
    static final Vector requested = new Vector();

    @Test
    public void levelMusicAndEffectsFollowTheOptions() throws Exception {
        final Field index = PlaybackThread.class.getDeclaredField("soundIndex");
        index.setAccessible(true);
        Thread watch = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Integer i = Integer.valueOf(index.getInt(null));
                        if (i.intValue() >= 0 && (requested.isEmpty() || !requested.lastElement().equals(i))) {
                            requested.addElement(i);
                        }
                        Thread.sleep(1);
                    }
                } catch (Exception e) {
                }
            }
        };
        watch.setDaemon(true);
        watch.start();
        Phone.toLevel();
        assertEquals(Boolean.TRUE, Phone.get("musicOn"));
        assertEquals(Boolean.TRUE, Phone.get("soundFxOn"));
        final Integer music = (Integer) Phone.get("fadeTimer");
        Phone.waitFor("the level's music", new Phone.Check() {
            public boolean ok() {
                return requested.contains(music) && GameScreen.menuPlayer != null;
            }
        });
        // in the options the cursor sounds; sound off, then music off, which stops the player
        Phone.toOptions();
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
                return ((Integer) Phone.get("forcedRedrawFrames")).intValue() < 1;
            }
        });
        assertTrue(requested.toString(), requested.isEmpty());
        assertNull(GameScreen.menuPlayer);
    }
}
