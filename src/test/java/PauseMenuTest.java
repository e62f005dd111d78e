import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4 to 6: the pause menu of a level opens the options and the help, and resumes the level. */
public class PauseMenuTest {

    @Test
    public void pauseMenuLeadsToOptionsAndHelpAndBackToTheLevel() throws Exception {
        Phone.toLevel();
        Phone.press(Phone.MENU);
        Phone.waitState(13);
        // support, restart, options: the music toggles there, and back leads to the pause menu
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(11);
        boolean music = ((Boolean) Phone.get("musicOn")).booleanValue();
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.valueOf(!music), Phone.get("musicOn"));
        Phone.press(Phone.BACK);
        Phone.waitState(13);
        // the cursor comes back on the options; the next item is the help
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(16);
        Phone.press(Phone.BACK);
        Phone.waitState(13);
        Phone.press(Phone.BACK);
        Phone.waitState(18);
    }
}
