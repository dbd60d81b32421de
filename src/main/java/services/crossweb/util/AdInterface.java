package services.crossweb.util;

import org.eclipse.swt.graphics.Image;

/**
 * Shows the ads of an AdRotator. Called from the rotator's thread.
 */
public interface AdInterface {
	/**
	 * This runs off the UI thread, so an implementation must move any widget work to the display's
	 * thread.
	 */
	public void setAdvertisment(Image image, String link);
}
