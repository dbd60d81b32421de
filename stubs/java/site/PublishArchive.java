// Stand-in for the Ourmedia and Blip publishing services, part of the stand-in site (see PublishSite), at
// /publish/<ourmedia|blip>/: POST identifier (is it free?), create (the upload location "ftphost:port/<identifier>"),
// checkin (checks the files that the list <identifier>_files.xml names arrived by FTP in
// <user.data>/site/publish/files/archive/<identifier>; the answer's url is that folder's page). A wrong user
// name or password is answered with HTTP 401 and "no such user".
package site;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PublishArchive extends HttpServlet {

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String action = request.getPathInfo();
		String identifier = request.getParameter("identifier");
		String user = request.getParameter("username");
		String password = request.getParameter("password");
		File item = new File(PublishSite.archive(), String.valueOf(identifier));
		try {
			if ("/identifier".equals(action)) {
				PublishSite.result(response, 200, !item.exists(), null, null);
			} else if (!PublishSite.knownAccount(user, password)) {
				PublishSite.result(response, 401, false, "no such user or wrong password: " + user, null);
			} else if ("/create".equals(action)) {
				item.mkdirs();
				PublishSite.result(response, 200, true, PublishSite.ftpLocation(request) + "/" + identifier, null);
			} else if ("/checkin".equals(action)) {
				checkin(request, response, identifier, item);
			} else {
				response.sendError(404);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	void checkin(HttpServletRequest request, HttpServletResponse response, String identifier, File item) throws Exception {
		File list = new File(item, identifier + "_files.xml");
		if (!list.exists() || !new File(item, identifier + "_meta.xml").exists()) {
			PublishSite.result(response, 409, false, "Nothing was uploaded for " + identifier, null);
			return;
		}
		NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(list).getElementsByTagName("file");
		for (int i = 0; i < files.getLength(); i++) {
			String name = ((Element) files.item(i)).getAttribute("name");
			if (!new File(item, name).exists()) {
				PublishSite.result(response, 409, false, name + " of " + identifier + " was not uploaded", null);
				return;
			}
		}
		PublishSite.result(response, 200, true, files.getLength() + " file(s) checked in as " + identifier, PublishSite.fileAddress(request, "archive/" + identifier + "/"));
	}
}
