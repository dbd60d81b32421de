/*
 * Loads an image from a channel file and scales it to fit a bounding box. The constructor taking a
 * width and height picks a scale that fits both sides. The plain constructor leaves scale at 0, so
 * scale() returns null until setScale gives a positive value. Load failures are swallowed and
 * leave data null.
 */
package services.crossweb.util;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

import services.spinTo.ChannelFile;

public class CreateThumbnail
{
	ImageData data;
	double maxWidth;
	double maxHeight;
	
	double scale = 0;

	public CreateThumbnail (ChannelFile channelFile)
	{
		try
		{
			data = new ImageData (channelFile.extractTempFile(null).getPath());

			maxWidth = data.width;
			maxHeight = data.height;
		}
		catch (Exception e) { }
	}
	
	public CreateThumbnail (ChannelFile channelFile, int w, int h)
	{
		try
		{
			data = new ImageData (channelFile.extractTempFile(null).getPath());
			
			maxWidth = w;
			maxHeight = h;

			// Fits by height first, then by width if needed: a 400x200 image in a 100x100 box
			// gives 100/200 = 0.5, its width 200 exceeds 100, so the scale becomes 100/400 = 0.25.
			scale = (float) h / (float)data.height;
			if (data.width * scale > maxWidth)
				scale = (float)w / (float)data.width;
		}
		catch (Exception e) { }
			
	}
	
	public double getWidth()
	{
		return data.width;
	}
	
	public void setMaxWidth (double value)
	{
		maxWidth = value;
	}
	
	public double getHeight()
	{
		return data.height;
	}
	
	public void setMaxHeight (double value)
	{
		maxHeight = value;
	}
	
	public void setScale (double value)
	{
		scale = value;
	}
	
	public double getScale()
	{
		return scale;
	}

	public Image scale()
	{
		if (scale > 0)
		{
System.out.println ("Scale: " + scale + ":" + data.width + "," + data.height + " - " + (int)(data.width * scale) + "," + (int)(data.height * scale));

			int computedWidth = (int)(data.width * scale);
			int computedHeight = (int)(data.height * scale);
			// Only shrinks: a scale of 1 or more returns the image at its own size.
			if (scale < 1)
				return new Image (Display.getCurrent(), data.scaledTo (computedWidth, computedHeight));
			else
				return new Image (Display.getCurrent(), data);
		}
		else
		{
System.out.println ("No scale for image");
			return null;
		}
	}
}
