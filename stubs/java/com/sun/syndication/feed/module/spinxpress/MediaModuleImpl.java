// Stand-in for the media search's rome feed module (com.sun.syndication.feed.module.spinxpress): the values
// MediaModuleParser read from one item.
package com.sun.syndication.feed.module.spinxpress;

import com.sun.syndication.feed.module.ModuleImpl;

public class MediaModuleImpl extends ModuleImpl implements MediaModule {
	private String id;
	private String source;

	public MediaModuleImpl() {
		super(MediaModule.class, URI);
	}

	public String getid() {
		return id;
	}

	public void setid(String id) {
		this.id = id;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Class getInterface() {
		return MediaModule.class;
	}

	public void copyFrom(Object obj) {
		MediaModule module = (MediaModule) obj;
		id = module.getid();
		source = module.getSource();
	}
}
