/*
 * Talks to the peer listener servlet on the internal port as a peer named peerC, which is added to
 * spin.peers before any test. Each post carries a PID header with that name plus the test's own
 * headers. The tests cover ping, the status page and a bandwidth echo whose rates are recorded on
 * the sender's LocalPeer. They also cover the refusal of a bandwidth test addressed to another
 * peer, and a request for a file by its resource ID.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.coreapi.WebServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import services.spinTo.Channel;
import services.spinTo.ChannelFile;

/**
 * The peer listener (unnamed.NetworkMessageServlet) on the embedded web server, as another peer (peerC, named in
 * spin.peers) talks to it.
 */
public class NetworkMessageServletTest {
	private static String listener;

	@BeforeClass
	public static void startServer() throws Exception {
		ServletClient.start();
		// The listener is reached on the internal port taken from the settings.
		listener = "http://localhost:" + TDProperties.getInstance().getProperty("spin.port.internal") + "/servlet/NetworkMessageServlet";
		TDProperties.getInstance().updateUserProperty("spin.peers", "peerC carol localhost 1");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		WebServer.stop();
	}

	/** Posts the body with the headers (name, value, ...) as peerC. */
	private static HttpURLConnection post(byte[] body, String[] headers) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(listener).openConnection();
		conn.setDoOutput(true);
		// Fixed-length streaming sends a Content-Length header and lets a 16 MiB body go out
		// without HttpURLConnection buffering it.
		conn.setFixedLengthStreamingMode(body.length);
		conn.setRequestProperty("PID", "peerC");
		// Headers are given as name/value pairs, so the array length must be even.
		for (int i = 0; i < headers.length; i += 2) {
			conn.setRequestProperty(headers[i], headers[i + 1]);
		}
		conn.getOutputStream().write(body);
		// The connection is returned unread. The exchange completes when the caller reads the
		// input stream or the response code.
		return conn;
	}

	@Test
	public void pingIsAnsweredEmpty() throws Exception {
		assertEquals("", ServletClient.get(listener + "?PING"));
	}

	@Test
	public void statusPageShowsThisPeerAndTheSettings() throws Exception {
		String page = ServletClient.get(listener);
		assertTrue(page.contains("<TD>" + Session.getInstance().getLocalPeerID() + "</TD>") && page.contains("<B>spin.peers:</B>"));
	}

	@Test
	public void bandwidthTestIsEchoedAndItsRatesRecordedForTheSender() throws Exception {
		// 16 << 20 is 16 MiB of zeros. The whole body must come back, after which both the
		// incoming and outgoing rates for peerC must be above zero.
		HttpURLConnection conn = post(new byte[16 << 20], new String[] { "TEST", "BANDWIDTH", "DEST_PID", Session.getInstance().getLocalPeerID() });
		assertEquals(16 << 20, conn.getInputStream().readAllBytes().length);
		LocalPeer sender = PeerRegistry.getInstance().findLocalPeer("peerC");
		assertTrue(sender.incoming > 0 && sender.outgoing > 0);
	}

	@Test
	public void bandwidthTestForAnotherPeerIsRefused() throws Exception {
		// A DEST_PID that is not this peer gets response code 406.
		assertEquals(406, post(new byte[10], new String[] { "TEST", "BANDWIDTH", "DEST_PID", "peerD" }).getResponseCode());
	}

	@Test
	public void messageAskingForAFileIsAnsweredWithIt() throws Exception {
		Channel group = Channel.createNew("Shared", "with peers", false, 0, true);
		ChannelFile file = ChannelFile.createNew(group, Person.getCurrentPerson(), ServletClient.file("m.txt", "message bytes"));
		HttpURLConnection conn = post(new byte[0], new String[] { "RESOURCE", file.getID() });
		// The body carries its own header lines before the bytes, and 13 is the length of "message
		// bytes". An unknown resource ID gets 204.
		assertEquals("Content-Type: application/octet-stream\r\nContent-Length: 13\r\n\r\nmessage bytes",
			new String(conn.getInputStream().readAllBytes(), "ISO-8859-1"));
		assertEquals(204, post(new byte[0], new String[] { "RESOURCE", "nosuchfile" }).getResponseCode());
	}
}
