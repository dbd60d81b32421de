// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi.Person): the persons this peer knows,
// one canonical object per ID, read from the sign-in stand-in's accounts (accounts.properties on the
// classpath: <person ID>=<e-mail>,<password>,<name>). The current person is the signed-in account; the
// address book ("added locally") is the user setting "contacts".
package com.outhink.spin.api.coreapi;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.TDProperties;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class Person {
	private static Hashtable persons = new Hashtable();
	private static Vector personAddedListeners = new Vector();
	private static Person current;

	private String id;
	private String email;
	private String name;
	String password;
	private Vector changedListeners = new Vector();
	private Vector removedListeners = new Vector();

	static {
		Properties accounts = new Properties();
		try {
			InputStream in = Person.class.getResourceAsStream("/accounts.properties");
			accounts.load(in);
			in.close();
		} catch (Exception e) {
			Log.err("Person:accounts", e);
		}
		Enumeration ids = accounts.propertyNames();
		while (ids.hasMoreElements()) {
			String id = (String) ids.nextElement();
			String[] fields = accounts.getProperty(id).split(",", 3);
			Person person = new Person();
			person.id = id;
			person.email = fields[0].trim();
			person.password = fields[1].trim();
			person.name = fields[2].trim();
			persons.put(id.toLowerCase(), person);
		}
	}

	public static Person getCurrentPerson() {
		return current;
	}

	static void setCurrentPerson(Person person) {
		current = person;
	}

	/** The person with this ID (any case), or null. */
	static Person find(String id) {
		return id == null ? null : (Person) persons.get(id.toLowerCase());
	}

	public static Person getPerson(String id) throws UnknownPersonException {
		Person person = find(id);
		if (person == null)
			throw new UnknownPersonException(id);
		return person;
	}

	/** The person with this address (any case), or null when nobody here has it. */
	public static Person getPersonByEmail(String email) throws InvalidEmailException {
		if (email == null || email.indexOf('@') < 1)
			throw new InvalidEmailException(email);
		Person[] all = getPersons();
		for (int i = 0; i < all.length; i++)
			if (all[i].email.equalsIgnoreCase(email.trim()))
				return all[i];
		return null;
	}

	public static Person[] getPersons() {
		return (Person[]) persons.values().toArray(new Person[0]);
	}

	public static void addPersonAddedListener(PersonAddedListener listener, boolean replay) {
		Node.add(personAddedListeners, listener);
		Person[] all = replay ? getPersons() : new Person[0];
		for (int i = 0; i < all.length; i++)
			listener.personAdded(all[i]);
	}

	public static void removePersonAddedListener(PersonAddedListener listener) {
		personAddedListeners.remove(listener);
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	/** A person listed with an empty password is known here but has no account (invitations go by e-mail). */
	public boolean hasAccount() {
		return password.length() > 0;
	}

	/** Only the signed-in person's peer (this one) is running. */
	public boolean isOnline() {
		return this == current;
	}

	/** No network connection to any peer exists in this single-user core. */
	public ConnectionStatus getConnectionStatus() {
		return ConnectionStatus.NONE;
	}

	public boolean wasAddedLocally() {
		return contacts().contains(id);
	}

	/** Adds the person to, or takes them out of, the address book. */
	public void setToLocal(boolean local) {
		Vector contacts = contacts();
		contacts.remove(id);
		if (local)
			contacts.add(id);
		TDProperties.getInstance().updateUserProperty("contacts", String.join(";", contacts));
		Object[] listeners = local ? personAddedListeners.toArray() : new Object[0];
		for (int i = 0; i < listeners.length; i++)
			((PersonAddedListener) listeners[i]).personAdded(this);
		listeners = changedListeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((PersonChangedListener) listeners[i]).personChanged(this);
	}

	private static Vector contacts() {
		String contacts = TDProperties.getInstance().getProperty("contacts");
		Vector ids = new Vector(Arrays.asList(contacts == null ? new String[0] : contacts.split(";")));
		ids.remove("");
		return ids;
	}

	/** Forgets the person until the next start. */
	public void remove() {
		persons.remove(id.toLowerCase());
		Object[] listeners = removedListeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((PersonRemovedListener) listeners[i]).personRemoved(this);
	}

	public void addPersonChangedListener(PersonChangedListener listener) {
		Node.add(changedListeners, listener);
	}

	public void removePersonChangedListener(PersonChangedListener listener) {
		changedListeners.remove(listener);
	}

	public void addPersonRemovedListener(PersonRemovedListener listener) {
		Node.add(removedListeners, listener);
	}

	public void removePersonRemovedListener(PersonRemovedListener listener) {
		removedListeners.remove(listener);
	}
}
