// Stand-in for the support server of problem reports (setting support.url), part of the stand-in site:
// a form POST with "report" (and "log", the log file, when the user ticked it) is stored as one file in
// <user.data>/site/reports; GET lists the stored reports, GET ?report=<name> answers one of them.
package site;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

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

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String name = req.getParameter("report");
		if (name != null) {
			resp.setContentType("text/plain; charset=UTF-8");
			resp.getOutputStream().write(Files.readAllBytes(new File(folder(), new File(name).getName()).toPath()));
			return;
		}
		File[] reports = folder().listFiles();
		reports = reports == null ? new File[0] : reports;
		Arrays.sort(reports, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		StringBuffer page = new StringBuffer("<html><body><h1>Problem reports: " + reports.length + "</h1><ul>");
		for (int i = 0; i < reports.length; i++)
			page.append("<li><a href=\"?report=" + reports[i].getName() + "\">" + reports[i].getName() + "</a> "
				+ new java.util.Date(reports[i].lastModified()) + "</li>");
		resp.setContentType("text/html");
		resp.getWriter().print(page.append("</ul></body></html>"));
	}
}
