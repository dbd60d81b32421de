// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): no person has this ID.
package com.outhink.spin.api.coreapi;

public class UnknownPersonException extends Exception {
	public UnknownPersonException(String id) {
		super(id);
	}
}
