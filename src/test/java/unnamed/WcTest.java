package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.coreapi.WebServer;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import services.spinTo.Annotation;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import services.spinTo.SpinToURL;

/**
 * A group's web page (unnamed.wc) on the embedded web server, as the "copy web link" of a group gives it.
 */
public class WcTest {
	private static Channel group;

	@BeforeClass
	public static void startServer() throws Exception {
		ServletClient.start();
		group = Channel.createNew("Holiday", "pictures", false, 0, true);
		ChannelFile older = ChannelFile.createNew(group, Person.getCurrentPerson(), ServletClient.file("older.txt", "first bytes"));
		Thread.sleep(20);
		ChannelFile.createNew(group, Person.getCurrentPerson(), ServletClient.file("newer.txt", "second bytes"));
		Annotation.createNew(older, "nice one", Person.getCurrentPerson());
		SpinToURL.createNew(group, "search", "http://example.org/search?q=\"holiday\"&lang=en");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		WebServer.stop();
	}

	@Test
	public void pageListsFilesNewestFirstWithTheirComments() throws Exception {
		String page = ServletClient.get(Channel.getURL(group));
		int newer = page.indexOf("newer.txt"), older = page.indexOf("older.txt");
		assertTrue(newer > 0 && newer < older && older < page.indexOf("nice one"));
		assertTrue(page.contains("<a href =\"http://example.org/search?q=&quot;holiday&quot;&amp;lang=en\" TARGET=\"_blank\"> search</a>"));
	}

	@Test
	public void fileLinkDownloadsItsBytes() throws Exception {
		String link = ServletClient.find("href =\"(\\?[^\"]*)\"> older.txt", ServletClient.get(Channel.getURL(group)));
		assertEquals("first bytes", ServletClient.get(Session.getServletURL("wc").replaceFirst("\\?.*", "") + link));
	}

	@Test
	public void uploadFormAddsAFileSentByTheRequestor() throws Exception {
		Person member = ServletClient.member();
		group.sendInvite(member);
		String answer = ServletClient.upload(Channel.getURL(group) + "&requestor=" + member.getID(), "referrer",
			Channel.getURL(group), ServletClient.file("upload.txt", "uploaded bytes"));
		assertTrue(answer.contains("window.location='" + Channel.getURL(group) + "'"));
		ChannelFile added = (ChannelFile) ServletClient.named(group.getChildResources(ChannelFile.class), "upload.txt");
		assertSame(member, added.getOwner());
		InputStream in = added.getInputStream();
		assertEquals("uploaded bytes", new String(in.readAllBytes(), "ISO-8859-1"));
		in.close();
		// a person who is neither a member nor invited is not taken as the sender
		Person stranger = ServletClient.stranger(member);
		ServletClient.upload(Channel.getURL(group) + "&requestor=" + stranger.getID(), "referrer", Channel.getURL(group), ServletClient.file("other.txt", "other bytes"));
		assertSame(Person.getCurrentPerson(), ServletClient.named(group.getChildResources(ChannelFile.class), "other.txt").getOwner());
	}

	@Test
	public void filesOfTheSameNameSentAtOnceKeepTheirBytes() throws Exception {
		final String url = Channel.getURL(group);
		assertEquals(200, ServletClient.uploadAround(url, "same.txt", "first ".repeat(40000), "end", () -> ServletClient.upload(url, "referrer", url, ServletClient.file("same.txt", "second bytes"))));
		assertEquals(new HashSet(Arrays.asList("first ".repeat(40000) + "end", "second bytes")), ServletClient.contents(group.getChildResources(ChannelFile.class), "same.txt"));
	}

	@Test
	public void uploadThatCannotBeStoredGivesAnError() throws Exception {
		assertEquals("HTTP 500", ServletClient.uploadWhileTheArchiveCannotBeWritten(Channel.getURL(group)));
	}

	@Test
	public void unknownSpaceOrResourceGivesTheMessagePage() throws Exception {
		assertTrue(ServletClient.get(Session.getServletURL("wc") + "&space=nosuchspace").contains("ERROR: The group you are attempting to view has been removed."));
		String page = ServletClient.get(Channel.getURL(group) + "&resource=nosuchfile");
		assertTrue(page.contains("messageText") && !page.contains("uploadForm"));
	}
}
