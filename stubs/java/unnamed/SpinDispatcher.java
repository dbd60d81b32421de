// Stand-in for the peer platform's peer messaging (unnamed.SpinDispatcher): answers a message from a peer. The one
// message here asks for a file this peer holds (header RESOURCE: <resource ID>) and is answered with its content,
// from this peer (header PID); any other message has no answer (null).
package unnamed;

import HTTPClient.NVPair;

import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.UnknownResourceException;

public class SpinDispatcher {
	public SpinMessage dispatch(SpinMessage message) {
		BinaryResource file;
		try {
			file = (BinaryResource) Resource.getResource(message.getHeader("RESOURCE"));
		}
		catch (UnknownResourceException | ClassCastException e) {
			return null;
		}
		NVPair[] headers = { new NVPair("PID", ((LocalPeer) LocalPeerHolder.getInstance()).getPeerId()),
			new NVPair("RESOURCE", file.getID()) };
		return new SpinRequest(headers, file.getInputStream(), file.getFileSizeInBytes(), "application/octet-stream");
	}
}
