// Stand-in for the peer platform's embedded web server: Jetty on the loopback port spin.port.internal, serving
// the folder docroot/ (of the working directory) and the project's servlets at the paths its pages and links use.
package com.outhink.spin.api.coreapi;

import com.outhink.spin.api.common.TDProperties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class WebServer {
	private static Server server;

	public static synchronized void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(TDProperties.getInstance().getIntProperty("spin.port.internal"));
		server.addConnector(connector);

		ServletContextHandler context = new ServletContextHandler();
		context.setResourceBase("docroot");
		// media types that Jetty's own table (behind getMimeType) lacks
		String[] mimeTypes = { "m4v", "video/x-m4v", "m4a", "audio/mp4", "wmv", "video/x-ms-wmv", "flv", "video/x-flv",
			"3gp", "video/3gpp", "3g2", "video/3gpp2", "aac", "audio/aac" };
		for (int i = 0; i < mimeTypes.length; i += 2) {
			context.getMimeTypes().addMimeMapping(mimeTypes[i], mimeTypes[i + 1]);
		}
		context.addServlet(unnamed.wc.class, "/servlet/wc");
		context.addServlet(unnamed.spinmail.class, "/servlet/spinmail");
		context.addServlet(spinX.SpinData.class, "/servlet/spinX.SpinData");
		context.addServlet(spinX.SpinX.class, "/servlet/spinX.SpinX");
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
	}

	public static synchronized void stop() throws Exception {
		server.stop();
	}
}
