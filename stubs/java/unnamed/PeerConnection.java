// Stand-in for the peer platform's peer network (unnamed.PeerConnection): an HTTP connection to a peer or to the
// directory at "host[:port]". HTTPClient 0.3-3 speaks plain HTTP only, so the secure flag changes nothing.
package unnamed;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class PeerConnection extends HTTPConnection {
	// the body of the caller's request, until release
	private final ThreadLocal body = new ThreadLocal();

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

	public HTTPResponse Post(String file, HttpOutputStream out, NVPair[] headers) throws IOException, ModuleException {
		HTTPResponse response = super.Post(file, out, headers);
		body.set(out);
		return response;
	}

	// The connection stays in the pool for the next request to the same peer. A request whose body was not written to
	// its end is ended by closing the body (which also closes the socket), and the connection is taken out of the pool.
	public void release() {
		HttpOutputStream out = (HttpOutputStream) body.get();
		body.remove();
		try {
			if (out != null)
				out.close();
		}
		catch (IOException e) {
			ConnectionPool.getInstance().remove(this);
		}
	}
}
