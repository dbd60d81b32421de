/*
 * Reads one RSS or Atom feed with the Rome library and prints a few fields of every entry to
 * standard output; any exception leaves parametersOK false, and that selects the usage text
 * printed at the end.
 */
package services.crossweb;

import com.sun.syndication.feed.synd.SyndEnclosure;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.net.URL;
import java.util.Iterator;
import java.util.List;

/**
 * Fetches the feed named by the first argument (by default a fixed one) and prints title, author,
 * date and first enclosure, if any, of each entry.
 */
public class TestRome {
	
	public static void main(String[] args) {
				
		boolean parametersOK = false;
		try {
				// With no arguments a built-in search feed is read; only args[0] is used and any
				// later arguments are ignored.
				String feedUrl = args.length > 0 ? args[0] : "http://www.blogdigger.com/partner.jsp?q=site:ourmedia.org+media:mp3";
								
				URL url = new URL(feedUrl);
				SyndFeedInput input = new SyndFeedInput();
				// XmlReader opens the URL and works out its character encoding; build parses RSS
				// or Atom alike into the one SyndFeed model.
				SyndFeed syndFeed = input.build(new XmlReader(url));
				
				List entries = syndFeed.getEntries();
				
				for (Iterator iter = entries.iterator(); iter.hasNext();) {
					SyndEntry entry = (SyndEntry) iter.next();
					System.out.println("Title: "+entry.getTitle());
					System.out.println("Author: "+entry.getAuthor());
					System.out.println("Date: "+entry.getPublishedDate());
					// An entry without enclosures prints only its three text lines; otherwise only
					// the first enclosure is shown.
					if (entry.getEnclosures().isEmpty()) {
						continue;
					}
					SyndEnclosure enc = (SyndEnclosure)entry.getEnclosures().get(0);
					System.out.println("Type: "+enc.getType());
					System.out.println("URL: "+enc.getUrl());
								
				}

				// Set only once every entry has printed, so a bad URL, a network error or a parse
				// failure part-way through still leads to the usage text.
				parametersOK = true;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("ERROR: "+e.getMessage());
		}
		// Reached after any failure.
		if (!parametersOK) {
			System.out.println();
			System.out.println("FeedReader reads and prints any RSS/Atom feed type.");
			System.out.println("The first parameter must be the URL of the feed to read.");
			System.out.println();
		}
	

	}

}
