// Stand-in for the peer platform's peer network (unnamed.LocalPeer): a peer with its ID, the person using it, the
// host and port of its web server, and the rates of the last bandwidth test with it.
package unnamed;

public class LocalPeer implements SpinBandwidth {
	private String peerId;
	private String personId;
	private String host;
	private int port;

	// bytes/ms of the last bandwidth test, read from and written to this peer
	long incoming;
	long outgoing;

	public LocalPeer(String peerId, String personId, String host, int port) {
		this.peerId = peerId;
		this.personId = personId;
		this.host = host;
		this.port = port;
	}

	public String getPeerId() {
		return peerId;
	}

	// The host name the peer is reached by: <person ID>.<host>, whose first label the relay reads when no PID is given.
	public String getName() {
		return personId == null ? host : personId + "." + host;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public void recordIncoming(long rate) {
		incoming = rate;
	}

	public void recordOutgoing(long rate) {
		outgoing = rate;
	}
}
