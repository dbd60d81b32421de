// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): no space has this ID.
package com.outhink.spin.api.coreapi;

public class UnknownSpaceException extends Exception {
	public UnknownSpaceException(String id) {
		super(id);
	}
}
