// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told when a peer's state changes.
package com.outhink.spin.api.coreapi;

public interface PeerChangedListener {
	void peerChanged(Peer peer);
}
