import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** An interruption pauses the level, pauseApp stops the frames, and exit saves the game. */
public class InterruptTest {

    @Test
    public void interruptionPausesTheLevelAndExitSavesTheGame() throws Exception {
        Phone.toLevel();
        Phone.screen().hideNotify();
        assertEquals(Boolean.TRUE, Phone.get("paused"));
        Phone.screen().showNotify();
        Phone.waitState(13);
        GloftSPHO.instance.pauseApp();
        // The first sleep lets a frame already under way finish; after that the count must not
        // move.
        Thread.sleep(200);
        int frames = BaseCanvas.frameCounter;
        Thread.sleep(300);
        assertEquals(frames, BaseCanvas.frameCounter);
        GloftSPHO.instance.startApp();
        Thread.sleep(300);
        // startApp must start the frames again.
        assertTrue(BaseCanvas.frameCounter > frames);
        // destroyApp writes the save record; loading it brings the coins back
        Phone.set("creditCount", Integer.valueOf(1234));
        GloftSPHO.instance.destroyApp(true);
        // The save record must be exactly 585 bytes long.
        assertEquals(585, BaseCanvas.loadRecord("SpaceHorror").length);
        // Zeroed first, so 1234 can only come back from the record.
        Phone.set("creditCount", Integer.valueOf(0));
        Method load = GameScreen.class.getDeclaredMethod("loadState");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(Integer.valueOf(1234), Phone.get("creditCount"));
    }
}
