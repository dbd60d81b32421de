package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.service.Service;
import com.outhink.util.swt.DisplayUtils;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Properties;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

import services.crossweb.util.CrosswebImageRegistry;
import services.crossweb.util.FontProperty;

/**
 * The desktop client service. Its static members serve the texts, addresses and fonts of
 * crossweb.properties (next to this class) to the panels; startup opens the main window on the
 * display thread, and closing that window for good ends the program.
 */
public class Crossweb implements Service
{
	/**
	 * One shared SHORT date-and-time format in the default locale. DateFormat is not synchronized,
	 * and all panels share this instance.
	 */
	public static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	/**
	 * Loaded when the class is, so panels that read a property in a static initialiser get it.
	 */
	private static Properties properties = new Properties();

	private Display display;
	private MainWindow window;

	static
	{
		try
		{
			// The name is relative to this class's package. If the file is missing the stream is
			// null, load throws, the error is logged, and every property reads as null.
			InputStream in = Crossweb.class.getResourceAsStream("crossweb.properties");
			properties.load(in);
			in.close();
		}
		catch (Exception e)
		{
			Log.err("Crossweb:properties", e);
		}
	}

	/**
	 * @return the value, or null if the key is not in crossweb.properties
	 */
	public static String getProperty(String key)
	{
		// "${site.port}" in an address stands for the platform setting site.port (the stand-in site).
		String value = properties.getProperty(key);
		return value == null ? null : value.replace("${site.port}", com.outhink.spin.api.common.TDProperties.getInstance().getProperty("site.port"));
	}

	/**
	 * The key is the class's simple name followed by the suffix, e.g. "MediaPanel.topic.font".
	 * A missing key gives the default font (Arial 12, black).
	 */
	public static FontProperty getFontProperty(Class c, String suffix)
	{
		String name = c.getName();
		return new FontProperty(getProperty(name.substring(name.lastIndexOf('.') + 1) + suffix));
	}

	/**
	 * @return the comma-separated entries of the value; empty (never null) if the key is missing
	 */
	public static String[] getStringArrayProperty(String key)
	{
		String value = getProperty(key);
		if (value == null)
			return new String[0];
		// Whitespace around commas is dropped: "a , b" gives {"a", "b"}. An empty value gives one
		// empty entry, not an empty array.
		return value.split("\\s*,\\s*");
	}

	/* Startup the service. */
	public boolean startup()
	{
		display = DisplayUtils.getOneShotUseOfDisplay();
		// syncExec, so startup returns only after the window is open on the display thread.
		display.syncExec(new Runnable()
		{
			public void run()
			{
				CrosswebImageRegistry.init(display);
				// GTK decodes the .ico into its largest frame only (48x48, 32-bit), so the 16x16
				// keys of the tray ("16x16d24") and the actions ("16x16d32") are made from it here.
				ImageData icon = new ImageLoader().load(Crossweb.class.getResourceAsStream("/images/application.ico"))[0].scaledTo(16, 16);
				CrosswebImageRegistry.put("16x16d24", ImageDescriptor.createFromImageData(icon));
				CrosswebImageRegistry.put("16x16d32", ImageDescriptor.createFromImageData(icon));
				window = new MainWindow();
				window.open();
				window.getShell().addDisposeListener(new DisposeListener()
				{
					public void widgetDisposed(DisposeEvent e)
					{
						// Exit from the menu or the tray disposes the window: end the program.
						if (window != null)
						{
							window = null;
							// Deferred, so the dispose handling finishes before the platform shuts
							// down.
							display.asyncExec(new Runnable()
							{
								public void run()
								{
									Session.getInstance().shutdownSpin();
								}
							});
						}
					}
				});
				Log.dev("Crossweb:startup", "Main window open");
			}
		});
		return true;
	}

	/* Shutdown the service. */
	public boolean shutdown()
	{
		// Cleared before disposing, so the dispose listener sees null and does not call
		// shutdownSpin again.
		final MainWindow w = window;
		window = null;
		if (w != null)
		{
			// Window work has to run on the display thread. syncExec waits until it is done.
			display.syncExec(new Runnable()
			{
				public void run()
				{
					w.shutdown();
				}
			});
		}
		return true;
	}
}
