import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 3, 7 and 12: the player moves; the cheat menu ends the level, and the game goes on to the world map. */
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
        // the level's end (state 20) marks the game in progress and hands on, through the
        // loading, to the world map
        Phone.waitState(7);
        assertEquals(Boolean.TRUE, Phone.get("active"));
    }
}
