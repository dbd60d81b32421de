// Stand-in for the peer directory (spin.directory: DirectoryServiceServlet, CRS), part of the stand-in site. It knows
// the peers of the setting spin.peers ("<peer ID> <person ID> <host> <port>", separated by commas).
package site;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.util.HTMLUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class DirectorySite {
	static void register(ServletContextHandler context) throws Exception {
		context.addServlet(new ServletHolder(new HttpServlet() {
			// METHOD 55: the peer of the person personid, in the headers SpinDirectoryResult (200 or 404) and peerid
			protected void doPost(HttpServletRequest req, HttpServletResponse res) {
				Matcher peer = find(2, req.getParameter("personid"));
				res.setHeader("SpinDirectoryResult", "55".equals(req.getHeader("METHOD")) && peer != null ? "200" : "404");
				if (peer != null) {
					res.setHeader("peerid", peer.group(1));
				}
			}
		}), "/servlet/DirectoryServiceServlet");
		context.addServlet(new ServletHolder(new HttpServlet() {
			// CRS: sends the browser on to URI at the peer PID when that peer answers, else says it is not available
			protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
				Matcher peer = find(1, req.getParameter("PID"));
				String address = peer == null ? null : "http://" + peer.group(3) + ":" + peer.group(4);
				if (peer != null && answers(address + "/servlet/NetworkMessageServlet?PING")) {
					res.sendRedirect(address + req.getParameter("URI"));
					return;
				}
				res.setStatus(HttpServletResponse.SC_NOT_FOUND);
				res.setContentType("text/html");
				res.getWriter().println("<font face=arial><b>Peer " + HTMLUtils.encode(req.getParameter("PID"))
					+ " is not available - Please try again later.</b></font>");
			}
		}), "/servlet/CRS");
	}

	// The entry of spin.peers whose field (1 peer ID, 2 person ID) is the value, or null.
	private static Matcher find(int field, String value) {
		Matcher m = Pattern.compile("([^\\s,]+)\\s+([^\\s,]+)\\s+([^\\s,]+)\\s+(\\d+)").matcher(TDProperties.getInstance().getProperty("spin.peers"));
		while (m.find()) {
			if (m.group(field).equalsIgnoreCase(value)) {
				return m;
			}
		}
		return null;
	}

	private static boolean answers(String url) {
		try {
			return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200;
		}
		catch (IOException e) {
			return false;
		}
	}
}
