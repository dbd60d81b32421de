// Stand-in for the peer platform's peer network (unnamed.ConnectionPool): one HTTP connection per known peer,
// handed out when the peer's listener (/servlet/NetworkMessageServlet) answers a PING at the address the registry
// gives (the PING opens it again if the peer has closed it); null for a peer it cannot reach. Requests on it name
// the peer by that address (Host: host:port), which this machine resolves.
package unnamed;

import com.outhink.spin.api.common.Log;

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
		}
		if (conn != null) {
			try {
				if (conn.Get("/servlet/NetworkMessageServlet?PING").getStatusCode() != 200) {
					return null;
				}
			}
			catch (Exception e) {
				Log.dev("ConnectionPool:getConnection", "peer " + peerId + " does not answer: " + e);
				return null;
			}
			connections.put(peerId, conn);
		}
		return conn;
	}

	synchronized void remove(PeerConnection conn) {
		connections.values().remove(conn);
	}
}
