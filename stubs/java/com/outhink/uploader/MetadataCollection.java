// Stand-in for the publishing uploader library (com.outhink.uploader): the metadata of a contribution. The
// schema (configuration/contribution.xml, <id>contribution.xml) lists the nodes, <node name=".."/>, in the order
// they are written; a node with a mediatype attribute is written only for that media type.
package com.outhink.uploader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MetadataCollection {

	/* node name -> the media type it belongs to ("" for all) */
	LinkedHashMap nodes = new LinkedHashMap();
	HashMap values = new HashMap();
	String application = "";
	String version = "";

	public MetadataCollection(String xmlPath) throws IOException, SAXException, MetadataSchemaException {
		Element schema = UploaderXml.builder().parse(new File(xmlPath)).getDocumentElement();
		ArrayList names = UploaderXml.names(schema, "node");
		NodeList list = schema.getElementsByTagName("node");
		for (int i = 0; i < list.getLength(); i++) {
			nodes.put(names.get(i), ((Element) list.item(i)).getAttribute("mediatype"));
		}
	}

	public void setApplicationInfo(String name, String version) {
		this.application = name;
		this.version = version;
	}

	public void setValue(String key, String value) throws MetadataNodeException {
		check(key);
		values.put(key, value);
	}

	public void setMultiValue(String key, ArrayList values) throws MetadataNodeException {
		check(key);
		this.values.put(key, values);
	}

	public Object getValue(String key) {
		return values.get(key);
	}

	public void setLicenseURL(String url) {
		values.put("licenseurl", url);
	}

	void check(String key) throws MetadataNodeException {
		if (!nodes.containsKey(key)) throw new MetadataNodeException("The metadata schema has no node " + key);
	}

	/**
	 * The metadata sent with the files: every node that has a value and belongs to all media types or to
	 * mediaType; a multiple value gives one element per entry.
	 */
	public String createMetadataXML(String mediaType) {
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<metadata application=\"" + UploaderXml.escape(application) + "\" version=\"" + UploaderXml.escape(version) + "\">\n");
		Iterator it = nodes.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			String type = (String) nodes.get(name);
			Object value = values.get(name);
			if (value == null || (type.length() > 0 && !type.equalsIgnoreCase(mediaType))) continue;
			if (value instanceof ArrayList) {
				for (int i = 0; i < ((ArrayList) value).size(); i++) {
					UploaderXml.element(xml, "\t", name, ((ArrayList) value).get(i));
				}
			} else {
				UploaderXml.element(xml, "\t", name, value);
			}
		}
		return xml.append("</metadata>\n").toString();
	}
}
