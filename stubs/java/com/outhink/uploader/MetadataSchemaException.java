// Stand-in for the publishing uploader library (com.outhink.uploader): a metadata or file schema (configuration/*.xml) that cannot be read.
package com.outhink.uploader;

public class MetadataSchemaException extends Exception {

	public MetadataSchemaException(String message) {
		super(message);
	}
}
