// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi.Peer): this peer (ID
// Session.getLocalPeerID(), run by the current person, reached at localhost:spin.port.internal). It hosts
// every space; no other peer is known here, so getPeer answers null for any other ID.
package com.outhink.spin.api.coreapi;

import com.outhink.spin.api.common.TDProperties;

public class Peer {
	private static Peer local;

	private String id;

	static synchronized Peer local() {
		if (local == null) {
			local = new Peer();
			local.id = Session.getInstance().getLocalPeerID();
		}
		return local;
	}

	public static Peer getPeer(String id) {
		return local().id.equalsIgnoreCase(id) ? local() : null;
	}

	public Person getPerson() {
		return Person.getCurrentPerson();
	}

	public String getLocationIdentifier() {
		return "localhost:" + TDProperties.getInstance().getIntProperty("spin.port.internal");
	}

	// The local peer's state never changes while the program runs, so these listeners are never told anything.
	public void addPeerChangedListener(PeerChangedListener listener) {
	}

	public void removePeerChangedListener(PeerChangedListener listener) {
	}
}
