// Stand-in for the publishing servers (Ourmedia, Blip, MYX, Outhink upload, published links), part of the
// stand-in site.
package site;

import org.eclipse.jetty.servlet.ServletContextHandler;

public class PublishSite {
	static void register(ServletContextHandler context) throws Exception {
	}
}
