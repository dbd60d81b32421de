// Stand-in for the publishing uploader library (com.outhink.uploader): an identifier that cannot be used or is already taken.
package com.outhink.uploader;

public class InvalidContributionIdentifierException extends Exception {

	public InvalidContributionIdentifierException(String message) {
		super(message);
	}
}
