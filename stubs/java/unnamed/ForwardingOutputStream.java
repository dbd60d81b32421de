// Stand-in for the peer platform's peer network (unnamed.ForwardingOutputStream): the stream a relayed body or a
// download is written through, to the peer named (null: to the browser). A request body of known length sent to a
// peer is finished once all of it is written, so the connection can carry the next request. Nothing here counts
// the traffic per peer.
package unnamed;

import HTTPClient.HttpOutputStream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ForwardingOutputStream extends FilterOutputStream {
	private long written;

	public ForwardingOutputStream(OutputStream out, String peerId) {
		super(out);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		written += len;
		if (out instanceof HttpOutputStream && written == ((HttpOutputStream) out).getLength()) {
			out.close();
		}
	}
}
