// Stand-in for the peer platform's peer network (unnamed.LocalPeerHolder): this peer, whose ID is the session's
// local peer ID, used by the signed-in person, and whose address is the embedded web server's (localhost,
// spin.port.internal).
package unnamed;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Session;

public class LocalPeerHolder {
	public static Object getInstance() {
		Person person = Person.getCurrentPerson();
		return new LocalPeer(Session.getInstance().getLocalPeerID(), person == null ? null : person.getID(), "localhost",
			TDProperties.getInstance().getIntProperty("spin.port.internal"));
	}
}
