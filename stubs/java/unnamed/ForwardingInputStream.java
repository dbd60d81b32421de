// Stand-in for the peer platform's peer network (unnamed.ForwardingInputStream): the stream a relayed body is
// read through, from the peer named (null: from the browser). Nothing here counts the traffic per peer.
package unnamed;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ForwardingInputStream extends FilterInputStream {
	public ForwardingInputStream(InputStream in, String peerId) {
		super(in);
	}
}
