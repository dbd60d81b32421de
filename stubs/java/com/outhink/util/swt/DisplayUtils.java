// Stand-in for the peer platform's display helper (com.outhink.util.swt.DisplayUtils): the one SWT
// Display the services share, and the application icons.
package com.outhink.util.swt;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

public class DisplayUtils {
	private static Display display;
	private static int users;
	private static Image[] icons;

	/**
	 * The shared application Display (created on the calling thread if there is none yet); each
	 * checkout is matched by a checkinGlobalDisplay.
	 */
	public static synchronized Display checkoutGlobalDisplay() {
		if (display == null || display.isDisposed()) {
			display = Display.getDefault();
		}
		users++;
		return display;
	}

	/**
	 * Gives a checked-out Display back; the last user to give it back disposes it.
	 */
	public static synchronized void checkinGlobalDisplay(final Display d) {
		if (--users == 0 && !d.isDisposed()) {
			d.asyncExec(new Runnable() {
				public void run() {
					d.dispose();
				}
			});
		}
	}

	/**
	 * The application Display, for a syncExec/asyncExec from any thread.
	 */
	public static Display getOneShotUseOfDisplay() {
		return display != null && !display.isDisposed() ? display : Display.getDefault();
	}

	/**
	 * Every frame of the application icon /images/application.ico; call on the UI thread.
	 */
	public static synchronized Image[] getApplicationIcons() {
		if (icons == null) {
			ImageData[] frames = new ImageLoader().load(DisplayUtils.class.getResourceAsStream("/images/application.ico"));
			icons = new Image[frames.length];
			for (int i = 0; i < frames.length; i++) {
				icons[i] = new Image(getOneShotUseOfDisplay(), frames[i]);
			}
		}
		return icons;
	}
}
