// Stand-in for the published-links service (setting publish.links.post.url), part of the stand-in site (see
// PublishSite): each post (filename, accountid, title, description, license, source, mediaURL, linkURL,
// spaceid, resourceid) adds a line to <user.data>/site/publish/links/<accountid>.txt.
package site;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PublishLinks extends HttpServlet {
	static final String[] FIELDS = {"source", "title", "linkURL", "mediaURL", "filename", "description", "license", "spaceid", "resourceid"};

	protected synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < FIELDS.length; i++) {
			String value = request.getParameter(FIELDS[i]);
			line.append(FIELDS[i] + "=" + (value == null ? "" : value) + (i < FIELDS.length - 1 ? "\t" : "\n"));
		}
		File file = file(request);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file, true);
		out.write(line.toString().getBytes("UTF-8"));
		out.close();
	}

	static File file(HttpServletRequest request) {
		return new File(PublishSite.root, "links" + File.separator + request.getParameter("accountid") + ".txt");
	}
}
