// Stand-in for the outside servers the client and the publishers call (media search, ads, community notices,
// web pages, problem reports, publishing endpoints, the peer directory): one small web site on the loopback
// port of the setting site.port, started by CoreAPI.main. It serves the files of stubs/resources/site (pages,
// media, ad pictures) and the answers of MediaSite, PageSite and SupportSite; with it starts the stand-in for
// the mail server: GreenMail, SMTP on the loopback port of the setting smtp.port.
package site;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.WebServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;

public class StandInSite {
	private static Server server;

	static GreenMail mail;

	public static synchronized void start() throws Exception {
		server = new Server();
		// HTTP and HTTPS: the peers send a browser to the directory's https:// address
		server.addConnector(WebServer.connector(server, TDProperties.getInstance().getIntProperty("site.port")));
		ServletContextHandler context = new ServletContextHandler();
		context.setBaseResource(Resource.newClassPathResource("/site"));
		context.setWelcomeFiles(new String[] { "index.html" });
		context.setMaxFormContentSize(-1); // a problem report carries the whole log
		context.addServlet(MediaSite.class, "/media/search");
		context.addServlet(MediaSite.class, "/ads/feed");
		String[] pages = { "/profile", "/discuss", "/discuss/post", "/wiki", "/community/notify", "/register", "/forgottenPassword", "/mail" };
		for (int i = 0; i < pages.length; i++)
			context.addServlet(PageSite.class, pages[i]);
		context.addServlet(SupportSite.class, "/support");
		PublishSite.register(context);
		DirectorySite.register(context);
		context.addServlet(DefaultServlet.class, "/").setInitParameter("dirAllowed", "false");
		server.setHandler(context);
		server.start();
		mail = new GreenMail(new ServerSetup(TDProperties.getInstance().getIntProperty("smtp.port"), "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
	}

	public static synchronized void stop() throws Exception {
		mail.stop();
		server.stop();
	}
}
