import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The pause menu of a level opens the options and the help, resumes the level, restarts
 * it (a chapter level too, which plays again) and exits the game, each of the last two once it is
 * confirmed.
 */
public class PauseMenuTest {

    @Test
    public void pauseMenuLeadsToOptionsHelpRestartAndExit() throws Exception {
        Phone.toLevel();
        // support, restart, options: the music toggles there, and back leads to the pause menu
        Phone.toOptions();
        // Read before FIRE, so the check holds whichever way the music started.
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
        // restart asks first; "yes" reloads the level with its HUD tables
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.restartLevel();
        // Entry 9 of cellData must be filled again after the reload.
        assertNotNull(((short[][][]) Phone.get("cellData"))[9]);
        // in a chapter level, a restart plays it again: the player moves to the health pickup
        Phone.completeLevel();
        Phone.waitState(7);
        Phone.shopAndBack();
        Phone.waitState(7);
        Phone.toChapterLevel();
        Phone.press(Phone.MENU);
        Phone.waitState(13);
        // In the freshly opened pause menu, one DOWN reaches RESTART.
        Phone.press(Phone.DOWN);
        Phone.restartLevel();
        int x = GameScreen.player.posX;
        Phone.screen().keyPressed(Phone.LEFT);
        // Walking left for 400 ms brings the player to the health pickup.
        Thread.sleep(400);
        Phone.screen().keyReleased(Phone.LEFT);
        assertTrue(GameScreen.player.posX < x);
        // Health above 1 shows the pickup was taken.
        assertTrue(GameScreen.player.attrs[4] > 1);
        // exit asks; "no" stays in the pause menu, "yes" saves and ends the MIDlet
        Phone.press(Phone.MENU);
        Phone.waitState(13);
        // One UP from the first entry wraps to EXIT.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("inGame"));
        assertEquals(2070, ((Integer) Phone.get("eventCode")).intValue());
        // The first answer is "no": the question closes and the pause menu stays.
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get("inGame"));
        assertEquals(13, GameScreen.state);
        // Asked again; DOWN turns the answer to "yes".
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the end", new Phone.Check() {
            public boolean ok() {
                return !BaseCanvas.running;
            }
        });
        // Ending the MIDlet must leave the save record written.
        assertNotNull(BaseCanvas.loadRecord("SpaceHorror"));
    }
}
