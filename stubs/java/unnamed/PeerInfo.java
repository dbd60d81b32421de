// Stand-in for the peer platform's peer network (unnamed.PeerInfo): a peer found in the registry, and the reset
// of the connection between two peers.
package unnamed;

public class PeerInfo {
	private String peerId;

	public PeerInfo(String peerId) {
		this.peerId = peerId;
	}

	public String getPeerId() {
		return peerId;
	}

	// Drops this peer's pooled connection to the remote peer, so the next request opens a fresh one.
	public static void reset(String localPeerId, String remotePeerId) {
		PeerConnection conn = ConnectionPool.getInstance().getConnection(remotePeerId);
		if (conn != null) {
			conn.disconnect();
		}
	}
}
