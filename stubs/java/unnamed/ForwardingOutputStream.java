// Stand-in for the peer platform's peer network (unnamed.ForwardingOutputStream): the stream a relayed body or a
// download is written through, to the peer named (null: to the browser). Nothing here counts the traffic per peer.
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ForwardingOutputStream extends FilterOutputStream {
	public ForwardingOutputStream(OutputStream out, String peerId) {
		super(out);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
