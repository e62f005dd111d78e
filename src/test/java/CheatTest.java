import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 12: the cheat menu's entries that act on the game: more coins and cash, every chapter open,
 * and in a level, all enemies killed, which ends it by its own rule.
 */
public class CheatTest {

    static int field(String name) throws Exception {
        return ((Integer) Phone.get(name)).intValue();
    }

    @Test
    public void cheatsAddMoneyOpenTheChaptersAndKillTheEnemies() throws Exception {
        Phone.toWorldMap();
        int coins = field("creditCount");
        Phone.cheat(2);
        assertEquals(coins + 999999, field("creditCount"));
        Phone.cheat(5);
        assertEquals(6, field("unlockedCount"));
        Phone.shopAndBack();
        Phone.waitState(7);
        assertEquals(6, field("unlockedCount"));
        Phone.toChapterLevel();
        Phone.cheat(4);
        Phone.waitState(22);
        assertTrue(((byte[]) Phone.get("cellState"))[0] > 0);
    }
}
