// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): no resource has this ID.
package com.outhink.spin.api.coreapi;

public class UnknownResourceException extends Exception {
	public UnknownResourceException(String id) {
		super(id);
	}
}
