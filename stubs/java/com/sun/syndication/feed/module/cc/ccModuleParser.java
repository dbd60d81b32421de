// Stand-in for the Creative Commons rome feed module (com.sun.syndication.feed.module.cc): reads an item's
// <license> in the module's namespace. Registered in stubs/resources/rome.properties.
package com.sun.syndication.feed.module.cc;

import com.sun.syndication.feed.module.Module;
import com.sun.syndication.io.ModuleParser;

import org.jdom.Element;
import org.jdom.Namespace;

public class ccModuleParser implements ModuleParser {
	public String getNamespaceUri() {
		return ccModule.URI;
	}

	public Module parse(Element element) {
		ccModule module = new ccModuleImpl();
		module.setLicense(element.getChildTextTrim("license", Namespace.getNamespace(ccModule.URI)));
		return module;
	}
}
