/*
 * Holds one static JFace image registry for the program; init must be called with a display before
 * any put or get, because until then the registry field is null.
 */
package services.crossweb.util;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class CrosswebImageRegistry
{
	private static ImageRegistry	registry;

	public static void init (Display display)
	{
		registry = new ImageRegistry (display);
	}

	public static final void put (String name, Image value)
	{
		registry.put (name, value);
	}

	public static final void put (String name, ImageDescriptor value)
	{
		registry.put (name, value);
	}
	
	public static final Image get (String name)
	{
		return registry.get (name);
	}

	public static final ImageDescriptor getDescriptor (String name)
	{
		return registry.getDescriptor (name);
	}
}
