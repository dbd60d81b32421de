// Stand-in for the peer platform's peer network (unnamed.LocalPeerHolder): holds this peer, whose ID is the
// session's local peer ID and whose address is the embedded web server's (localhost, spin.port.internal).
package unnamed;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Session;

public class LocalPeerHolder {
	private static LocalPeer localPeer;

	public static synchronized Object getInstance() {
		if (localPeer == null) {
			localPeer = new LocalPeer(Session.getInstance().getLocalPeerID(), "localhost",
				TDProperties.getInstance().getIntProperty("spin.port.internal"));
		}
		return localPeer;
	}
}
