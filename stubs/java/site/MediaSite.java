// Stand-in for the media search services and the ad server, part of the stand-in site:
// /media/search?source=spinxpress|spider&q=..[&type=n][&license=n][&limit=n], or in the Ourmedia form
// ?q=[audio+:]words+site:ourmedia.org+enc:y&pp=n, answers an RSS feed of the
// items of the catalogue site/media.properties whose text holds every word of q (with the media module's
// id and source and the cc licence); /ads/feed answers an RSS feed with one item per ad of site/ads.properties
// (link, picture as enclosure). The files themselves are served from site/media and site/ads.
package site;

import com.outhink.util.HTMLUtils;
import com.sun.syndication.feed.module.cc.ccModule;
import com.sun.syndication.feed.module.spinxpress.MediaModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MediaSite extends HttpServlet {
	/** The licences in the order of the Get Media licence list (index 0: any). */
	static final String[] LICENSES = { "", "Traditional Copyright", "Creative Commons Attribution",
		"Creative Commons Attrib-No Derivative Works", "Creative Commons Attrib-Noncommerical",
		"Creative Commons Attrib-No Derivative/Noncommerical", "Creative Commons Attrib-Noncommerical/Share Alike",
		"Creative Commons Attrib-Share Alike", "Public Domain" };

	/** The media types of the Get Media type list (index 0: any). */
	static final String[] TYPES = { "", "audio/", "video/", "image/" };

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String site = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort();
		StringBuffer rss = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:m=\""
			+ MediaModule.URI + "\" xmlns:cc=\"" + ccModule.URI + "\"><channel><title>" + req.getServletPath() + "</title><link>"
			+ site + "/</link><description>" + req.getServletPath() + "</description>\n");
		if (req.getServletPath().equals("/ads/feed")) {
			Properties ads = load("/ads.properties");
			for (Iterator i = new TreeSet(ads.keySet()).iterator(); i.hasNext();) {
				String[] ad = ads.getProperty((String) i.next()).split("\\|");
				rss.append("<item><title>" + ad[0] + "</title><link>" + site + ad[1] + "</link>" + enclosure(site, "/ads/" + ad[0]) + "</item>\n");
			}
		} else {
			search(req, site, rss);
		}
		resp.setContentType("application/rss+xml; charset=UTF-8");
		resp.getWriter().print(rss.append("</channel></rss>\n"));
	}

	private void search(HttpServletRequest req, String site, StringBuffer rss) throws IOException {
		String[] words = String.valueOf(req.getParameter("q")).toLowerCase().trim().split("\\s+");
		int type = number(req.getParameter("type"), 0);
		int license = number(req.getParameter("license"), 0);
		int limit = number(req.getParameter("limit"), number(req.getParameter("pp"), Integer.MAX_VALUE));
		Properties catalogue = load("/media.properties");
		String prefix = req.getParameter("source") + ".";
		boolean enclosed = false;
		// the Ourmedia form: q=[audio|video|image+:]words+site:<feed>.org+enc:y (only items with a file)
		int named = Arrays.asList(TYPES).indexOf(words[0] + "/");
		if (named > 0 && words.length > 1 && words[1].matches(":.*|site:.*")) {
			type = named;
			words[0] = "";
		}
		for (int w = 0; w < words.length; w++) {
			if (words[w].startsWith("site:")) {
				prefix = words[w].split("[:.]")[1] + ".";
				words[w] = "";
			} else if (words[w].equals("enc:y")) {
				enclosed = true;
				words[w] = "";
			} else if (words[w].startsWith(":")) {
				words[w] = words[w].substring(1);
			}
		}
		for (Iterator i = new TreeSet(catalogue.keySet()).iterator(); i.hasNext() && limit > 0;) {
			String key = (String) i.next();
			// title|author|date (RFC 822)|file (none: no enclosure)|license|source|tags|description
			String[] f = catalogue.getProperty(key).split("\\|");
			String text = (f[0] + " " + f[1] + " " + f[6] + " " + f[7]).toLowerCase();
			boolean match = key.startsWith(prefix) && String.valueOf(getServletContext().getMimeType(f[3])).startsWith(TYPES[type])
				&& (license == 0 || license == Integer.parseInt(f[4])) && !(enclosed && f[3].length() == 0);
			for (int w = 0; w < words.length && match; w++)
				match = text.indexOf(words[w]) >= 0;
			if (!match)
				continue;
			limit--;
			StringBuffer categories = new StringBuffer();
			String[] tags = f[6].split(",");
			for (int t = 0; t < tags.length; t++)
				categories.append("<category>" + HTMLUtils.encode(tags[t]) + "</category>");
			rss.append("<item><title>" + HTMLUtils.encode(f[0]) + "</title><link>" + site + "/media/" + f[3] + "</link><description>"
				+ HTMLUtils.encode(f[7]) + "</description><author>" + HTMLUtils.encode(f[1]) + "</author><pubDate>" + f[2]
				+ "</pubDate>" + categories + (f[3].length() == 0 ? "" : enclosure(site, "/media/" + f[3])) + "<m:id>" + key.substring(prefix.length())
				+ "</m:id><m:source>" + HTMLUtils.encode(f[5]) + "</m:source><cc:license>" + LICENSES[Integer.parseInt(f[4])]
				+ "</cc:license></item>\n");
		}
	}

	private String enclosure(String site, String path) throws IOException {
		return "<enclosure url=\"" + site + path + "\" length=\"" + getServletContext().getResource(path).openConnection().getContentLength()
			+ "\" type=\"" + getServletContext().getMimeType(path) + "\"/>";
	}

	private static int number(String value, int otherwise) {
		return value == null ? otherwise : Integer.parseInt(value);
	}

	private static Properties load(String name) throws IOException {
		Properties properties = new Properties();
		InputStream in = StandInSite.class.getResourceAsStream("/site" + name);
		properties.load(in);
		in.close();
		return properties;
	}
}
