// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi.Resource): an item in a space (or in
// another resource), one canonical object per ID, created by reflection as exactly the class asked for and
// kept in the store. Its owner is the person its metadata names as "sender", else the current person.
package com.outhink.spin.api.coreapi;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class Resource extends Node {
	static Hashtable resources = new Hashtable();
	static int lastPosition;

	Space space;
	Node parent;
	Date added;
	int position;
	boolean changed;
	private Vector changedListeners = new Vector();
	private Vector removedListeners = new Vector();

	public Resource() {
	}

	/** The metadata resource of a space: it shares the space's metadata. */
	Resource(Space space) {
		this.space = space;
		parent = space;
		metaData = space.metaData;
	}

	public static Resource createNewResource(Class c, ResourceContainer parent, String name, MetaDataWriter md) throws CreateResourceException {
		return create(c, parent, name, md, null);
	}

	/** Creates the resource, copies a binary resource's file into the archive, stores it and tells the listeners. */
	static Resource create(Class c, ResourceContainer parent, String name, MetaDataWriter md, File file) throws CreateResourceException {
		Resource resource;
		try {
			resource = (Resource) c.newInstance();
		} catch (Exception e) {
			throw new CreateResourceException("Cannot create a " + c.getName(), e);
		}
		resource.id = newID();
		resource.name = name;
		resource.parent = (Node) parent;
		resource.space = parent.getSpace();
		resource.added = new Date();
		if (md != null)
			resource.metaData.map.putAll(md.map);
		String sender = (String) resource.metaData.map.get("sender");
		resource.owner = sender != null ? Person.find(sender) : null;
		if (resource.owner == null)
			resource.owner = Person.getCurrentPerson();
		if (resource.owner == null)
			throw new CreateResourceException("Nobody is signed in");
		resource.changed = resource.owner != Person.getCurrentPerson();
		if (file != null)
			((BinaryResource) resource).archive(file);
		synchronized (resources) {
			resource.position = ++lastPosition;
			resources.put(resource.id, resource);
		}
		resource.parent.children.add(resource);
		resource.save();
		resource.parent.fireChildAdded(resource);
		resource.space.fireResourceAdded(resource);
		return resource;
	}

	public static Resource getResource(String id) throws UnknownResourceException {
		Resource resource = id == null ? null : (Resource) resources.get(id);
		if (resource == null)
			throw new UnknownResourceException(id);
		return resource;
	}

	public Space getSpace() {
		return space;
	}

	public ResourceContainer getParent() {
		return parent;
	}

	public String getResourceName() {
		return name;
	}

	public String getResourceType() {
		return getClass().getName();
	}

	public Date getResourceAddedDate() {
		return added;
	}

	public int getAddPosition() {
		return position;
	}

	public boolean isHostedOnThisPeer() {
		return space.isLocal();
	}

	/** True while the resource has updates the user has not seen (it came from another person). */
	public boolean hasChanged(boolean b) {
		return changed;
	}

	public void clearUpdatesForResourceAndChildren() {
		if (changed) {
			changed = false;
			save();
		}
		Resource[] all = getChildResources(Resource.class);
		for (int i = 0; i < all.length; i++)
			all[i].clearUpdatesForResourceAndChildren();
	}

	public void modifyMetaData(MetaDataWriter writer) throws ModifyMetaDataException {
		if (this == space.metaResource) {
			space.modifyMetaData(writer);
			return;
		}
		metaData.map.putAll(writer.map);
		save();
		fireChanged();
	}

	/** Removes the resource and its children from the space. */
	public void remove() {
		Resource[] all = getChildResources(Resource.class);
		for (int i = 0; i < all.length; i++)
			all[i].remove();
		alive = false;
		resources.remove(id);
		parent.children.remove(this);
		Store.delete(id);
		Object[] listeners = removedListeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((ResourceRemovedListener) listeners[i]).resourceRemoved(this);
	}

	/** Deletes the local copy of the content; only binary resources have one. */
	public void removeArchivedData() {
	}

	public void addResourceChangedListener(ResourceChangedListener listener) {
		add(changedListeners, listener);
	}

	public void removeResourceChangedListener(ResourceChangedListener listener) {
		changedListeners.remove(listener);
	}

	public void addResourceRemovedListener(ResourceRemovedListener listener) {
		add(removedListeners, listener);
	}

	public void removeResourceRemovedListener(ResourceRemovedListener listener) {
		removedListeners.remove(listener);
	}

	void fireChanged() {
		Object[] listeners = changedListeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((ResourceChangedListener) listeners[i]).resourceChanged(this);
	}

	void save() {
		if (this == space.metaResource)
			space.save();
		else if (alive)
			super.save();
	}

	Properties record() {
		Properties p = super.record();
		p.setProperty("space", space.id);
		p.setProperty("parent", parent.id);
		p.setProperty("added", String.valueOf(added.getTime()));
		p.setProperty("position", String.valueOf(position));
		p.setProperty("changed", String.valueOf(changed));
		return p;
	}

	void restore(Properties p) throws UnknownPersonException {
		super.restore(p);
		added = new Date(Long.parseLong(p.getProperty("added")));
		position = Integer.parseInt(p.getProperty("position"));
		changed = Boolean.valueOf(p.getProperty("changed")).booleanValue();
	}

	static void load(Properties p) throws Exception {
		Resource resource = (Resource) Class.forName(p.getProperty("class")).newInstance();
		resource.restore(p);
		resource.space = Space.getSpace(p.getProperty("space"));
		String parentID = p.getProperty("parent");
		resource.parent = parentID.equals(resource.space.id) ? (Node) resource.space : getResource(parentID);
		resource.parent.children.add(resource);
		resources.put(resource.id, resource);
		lastPosition = Math.max(lastPosition, resource.position);
	}
}
