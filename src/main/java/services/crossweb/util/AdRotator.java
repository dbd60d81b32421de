package services.crossweb.util;

import com.outhink.spin.api.common.Log;
import com.outhink.util.swt.DisplayUtils;
import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Reads the ad feed (one item per ad: its link, and the ad picture as the enclosure) and shows
 * the ads in turn, ROTATE_MILLIS each, through every AdInterface. The feed is read again after
 * each round, so new ads appear; while it cannot be read the current ad stays.
 */
public class AdRotator extends Thread {
	/**
	 * 30000 ms, so each ad stays for 30 seconds.
	 */
	static final long ROTATE_MILLIS = 30000;

	String feedUrl;
	Vector adInterfaces = new Vector();
	/** One Image per picture URL, made once and kept for the next rounds. */
	HashMap images = new HashMap();

	public AdRotator(String feedUrl) {
		super("AdRotator");
		this.feedUrl = feedUrl;
		// As a daemon, this thread does not keep the program alive once the UI ends.
		setDaemon(true);
	}

	public void addAdInterface(AdInterface adInterface) {
		adInterfaces.add(adInterface);
	}

	public void run() {
		try {
			while (true) {
				List entries = null;
				try {
					// Any failure is logged and leaves entries null, which waits one ROTATE_MILLIS
					// and then reads the feed again.
					entries = new SyndFeedInput().build(new XmlReader(new URL(feedUrl))).getEntries();
				} catch (Exception e) {
					Log.err("AdRotator:run", e);
				}
				if (entries == null || entries.isEmpty()) {
					sleep(ROTATE_MILLIS);
					continue;
				}
				for (Iterator it = entries.iterator(); it.hasNext();) {
					SyndEntry entry = (SyndEntry) it.next();
					try {
						// An entry without an enclosure throws here. It is logged and skipped, but
						// its interval still passes.
						Image image = getImage(((SyndEnclosure) entry.getEnclosures().get(0)).getUrl());
						for (Iterator ads = adInterfaces.iterator(); ads.hasNext();) {
							((AdInterface) ads.next()).setAdvertisment(image, entry.getLink());
						}
					} catch (Exception e) {
						Log.err("AdRotator:run", e);
					}
					// This sleep is outside the inner try, so an interrupt reaches the outer catch
					// and ends the thread.
					sleep(ROTATE_MILLIS);
				}
			}
		} catch (InterruptedException e) {
			Log.dev("AdRotator:run", "stopped");
		}
	}

	private Image getImage(String url) throws Exception {
		// images is used only from this thread, by run.
		if (!images.containsKey(url)) {
			InputStream in = new URL(url).openStream();
			final ImageData data = new ImageData(in);
			in.close();
			final Image[] image = new Image[1];
			// An Image must be made on the display's thread, while ImageData can be read on this
			// one.
			DisplayUtils.getOneShotUseOfDisplay().syncExec(new Runnable() {
				public void run() {
					image[0] = new Image(DisplayUtils.getOneShotUseOfDisplay(), data);
				}
			});
			images.put(url, image[0]);
		}
		return (Image) images.get(url);
	}
}
