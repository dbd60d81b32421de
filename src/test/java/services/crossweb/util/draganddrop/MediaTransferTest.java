package services.crossweb.util.draganddrop;

import static org.junit.Assert.assertEquals;

import com.sun.syndication.feed.module.cc.ccModule;
import com.sun.syndication.feed.module.spinxpress.MediaModule;
import com.sun.syndication.feed.synd.SyndCategory;
import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.io.SyndFeedInput;

import java.io.StringReader;

import org.eclipse.swt.dnd.TransferData;
import org.junit.Test;

import services.crossweb.Media;

/**
 * A media search result, built from a feed entry as the media search does, is dragged through
 * MediaTransfer and comes out whole on the drop side.
 */
public class MediaTransferTest {
	static final String FEED = "<rss version=\"2.0\" xmlns:m=\"" + MediaModule.URI + "\" xmlns:cc=\"" + ccModule.URI + "\"><channel>"
			+ "<title>t</title><link>http://localhost/</link><description>d</description>"
			+ "<item><title>Song</title><link>http://localhost/song</link><description>A song</description>"
			+ "<author>ann@localhost</author><category>music</category><category>live</category>"
			+ "<enclosure url=\"http://localhost/song.mp3\" length=\"3\" type=\"audio/mpeg\"/>"
			+ "<m:id>42</m:id><m:source>Site</m:source><cc:license>http://creativecommons.org/licenses/by/2.0/</cc:license>"
			+ "</item></channel></rss>";

	@Test
	public void mediaSurvivesTheDrag() throws Exception {
		java.util.List entries = new SyndFeedInput().build(new StringReader(FEED)).getEntries();
		SyndEntry entry = (SyndEntry) entries.get(0);
		MediaModule module = (MediaModule) entry.getModule(MediaModule.URI);
		ccModule cc = (ccModule) entry.getModule(ccModule.URI);
		SyndEnclosure enclosure = (SyndEnclosure) entry.getEnclosures().get(0);
		Media media = new Media(module.getid(), entry.getTitle(), entry.getDescription().getValue(), module.getSource(), entry.getLink(),
				entry.getAuthor(), entry.getPublishedDate(), enclosure.getType(), enclosure.getUrl(), cc.getLicense(), entry.getCategories());

		MediaTransfer transfer = MediaTransfer.getInstance();
		TransferData data = transfer.getSupportedTypes()[0];
		transfer.javaToNative(new Media[] {media}, data);
		Media[] dropped = (Media[]) transfer.nativeToJava(data);

		assertEquals(1, dropped.length);
		assertEquals("Song", dropped[0].getName());
		assertEquals("http://localhost/song.mp3", dropped[0].getUrl());
		assertEquals("audio/mpeg", dropped[0].getType());
		assertEquals("Site", dropped[0].getSource());
		assertEquals("http://creativecommons.org/licenses/by/2.0/", dropped[0].getLicense());
		assertEquals(2, dropped[0].getCategories().size());
		assertEquals("live", ((SyndCategory) dropped[0].getCategories().get(1)).getName());
	}
}
