// Stand-in for the peer platform's peer network (unnamed.ConnectionPool): one HTTP connection per known peer,
// opened on first use to the address the registry gives; null for a peer it cannot reach.
package unnamed;

import java.util.HashMap;

public class ConnectionPool {
	private static final ConnectionPool instance = new ConnectionPool();

	private final HashMap connections = new HashMap();

	public static ConnectionPool getInstance() {
		return instance;
	}

	public synchronized PeerConnection getConnection(String peerId) {
		PeerConnection conn = (PeerConnection) connections.get(peerId);
		LocalPeer peer = PeerRegistry.getInstance().findLocalPeer(peerId);
		if (conn == null && peer != null) {
			conn = new PeerConnection(peer.getHost() + ":" + peer.getPort(), false);
			connections.put(peerId, conn);
		}
		return conn;
	}

	synchronized void remove(PeerConnection conn) {
		connections.values().remove(conn);
	}
}
