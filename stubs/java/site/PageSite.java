// Stand-in for the community web site and the hosted-account pages, part of the stand-in site. The client
// sends "<id>_session=<base64 of personID:password>" as the parameter of its pages:
// /profile?id=.. (a person's page with their notices), /discuss?group=.. and /wiki?group=.. (a group's pages),
// /discuss/post (a message to a group's discussion, shown on its /discuss page),
// /community/notify?id=<personID> (the counts lines "comments: n", "messages: n", "friends: n" of the
// person's notices in site/community/<personID>.txt), /register and /forgottenPassword (plain pages), and
// /mail, the list of the e-mails the stand-in mail server received.
package site;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.util.HTMLUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.util.encoders.Base64;

import services.spinTo.Channel;

public class PageSite extends HttpServlet {
	/** The messages posted to each group's discussion, by group ID. */
	private static final Map posts = new Hashtable();

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String path = req.getServletPath();
		if (path.equals("/register") || path.equals("/forgottenPassword")) {
			req.getRequestDispatcher(path + ".html").forward(req, resp);
			return;
		}
		StringBuffer page = new StringBuffer();
		try {
			if (path.equals("/community/notify")) {
				int[] counts = new int[3];
				String[] kinds = { "comment", "message", "friend" };
				List notices = notices(req.getParameter("id"));
				for (int i = 0; i < notices.size(); i++)
					for (int k = 0; k < kinds.length; k++)
						if (((String[]) notices.get(i))[0].equals(kinds[k]))
							counts[k]++;
				resp.setContentType("text/plain");
				resp.getWriter().print("comments: " + counts[0] + "\r\nmessages: " + counts[1] + "\r\nfriends: " + counts[2] + "\r\n");
				return;
			} else if (path.equals("/mail")) {
				MimeMessage[] received = StandInSite.mail.getReceivedMessages();
				page.append("<h1>E-mail received: " + received.length + "</h1>");
				for (int i = 0; i < received.length; i++)
					page.append("<pre>" + HTMLUtils.encode(GreenMailUtil.getWholeMessage(received[i])) + "</pre><hr>");
			} else if (path.equals("/profile")) {
				String[] id = split(req.getParameter("id"));
				Person person = Person.getPerson(id[0]);
				page.append("<h1>" + HTMLUtils.encode(person.getName()) + "</h1><p>" + HTMLUtils.encode(person.getEmail()) + "</p><ul>");
				List notices = notices(person.getID());
				for (int i = 0; i < notices.size(); i++) {
					String[] notice = (String[]) notices.get(i);
					page.append("<li>" + notice[0] + " from " + HTMLUtils.encode(Person.getPerson(notice[1]).getName()) + ": "
						+ HTMLUtils.encode(notice[2]) + "</li>");
				}
				page.append("</ul>");
			} else {
				String[] group = split(req.getParameter("group"));
				page.append("<h1>" + (path.equals("/wiki") ? "Wiki" : "Discussion") + " of the group "
					+ HTMLUtils.encode(((Channel) Space.getSpace(group[0])).getName()) + "</h1><p>Signed in as "
					+ HTMLUtils.encode(Person.getPerson(group[1]).getName()) + ".</p>"
					+ (posts.containsKey(group[0]) && path.equals("/discuss") ? posts.get(group[0]) : "<p>Nothing has been written here yet.</p>")
					+ "<p><a href=\"/help/\">Help</a></p>");
			}
		} catch (Exception e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.toString());
			return;
		}
		resp.setContentType("text/html; charset=UTF-8");
		resp.getWriter().print("<html><body>" + page + "</body></html>");
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String group = req.getParameter("igroupdiscussion");
		try {
			Space.getSpace(group);
		} catch (Exception e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.toString());
			return;
		}
		synchronized (posts) {
			posts.put(group, (posts.containsKey(group) ? posts.get(group) : "") + "<h2>" + HTMLUtils.encode(req.getParameter("subject"))
				+ "</h2><p>" + HTMLUtils.encode(req.getParameter("message")) + "</p>");
		}
		resp.setContentType("text/plain");
		resp.getWriter().print("posted");
	}

	/** The ID before "_session=" and the person ID of the session after it. */
	private static String[] split(String value) {
		String[] parts = value.split("_session=", 2);
		String session = new String(Base64.decode(parts[1].replace(' ', '+')));
		return new String[] { parts[0], session.substring(0, session.indexOf(':')) };
	}

	/** The person's notices, each {kind, from, text}; none when the person has no data file. */
	private List notices(String id) throws IOException {
		List notices = new ArrayList();
		InputStream in = StandInSite.class.getResourceAsStream("/site/community/" + id + ".txt");
		if (in == null)
			return notices;
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line = reader.readLine(); line != null; line = reader.readLine())
			if (!line.startsWith("#"))
				notices.add(line.split("\\|", 3));
		reader.close();
		return notices;
	}
}
