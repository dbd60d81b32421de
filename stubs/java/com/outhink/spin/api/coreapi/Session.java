// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi.Session): this peer's session. startup()
// loads the local store, startServices() starts the services named in the setting spin.services, and
// shutdownSpin() shuts them down and ends the program. The local peer ID is made once, when the session first
// starts, and kept in the user setting spin.peer.id.
package com.outhink.spin.api.coreapi;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.service.Service;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

public class Session {
	private static final Session instance = new Session();

	private String localPeerID;
	private Vector services = new Vector();

	public static Session getInstance() {
		return instance;
	}

	/** Loads the spaces and resources kept under user.data, replacing those in memory, and makes the local peer ID. */
	public static void startup() {
		Store.load();
		getInstance().getLocalPeerID();
	}

	/** Creates and starts each service named (comma-separated class names) in the setting spin.services. */
	public void startServices() {
		String[] names = TDProperties.getInstance().getProperty("spin.services").split(",");
		for (int i = 0; i < names.length; i++) {
			try {
				Service service = (Service) Class.forName(names[i].trim()).newInstance();
				services.add(service);
				service.startup();
			} catch (Exception e) {
				Log.err("Session:startServices", e);
			}
		}
	}

	/** Shuts the services down (last started first) and ends the program. */
	public void shutdownSpin() {
		for (int i = services.size() - 1; i >= 0; i--) {
			try {
				((Service) services.get(i)).shutdown();
			} catch (Throwable t) {
				Log.err("Session:shutdownSpin", t);
			}
		}
		System.exit(0);
	}

	public synchronized String getLocalPeerID() {
		if (localPeerID == null) {
			localPeerID = TDProperties.getInstance().getProperty("spin.peer.id");
			if (localPeerID == null) {
				localPeerID = Node.newID();
				TDProperties.getInstance().updateUserProperty("spin.peer.id", localPeerID);
			}
		}
		return localPeerID;
	}

	/** Everything runs on this machine, so the session is always connected. */
	public boolean isConnected() {
		return true;
	}

	// No update service exists here, so update listeners are never told anything.
	public void addUpdateListener(UpdateListener listener) {
	}

	// No downloads from other peers happen here, so download listeners are never told anything.
	public static void addDownloadProgressListener(DownloadProgressListener listener) {
	}

	public static String getSPINVersion() {
		return TDProperties.getInstance().getProperty("version.spin");
	}

	/** Bytes used by the local archive. */
	public static long getDiskUsageInBytes() {
		long total = 0;
		File[] files = Store.dir("archive").listFiles();
		for (int i = 0; i < files.length; i++)
			total += files[i].length();
		return total;
	}

	/** The URL of a servlet on this peer, with the query string begun (PID = the local peer ID). */
	public static String getServletURL(String servletName) throws UnsupportedEncodingException {
		return "http://localhost:" + TDProperties.getInstance().getIntProperty("spin.port.internal") + "/servlet/"
			+ URLEncoder.encode(servletName, "UTF-8") + "?PID=" + getInstance().getLocalPeerID();
	}
}
