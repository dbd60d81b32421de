/*
 * Starts the embedded web server, adds a space with a file through SpinData, and checks that SpinX
 * renders that data through a template. This must work whether the data URL is implied or given
 * with data=. HTTP 400 is expected when the template path climbs out of its folder, or when the
 * data URL is a local file instead of this peer's servlet.
 */
package spinX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.coreapi.WebServer;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ServletClient;

/**
 * SpinX turns SpinData's XML into a page through a template of docroot/templates.
 */
public class SpinXTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServletClient.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		WebServer.stop();
	}

	@Test
	public void defaultTemplateListsTheSpacesAndLinksTheirFiles() throws Exception {
		String data = Session.getServletURL("spinX.SpinData");
		String sid = ServletClient.find(" ID='([^']*)'", ServletClient.post(data, "cmd=add&title=Gallery"));
		String rid = ServletClient.find(" ID='([^']*)'", ServletClient.upload(data, "sid", sid, ServletClient.file("photo.txt", "photo bytes")));
		String page = ServletClient.get(Session.getServletURL("spinX.SpinX") + "&all=yes");
		assertTrue(page.contains("Gallery"));
		assertTrue(ServletClient.get(Session.getServletURL("spinX.SpinX") + "&data=" + URLEncoder.encode(data + "&all=yes", "UTF-8")).contains("Gallery"));
		// Finds the href of the link whose text is "photo.txt" and whose URL carries the file's
		// rid. Each "&amp;" in the attribute is turned back into "&" before the link is fetched.
		String link = ServletClient.find("href=\"([^\"]*rid=" + rid + "[^\"]*)\">photo.txt", page);
		assertEquals("photo bytes", ServletClient.get(link.replace("&amp;", "&")));
	}

	@Test
	public void templateOutsideItsFolderOrDataOutsideThisPeerIsRefused() throws Exception {
		assertEquals("HTTP 400", ServletClient.get(Session.getServletURL("spinX.SpinX") + "&template=../../pom.xml"));
		// The file holds valid SPIN XML, so the refusal must come from where the data lives, not
		// from its content.
		String elsewhere = ServletClient.file("list.xml", "<SPIN><Spaces><Space SpaceName='Elsewhere'/></Spaces></SPIN>").toURI().toString();
		assertEquals("HTTP 400", ServletClient.get(Session.getServletURL("spinX.SpinX") + "&data=" + URLEncoder.encode(elsewhere, "UTF-8")));
	}
}
