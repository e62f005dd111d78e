/*
 * Plays sounds on a polling thread. requestSound stores one pending index, and run checks it every
 * 20 ms: index 38 restarts currentPlayer, and any other index replaces menuPlayer with a new
 * player for that stream. A newer request overwrites an unplayed one.
 */
import javax.microedition.media.Manager;

final class PlaybackThread
implements Runnable
{

	PlaybackThread()
	{
		alive = false;
	}

	public static void requestSound(int i)
	{
		soundIndex = i;
	}

	/**
	 * menuPlayer is fully released, but currentPlayer is only stopped, so index 38 can start it
	 * again.
	 */
	public static void stopPlayer()
	{
		try
		{
			if(GameScreen.menuPlayer != null)
			{
				GameScreen.menuPlayer.stop();
				GameScreen.menuPlayer.deallocate();
				GameScreen.menuPlayer.close();
				GameScreen.menuPlayer = null;
			}
			if(GameScreen.currentPlayer != null)
				GameScreen.currentPlayer.stop();
		}
		catch(Exception e) { }
	}

	public final void run() {
    	alive = true;

    	while (alive) {
    	    try {
    	        if (soundIndex != -1) {
    	            if (soundIndex == 38 && GameScreen.currentPlayer != null) {
    	                GameScreen.currentPlayer.start();
    	            } else {
    	                stopPlayer();

    	                // Rewinds the shared stream so a sound played before starts from its
    	                // beginning.
    	                GameScreen.soundStreams[soundIndex].reset();

    	                GameScreen.menuPlayer = Manager.createPlayer(GameScreen.soundStreams[soundIndex], GameScreen.soundNames[soundIndex]);
    	                GameScreen.menuPlayer.start();
    	            }
    	            soundIndex = -1;
    	            continue;
    	        }
    	        Thread.sleep(20);
    	    } catch (Exception e) {
    	        // The failed request is dropped, so it is not retried on every poll.
    	        soundIndex = -1;
    	    }
    	}
    }

	private boolean alive;
	/**
	 * -1 means no sound is pending.
	 */
	private static int soundIndex = -1;
}
