// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): what spaces and resources share (ID,
// name, owner, metadata, child resources and their listeners, and the record kept in the store).
package com.outhink.spin.api.coreapi;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

abstract class Node implements ResourceContainer {
	private static final Random random = new Random();

	String id;
	String name;
	Person owner;
	MetaDataReader metaData = new MetaDataReader();
	boolean alive = true;
	Vector children = new Vector();
	Vector childAddedListeners = new Vector();

	/** A new short ID of lower-case letters and digits. */
	static String newID() {
		StringBuffer id = new StringBuffer();
		for (int i = 0; i < 8; i++)
			id.append(Character.forDigit(random.nextInt(36), 36));
		return id.toString();
	}

	/** Adds a listener once (set semantics). */
	static void add(Vector listeners, Object listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public String getID() {
		return id;
	}

	public Person getOwner() {
		return owner;
	}

	public MetaDataReader getMetaData() {
		return metaData;
	}

	public boolean isAlive() {
		return alive;
	}

	public Resource[] getChildResources(Class c) {
		Vector found = new Vector();
		Object[] all = children.toArray();
		for (int i = 0; i < all.length; i++)
			if (c.isInstance(all[i]))
				found.add(all[i]);
		return (Resource[]) found.toArray(new Resource[found.size()]);
	}

	/** Adds the resources at any depth below this one that are instances of c. */
	void collect(Class c, Vector found) {
		Object[] all = children.toArray();
		for (int i = 0; i < all.length; i++) {
			if (c.isInstance(all[i]))
				found.add(all[i]);
			((Node) all[i]).collect(c, found);
		}
	}

	public void addChildResourceAddedListener(ResourceAddedListener listener, boolean replay) {
		add(childAddedListeners, listener);
		Resource[] current = replay ? getChildResources(Resource.class) : new Resource[0];
		for (int i = 0; i < current.length; i++)
			listener.resourceAdded(current[i]);
	}

	public void removeChildResourceAddedListener(ResourceAddedListener listener) {
		childAddedListeners.remove(listener);
	}

	void fireChildAdded(Resource child) {
		Object[] listeners = childAddedListeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((ResourceAddedListener) listeners[i]).resourceAdded(child);
	}

	/** The record this object keeps in the store: class, ID, name, owner and metadata ("md." keys). */
	Properties record() {
		Properties p = new Properties();
		p.setProperty("class", getClass().getName());
		p.setProperty("id", id);
		p.setProperty("name", name);
		p.setProperty("owner", owner.getID());
		Enumeration keys = metaData.getKeys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			p.setProperty("md." + key, (String) metaData.map.get(key));
		}
		return p;
	}

	void restore(Properties p) throws UnknownPersonException {
		id = p.getProperty("id");
		name = p.getProperty("name");
		owner = Person.getPerson(p.getProperty("owner"));
		Enumeration keys = p.propertyNames();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.startsWith("md."))
				metaData.map.put(key.substring(3), p.getProperty(key));
		}
	}

	void save() {
		Store.save(id, record());
	}
}
