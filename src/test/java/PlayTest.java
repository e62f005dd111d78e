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
        // # 1 3 7 9 # unlocks the cheat menu, * opens it; its seventh entry completes the level
        int[] sequence = {'#', '1', '3', '7', '9', '#', '*'};
        for (int i = 0; i < sequence.length; i++) {
            Phone.press(sequence[i]);
        }
        assertEquals(Boolean.TRUE, Phone.get("cheatMenuOpen"));
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // the level's end (state 20) marks the game in progress and hands on, through the
        // loading, to the world map
        Phone.waitState(7);
        assertEquals(Boolean.TRUE, Phone.get("active"));
    }
}
