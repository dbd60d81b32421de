// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): a resource could not be created.
package com.outhink.spin.api.coreapi;

public class CreateResourceException extends Exception {
	public CreateResourceException(String message) {
		super(message);
	}

	public CreateResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
