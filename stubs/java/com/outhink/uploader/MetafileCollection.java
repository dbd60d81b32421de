// Stand-in for the publishing uploader library (com.outhink.uploader): the files of a contribution and their
// metadata. The schema (configuration/files.xml) lists the file attributes, <attribute name=".."/>, the nodes,
// <node name=".."/>, and per media type the format choices, <formats mediatype=".."><format>..</format></formats>.
package com.outhink.uploader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MetafileCollection {

	ArrayList attributes;
	ArrayList nodes;
	/* lower-case media type -> String[] of formats */
	HashMap formats = new HashMap();
	ArrayList files = new ArrayList();

	public MetafileCollection(String xmlPath) throws IOException, SAXException, MetadataSchemaException {
		Element schema = UploaderXml.builder().parse(new File(xmlPath)).getDocumentElement();
		attributes = UploaderXml.names(schema, "attribute");
		nodes = UploaderXml.names(schema, "node");
		NodeList list = schema.getElementsByTagName("formats");
		for (int i = 0; i < list.getLength(); i++) {
			NodeList options = ((Element) list.item(i)).getElementsByTagName("format");
			String[] choices = new String[options.getLength()];
			for (int o = 0; o < choices.length; o++) {
				choices[o] = options.item(o).getTextContent().trim();
			}
			formats.put(((Element) list.item(i)).getAttribute("mediatype").toLowerCase(), choices);
		}
	}

	public String[] getMediaFormatOptions(String mediaType) {
		String[] choices = (String[]) formats.get(mediaType.toLowerCase());
		return choices == null ? new String[0] : choices;
	}

	public ContributionFile addStream(String name, InputStream in, long size) {
		ContributionFile file = new ContributionFile(this, name, in, size);
		files.add(file);
		return file;
	}

	public ArrayList getFiles() {
		return files;
	}

	/* The file list sent with the files, one <file> per file with its attributes and node values */
	public String createFilesXML() {
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<files>\n");
		for (int i = 0; i < files.size(); i++) {
			ContributionFile file = (ContributionFile) files.get(i);
			xml.append("\t<file name=\"" + UploaderXml.escape(file.filename) + "\"");
			for (int a = 0; a < attributes.size(); a++) {
				Object value = file.attributes.get(attributes.get(a));
				if (value != null) xml.append(" " + attributes.get(a) + "=\"" + UploaderXml.escape(value) + "\"");
			}
			xml.append(">\n");
			for (int n = 0; n < nodes.size(); n++) {
				Object value = file.nodes.get(nodes.get(n));
				if (value != null) UploaderXml.element(xml, "\t\t", (String) nodes.get(n), value);
			}
			xml.append("\t</file>\n");
		}
		return xml.append("</files>\n").toString();
	}
}
