package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.WebServer;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import services.spinTo.ContextSpace;
import services.spinTo.SpinTo;
import services.spinTo.SpinToFile;
import services.spinTo.SpinToURL;

/**
 * The web page of a space made through SpinData (unnamed.spinmail), with the files uploaded through SpinData.
 */
public class SpinmailTest {
	private static ContextSpace space;

	@BeforeClass
	public static void startServer() throws Exception {
		ServletClient.start();
		String data = Session.getServletURL("spinX.SpinData");
		space = (ContextSpace) Space.getSpace(ServletClient.find(" ID='([^']*)'", ServletClient.post(data, "cmd=add&title=Trip")));
		ServletClient.upload(data, "sid", space.getID(), ServletClient.file("map.txt", "map bytes"));
		SpinToURL.createNew(space, "search", "http://example.org/search?q=\"trip\"&lang=en");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		WebServer.stop();
	}

	@Test
	public void pageLinksTheFilesToTheirBytes() throws Exception {
		String link = ServletClient.find("href =\"(\\?[^\"]*)\"> map.txt", ServletClient.get(SpinTo.getURL(space)));
		assertEquals("map bytes", ServletClient.get(Session.getServletURL("spinmail").replaceFirst("\\?.*", "") + link));
		assertTrue(ServletClient.get(SpinTo.getURL(space)).contains("<a href =\"http://example.org/search?q=&quot;trip&quot;&amp;lang=en\" TARGET=\"_blank\"> search</a>"));
	}

	@Test
	public void uploadFormAddsAFileSentByTheRequestor() throws Exception {
		Person member = ServletClient.member();
		space.sendInvite(member);
		ServletClient.upload(SpinTo.getURL(space) + "&requestor=" + member.getID(), "referrer", SpinTo.getURL(space),
			ServletClient.file("notes.txt", "note bytes"));
		SpinToFile added = (SpinToFile) ServletClient.named(space.getChildResources(SpinToFile.class), "notes.txt");
		assertSame(member, added.getOwner());
		assertTrue(ServletClient.get(SpinTo.getURL(space)).contains("notes.txt"));
		// a person who is neither a member nor invited is not taken as the sender
		Person stranger = ServletClient.stranger(member);
		ServletClient.upload(SpinTo.getURL(space) + "&requestor=" + stranger.getID(), "referrer", SpinTo.getURL(space), ServletClient.file("other.txt", "other bytes"));
		assertSame(Person.getCurrentPerson(), ServletClient.named(space.getChildResources(SpinToFile.class), "other.txt").getOwner());
	}

	@Test
	public void filesOfTheSameNameSentAtOnceKeepTheirBytes() throws Exception {
		final String url = SpinTo.getURL(space);
		assertEquals(200, ServletClient.uploadAround(url, "same.txt", "first ".repeat(40000), "end", () -> ServletClient.upload(url, "referrer", url, ServletClient.file("same.txt", "second bytes"))));
		assertEquals(new HashSet(Arrays.asList("first ".repeat(40000) + "end", "second bytes")), ServletClient.contents(space.getChildResources(SpinToFile.class), "same.txt"));
	}

	@Test
	public void uploadThatCannotBeStoredGivesAnError() throws Exception {
		assertEquals("HTTP 500", ServletClient.uploadWhileTheArchiveCannotBeWritten(SpinTo.getURL(space)));
	}

	@Test
	public void unknownSpaceGivesTheMessagePage() throws Exception {
		assertTrue(ServletClient.get(Session.getServletURL("spinmail") + "&space=nosuchspace").contains("ERROR: The group you are attempting to view has been removed."));
	}
}
