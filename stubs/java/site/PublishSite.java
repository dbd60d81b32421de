// Stand-in for the publishing servers (Ourmedia, Blip, MYX, Outhink upload, published links), part of the
// stand-in site: the servlets Publish*, and an FTP server (Apache FtpServer) on loopback, port of the setting
// site.ftp.port. What they receive is kept under <user.data>/site/publish; files/ there is served at
// /publish/files/. The Ourmedia and Blip accounts are in site/publish-accounts.properties (stubs/resources).
package site;

import com.outhink.spin.api.common.TDProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class PublishSite {
	static File root;
	/* Ourmedia and Blip accounts: user name -> password */
	static Properties accounts = new Properties();
	static UserManager ftpUsers;
	static FtpServer ftp;
	static int ftpPort;

	static void register(ServletContextHandler context) throws Exception {
		root = new File(System.getProperty("user.data"), "site" + File.separator + "publish");
		archive().mkdirs();
		InputStream in = PublishSite.class.getResourceAsStream("/site/publish-accounts.properties");
		accounts.load(in);
		in.close();
		int port = TDProperties.getInstance().getIntProperty("site.ftp.port");
		// the FTP server outlives a stop of the site; a start with another FTP port (tests) gets a new one
		if (ftp == null || port != ftpPort) {
			if (ftp != null) ftp.stop();
			System.setProperty("org.slf4j.simpleLogger.log.org.apache.ftpserver", "error");
			FtpServerFactory server = new FtpServerFactory();
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress("localhost");
			listener.setPort(port);
			server.addListener("default", listener.createListener());
			PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
			users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
			ftpUsers = users.createUserManager();
			server.setUserManager(ftpUsers);
			ftp = server.createServer();
			ftp.start();
			ftpPort = port;
		}
		for (Iterator i = accounts.stringPropertyNames().iterator(); i.hasNext();) {
			String name = (String) i.next();
			addFtpUser(name, accounts.getProperty(name), archive());
		}
		context.addServlet(new ServletHolder(new PublishArchive()), "/publish/ourmedia/*");
		context.addServlet(new ServletHolder(new PublishArchive()), "/publish/blip/*");
		context.addServlet(new ServletHolder(new PublishMyx()), "/MyxUSAUploadAPI/MyxService.asmx");
		context.addServlet(new ServletHolder(new PublishUpload()), "/mediaupload");
		context.addServlet(new ServletHolder(new PublishLinks()), "/publish/links");
		ServletHolder files = new ServletHolder("publish-files", DefaultServlet.class);
		files.setInitParameter("resourceBase", new File(root, "files").getPath());
		files.setInitParameter("pathInfoOnly", "true");
		files.setInitParameter("dirAllowed", "true");
		context.addServlet(files, "/publish/files/*");
	}

	/* The FTP home of the Ourmedia and Blip accounts: one folder per identifier */
	static File archive() {
		return new File(root, "files" + File.separator + "archive");
	}

	static boolean knownAccount(String name, String password) {
		return password != null && password.equals(accounts.getProperty(name));
	}

	static void addFtpUser(String name, String password, File home) throws FtpException {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		ftpUsers.save(user);
	}

	/* host:port of the FTP server, as the client reached the site */
	static String ftpLocation(HttpServletRequest request) {
		return request.getServerName() + ":" + TDProperties.getInstance().getIntProperty("site.ftp.port");
	}

	/* The address of the stored file or folder below root/files */
	static String fileAddress(HttpServletRequest request, String path) {
		return "http://" + request.getServerName() + ":" + request.getServerPort() + "/publish/files/" + path;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/* The reply of the Ourmedia and Blip services: <result success=".."><message>..</message><url>..</url></result> */
	static void result(HttpServletResponse response, int status, boolean success, String message, String url) throws IOException {
		response.setStatus(status);
		response.setContentType("text/xml;charset=UTF-8");
		response.getWriter().write("<result success=\"" + success + "\">" + (message == null ? "" : "<message>" + escape(message) + "</message>")
				+ (url == null ? "" : "<url>" + escape(url) + "</url>") + "</result>");
	}
}
