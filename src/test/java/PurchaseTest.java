import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 8 and 9: the shop's buy tab sends a pack's purchase to the billing server, which refuses it. */
public class PurchaseTest {

    static int field(String name) throws Exception {
        return ((Number) Phone.get(name)).intValue();
    }

    @Test
    public void packPurchaseIsSentAndRefused() throws Exception {
        BillingServer.start(18080);
        Phone.toWorldMap();
        Phone.toShop();
        int cash = field("creditCount");
        Phone.waitFor("the buy tab", new Phone.Check() {
            public boolean ok() throws Exception {
                Phone.press(field("menuState") != 0 ? Phone.UP : Phone.RIGHT);
                return field("menuState") == 0 && field("cursorMenu") == 4;
            }
        });
        Phone.press(Phone.DOWN);
        assertEquals(1, field("menuState"));
        Phone.press(Phone.FIRE);
        Phone.waitState(35);
        Phone.waitFor("the refusal", new Phone.Check() {
            public boolean ok() throws Exception {
                return field("lastNetworkState") == 3;
            }
        });
        assertEquals("profile=5136&pack=Cash1", BillingServer.lastQuery);
        assertEquals(cash, field("creditCount"));
    }
}
