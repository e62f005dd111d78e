import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 3, 7 and 12: the player moves; the cheat menu ends the intro's level; the world map, after
 * its first visit to the shop, leads to the chapter and its first level.
 */
public class PlayTest {

    @Test
    public void playerMovesAndTheEndOfTheIntroLeadsToTheWorldMap() throws Exception {
        Phone.toLevel();
        int x = GameScreen.player.posX;
        Phone.screen().keyPressed(Phone.RIGHT);
        Thread.sleep(600);
        Phone.screen().keyReleased(Phone.RIGHT);
        assertTrue(GameScreen.player.posX > x);
        Phone.completeLevel();
        // the level's end (state 20) marks the intro done and hands on, through the loading, to
        // the world map, whose first chapter is then open
        Phone.waitState(7);
        assertEquals(Boolean.TRUE, Phone.get("soundPromptDone"));
        assertEquals(1, ((Integer) Phone.get("unlockedCount")).intValue());
        Phone.waitFor("the shop", new Phone.Check() {
            public boolean ok() throws Exception {
                Phone.press(Phone.get("transition") != null ? Phone.FIRE : Phone.MENU);
                return GameScreen.state == 31;
            }
        });
        Phone.press(Phone.BACK);
        Phone.waitState(7);
        Phone.waitFor("the chapter's level", new Phone.Check() {
            public boolean ok() throws Exception {
                Phone.press(Phone.FIRE);
                return GameScreen.state == 18;
            }
        });
        assertEquals(0, GameScreen.difficulty);
    }
}
