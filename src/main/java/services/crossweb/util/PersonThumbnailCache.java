package services.crossweb.util;

import com.outhink.spin.api.coreapi.Person;

import java.io.File;
import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Caches one 32x32 picture per person, read from user.data/persons/<person ID>.jpg. A person
 * without a picture gets null, so the caller shows its default icon.
 */
public class PersonThumbnailCache {
	HashMap thumbnails = new HashMap();
	private static PersonThumbnailCache instance;
	private static Object lock = new Object();

	/**
	 * One shared instance, created on the first call.
	 */
	public static PersonThumbnailCache getInstance() {
		// The lock is taken only while instance is null.
		if (instance == null) {
			synchronized(lock) {
				if (instance == null) {
					instance = new PersonThumbnailCache();
				}
			}
		}
		return instance;
	}

	/**
	 * Call from the UI thread. The answer, picture or none, is kept for the next calls.
	 */
	public Image getThumbnail(Person person) {
		synchronized (thumbnails) {
			// null is stored for a person without a picture, so containsKey, not get, tells a
			// known answer from an unknown one.
			if (!thumbnails.containsKey(person)) {
				Image image = null;
				// If user.data is unset, the path is relative: persons/<ID>.jpg.
				File file = new File(System.getProperty("user.data"), "persons" + File.separator + person.getID() + ".jpg");
				if (file.isFile()) {
					// Display.getCurrent is null off the UI thread, hence the rule above. The
					// picture is stretched to 32x32 whatever its proportions.
					image = new Image(Display.getCurrent(), new ImageData(file.getPath()).scaledTo(32, 32));
				}
				thumbnails.put(person, image);
			}
			return (Image) thumbnails.get(person);
		}
	}
}
