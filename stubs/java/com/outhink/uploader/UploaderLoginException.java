// Stand-in for the publishing uploader library (com.outhink.uploader): the provider or its FTP server refused the user's name or password.
package com.outhink.uploader;

public class UploaderLoginException extends Exception {

	public UploaderLoginException(String message) {
		super(message);
	}
}
