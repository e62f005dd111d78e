/*
 * Downloads a URL with HTTP GET on a background thread and leaves the body in content, with failed
 * and loading as the flags callers check. load waits for any earlier download to end, resets the
 * flags and starts a thread that runs run. run stops at several points if cancelled is set,
 * accepts only status 200, and reads the body in 16-byte chunks. close releases the stream and
 * connection once per download, and run always calls it in its finally block.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader
    implements Runnable
{

    /**
     * The byte is ignored, so url stays null until load sets it.
     */
    public HttpDownloader(byte unused)
    {
        this();
    }

    private HttpDownloader()
    {
    }

    /**
     * The cancelled check makes this run once per download, so the call from run's finally block
     * after an earlier close does nothing. The stream is closed under the connection's monitor, so
     * it cannot interleave with run opening it. Clearing loading ends the wait loop in load.
     */
    public final synchronized void close()
    {
        if(!cancelled)
        {
            cancelled = true;
            if(connection != null)
            {
                if(inputStream != null)
                {
                    try
                    {
                        synchronized(connection)
                        {
                            inputStream.close();
                        }
                    }
                    catch(Exception e) { }
                }
                if(connection != null)
                {
                    try
                    {
                        synchronized(connection)
                        {
                            connection.close();
                        }
                    }
                    catch(Exception e) { }
                }
            }
            inputStream = null;
            connection = null;
            loading = false;
            thread = null;
            System.gc();
        }
    }

	/**
	 * Polls every 50 ms until no download is running, then starts one; prefix "a/" and suffix "b"
	 * give the URL "a/b".
	 */
	public final void load(String prefix, String suffix)
	{
		System.gc();
		while(loading)
		{
			try
			{
				synchronized(this)
				{
					wait(50L);
				}
			}
			catch(Exception e) { }
		}

		close();
		content = null;
		loading = true;
		cancelled = false;
		url = prefix + suffix;
		failed = false;
		thread = new Thread(this);
		thread.start();
	}

	public final void run()
	{
		// With no URL the download fails without opening a connection.
		if(url == null)
		{
			close();
			failed = true;
			loading = false;
			return;
		}

		try
		{	
			download:
			{
				int i = 0;
				failed = false;
				// These checks let close, called from another thread, stop the download between
				// steps.
				if(cancelled)
				{
					loading = false;
					break download;
				}
				connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Connection", "close");
				// getResponseCode blocks until the status line arrives, and only 200 counts as
				// success.
				responseCode = connection.getResponseCode();
				connection.getResponseMessage();
				connection.getDate();
				
				if(responseCode != 200)
				{
					close();
					failed = true;
					loading = false;
					break download;
				}						
					
				if(cancelled)
				{
					loading = false;
					break download;
				}
	
				synchronized(connection)
				{
					inputStream = connection.openInputStream();
				}

				Thread.yield();
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				// Zeroing before each read matters: a read of 5 bytes leaves bytes 5 to 15 at
				// zero, so the scan below ends with i at 5 and writes 5 bytes.
				byte buffer[] = new byte[16];
				int j = 0;
				do
				{
					if(i == -1)
						break;
					if(cancelled)
					{
						loading = false;
						break download;
					}						
					for(i = 0; i < 16; i++)
						buffer[i] = 0;
					
					if(inputStream.read(buffer, j, 16) == -1) 
						break;
					
					// trailing zero bytes of the chunk are not written
					for(i = 15; i >= 0 && buffer[i] == 0; i--);
					i++;
					
					output.write(buffer, j, i);
				} while(true);
				
				// Reached only at end of stream; the bytes are decoded with the platform's default
				// encoding.
				content = output.toString();
			}
		}
		catch(Exception e)
		{
			// Any error marks the download failed, and the finally close releases the connection.
			failed = true;
			loading = false;
		}
		finally
		{
			close();
		}
	}

	public String content;
	boolean loading;
	private boolean cancelled;
	public boolean failed;
	private Thread thread;
	private String url;
	private HttpConnection connection;
	private InputStream inputStream;
	private int responseCode;
}
