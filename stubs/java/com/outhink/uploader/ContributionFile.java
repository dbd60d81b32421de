// Stand-in for the publishing uploader library (com.outhink.uploader): one file of a contribution, its content
// and the attribute and node values the file schema allows.
package com.outhink.uploader;

import java.io.InputStream;
import java.util.HashMap;

public class ContributionFile {

	MetafileCollection collection;
	String filename;
	InputStream in;
	long size;
	HashMap attributes = new HashMap();
	HashMap nodes = new HashMap();

	ContributionFile(MetafileCollection collection, String filename, InputStream in, long size) {
		this.collection = collection;
		this.filename = filename;
		this.in = in;
		this.size = size;
	}

	public String getFilename() {
		return filename;
	}

	public long getSize() {
		return size;
	}

	public void setFileAttribute(String attribute, String value) throws MetadataNodeException {
		if (!collection.attributes.contains(attribute)) throw new MetadataNodeException("The file schema has no attribute " + attribute);
		attributes.put(attribute, value);
	}

	public void setNodeValue(String node, String value) throws MetadataNodeException {
		if (!collection.nodes.contains(node)) throw new MetadataNodeException("The file schema has no node " + node);
		nodes.put(node, value);
	}
}
