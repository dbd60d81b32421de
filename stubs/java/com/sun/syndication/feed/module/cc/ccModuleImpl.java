// Stand-in for the Creative Commons rome feed module (com.sun.syndication.feed.module.cc): the value
// ccModuleParser read from one item.
package com.sun.syndication.feed.module.cc;

import com.sun.syndication.feed.module.ModuleImpl;

public class ccModuleImpl extends ModuleImpl implements ccModule {
	private String license;

	public ccModuleImpl() {
		super(ccModule.class, URI);
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public Class getInterface() {
		return ccModule.class;
	}

	public void copyFrom(Object obj) {
		license = ((ccModule) obj).getLicense();
	}
}
