/*
 * Tracks per-resource transfer rates as the one listener it registers for session download
 * progress. begin records a DownloadStatus keyed by the resource, progress feeds it the bytes
 * retrieved so far, and done removes it. getStatus therefore returns null for a resource with no
 * download in progress.
 */
package services.crossweb.util;

import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.DownloadProgressListener;
import com.outhink.spin.api.coreapi.Session;

import java.util.HashMap;

public class DownloadManager implements DownloadProgressListener
{
	HashMap	currentDownloads = new HashMap();
	
	private static DownloadManager	instance;
	static Object instanceLock = new Object();
	
	public static DownloadManager getInstance()
	{
		// The second null check under the lock keeps two threads from each creating a manager and
		// registering it with the session.
		if (instance == null)
		{
			synchronized (instanceLock)
			{
				if (instance == null)
					instance = new DownloadManager();
			}
		}

		return instance;
	}
	
	private DownloadManager()
	{
		Session.addDownloadProgressListener (this);
	}
	
	public void begin (BinaryResource r)
	{
		currentDownloads.put (r, new DownloadStatus (r.getBytesRetrieved()));
	}
	
	public void progress (BinaryResource r, double percentage)
	{
		long bytesRetrieved = r.getBytesRetrieved();
		
		DownloadStatus status = (DownloadStatus)currentDownloads.get (r);
		
		// Progress for a resource with no begin record is ignored.
		if (status != null)
		{
			status.updateAverage (bytesRetrieved);
		}
	}
	
	public void done (BinaryResource r, boolean successful)
	{
		currentDownloads.remove (r);
	}
	
	public DownloadStatus getStatus (BinaryResource r)
	{
		return (DownloadStatus)currentDownloads.get (r);
	}
}
