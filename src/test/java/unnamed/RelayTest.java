/*
 * Runs two peers on loopback. This JVM is peer A, with a directory site on a port of its own, and
 * a child JVM running unnamed.SecondPeer is peer B, with its own data folder and settings. Setup
 * writes B's user.properties naming A, names B and an unreachable peer in A's spin.peers, starts
 * the site and B, and then waits for B to write its space ID. Tests fetch B's group page,
 * downloads and uploads through A's wc servlet, and the same through the SpinServlet tunnel. They
 * also check relaying after an idle pause and by host name, and the redirect to the directory for
 * a peer that is not connected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.coreapi.WebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import site.StandInSite;

/**
 * Two peers on loopback: this JVM is peer A (alice, directory on its stand-in site), a second JVM is peer B (bob,
 * unnamed.SecondPeer); each is named in the other's spin.peers. B's group is asked for through A.
 */
public class RelayTest {
	private static Process peerB;
	/**
	 * B's ID includes nanoTime, so each run uses a new peer ID. The fields space, a and site are
	 * filled in by startPeers.
	 */
	private static String b = "peerB" + System.nanoTime(), space, a, site;

	@BeforeClass
	public static void startPeers() throws Exception {
		ServletClient.start();
		a = "http://localhost:" + TDProperties.getInstance().getProperty("spin.port.internal");
		// B's internal port is chosen here because B has to read it from its settings file.
		int portB = freePort();
		File data = Files.createTempDirectory("peerB").toFile();
		Properties settings = new Properties();
		settings.setProperty("spin.peer.id", b);
		settings.setProperty("spin.port.internal", String.valueOf(portB));
		settings.setProperty("spin.peers", Session.getInstance().getLocalPeerID() + " alice " + a.substring(7).replace(':', ' '));
		settings.store(new FileOutputStream(new File(data, "user.properties")), null);
		site = String.valueOf(freePort());
		TDProperties.getInstance().updateUserProperty("site.port", site);
		TDProperties.getInstance().updateUserProperty("spin.directory", "localhost:" + site);
		// Entries are separated by commas. downpeer gets a port where nothing listens, so it is a
		// peer that is not connected.
		TDProperties.getInstance().updateUserProperty("spin.peers", b + " bob localhost " + portB + ", downpeer carol localhost " + freePort());
		StandInSite.start();
		// B runs on the same java binary and class path, with user.data pointing at its folder.
		// Its output goes to peer.log there.
		peerB = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.data=" + data, "-cp",
			System.getProperty("java.class.path"), "unnamed.SecondPeer").redirectErrorStream(true).redirectOutput(new File(data, "peer.log")).start();
		File id = new File(data, "space.id");
		// Waits up to 600 × 100 ms, about a minute, for B to write the ID of its group. If the
		// file never appears, the read below throws.
		for (int i = 0; i < 600 && !id.exists(); i++) {
			Thread.sleep(100);
		}
		space = new String(Files.readAllBytes(id.toPath()), "ISO-8859-1");
		// the user accepts the peers' self-signed certificate
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		// The factory becomes the default for every HttpsURLConnection in this JVM, so the https
		// links in later tests are accepted as well.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	@AfterClass
	public static void stopPeers() throws Exception {
		peerB.destroy();
		StandInSite.stop();
		WebServer.stop();
	}

	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		// The socket is closed before its port is read, so the port is released for the peer or
		// the site to bind.
		return socket.getLocalPort();
	}

	private static String wcOfB(String path) {
		// The PID parameter makes A forward the request to B, and space names B's group.
		return a + path + "?PID=" + b + "&space=" + space;
	}

	@Test
	public void groupPageOfBComesBackThroughA() throws Exception {
		String page = ServletClient.get(wcOfB("/servlet/wc"));
		assertTrue(page.contains("Group of Bob") && page.contains("b.txt"));
	}

	@Test
	public void fileLinkOnThatPageDownloadsThroughA() throws Exception {
		String link = ServletClient.find("href =\"([^\"]*)\"> b.txt", ServletClient.get(wcOfB("/servlet/wc")));
		// Download links on the relayed page point back at A over https, not directly at B.
		assertTrue(link.startsWith(a.replace("http", "https") + "/servlet/wc?"));
		assertEquals("bytes on B", ServletClient.get(link));
	}

	@Test
	public void uploadThroughAArrivesOnB() throws Exception {
		ServletClient.upload(wcOfB("/servlet/wc"), "referrer", wcOfB("/servlet/wc"), ServletClient.file("fromA.txt", "sent via A"));
		String link = ServletClient.find("href =\"([^\"]*)\"> fromA.txt", ServletClient.get(wcOfB("/servlet/wc")));
		assertEquals("sent via A", ServletClient.get(link));
	}

	@Test
	public void tunnelCarriesPageDownloadAndUpload() throws Exception {
		String tunnel = wcOfB("/servlet/SpinServlet/servlet/wc");
		ServletClient.upload(tunnel, "referrer", tunnel, ServletClient.file("tunneled.txt", "through the tunnel"));
		String page = ServletClient.get(tunnel);
		assertTrue(page.contains("Group of Bob") && page.contains("b.txt"));
		String link = ServletClient.find("href =\"([^\"]*)\"> tunneled.txt", page);
		// The link on the tunneled page points at wc, so it is rewritten to go through SpinServlet
		// again.
		assertEquals("through the tunnel", ServletClient.get(link.replace("/servlet/wc", "/servlet/SpinServlet/servlet/wc")));
	}

	@Test
	public void peerNotConnectedIsSentToTheDirectorysCRS() throws Exception {
		String answer = ServletClient.get(a + "/servlet/wc?PID=downpeer&space=" + space);
		String crs = ServletClient.find("window.location = \"([^\"]*)\"", answer);
		// For downpeer, A answers with a script redirect to the directory's CRS servlet, carrying
		// the PID and the original URI. Here that servlet answers 404.
		assertTrue(crs.startsWith("https://localhost:" + site + "/servlet/CRS?PID=downpeer&URI="));
		assertEquals("HTTP 404", ServletClient.get(crs));
	}

	@Test
	public void hostNameOfAPersonFindsThatPersonsPeer() throws Exception {
		// The first label of the Host header picks a person. A known user's name reaches B's
		// group, and an unknown name gives "Null PeerID.".
		assertTrue(getAs("bob.localhost", "/servlet/wc?space=" + space).contains("Group of Bob"));
		assertTrue(getAs("nobody.localhost", "/servlet/wc?space=" + space).contains("Null PeerID."));
	}

	@Test
	public void relayGoesOnAfterIdleAndAFormPostAndShowsSpinXOfB() throws Exception {
		ServletClient.get(wcOfB("/servlet/wc"));
		Thread.sleep(1500); // B closes A's pooled connection, idle for a second
		ServletClient.upload(wcOfB("/servlet/wc"), "referrer", wcOfB("/servlet/wc"), ServletClient.file("afterIdle.txt", "sent after idle"));
		// A form post to SpinData on B goes through A. The page fetched next must still list the
		// upload, so the relay must keep working after the idle pause and the post.
		ServletClient.post(a + "/servlet/spinX.SpinData?PID=" + b, "data=none");
		assertTrue(ServletClient.get(wcOfB("/servlet/wc")).contains("afterIdle.txt"));
		String spinX = "/servlet/spinX.SpinX?PID=" + b;
		assertTrue(ServletClient.get(a + spinX).contains("Group of Bob"));
		assertTrue(ServletClient.get(a + "/servlet/SpinServlet" + spinX).contains("Group of Bob"));
	}

	private static String getAs(String host, String path) throws Exception {
		// A's port is parsed from after the last colon of its URL.
		Socket socket = new Socket("localhost", Integer.parseInt(a.substring(a.lastIndexOf(':') + 1)));
		// A raw socket is used so the Host header can be set to any name.
		socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes("ISO-8859-1"));
		String answer = new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
		socket.close();
		return answer;
	}
}
