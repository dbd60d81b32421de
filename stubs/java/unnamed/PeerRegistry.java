// Stand-in for the peer platform's peer network (unnamed.PeerRegistry): the peers this one knows, by peer ID and
// by the ID of the person using them. For now that is this peer and its logged-in person.
package unnamed;

import com.outhink.spin.api.coreapi.Person;

import java.util.ArrayList;

public class PeerRegistry {
	private static final PeerRegistry instance = new PeerRegistry();

	public static PeerRegistry getInstance() {
		return instance;
	}

	public ArrayList findPeersByPersonId(String personId) {
		ArrayList peers = new ArrayList();
		Person person = Person.getCurrentPerson();
		if (person != null && person.getID().equalsIgnoreCase(personId)) {
			peers.add(new PeerInfo(((LocalPeer) LocalPeerHolder.getInstance()).getPeerId()));
		}
		return peers;
	}

	public LocalPeer findLocalPeer(String peerId) {
		LocalPeer localPeer = (LocalPeer) LocalPeerHolder.getInstance();
		return localPeer.getPeerId().equalsIgnoreCase(peerId) ? localPeer : null;
	}
}
