// Stand-in for the publishing uploader library (com.outhink.uploader): a value set for a node or attribute that the schema does not define.
package com.outhink.uploader;

public class MetadataNodeException extends Exception {

	public MetadataNodeException(String message) {
		super(message);
	}
}
