// Stand-in for the Creative Commons rome feed module (com.sun.syndication.feed.module.cc), not part of
// rome 1.0: the licence that a media search feed gives each item.
package com.sun.syndication.feed.module.cc;

import com.sun.syndication.feed.module.Module;

public interface ccModule extends Module {
	public static final String URI = "http://backend.userland.com/creativeCommonsRssModule";

	public String getLicense();

	public void setLicense(String license);
}
