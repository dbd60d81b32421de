// Stand-in for the media search's rome feed module (com.sun.syndication.feed.module.spinxpress): reads an
// item's <id> and <source> in the module's namespace. Registered in stubs/resources/rome.properties.
package com.sun.syndication.feed.module.spinxpress;

import com.sun.syndication.feed.module.Module;
import com.sun.syndication.io.ModuleParser;

import org.jdom.Element;
import org.jdom.Namespace;

public class MediaModuleParser implements ModuleParser {
	private static final Namespace NS = Namespace.getNamespace(MediaModule.URI);

	public String getNamespaceUri() {
		return MediaModule.URI;
	}

	public Module parse(Element element) {
		MediaModule module = new MediaModuleImpl();
		module.setid(element.getChildTextTrim("id", NS));
		module.setSource(element.getChildTextTrim("source", NS));
		return module;
	}
}
