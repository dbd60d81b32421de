// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): metadata could not be changed.
package com.outhink.spin.api.coreapi;

public class ModifyMetaDataException extends Exception {
	public ModifyMetaDataException(String message) {
		super(message);
	}
}
