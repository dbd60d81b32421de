// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi.Space): a group space, one canonical
// object per ID, created by reflection as exactly the class asked for, hosted on this peer and kept in the
// store. Its metadata is shared with its metadata resource; changes fire resourceChanged and spaceChanged.
package com.outhink.spin.api.coreapi;

import com.outhink.spin.api.common.Log;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class Space extends Node implements Invitation {
	static Hashtable spaces = new Hashtable();
	private static Vector spaceAddedListeners = new Vector();

	Peer host;
	Date created;
	Date modified;
	boolean persistent;
	boolean inviteable;
	Vector members = new Vector();
	final Resource metaResource = new Resource(this);
	private Vector memberAddedListeners = new Vector();
	private Vector memberRemovedListeners = new Vector();
	private Vector spaceRemovedListeners = new Vector();
	private Vector spaceChangedListeners = new Vector();
	private Vector spaceJoinedListeners = new Vector();
	private Vector resourceAddedListeners = new Vector();

	public static Space createNewSpace(Class c, String name, Peer host, boolean inviteable, boolean persistent) throws CreateSpaceException {
		if (Person.getCurrentPerson() == null)
			throw new CreateSpaceException("Nobody is signed in");
		Space space;
		try {
			space = (Space) c.newInstance();
		} catch (Exception e) {
			throw new CreateSpaceException(e);
		}
		space.setIdentity(newID(), name, Person.getCurrentPerson());
		space.members.add(space.owner);
		space.host = host != null ? host : Peer.local();
		space.created = space.modified = new Date();
		space.inviteable = inviteable;
		space.persistent = persistent;
		spaces.put(space.id, space);
		space.save();
		Object[] listeners = spaceAddedListeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((SpaceAddedListener) listeners[i]).spaceAdded(space);
		return space;
	}

	public static Space getSpace(String id) throws UnknownSpaceException {
		Space space = id == null ? null : (Space) spaces.get(id);
		if (space == null)
			throw new UnknownSpaceException(id);
		return space;
	}

	public static Space[] getSpaces() {
		return (Space[]) spaces.values().toArray(new Space[0]);
	}

	public static void addSpaceAddedListener(SpaceAddedListener listener, boolean replay) {
		add(spaceAddedListeners, listener);
		Space[] current = replay ? getSpaces() : new Space[0];
		for (int i = 0; i < current.length; i++)
			listener.spaceAdded(current[i]);
	}

	public static void removeSpaceAddedListener(SpaceAddedListener listener) {
		spaceAddedListeners.remove(listener);
	}

	/** Uploads to other peers in progress ("resourceID:personID"); there are none in this single-user core. */
	public static Enumeration getCurrentUploadList() {
		return new Vector().elements();
	}

	/** Downloads in progress (resource IDs); there are none in this single-user core. */
	public static Enumeration getCurrentDownloadList() {
		return new Vector().elements();
	}

	public static int getTotalCurrentUploads() {
		return 0;
	}

	public static int getTotalCurrentDownloads() {
		return 0;
	}

	void setIdentity(String id, String name, Person owner) {
		this.id = id;
		this.name = name;
		this.owner = owner;
		metaResource.id = id + "md";
		metaResource.name = name;
		metaResource.owner = owner;
	}

	public Space getSpace() {
		return this;
	}

	public String getSpaceName() {
		return name;
	}

	public String getSpaceTypeName() {
		return getClass().getName();
	}

	public Date getCreationDate() {
		return created;
	}

	public Date getLastModifiedDate() {
		return modified;
	}

	public Peer getHost() {
		return host;
	}

	public Peer getHostPeer() {
		return host;
	}

	public Person[] getMembers() {
		return (Person[]) members.toArray(new Person[0]);
	}

	public boolean isMember(Person person) {
		return members.contains(person);
	}

	public boolean isCurrentPersonMember() {
		return isMember(Person.getCurrentPerson());
	}

	public boolean isCurrentPersonOwner() {
		return owner == Person.getCurrentPerson();
	}

	public boolean isLocal() {
		return host == Peer.local();
	}

	public boolean isInviteable() {
		return inviteable;
	}

	/** Every space this core knows is joined. */
	public boolean isInvitation() {
		return false;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
		save();
		fireSpaceChanged();
	}

	/** True while a resource of the space has updates not yet seen. */
	public boolean hasChanged() {
		Resource[] all = getAllResources(Resource.class);
		for (int i = 0; i < all.length; i++)
			if (all[i].hasChanged(false))
				return true;
		return false;
	}

	public Resource[] getChildResources() {
		return getChildResources(Resource.class);
	}

	public Resource[] getAllResources(Class c) {
		Vector found = new Vector();
		collect(c, found);
		return (Resource[]) found.toArray(new Resource[found.size()]);
	}

	public Resource findMetaDataResource() {
		return metaResource;
	}

	public void modifyMetaData(MetaDataWriter writer) throws ModifyMetaDataException {
		metaData.map.putAll(writer.map);
		modified = new Date();
		save();
		metaResource.fireChanged();
		fireSpaceChanged();
	}

	/** Removes the space and its resources from this peer. */
	public void remove() {
		Resource[] all = getChildResources();
		for (int i = 0; i < all.length; i++)
			all[i].remove();
		alive = false;
		spaces.remove(id);
		Store.delete(id);
		Object[] listeners = spaceRemovedListeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((SpaceRemovedListener) listeners[i]).spaceRemoved(this);
	}

	/** Sends an invitation to the person's peer; with no other peers here, it stays pending as the caller's Invitee. */
	public void invite(Person person, String message) {
		Log.dev("Space:invite", "invitation to " + person.getEmail() + " stays pending (no peer to send it to)");
	}

	public boolean removeMember(Person person) {
		if (person == owner || !members.remove(person))
			return false;
		save();
		Object[] listeners = memberRemovedListeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((MemberRemovedListener) listeners[i]).memberRemoved(this, person);
		return true;
	}

	/** Every space here is joined already, so joining succeeds at once. */
	public void joinSpace(String password) {
		Object[] listeners = spaceJoinedListeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((SpaceJoinedListener) listeners[i]).spaceJoined(this);
	}

	public void addSpaceJoinedListener(SpaceJoinedListener listener, boolean replay) {
		add(spaceJoinedListeners, listener);
		if (replay)
			listener.spaceJoined(this);
	}

	public void removeSpaceJoinedListener(SpaceJoinedListener listener) {
		spaceJoinedListeners.remove(listener);
	}

	public void addMemberAddedListener(MemberAddedListener listener, boolean replay) {
		add(memberAddedListeners, listener);
		Person[] current = replay ? getMembers() : new Person[0];
		for (int i = 0; i < current.length; i++)
			listener.memberAdded(this, current[i]);
	}

	public void removeMemberAddedListener(MemberAddedListener listener) {
		memberAddedListeners.remove(listener);
	}

	public void addMemberRemovedListener(MemberRemovedListener listener) {
		add(memberRemovedListeners, listener);
	}

	public void removeMemberRemovedListener(MemberRemovedListener listener) {
		memberRemovedListeners.remove(listener);
	}

	public void addSpaceRemovedListener(SpaceRemovedListener listener) {
		add(spaceRemovedListeners, listener);
	}

	public void removeSpaceRemovedListener(SpaceRemovedListener listener) {
		spaceRemovedListeners.remove(listener);
	}

	public void addSpaceChangedListener(SpaceChangedListener listener) {
		add(spaceChangedListeners, listener);
	}

	/** Told of every resource added anywhere in the space. */
	public void addResourceAddedListener(ResourceAddedListener listener, boolean replay) {
		add(resourceAddedListeners, listener);
		Resource[] current = replay ? getAllResources(Resource.class) : new Resource[0];
		for (int i = 0; i < current.length; i++)
			listener.resourceAdded(current[i]);
	}

	public void removeResourceAddedListener(ResourceAddedListener listener) {
		resourceAddedListeners.remove(listener);
	}

	void fireResourceAdded(Resource resource) {
		Object[] listeners = resourceAddedListeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((ResourceAddedListener) listeners[i]).resourceAdded(resource);
	}

	private void fireSpaceChanged() {
		Object[] listeners = spaceChangedListeners.toArray();
		for (int i = 0; i < listeners.length; i++)
			((SpaceChangedListener) listeners[i]).spaceChanged(this);
	}

	Properties record() {
		Properties p = super.record();
		p.setProperty("created", String.valueOf(created.getTime()));
		p.setProperty("modified", String.valueOf(modified.getTime()));
		p.setProperty("persistent", String.valueOf(persistent));
		p.setProperty("inviteable", String.valueOf(inviteable));
		StringBuffer ids = new StringBuffer();
		Person[] all = getMembers();
		for (int i = 0; i < all.length; i++)
			ids.append(i > 0 ? ";" : "").append(all[i].getID());
		p.setProperty("members", ids.toString());
		return p;
	}

	static void load(Properties p) throws Exception {
		Space space = (Space) Class.forName(p.getProperty("class")).newInstance();
		space.restore(p);
		space.setIdentity(space.id, space.name, space.owner);
		space.host = Peer.local();
		space.created = new Date(Long.parseLong(p.getProperty("created")));
		space.modified = new Date(Long.parseLong(p.getProperty("modified")));
		space.persistent = Boolean.valueOf(p.getProperty("persistent")).booleanValue();
		space.inviteable = Boolean.valueOf(p.getProperty("inviteable")).booleanValue();
		String[] ids = p.getProperty("members").split(";");
		for (int i = 0; i < ids.length; i++)
			space.members.add(Person.getPerson(ids[i]));
		spaces.put(space.id, space);
	}
}
