// Stand-in for the publishing uploader library (com.outhink.uploader): reading and writing the XML of
// provider files, schemas, provider replies and the metadata sent with an upload.
package com.outhink.uploader;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class UploaderXml {

	static DocumentBuilder builder() throws SAXException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/* Text of the first element named tag below parent, or null when there is none */
	static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	/* The name attributes of the schema elements named tag, in document order */
	static ArrayList names(Element root, String tag) throws MetadataSchemaException {
		ArrayList names = new ArrayList();
		NodeList list = root.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			String name = ((Element) list.item(i)).getAttribute("name");
			if (name.length() == 0) throw new MetadataSchemaException("A <" + tag + "> without a name in the schema");
			names.add(name);
		}
		return names;
	}

	static String escape(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void element(StringBuffer xml, String indent, String name, Object value) {
		xml.append(indent + "<" + name + ">" + escape(value) + "</" + name + ">\n");
	}
}
