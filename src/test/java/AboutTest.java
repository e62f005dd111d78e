/*
 * Drives the running game from the world map into the main menu, checks the text on the help's
 * second page and on About, and waits for BACK to return each to the menu state 9; a second test
 * checks how a text's placeholder is filled.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's help turns its pages and About shows the MIDlet-Version; back leaves each. */
public class AboutTest {

    @Test
    public void helpTurnsPagesAndAboutShowsTheVersion() throws Exception {
        Phone.toWorldMap();
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(16);
        Phone.press(Phone.RIGHT);
        assertEquals(BaseCanvas.getText(2074), Phone.get("currentText"));
        Phone.press(Phone.BACK);
        Phone.waitState(9);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(19);
        assertEquals("VERSION 1.0.0", Phone.get("currentText"));
        assertEquals(Boolean.FALSE, Phone.get("urlPending"));
        Phone.press(Phone.BACK);
        Phone.waitState(9);
    }

    @Test
    public void aTextsPlaceholderIsItsFirstPercentS() {
        // The lone "%" before a space is kept as is; only "%s" takes the value.
        assertEquals("50% OFF: VERSION 1.0.0", Actor.fillPlaceholder("50% OFF: %s", "VERSION 1.0.0"));
        // With no "%s", the text comes back unchanged.
        assertEquals("100%", Actor.fillPlaceholder("100%", "1.0.0"));
    }
}
