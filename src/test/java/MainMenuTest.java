import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's entries, and its new game, asked first, resets progress to the intro. */
public class MainMenuTest {

    @Test
    public void mainMenuOpensOptionsAndNewGameResetsProgress() throws Exception {
        Phone.toWorldMap();
        assertEquals(Boolean.TRUE, Phone.get("active"));
        Phone.toMainMenu();
        int[] items = (int[]) Phone.get("listEntries");
        // Only the first four entries are checked.
        assertArrayEquals(new int[] {31, 88, 90, 94}, new int[] {items[0], items[1], items[2], items[3]});
        // OPTIONS, and back
        Phone.press(Phone.FIRE);
        Phone.waitState(11);
        Phone.press(Phone.BACK);
        Phone.waitState(9);
        // NEW GAME asks; "no" is the first answer, up turns it to "yes"
        Phone.set("creditCount", Integer.valueOf(7));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // inGame true with event 97 is the new-game question on screen.
        assertEquals(Boolean.TRUE, Phone.get("inGame"));
        assertEquals(97, ((Integer) Phone.get("eventCode")).intValue());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the reset", new Phone.Check() {
            public boolean ok() throws Exception {
                // Event -1 means the question is answered and gone.
                return ((Integer) Phone.get("eventCode")).intValue() == -1;
            }
        });
        assertEquals(3500, ((Integer) Phone.get("creditCount")).intValue());
        assertEquals(Boolean.FALSE, Phone.get("active"));
        // the map's first visit, with its story, comes again
        assertEquals(Boolean.FALSE, Phone.get("hasMap"));
        // its message closes to the title, whose key starts the intro again
        Phone.press(Phone.MENU);
        Phone.waitState(3);
        Phone.waitFor("the intro", new Phone.Check() {
            public boolean ok() throws Exception {
                Phone.press(Phone.FIRE);
                return GameScreen.state == 4;
            }
        });
        // The intro level plays at difficulty 14.
        assertEquals(14, GameScreen.difficulty);
    }
}
