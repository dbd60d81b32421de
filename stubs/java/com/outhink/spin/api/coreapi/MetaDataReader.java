// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): the metadata of a space or resource (key
// to string); a missing key raises MissingMetaDataException.
package com.outhink.spin.api.coreapi;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class MetaDataReader {
	Hashtable map = new Hashtable();

	public String getString(String key) throws MissingMetaDataException {
		String value = (String) map.get(key);
		if (value == null)
			throw new MissingMetaDataException(key);
		return value;
	}

	public int getInt(String key) throws MissingMetaDataException {
		return Integer.parseInt(getString(key));
	}

	public boolean getBoolean(String key) throws MissingMetaDataException {
		return Boolean.valueOf(getString(key)).booleanValue();
	}

	public Date getDate(String key) throws MissingMetaDataException {
		return new Date(Long.parseLong(getString(key)));
	}

	public Person getPersonReference(String key) throws UnknownPersonException, MissingMetaDataException {
		return Person.getPerson(getString(key));
	}

	public Enumeration getKeys() {
		return ((Hashtable) map.clone()).keys();
	}

	public boolean containsKey(String key) {
		return map.containsKey(key);
	}
}
