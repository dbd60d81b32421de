package services.crossweb.util;

import java.util.Hashtable;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;

import services.crossweb.Crossweb;

/**
 * One registry per Display, since each one creates its images on its own display.
 */
public class DocumentIcons
{
	protected static Hashtable imageRegistryTable = new Hashtable();

	protected final Display display;
	protected final ImageRegistry imageRegistry;
	
	private DocumentIcons(Display display)
	{
		assert display != null;
		this.display = display;
		this.imageRegistry = new ImageRegistry(display);

		try
		{
			// The "" key holds the 32x32 fallback. If the bundled gif cannot be loaded, a blank
			// 32x32 image is used instead.
			imageRegistry.put(
					"",
					new Image(
							display,
							ImageDescriptor.createFromFile(
									Crossweb.class, "images/genericdocument.gif")
									.getImageData()
									.scaledTo(32, 32)));
		}
		catch (Exception e)
		{
			imageRegistry.put("", new Image(display, 32, 32));
		}
	}
	
	/**
	 * Return an image that is appropriate for the given file or file extension.
	 * If no program is associated with it, the generic document image is
	 * returned.
	 * 
	 * @param fileName
	 *            the full path or file extension of the file whose image is
	 *            returned.
	 * @return the image appropriate for this file type.
	 */
	public static Image getImage(String fileName)
	{
		Display display = Display.getCurrent();
		assert display != null;
		DocumentIcons documentIcons;
		// Lookup and creation share the table lock, so one display never gets two registries.
		synchronized (imageRegistryTable)
		{
			documentIcons = (DocumentIcons) imageRegistryTable.get(display);
			if (documentIcons == null)
			{
				documentIcons = new DocumentIcons(display);
				imageRegistryTable.put(display, documentIcons);
			}
		}
		return documentIcons.get(fileName);
	}

	/**
	 * @param fileName
	 *            the full path or file extension of the file whose image is
	 *            returned.
	 * @return the image appropriate for this file type.
	 */
	private synchronized Image get(String fileName)
	{
		Image image = imageRegistry.get(fileName);
		if (image == null)
		{
			// Every result, including the fallback, is cached under the given name, so the program
			// lookup runs once per name. A full path and a bare extension are cached separately.
			Program program = Program.findProgram(fileName);
			if (program != null)
			{
				ImageData imageData = program.getImageData();
				if (imageData != null)
				{
					// Scaled to 32x32 to match the fallback image.
					image = new Image(display, imageData.scaledTo(32, 32));
				}
			}
			if (image == null)
			{
				image = imageRegistry.get("");
			}
			imageRegistry.put(fileName, image);
		}
		return image;
	}
}
