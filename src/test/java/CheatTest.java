import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The cheat menu's entries that act on the game: more coins and cash, every chapter and
 * level open, the map drawn with Show Rect on, and in a level, all enemies killed, which ends it by
 * its own rule; "Level Failed" ends it with nothing measured, so without a star, and "Level
 * Complete" with the top rating.
 */
public class CheatTest {

    static int field(String name) throws Exception {
        return ((Integer) Phone.get(name)).intValue();
    }

    static int[] frame() throws Exception {
        Field f = BaseCanvas.class.getDeclaredField("buffer");
        f.setAccessible(true);
        // One int per pixel, 176 wide and 204 high; getRGB reads with a row stride of 176.
        int[] rgb = new int[176 * 204];
        ((Image) f.get(null)).getRGB(rgb, 0, 176, 0, 0, 176, 204);
        return rgb;
    }

    @Test
    public void cheatsAddMoneyOpenTheChaptersAndEndTheLevel() throws Exception {
        Phone.toWorldMap();
        int coins = field("creditCount");
        // Cheat 2 adds exactly 999999 coins to whatever the count was.
        Phone.cheat(2);
        assertEquals(coins + 999999, field("creditCount"));
        Phone.cheat(5);
        assertEquals(6, field("unlockedCount"));
        Phone.shopAndBack();
        Phone.waitState(7);
        // The opened count must survive a visit to the shop.
        assertEquals(6, field("unlockedCount"));
        Phone.toChapterLevel();
        // This array is read again after the cheats, so the checks rely on the game writing into
        // this same array.
        byte[] results = (byte[]) Phone.get("cellState");
        Phone.cheat(7);
        Phone.cheat(4);
        Phone.waitState(22);
        assertTrue(results[0] > 0);
        // the second chapter's first level (cell 77) opens without paying cash
        Phone.press(Phone.BACK);
        // Each poll presses the key that leaves the current screen: MENU on the results, BACK in
        // the shop (31) or the chapter (8).
        Phone.waitFor("the map", new Phone.Check() {
            public boolean ok() throws Exception {
                if (GameScreen.state == 22) {
                    Phone.press(Phone.MENU);
                } else if (GameScreen.state == 31 || GameScreen.state == 8) {
                    Phone.press(Phone.BACK);
                }
                return GameScreen.state == 7;
            }
        });
        // Show Rect on, the map still draws: its cursor moves on the screen
        int[] before = frame();
        Phone.press(Phone.RIGHT);
        // Compared with the frame from before RIGHT, so a map that stops drawing fails here.
        assertFalse(java.util.Arrays.equals(before, frame()));
        int cash = field("medkitCount");
        Phone.toChapterLevel();
        // With every chapter open, FIRE from the map lands on chapter 8.
        assertEquals(8, field("currentChapter"));
        assertEquals(cash, field("medkitCount"));
        // started at FIRE, with no question on the level's items
        assertTrue(field("eventCode") != 308);
        Phone.cheat(11);
        Phone.waitState(22);
        // Cheat 11 fails the level, so cell 77 keeps 0.
        assertEquals(0, results[77]);
        // the results, the shop, its BACK to the chapter, the same level again
        Phone.waitFor("the chapter", new Phone.Check() {
            public boolean ok() throws Exception {
                Phone.press(GameScreen.state == 22 ? Phone.MENU : Phone.BACK);
                return GameScreen.state == 8;
            }
        });
        Phone.toChapterLevel();
        Phone.cheat(6);
        Phone.waitState(22);
        // Cheat 6 completes the level with the top rating, 5.
        assertEquals(5, results[77]);
    }
}
