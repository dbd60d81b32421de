// Stand-in for the peer platform's peer network (unnamed.LocalPeer): a peer with its ID and the host and port of
// its web server.
package unnamed;

public class LocalPeer {
	private String peerId;
	private String host;
	private int port;

	public LocalPeer(String peerId, String host, int port) {
		this.peerId = peerId;
		this.host = host;
		this.port = port;
	}

	public String getPeerId() {
		return peerId;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
