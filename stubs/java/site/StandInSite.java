// Stand-in for the outside servers the client and the publishers call (media search, ads, community notices,
// web pages, problem reports, publishing endpoints, the peer directory): one small web site on the loopback
// port of the setting site.port, started by CoreAPI.main.
package site;

import com.outhink.spin.api.common.TDProperties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class StandInSite {
	private static Server server;

	public static synchronized void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		connector.setPort(TDProperties.getInstance().getIntProperty("site.port"));
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		PublishSite.register(context);
		DirectorySite.register(context);
		server.setHandler(context);
		server.start();
	}

	public static synchronized void stop() throws Exception {
		server.stop();
	}
}
