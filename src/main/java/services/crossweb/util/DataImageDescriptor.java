/*
 * An image descriptor that returns an ImageData already held in memory; instances come only from
 * createFromImageData, since the constructor is private.
 */
package services.crossweb.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

public class DataImageDescriptor extends ImageDescriptor
{
	ImageData imageData;
	
	public static ImageDescriptor createFromImageData (ImageData data)
	{
		return new DataImageDescriptor (data);
	}
	
	public ImageData getImageData()
	{
		return imageData;
	}
	
	private DataImageDescriptor (ImageData imageData)
	{
		this.imageData = imageData;
	}
}
