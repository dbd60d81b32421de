// Stand-in for the peer platform's peer network (unnamed.PeerRegistry): the peers this one knows: itself, used by
// the signed-in person, and the others of the setting spin.peers ("<peer ID> <person ID> <host> <port>", separated
// by commas). Persons are looked up here for this peer only; other persons' peers are found in the directory. The
// host name of this peer's address (a request that another peer relays here names it) also finds this peer.
package unnamed;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerRegistry {
	private static final PeerRegistry instance = new PeerRegistry();

	private static final Pattern PEER = Pattern.compile("([^\\s,]+)\\s+([^\\s,]+)\\s+([^\\s,]+)\\s+(\\d+)");

	private String setting;

	private HashMap peers;

	public static PeerRegistry getInstance() {
		return instance;
	}

	public ArrayList findPeersByPersonId(String personId) {
		ArrayList peers = new ArrayList();
		Person person = Person.getCurrentPerson();
		LocalPeer localPeer = (LocalPeer) LocalPeerHolder.getInstance();
		if (person != null && person.getID().equalsIgnoreCase(personId) || localPeer.getHost().equalsIgnoreCase(personId)) {
			peers.add(new PeerInfo(localPeer.getPeerId()));
		}
		return peers;
	}

	public LocalPeer findLocalPeer(String peerId) {
		LocalPeer localPeer = (LocalPeer) LocalPeerHolder.getInstance();
		return localPeer.getPeerId().equalsIgnoreCase(peerId) ? localPeer : (LocalPeer) peers().get(peerId);
	}

	// The other peers by ID, read again when the setting changes.
	private synchronized HashMap peers() {
		String value = TDProperties.getInstance().getProperty("spin.peers");
		if (!value.equals(setting)) {
			setting = value;
			peers = new HashMap();
			for (Matcher m = PEER.matcher(value); m.find();) {
				peers.put(m.group(1), new LocalPeer(m.group(1), m.group(2), m.group(3), Integer.parseInt(m.group(4))));
			}
		}
		return peers;
	}
}
