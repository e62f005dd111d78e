import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A pack chosen in the shop's buy tab is sent to the billing server, whose stand-in answers
 * unpaid; the player may leave to pay or enter a code, which is refused; paid (the test's switch on
 * the stand-in), the pack is credited. After a refused code and leaving, the buy tab leads back to
 * the code entry, which sends the pack chosen, the one credited.
 */
public class PurchaseTest {

    /**
     * The cast to Number lets a field of any integer type be read as an int.
     */
    static int field(String name) throws Exception {
        return ((Number) Phone.get(name)).intValue();
    }

    static void waitScreen(final int screen) throws Exception {
        Phone.waitFor("purchase screen " + screen, new Phone.Check() {
            public boolean ok() throws Exception {
                return field("screenState") == screen;
            }
        });
    }

    @Test
    public void packPurchaseWalksItsScreens() throws Exception {
        // The port has to be the one the game's purchase address names, or the purchase never
        // reaches this server.
        BillingServer.start(18080);
        Phone.toWorldMap();
        Phone.toShop();
        // Both counts are read before buying, so the later checks compare differences rather than
        // absolute amounts.
        int coins = field("creditCount"), cash = field("medkitCount");
        toBuyTab();
        Phone.press(Phone.FIRE);
        Phone.waitState(35);
        // not paid: the choice between a code and leaving to pay, which is highlighted
        waitScreen(1);
        assertEquals("profile=5136&pack=Cash1", BillingServer.lastQuery);
        assertEquals(1, field("digitsEntered"));
        assertEquals(coins, field("creditCount"));
        assertEquals(cash, field("medkitCount"));
        // leaving asks first; its NO leads to the code entry
        Phone.press(Phone.FIRE);
        assertEquals(41, field("eventCode"));
        Phone.press(Phone.FIRE);
        waitScreen(3);
        // five digits and the confirm key: the code is refused, and FIRE returns to the entry
        for (int i = 0; i < 5; i++) {
            Phone.press('1' + i);
        }
        assertEquals(5, field("digitsEntered"));
        Phone.press(Phone.MENU);
        waitScreen(5);
        assertEquals(cash, field("medkitCount"));
        Phone.press(Phone.FIRE);
        waitScreen(3);
        // '*' sends the purchase again; paid, the pack (20 cash) is credited once
        BillingServer.paid = true;
        Phone.press('*');
        waitScreen(4);
        // The count is read after a pause rather than as soon as screen 4 shows.
        Thread.sleep(500);
        // The first pack, Cash1, adds 20.
        assertEquals(cash + 20, field("medkitCount"));
        Phone.press(Phone.FIRE);
        Phone.waitState(31);
        // after a wrong code the shop still sends a pack: the second, paid, is credited (40 cash)
        BillingServer.paid = false;
        toBuyTab();
        Phone.press(Phone.FIRE);
        waitScreen(1);
        // The first FIRE chooses to leave and the second answers NO, as in the first round.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        waitScreen(3);
        for (int i = 0; i < 5; i++) {
            Phone.press('1');
        }
        Phone.press(Phone.MENU);
        waitScreen(5);
        Phone.press(Phone.FIRE);
        waitScreen(3);
        Phone.press(Phone.BACK);
        Phone.waitState(31);
        toBuyTab();
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // the purchase left unpaid resumes at its code entry, whose '*' sends the pack chosen now
        waitScreen(3);
        BillingServer.paid = true;
        Phone.press('*');
        waitScreen(4);
        assertEquals("profile=5136&pack=Cash2", BillingServer.lastQuery);
        Thread.sleep(500);
        // 20 from Cash1 plus 40 from Cash2 makes 60.
        assertEquals(cash + 60, field("medkitCount"));
    }

    /** In the shop: the buy tab's first pack. */
    static void toBuyTab() throws Exception {
        Phone.waitFor("the buy tab", new Phone.Check() {
            public boolean ok() throws Exception {
                // Each poll presses once before checking. UP is pressed until the menu is back on
                // the tab row, then RIGHT until the cursor reaches tab 4.
                Phone.press(field("menuState") != 0 ? Phone.UP : Phone.RIGHT);
                return field("menuState") == 0 && field("cursorMenu") == 4;
            }
        });
        // DOWN enters the tab's first pack, which puts the menu in state 1.
        Phone.press(Phone.DOWN);
        assertEquals(1, field("menuState"));
    }
}
