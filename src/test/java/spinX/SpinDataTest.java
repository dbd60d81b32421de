package spinX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.coreapi.WebServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import services.spinTo.Annotation;
import services.spinTo.Invitee;
import services.spinTo.SpinToURL;

import unnamed.ServletClient;

/**
 * SpinData's XML and its commands from this machine, on the embedded web server.
 */
public class SpinDataTest {
	private static String data;

	@BeforeClass
	public static void startServer() throws Exception {
		ServletClient.start();
		data = Session.getServletURL("spinX.SpinData");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		WebServer.stop();
	}

	private static String id(String answer) {
		return ServletClient.find(" ID='([^']*)'", answer);
	}

	@Test
	public void xmlOfAllSpacesOfOneSpaceAndOfOneResourceAndAFilesBytes() throws Exception {
		String sid = id(ServletClient.post(data, "cmd=add&title=Album"));
		String rid = id(ServletClient.upload(data, "sid", sid, ServletClient.file("song.txt", "song bytes")));
		String all = ServletClient.get(data + "&all=yes");
		assertTrue(all.contains("SpaceName='Album'") && all.contains("ID='" + rid + "'") && all.contains("<People>"));
		assertTrue(ServletClient.get(data + "&sid=" + sid + "&childresources=yes").contains("ID='" + rid + "'"));
		assertTrue(ServletClient.get(data + "&rid=" + rid).contains("DisplayName='song.txt'"));
		assertEquals("song bytes", ServletClient.get(data + "&rid=" + rid + "&type=SpinToFile"));
	}

	@Test
	public void commandsAddAndRemoveASpaceAndItsContent() throws Exception {
		String sid = id(ServletClient.post(data, "cmd=add&title=Plans"));
		String url = id(ServletClient.post(data, "cmd=add&sid=" + sid + "&title=Map&url=http://localhost/map"));
		String invitee = id(ServletClient.post(data, "cmd=add&sid=" + sid + "&pid=" + ServletClient.member().getID()));
		String file = id(ServletClient.upload(data, "sid", sid, ServletClient.file("plan.txt", "plan bytes")));
		String note = id(ServletClient.post(data, "cmd=add&rid=" + file + "&title=Looks+good"));
		assertTrue(Resource.getResource(url) instanceof SpinToURL && Resource.getResource(invitee) instanceof Invitee);
		assertEquals("Looks good", ((Annotation) Resource.getResource(note)).getMessage());

		ServletClient.post(data, "cmd=remove&rid=" + note);
		ServletClient.post(data, "cmd=remove&rid=" + url);
		ServletClient.post(data, "cmd=remove&rid=" + file);
		ServletClient.post(data, "cmd=remove&sid=" + sid + "&pid=" + ServletClient.member().getID());
		String[] removed = { note, url, file, invitee };
		for (int i = 0; i < removed.length; i++) {
			assertTrue(ServletClient.get(data + "&rid=" + removed[i]).contains("<Error Message="));
		}
		ServletClient.post(data, "cmd=remove&sid=" + sid);
		assertTrue(ServletClient.get(data + "&sid=" + sid).contains("<Error Message="));
	}

	@Test
	public void unknownSpaceOrResourceGivesAnError() throws Exception {
		assertTrue(ServletClient.get(data + "&sid=nosuchspace").contains("<Error Message="));
		assertTrue(ServletClient.get(data + "&rid=nosuchfile").contains("<Error Message="));
	}
}
