// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi.CoreAPI): holds the UIMessageListeners
// that the transfer engine tells about uploads and downloads (none happen in this single-user core), and
// main, the platform's start: user.data, settings, the store, the shared Display with a hidden root shell,
// the embedded web server, the login, then the services named in spin.services, and the event loop until
// Session.shutdownSpin() ends the program.
package com.outhink.spin.api.coreapi;

import java.io.File;
import java.util.Vector;

import login.SpinLogin;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.TDProperties;
import com.outhink.util.swt.DisplayUtils;

public class CoreAPI {
	public static final Vector messageProcessor = new Vector();

	public static void main(String[] args) throws Exception {
		if (System.getProperty("user.data") == null)
			System.setProperty("user.data", System.getProperty("user.home") + File.separator + ".spin");
		new File(System.getProperty("user.data")).mkdirs();
		TDProperties.getInstance();
		Session.startup();
		Display display = DisplayUtils.checkoutGlobalDisplay();
		new Shell(display); // hidden root shell: the login dialog is parented on display.getShells()[0]
		WebServer.start();
		site.StandInSite.start();
		SpinLogin.startup();
		boolean started = false;
		while (!display.isDisposed()) {
			if (!started && Person.getCurrentPerson() != null) {
				started = true;
				Log.dev("CoreAPI:main", "logged in as " + Person.getCurrentPerson().getEmail());
				Session.getInstance().startServices();
			}
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
