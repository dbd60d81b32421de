/*
 * Builds a Media from a parsed RSS entry carrying its media and Creative Commons modules. It
 * passes that Media through MediaTransfer's javaToNative and nativeToJava on one TransferData and
 * checks that each field survives. It also feeds a foreign serialized object and a broken stream
 * to the drop side and expects an empty array each time, within the timeout. The URL test writes
 * with URLTransfer and reads with SWT's own URL and text transfers, and the reverse, by pointing
 * one TransferData at another's native buffer with copy.
 */
package services.crossweb.util.draganddrop;

import static org.junit.Assert.assertEquals;

import com.sun.syndication.feed.module.cc.ccModule;
import com.sun.syndication.feed.module.spinxpress.MediaModule;
import com.sun.syndication.feed.synd.SyndCategory;
import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.io.SyndFeedInput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.StringReader;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.junit.Test;

import services.crossweb.Media;

/**
 * A media search result, built from a feed entry as the media search does, is dragged through
 * MediaTransfer and comes out whole on the drop side.
 */
public class MediaTransferTest {
	/**
	 * Both module namespaces are declared so the parser attaches MediaModule and ccModule to the
	 * item. The two categories let the drop side be checked for their order.
	 */
	static final String FEED = "<rss version=\"2.0\" xmlns:m=\"" + MediaModule.URI + "\" xmlns:cc=\"" + ccModule.URI + "\"><channel>"
			+ "<title>t</title><link>http://localhost/</link><description>d</description>"
			+ "<item><title>Song</title><link>http://localhost/song</link><description>A song</description>"
			+ "<author>ann@localhost</author><category>music</category><category>live</category>"
			+ "<enclosure url=\"http://localhost/song.mp3\" length=\"3\" type=\"audio/mpeg\"/>"
			+ "<m:id>42</m:id><m:source>Site</m:source><cc:license>http://creativecommons.org/licenses/by/2.0/</cc:license>"
			+ "</item></channel></rss>";

	/**
	 * The timeout turns a drop side that blocks on broken input into a failure instead of a hung
	 * run.
	 */
	@Test(timeout = 20000)
	public void mediaSurvivesTheDrag() throws Exception {
		java.util.List entries = new SyndFeedInput().build(new StringReader(FEED)).getEntries();
		SyndEntry entry = (SyndEntry) entries.get(0);
		MediaModule module = (MediaModule) entry.getModule(MediaModule.URI);
		ccModule cc = (ccModule) entry.getModule(ccModule.URI);
		SyndEnclosure enclosure = (SyndEnclosure) entry.getEnclosures().get(0);
		Media media = new Media(module.getid(), entry.getTitle(), entry.getDescription().getValue(), module.getSource(), entry.getLink(),
				entry.getAuthor(), entry.getPublishedDate(), enclosure.getType(), enclosure.getUrl(), cc.getLicense(), entry.getCategories());

		MediaTransfer transfer = MediaTransfer.getInstance();
		// The same first supported type is used both ways, so nativeToJava reads exactly the bytes
		// javaToNative wrote.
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
		// Index 1 must be "live", so the categories keep their feed order through the drag.
		assertEquals("live", ((SyndCategory) dropped[0].getCategories().get(1)).getName());

		// another program's object on a media drag is not read, nor is a damaged drag, and neither hangs
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		// A serialized File is a valid object stream but not media, so the drop side must give an
		// empty array for it.
		oos.writeObject(new File("song.mp3"));
		oos.close();
		assertEquals(0, ((Media[]) transfer.nativeToJava(raw(out.toByteArray()))).length);
		out.reset();
		// An object stream header followed by eight zero bytes is a stream that breaks right after
		// its header.
		new ObjectOutputStream(out).close();
		out.write(new byte[8]);
		assertEquals(0, ((Media[]) transfer.nativeToJava(raw(out.toByteArray()))).length);
	}

	/** The bytes as another program puts them on a media drag. */
	static TransferData raw(final byte[] bytes) {
		// MediaTransfer's own type is used so the raw bytes arrive under the media type id.
		final TransferData data = MediaTransfer.getInstance().getSupportedTypes()[0];
		// An anonymous ByteArrayTransfer with the same type id and name writes the bytes unchanged
		// from its instance initializer. The object itself is thrown away; only its effect on data
		// is kept.
		new ByteArrayTransfer() {
			protected int[] getTypeIds() { return new int[] {(int) data.type}; }
			protected String[] getTypeNames() { return new String[] {"spin.media"}; }
			{ javaToNative(bytes, data); }
		};
		return data;
	}

	@Test
	public void urlReadsTheSameAsSwtTextBothWays() throws Exception {
		String url = "http://localhost/caf\u00e9/\u20ac";
		URLTransfer transfer = URLTransfer.getInstance();
		org.eclipse.swt.dnd.URLTransfer swtUrl = org.eclipse.swt.dnd.URLTransfer.getInstance();
		TextTransfer swtText = TextTransfer.getInstance();
		// the Unicode text type reads as SWT's own Unicode URL, the plain text type as SWT's UTF-8 text
		TransferData unicode = transfer.getSupportedTypes()[3], text = transfer.getSupportedTypes()[4];
		TransferData swtUnicode = swtUrl.getSupportedTypes()[1], swtUtf8 = swtText.getSupportedTypes()[0];
		transfer.javaToNative(url, unicode);
		assertEquals(url, swtUrl.nativeToJava(copy(unicode, swtUnicode)));
		transfer.javaToNative(url, text);
		assertEquals(url, swtText.nativeToJava(copy(text, swtUtf8)));
		swtUrl.javaToNative(url + " Caf\u00e9", swtUnicode);
		// Text that SWT wrote with a space comes back from URLTransfer with a newline in its
		// place: url + " Café" reads as url + "\nCafé".
		assertEquals(url + "\nCaf\u00e9", transfer.nativeToJava(copy(swtUnicode, unicode)).toString());
		swtText.javaToNative(url + " Caf\u00e9", swtUtf8);
		assertEquals(url + "\nCaf\u00e9", transfer.nativeToJava(copy(swtUtf8, text)).toString());
	}

	/**
	 * Copies pValue, length and format so that the target reads the source's native buffer with no
	 * clipboard involved. The target keeps its own type.
	 */
	static TransferData copy(TransferData from, TransferData to) {
		to.pValue = from.pValue;
		to.length = from.length;
		to.format = from.format;
		return to;
	}
}
