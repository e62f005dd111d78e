import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The player moves, a quick second press of a direction dashes, and the intro ends by its
 * own script when he walks into its area; the world map, after its first visit to the shop, leads
 * to the chapter and its first level. There an enemy that reaches the player ends the level
 * unrated, its results counted to their end; played again from the shop, the health pickup raises
 * the player's health, his shots kill the enemies, and the level's own end rates it by its goal
 * (enemies defeated) on its own cell, which it marks seen. The results lead to the shop, which
 * starts the chapter's next level, where the ammo pickup raises the weapon's reserve. A lost
 * level's shop returns to it; the third level asks for the extra it needs, which the shop sells
 * before it starts the level.
 */
public class PlayTest {

    static int health() {
        return GameScreen.player.attrs[4];
    }

    /** Whether the player dashes (state 5) within the time given. */
    private static boolean dashes(int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // State 5 is the dash; it is polled every 5 ms, since it can be short.
            if (GameScreen.player.state == 5) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    private static void tapRight() throws Exception {
        Phone.screen().keyPressed(Phone.RIGHT);
        // Released after 80 ms, a single tap.
        Thread.sleep(80);
        Phone.screen().keyReleased(Phone.RIGHT);
    }

    private static void toShopFromResults() throws Exception {
        Phone.waitFor("the results counted, the shop", new Phone.Check() {
            public boolean ok() throws Exception {
                if (GameScreen.state == 22 && Boolean.TRUE.equals(Phone.get("reachedTarget"))) {
                    Phone.press(Phone.MENU);
                }
                return GameScreen.state == 31;
            }
        });
    }

    private static void startFromResults() throws Exception {
        toShopFromResults();
        Phone.toChapterLevel();
    }

    @Test
    public void playerMovesFightsAndTheLevelEndsByItsOwnRule() throws Exception {
        Phone.toLevel();
        int x = GameScreen.player.posX;
        // a single press walks; a second press of the same key soon after dashes
        Thread.sleep(1000);
        tapRight();
        // A single tap followed by a full second must not dash.
        assertFalse(dashes(1000));
        // Tap, release, and press again within 80 ms: the quick second press dashes.
        tapRight();
        Thread.sleep(80);
        Phone.screen().keyPressed(Phone.RIGHT);
        assertTrue(dashes(1000));
        // the HUD is drawn without a weapon: the level's opening banner has run out
        assertEquals(0, GameScreen.bannerTimer);
        Phone.screen().keyPressed(Phone.RIGHT);
        Phone.waitFor("the intro's end", new Phone.Check() {
            public boolean ok() {
                return GameScreen.state != 18;
            }
        });
        Phone.screen().keyReleased(Phone.RIGHT);
        // The player may already be gone once the level has ended.
        assertTrue(GameScreen.player == null || GameScreen.player.posX > x);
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
        boolean[] seen = (boolean[]) Phone.get("cellRevealed");
        // left alone, the enemies reach the player, whose one hit point goes: the level ends unrated
        Phone.waitFor("the player down", new Phone.Check() {
            public boolean ok() {
                // The one hit point is lost, so health drops to 0 or below.
                return health() <= 0;
            }
        });
        Phone.waitState(22);
        // nothing achieved: the count runs to its end on the first thresholds, none passed
        Phone.waitFor("the results counted", new Phone.Check() {
            public boolean ok() throws Exception {
                // atTarget marks the results count run to its end.
                return Boolean.TRUE.equals(Phone.get("atTarget"));
            }
        });
        assertEquals(0, results[0]);
        // Entry 7 stays 0: the next level does not open.
        assertEquals(0, unlocked[7]);
        // no next level open: the shop's BACK returns to the chapter on the level just played
        toShopFromResults();
        Phone.press(Phone.BACK);
        // BACK from the shop keeps the level just played (difficulty 0).
        assertEquals(0, GameScreen.difficulty);
        Phone.waitState(8);
        assertEquals(0, ((Integer) Phone.get("currentLevelType")).intValue());
        Phone.toChapterLevel();
        Phone.screen().keyPressed(Phone.LEFT);
        // Walking left for 300 ms reaches the health pickup.
        Thread.sleep(300);
        Phone.screen().keyReleased(Phone.LEFT);
        assertTrue(health() > 1);
        int coins = ((Integer) Phone.get("creditCount")).intValue();
        // FIRE is held until the level ends.
        Phone.screen().keyPressed(Phone.FIRE);
        Phone.waitFor("the enemies down", new Phone.Check() {
            public boolean ok() {
                return GameScreen.state != 18;
            }
        });
        Phone.screen().keyReleased(Phone.FIRE);
        Phone.waitState(22);
        // the goal of the first level's cell: the two enemies defeated, three stars of five
        assertEquals(421, ((int[]) Phone.get("getMapItem"))[0]);
        assertEquals(2, ((int[]) Phone.get("mapRowIndex"))[6]);
        assertEquals(3, results[0]);
        assertTrue(seen[0]);
        // Winning opens entry 7, the next level.
        assertEquals(1, unlocked[7]);
        assertTrue(((Integer) Phone.get("creditCount")).intValue() > coins);
        startFromResults();
        // The shop starts the next level, difficulty 1.
        assertEquals(1, GameScreen.difficulty);
        int reserve = GameScreen.player.slotCapacity();
        Phone.screen().keyPressed(Phone.RIGHT);
        Thread.sleep(300);
        // Walking right for 300 ms reaches the ammo pickup.
        Phone.screen().keyReleased(Phone.RIGHT);
        assertTrue(GameScreen.player.slotCapacity() > reserve);
        // the third level needs extra 1: asked on the chapter page, YES opens the shop on it, which
        // starts the level once it is bought
        Phone.completeLevel();
        Phone.waitState(22);
        toShopFromResults();
        Phone.press(Phone.BACK);
        Phone.waitState(8);
        Phone.waitFor("the third level", new Phone.Check() {
            public boolean ok() throws Exception {
                // From index 1, LEFT moves on to 2; from any other index DOWN steps on.
                Phone.press(((Integer) Phone.get("cursorIndex")).intValue() == 1 ? Phone.LEFT : Phone.DOWN);
                return ((Integer) Phone.get("cursorIndex")).intValue() == 2;
            }
        });
        Phone.press(Phone.FIRE);
        // Event 308 is the question for the level's missing item.
        assertEquals(308, ((Integer) Phone.get("eventCode")).intValue());
        Phone.press(Phone.FIRE);
        Phone.waitState(31);
        // The shop opens with its cursor on extra 1.
        assertEquals(1, ((Integer) Phone.get("cursorMenu")).intValue());
        Phone.press(Phone.MENU);
        Thread.sleep(500);
        // After MENU buys the extra, the shop stays open until FIRE.
        assertEquals(31, GameScreen.state);
        Phone.press(Phone.FIRE);
        assertEquals(0, ((Byte) Phone.get("activeLevel")).intValue());
        Phone.toChapterLevel();
        // the third level's type
        assertEquals(7, ((Integer) Phone.get("currentLevelType")).intValue());
        // an enemy right above the player and facing up, set fleeing while the game is paused,
        // steps straight up
        Phone.press(Phone.MENU);
        Phone.waitState(13);
        Actor enemy = null;
        for (int i = 0; enemy == null; i++) {
            // Takes the first actor of type 1; the level must contain one, as the loop has no
            // other way to stop.
            if (GameScreen.sortedActors[i].type == 1) {
                enemy = GameScreen.sortedActors[i];
            }
        }
        final Actor fleeing = enemy;
        // 10240 straight above the player in position units.
        final int ex = GameScreen.player.posX, ey = GameScreen.player.posY - 10240;
        fleeing.posX = ex;
        fleeing.posY = ey;
        fleeing.setAction(66);
        // Zeroed so that nothing but the action itself moves the enemy sideways.
        fleeing.offsetX = fleeing.dirY = fleeing.attrs[7] = 0;
        // BACK resumes the level from the pause menu.
        Phone.screen().keyPressed(Phone.BACK);
        Phone.waitFor("the enemy's step", new Phone.Check() {
            public boolean ok() {
                // Waits for any move; the asserts below then require x unchanged and y smaller.
                return fleeing.posX != ex || fleeing.posY != ey;
            }
        });
        Phone.screen().keyReleased(Phone.BACK);
        assertEquals(ex, fleeing.posX);
        assertTrue(fleeing.posY < ey);
    }
}
