/*
 * Builds thumbnails on a low-priority daemon thread that starts itself in the constructor.
 * AddImageFile queues a file and wakes the thread. run() takes files in order, scales each so its
 * longer side is at most 100 pixels, stores the image only if the file info has none, and asks the
 * setup details panel to refresh. Images are created on the display captured by the first
 * AddImageFile call made on a UI thread.
 */
package services.crossweb.util;

import com.outhink.spin.api.common.Log;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

import services.crossweb.SetupDetailsPanel;
import services.spinTo.FileInfo;

public class CreateThumbnailThread extends Thread
{
	private ArrayList	queuedImages = new ArrayList();
	private Display		display;
	static private float MAX_SIZE = 100;
	int[]				lineData = new int [(int)MAX_SIZE];
	int[]				fillData = new int [(int)MAX_SIZE];
	
	SetupDetailsPanel	details;
	
	
	public CreateThumbnailThread (SetupDetailsPanel panel)
	{
		details = panel;

		for (int i = 0; i < (int)MAX_SIZE; i++)
		{
			lineData [i] = Integer.MAX_VALUE;
			fillData [i] = Integer.MAX_VALUE;
		}

		setName("CreateGroup - File Thumbnails");
		setDaemon (true);
		setPriority (Thread.MIN_PRIORITY);
		start();
	}
	
	public void AddImageFile (FileInfo fileInfo)
	{
		if (display == null)
			display = Display.getCurrent();
			
		synchronized (this)
		{
			queuedImages.add (fileInfo);
			notifyAll();
		}
	}
	
	public void run()
	{
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData [1];
		
		while (true)
		{
			if (queuedImages.size() <= 0)
			{
				try
				{
					synchronized (this)
					{
						// Checked again under the lock so a file queued between the first check
						// and the wait is not missed; continue then re-checks the queue.
						if (queuedImages.size() <= 0)
							wait();
					}
				}
				catch (InterruptedException e)
				{
					Log.err ("CreateThumbnailThread", e); 
				}
				continue;
			}
			
			FileInfo	fileInfo;
			synchronized (this)
			{
				fileInfo = (FileInfo)queuedImages.remove(0);
			}
			try
			{
				ImageData data = new ImageData (fileInfo.getFile().getPath());
				
				double scale = 1;
				// A 300x150 image scales by 100/300; a 150x300 image or a square over 100 takes
				// the height branch; images within 100 keep scale 1.
				if (data.width > data.height && data.width > MAX_SIZE)
				{
					scale = MAX_SIZE / (double)data.width;
				}
				else if (data.height > MAX_SIZE)
				{
					scale = MAX_SIZE / (double)data.height;
				}

				// Store the thumbnail on the file info
				if (fileInfo.getThumbnail() == null)
				{
					fileInfo.setThumbnail (new Image (display, data.scaledTo ((int)(data.width * scale), (int)(data.height * scale))));

					details.updateThumbnail (fileInfo);
				}
			}
			catch (Throwable t)
			{
				Log.dev ("CreateThumbnail", fileInfo.getFile().getName() + " " + t.getMessage());
			}
		}
	}

////////
//	Helpers

	static public boolean isValidImageFile (String name)
	{
		// Matches by suffix and case-sensitively, so "PHOTO.JPG" and "x.jpeg" give false.
		if (	name.endsWith ("jpg") ||
				name.endsWith ("bmp") ||
				name.endsWith ("gif") || 
				name.endsWith ("png") || 
				name.endsWith ("ico") ||
				name.endsWith ("tiff")||
				name.endsWith ("tif"))
		{
			return true;
		}
		
		return false;
	}	
}
