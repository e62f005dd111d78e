import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * In the shop a weapon, a vehicle and an extra are bought with coins, an owned weapon is
 * equipped again without a charge and upgraded, one priced in cash is refused; the next level's
 * player uses them, and the sound options are as they were; the shop after its results keeps the
 * extra for the level after. The level's weapon picture is the chosen weapon's.
 */
public class ShopTest {

    static int field(String name) throws Exception {
        return ((Number) Phone.get(name)).intValue();
    }

    /** The height of the weapon's picture: sprite set 3's placeholder frame n is 8 + n high. */
    static int weaponPicture() throws Exception {
        return ((Image) Phone.get("background")).getHeight();
    }

    @Test
    public void buyEquipUpgradeAndPlayWithIt() throws Exception {
        Phone.toWorldMap();
        Phone.toShop();
        // The sound settings are kept so they can be compared after leaving the shop.
        Object music = Phone.get("musicOn"), effects = Phone.get("soundFxOn");
        // the weapons' tab: weapon 1 for 300 coins (400 less a quarter), weapon 2 for 450
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Buying weapon 1 for 300 coins leaves 3200, so the game starts with 3500.
        assertEquals(3200, field("creditCount"));
        assertEquals(1, ((byte[]) Phone.get("storedItems"))[0]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // Weapon 2 costs 450: 3200 - 450 = 2750.
        assertEquals(2750, field("creditCount"));
        assertEquals(1, ((byte[]) Phone.get("checkpointSlots"))[0]);
        Phone.press(Phone.LEFT);
        // Weapon 1 is already owned, so choosing it equips it with no charge, and slot 0 goes back
        // to 0.
        Phone.press(Phone.FIRE);
        assertEquals(2750, field("creditCount"));
        assertEquals(0, ((byte[]) Phone.get("checkpointSlots"))[0]);
        // selected again, it opens its stats; the damage goes up a level for 150 coins
        Phone.press(Phone.FIRE);
        assertEquals(2, field("menuState"));
        Phone.press(Phone.FIRE);
        // The damage upgrade costs 150: 2750 - 150 = 2600.
        assertEquals(2600, field("creditCount"));
        assertEquals(1, GameScreen.itemLevel(0, 1));
        // weapon 3 costs 2 cash, and a new game has 1
        Phone.press(Phone.BACK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The refused purchase leaves the item unowned and the coins and the one cash unchanged.
        assertEquals(0, ((byte[]) Phone.get("storedItems"))[10]);
        assertEquals(2600, field("creditCount"));
        assertEquals(1, field("medkitCount"));
        // the vehicles' tab: vehicle 1 for 750 coins; on the way, the extras' second column shows
        // its cash price alone, where the weapons' tab showed a price in coins
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        assertEquals(0, ((int[]) Phone.get("rewardTable"))[1]);
        assertEquals(3, ((int[]) Phone.get("penaltyTable"))[1]);
        Phone.press(Phone.RIGHT);
        assertEquals(2, field("cursorMenu"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Vehicle 1 costs 750: 2600 - 750 = 1850.
        assertEquals(1850, field("creditCount"));
        assertEquals(0, GameScreen.checkpointChapter);
        // the extras' tab: extra 1 for 600 coins
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Extra 1 costs 600: 1850 - 600 = 1250.
        assertEquals(1250, field("creditCount"));
        Phone.press(Phone.UP);
        Phone.press(Phone.BACK);
        Phone.waitState(7);
        assertEquals(music, Phone.get("musicOn"));
        assertEquals(effects, Phone.get("soundFxOn"));

        Phone.toChapterLevel();
        // weapon 1, its damage at the level bought, and vehicle 1
        assertEquals(0, GameScreen.player.slot);
        assertEquals(15, GameScreen.attackPowerFor(GameScreen.weaponLevel(0)));
        // levelIndex is private, so it is read by reflection. It holds the vehicle, and 0 is
        // vehicle 1.
        Field vehicle = Player2.class.getDeclaredField("levelIndex");
        vehicle.setAccessible(true);
        assertEquals(0, vehicle.getInt(GameScreen.player));
        // extra 1's first stat
        assertEquals(32, Player2.extraPrimaryStat);
        // Frame 0 gives a height of 8 + 0 = 8, which is weapon 1's picture.
        assertEquals(8, weaponPicture());
        // the purchases are in the save (bytes 196: coins, 385: the items, 456: the vehicles)
        byte[] save = (byte[]) Phone.get("byteTable");
        // The coins stored in the save equal those left after the last purchase.
        assertEquals(1250, BaseCanvas.readInt(save, 196));
        assertEquals(1, save[385]);
        assertEquals(1, save[456]);
        // the results' shop keeps the extra for the next level, whose loading screen names it
        Phone.completeLevel();
        Phone.waitState(22);
        // MENU is pressed on each poll until the results lead to the shop, state 31.
        Phone.waitFor("the shop", new Phone.Check() {
            public boolean ok() throws Exception {
                Phone.press(Phone.MENU);
                return GameScreen.state == 31;
            }
        });
        assertEquals(0, field("activeLevel"));
        // weapon 2 chosen there: the next level pictures it (item 1)
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(1, ((byte[]) Phone.get("checkpointSlots"))[0]);
        Phone.press(Phone.MENU);
        // The extra's name shows as detailText on the loading screen, state 4.
        Phone.waitFor("the loading screen's extra", new Phone.Check() {
            public boolean ok() throws Exception {
                return GameScreen.state == 4 && Phone.get("detailText") != null;
            }
        });
        Phone.toChapterLevel();
        assertEquals(32, Player2.extraPrimaryStat);
        // Frame 1 gives a height of 8 + 1 = 9, which is weapon 2's picture.
        assertEquals(9, weaponPicture());
    }
}
