// Stand-in for the media search's rome feed module (com.sun.syndication.feed.module.spinxpress), not part of
// rome 1.0: the id and source that a media search feed gives each item.
package com.sun.syndication.feed.module.spinxpress;

import com.sun.syndication.feed.module.Module;

public interface MediaModule extends Module {
	public static final String URI = "http://www.spinxpress.com/rss/module/media";

	public String getid();

	public void setid(String id);

	public String getSource();

	public void setSource(String source);
}
