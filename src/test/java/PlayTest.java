import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 3 and 7: the player moves; the cheat menu ends the intro's level; the world map, after its
 * first visit to the shop, leads to the chapter and its first level. There an enemy that reaches
 * the player ends the level unrated; played again, the health pickup raises the player's health,
 * his shots kill the enemies, and the level's own end (all enemies down) rates it and opens the
 * chapter's next level.
 */
public class PlayTest {

    static int health() {
        return GameScreen.player.attrs[4];
    }

    @Test
    public void playerMovesFightsAndTheLevelEndsByItsOwnRule() throws Exception {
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
        Phone.shopAndBack();
        Phone.waitState(7);
        Phone.toChapterLevel();
        assertEquals(0, GameScreen.difficulty);
        byte[] results = (byte[]) Phone.get("cellState");
        byte[] unlocked = (byte[]) Phone.get("levelUnlocked");
        // left alone, the enemies reach the player, whose one hit point goes: the level ends unrated
        Phone.waitFor("the player down", new Phone.Check() {
            public boolean ok() {
                return health() <= 0;
            }
        });
        Phone.waitState(22);
        assertEquals(0, results[0]);
        assertEquals(0, unlocked[7]);
        Phone.press(Phone.BACK);
        Phone.waitState(7);
        Phone.toChapterLevel();
        Phone.screen().keyPressed(Phone.LEFT);
        Thread.sleep(300);
        Phone.screen().keyReleased(Phone.LEFT);
        assertTrue(health() > 1);
        Phone.screen().keyPressed(Phone.FIRE);
        Phone.waitFor("the enemies down", new Phone.Check() {
            public boolean ok() {
                return GameScreen.state != 18;
            }
        });
        Phone.screen().keyReleased(Phone.FIRE);
        Phone.waitState(22);
        assertTrue(results[0] > 0);
        assertEquals(1, unlocked[7]);
    }
}
