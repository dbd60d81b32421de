// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): a space could not be created.
package com.outhink.spin.api.coreapi;

public class CreateSpaceException extends Exception {
	public CreateSpaceException(String message) {
		super(message);
	}

	public CreateSpaceException(Throwable cause) {
		super(cause);
	}
}
