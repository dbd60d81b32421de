// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): the metadata has no such key.
package com.outhink.spin.api.coreapi;

public class MissingMetaDataException extends Exception {
	public MissingMetaDataException(String key) {
		super(key);
	}
}
