// Stand-in for the peer directory (spin.directory: DirectoryServiceServlet, CRS), part of the stand-in site.
package site;

import org.eclipse.jetty.servlet.ServletContextHandler;

public class DirectorySite {
	static void register(ServletContextHandler context) throws Exception {
	}
}
