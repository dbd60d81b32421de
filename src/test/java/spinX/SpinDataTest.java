package spinX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.WebServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import services.spinTo.Annotation;
import services.spinTo.ContextSpace;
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
		// The servlet URL already carries a query, which is why every later parameter is appended
		// with "&".
		data = Session.getServletURL("spinX.SpinData");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		WebServer.stop();
	}

	private static String id(String answer) {
		// Takes the first single-quoted ID attribute from an XML answer, which is the ID of the
		// space or resource just added.
		return ServletClient.find(" ID='([^']*)'", answer);
	}

	/** The answer to a GET sent from another address of this machine, as a remote caller's is. */
	private static String remoteGet(String url) throws Exception {
		URL u = new URL(url);
		Socket socket = new Socket(InetAddress.getByName(u.getHost()), u.getPort(), InetAddress.getByName("127.0.0.2"), 0);
		// With HTTP/1.0 the server closes the connection after answering, so readAllBytes returns
		// the whole response, status line and headers included.
		socket.getOutputStream().write(("GET " + u.getFile() + " HTTP/1.0\r\nHost: " + u.getAuthority() + "\r\n\r\n").getBytes("ISO-8859-1"));
		String answer = new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
		socket.close();
		return answer;
	}

	/** A response whose writer writes into the text. */
	private static HttpServletResponse response(StringWriter text) {
		PrintWriter writer = new PrintWriter(text);
		// The proxy returns the writer for getWriter and null for every other method, which is
		// enough for SpinTools.output.
		return (HttpServletResponse) Proxy.newProxyInstance(SpinDataTest.class.getClassLoader(), new Class[] { HttpServletResponse.class },
			(proxy, method, args) -> method.getName().equals("getWriter") ? writer : null);
	}

	@Test
	public void xmlOfAllSpacesOfOneSpaceAndOfOneResourceAndAFilesBytes() throws Exception {
		String sid = id(ServletClient.post(data, "cmd=add&title=Album"));
		String rid = id(ServletClient.upload(data, "sid", sid, ServletClient.file("song.txt", "song bytes")));
		// A multipart body with an empty file name and an empty part, to which the servlet answers
		// with the XML declaration alone.
		String empty = "--b\r\nContent-Disposition: form-data; name=\"sid\"\r\n\r\n" + sid + "\r\n--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"\"\r\n"
			+ "Content-Type: application/octet-stream\r\n\r\n\r\n--b--\r\n";
		assertEquals("<?xml version='1.0'?>", ServletClient.request(data, "multipart/form-data; boundary=b", empty.getBytes("ISO-8859-1")));
		// The title is percent-encoded UTF-8 for "Café €", and the answer must show é and € as the
		// references &#233; and &#8364;.
		String cafe = id(ServletClient.post(data, "cmd=add&title=Caf%C3%A9+%E2%82%AC"));
		assertTrue(ServletClient.get(data + "&sid=" + cafe).contains("SpaceName='Caf&#233; &#8364;'"));
		String all = ServletClient.get(data + "&all=yes");
		assertTrue(all.contains("SpaceName='Album'") && all.contains("ID='" + rid + "'") && all.contains("<People>"));
		assertTrue(ServletClient.get(data + "&sid=" + sid + "&childresources=yes").contains("ID='" + rid + "'"));
		assertTrue(ServletClient.get(data + "&rid=" + rid).contains("DisplayName='song.txt'"));
		assertEquals("song bytes", ServletClient.get(data + "&rid=" + rid + "&type=SpinToFile"));
		String fromAfar = remoteGet(data + "&sid=" + sid + "&childresources=yes");
		// From the other address, the private space gives an Error element and none of its
		// content. Once the space is set public, the same request lists the file.
		assertTrue(fromAfar.contains("<Error Message=") && !fromAfar.contains("SpaceName='Album'"));
		((ContextSpace) Space.getSpace(sid)).setPublic(true);
		assertTrue(remoteGet(data + "&sid=" + sid + "&childresources=yes").contains("ID='" + rid + "'"));
	}

	@Test
	public void twoRequestsAtOnceEachGetTheirOwnAnswer() throws Exception {
		StringWriter first = new StringWriter();
		StringWriter second = new StringWriter();
		// The main thread sets its response before the other thread sets its own. Writing here
		// after join still reaches first, which shows that the response is kept per thread.
		SpinTools.setResponse(response(first));
		Thread other = new Thread(() -> {
			SpinTools.setResponse(response(second));
			SpinTools.output("<Second/>");
		});
		other.start();
		other.join();
		SpinTools.output("<First/>");
		// Each output begins with the XML declaration.
		assertEquals("<?xml version='1.0'?><First/>", first.toString());
		assertEquals("<?xml version='1.0'?><Second/>", second.toString());
	}

	@Test
	public void commandsAddAndRemoveASpaceAndItsContent() throws Exception {
		String sid = id(ServletClient.post(data, "cmd=add&title=Plans"));
		String url = id(ServletClient.post(data, "cmd=add&sid=" + sid + "&title=Map&url=http://localhost/map"));
		// Adding with pid creates an Invitee for that member in the space.
		String invitee = id(ServletClient.post(data, "cmd=add&sid=" + sid + "&pid=" + ServletClient.member().getID()));
		String file = id(ServletClient.upload(data, "sid", sid, ServletClient.file("plan.txt", "plan bytes")));
		String note = id(ServletClient.post(data, "cmd=add&rid=" + file + "&title=Looks+good"));
		assertTrue(Resource.getResource(url) instanceof SpinToURL && Resource.getResource(invitee) instanceof Invitee);
		assertEquals("Looks good", ((Annotation) Resource.getResource(note)).getMessage());
		// When key is given, title becomes the value of a metadata element named by the key. It
		// shows with metadata=yes for a space and with all=yes for a resource.
		ServletClient.post(data, "cmd=add&sid=" + sid + "&key=mood&title=sunny");
		ServletClient.post(data, "cmd=add&rid=" + file + "&key=colour&title=green");
		assertTrue(ServletClient.get(data + "&sid=" + sid + "&metadata=yes").contains("<mood>sunny</mood>"));
		assertTrue(ServletClient.get(data + "&rid=" + file + "&all=yes").contains("<colour>green</colour>"));

		ServletClient.post(data, "cmd=remove&rid=" + note);
		ServletClient.post(data, "cmd=remove&rid=" + url);
		ServletClient.post(data, "cmd=remove&rid=" + file);
		// The invitee is removed by space ID and person ID, not by its own resource ID.
		ServletClient.post(data, "cmd=remove&sid=" + sid + "&pid=" + ServletClient.member().getID());
		String[] removed = { note, url, file, invitee };
		for (int i = 0; i < removed.length; i++) {
			assertTrue(ServletClient.get(data + "&rid=" + removed[i]).contains("<Error Message="));
		}
		// The space is removed last, after its contents, and asking for it afterwards gives an
		// error.
		ServletClient.post(data, "cmd=remove&sid=" + sid);
		assertTrue(ServletClient.get(data + "&sid=" + sid).contains("<Error Message="));
	}

	@Test
	public void unknownSpaceOrResourceGivesAnError() throws Exception {
		assertTrue(ServletClient.get(data + "&sid=nosuchspace").contains("<Error Message="));
		assertTrue(ServletClient.get(data + "&rid=nosuchfile").contains("<Error Message="));
	}
}
