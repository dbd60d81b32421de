// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): metadata entries to merge into a space's
// or resource's metadata; every value is kept as a string (a Person as its ID, a Date as milliseconds).
package com.outhink.spin.api.coreapi;

import java.util.Date;
import java.util.Hashtable;

public class MetaDataWriter {
	Hashtable map = new Hashtable();

	public void put(String key, String value) {
		if (value != null)
			map.put(key, value);
	}

	public void put(String key, int value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, boolean value) {
		put(key, String.valueOf(value));
	}

	public void put(String key, Date value) {
		put(key, String.valueOf(value.getTime()));
	}

	public void put(String key, Person value) {
		put(key, value.getID());
	}
}
