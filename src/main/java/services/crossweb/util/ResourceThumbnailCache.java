/*
 * Caches a 32 by 32 image per file, decoded from the base64 "thumbnail" metadata entry or, when
 * that entry is missing or empty, taken from the icon for the file extension. The shared instance
 * listens for changes on each file it caches. A change rebuilds the entry only when the metadata
 * then holds a thumbnail.
 */
package services.crossweb.util;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceChangedListener;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import services.spinTo.ChannelFile;

public class ResourceThumbnailCache implements ResourceChangedListener {
	HashMap thumbnails = new HashMap();
	private static ResourceThumbnailCache instance;
	private static Object lock = new Object();
	
	/**
	 * Creates the instance on first use, checking again inside the lock for a caller that waited.
	 */
	public static ResourceThumbnailCache getInstance() {
		if (instance == null) {
			synchronized(lock) {
				if (instance == null) {
					instance = new ResourceThumbnailCache();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Hits skip the lock; misses check again under it, so a file is decoded and subscribed once.
	 * This must run on the SWT UI thread, because Display.getCurrent() returns null elsewhere.
	 */
	public Image getThumbnail(ChannelFile resource) {
		if (thumbnails.containsKey(resource)) {
			return (Image) thumbnails.get(resource);
		} else {
			synchronized (thumbnails) {
				if (!thumbnails.containsKey(resource)) {
					Image image;
					
					try {
						String thumb = resource.getMetaData().getString("thumbnail");
						if (thumb != null && thumb.length() > 0) {
							byte[] imageBytes = Base64.decode(thumb);
							Image i = new Image(Display.getCurrent(), new ByteArrayInputStream(imageBytes));
							image = new Image(Display.getCurrent(), 
									i.getImageData().scaledTo(32, 32)); 
							// The full-size image only feeds scaledTo, so it is freed once the
							// scaled copy exists.
							i.dispose();
						} else {
							image = DocumentIcons.getImage(resource.getFileExtension());
						}
					} catch (MissingMetaDataException e) {
						image = DocumentIcons.getImage(resource.getFileExtension());
					}
					
					thumbnails.put(resource, image);						
					resource.addResourceChangedListener(this);
				} 
			}
		}
		
		Log.dev("ResourceThumbnailCache", "Returning thumbnail for: " + resource.getDisplayName());
		return (Image) thumbnails.get(resource);
	}

	/**
	 * A missing or empty thumbnail keeps the cached image instead of falling back to the extension
	 * icon.
	 */
	public void resourceChanged(Resource resource) {
		System.out.println("Thumbnail Cache...resource changed!");
		if (thumbnails.containsKey(resource)) {
			synchronized (thumbnails) {
				if (thumbnails.containsKey(resource)) {
					Image image;
					
					try {
						String thumb = resource.getMetaData().getString("thumbnail");
						if (thumb != null && thumb.length() > 0) {
							byte[] imageBytes = Base64.decode(thumb);
							Image i = new Image(Display.getCurrent(), new ByteArrayInputStream(imageBytes));
							image = new Image(Display.getCurrent(), 
									i.getImageData().scaledTo(32, 32)); 
							i.dispose();
							thumbnails.put(resource, image);
						} 
					} catch (MissingMetaDataException e) {}
				} 
			}
		}
	}
}
