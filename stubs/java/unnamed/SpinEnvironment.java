// Stand-in for the peer platform's environment (unnamed.SpinEnvironment): its server, through which peers' messages
// come in, is the embedded web server once started (null before).
package unnamed;

import com.outhink.spin.api.coreapi.WebServer;

public class SpinEnvironment {
	private static final SpinEnvironment instance = new SpinEnvironment();

	public static SpinEnvironment instance() {
		return instance;
	}

	public Object getServer() {
		return WebServer.getServer();
	}
}
