// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi.CoreAPI): holds the UIMessageListeners
// that the transfer engine tells about uploads and downloads (none happen in this single-user core).
package com.outhink.spin.api.coreapi;

import java.util.Vector;

public class CoreAPI {
	public static final Vector messageProcessor = new Vector();
}
