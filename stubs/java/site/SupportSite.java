// Stand-in for the support server of problem reports (setting support.url), part of the stand-in site:
// a form POST with "report" (and "log", the log file, when the user ticked it) is stored as one file in
// <user.data>/site/reports.
package site;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SupportSite extends HttpServlet {
	static File folder() {
		return new File(System.getProperty("user.data"), "site" + File.separator + "reports");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String log = req.getParameter("log");
		folder().mkdirs();
		File file = File.createTempFile("report", ".txt", folder());
		Files.write(file.toPath(), (req.getParameter("report") + (log == null ? "" : "\r\n\r\n----- log -----\r\n" + log)).getBytes("UTF-8"));
		resp.setContentType("text/plain");
		resp.getWriter().println("stored " + file.getName());
	}
}
