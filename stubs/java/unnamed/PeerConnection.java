// Stand-in for the peer platform's peer network (unnamed.PeerConnection): an HTTP connection to a peer or to the
// directory at "host[:port]". HTTPClient 0.3-3 speaks plain HTTP only, so the secure flag changes nothing.
package unnamed;

import HTTPClient.HTTPConnection;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class PeerConnection extends HTTPConnection {
	public PeerConnection(String location, boolean secure) {
		super(location.replaceFirst(":.*", ""), location.indexOf(':') < 0 ? -1 : Integer.parseInt(location.substring(location.indexOf(':') + 1)));
	}

	// The remote end of the connection, for the relay's log lines.
	public Socket getSocket() {
		return new Socket() {
			public InetAddress getInetAddress() {
				try {
					return InetAddress.getByName(getHost());
				}
				catch (UnknownHostException e) {
					return null;
				}
			}

			public int getPort() {
				return PeerConnection.this.getPort();
			}
		};
	}

	// Closes the connection and takes it out of the pool.
	public void disconnect() {
		stop();
		ConnectionPool.getInstance().remove(this);
	}

	// The connection stays in the pool for the next request to the same peer.
	public void release() {
	}
}
