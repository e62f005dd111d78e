import static org.junit.Assert.*;

import org.junit.Test;

/** Boot, logo and loading lead to the title, whose sound question a key answers. */
public class StartTest {

    @Test
    public void startsToTheTitleAndTheSoundQuestionTakesAnAnswer() throws Exception {
        Phone.start();
        Phone.waitState(3);
        Phone.waitFor("the sound question", new Phone.Check() {
            public boolean ok() throws Exception {
                // The sound question is up when inGame is true and eventCode is 30.
                return Boolean.TRUE.equals(Phone.get("inGame")) && ((Integer) Phone.get("eventCode")).intValue() == 30;
            }
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor("the question to close", new Phone.Check() {
            public boolean ok() throws Exception {
                return Boolean.FALSE.equals(Phone.get("inGame"));
            }
        });
        assertEquals(3, GameScreen.state);
        assertEquals(Boolean.TRUE, Phone.get("musicOn"));
        // with the sound on, the title's music gets a player through PlaybackThread
        Phone.waitFor("the title music", new Phone.Check() {
            public boolean ok() {
                return GameScreen.menuPlayer != null;
            }
        });
        // "press a key": a new game goes through the loading of the intro into the level
        Phone.waitFor("the title to take a key", new Phone.Check() {
            public boolean ok() throws Exception {
                // The press and release are repeated until the state leaves 3, so a key sent
                // before the title accepts one is sent again.
                Phone.screen().keyPressed(Phone.FIRE);
                Thread.sleep(50);
                Phone.screen().keyReleased(Phone.FIRE);
                return GameScreen.state != 3;
            }
        });
        assertEquals(4, GameScreen.state);
        assertEquals(14, GameScreen.difficulty);
        // the intro's story types out its text, then waits for a key before its level starts
        long end = System.currentTimeMillis() + 20000;
        while (Phone.get("statusText") == null && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        assertEquals(Boolean.FALSE, Phone.get("atEnd"));
        Phone.waitFor("the text typed", new Phone.Check() {
            public boolean ok() throws Exception {
                return Boolean.TRUE.equals(Phone.get("atEnd"));
            }
        });
        Phone.waitFor("the intro level", new Phone.Check() {
            public boolean ok() throws Exception {
                // FIRE is sent on each poll, because the story waits for a key before the level,
                // state 18, starts.
                Phone.press(Phone.FIRE);
                return GameScreen.state == 18;
            }
        });
    }
}
