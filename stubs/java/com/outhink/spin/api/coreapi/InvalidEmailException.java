// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): an e-mail address is malformed.
package com.outhink.spin.api.coreapi;

public class InvalidEmailException extends Exception {
	public InvalidEmailException(String email) {
		super(email);
	}
}
