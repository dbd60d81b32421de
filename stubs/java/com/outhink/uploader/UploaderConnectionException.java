// Stand-in for the publishing uploader library (com.outhink.uploader): the provider could not prepare or take the upload.
package com.outhink.uploader;

public class UploaderConnectionException extends Exception {

	public UploaderConnectionException(String message) {
		super(message);
	}
}
