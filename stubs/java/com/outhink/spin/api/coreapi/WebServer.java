// Stand-in for the peer platform's embedded web server: Jetty on the loopback port spin.port.internal, serving
// the folder docroot/ (of the working directory) and the project's servlets at the paths its pages and links use.
// The port speaks HTTPS as well as HTTP, since relayed pages link back to the relaying peer with https://host:port.
package com.outhink.spin.api.coreapi;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.util.RelayServletException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.OptionalSslConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class WebServer {
	private static Server server;

	private static KeyStore keys;

	public static synchronized void start() throws Exception {
		server = new Server();
		server.addConnector(connector(server, TDProperties.getInstance().getIntProperty("spin.port.internal")));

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
		context.addServlet(unnamed.NetworkMessageServlet.class, "/servlet/NetworkMessageServlet");
		context.addServlet(new ServletHolder(new Tunnel()), "/servlet/SpinServlet/*");
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
	}

	public static synchronized void stop() throws Exception {
		server.stop();
	}

	/** A loopback connector on the port for HTTP and HTTPS, with a self-signed certificate for localhost. */
	public static synchronized ServerConnector connector(Server server, int port) throws Exception {
		if (keys == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
			certificate.setSerialNumber(BigInteger.ONE);
			certificate.setIssuerDN(new X500Principal("CN=localhost"));
			certificate.setSubjectDN(new X500Principal("CN=localhost"));
			certificate.setNotBefore(new Date());
			certificate.setNotAfter(new Date(System.currentTimeMillis() + 3650L * 24 * 3600 * 1000));
			certificate.setPublicKey(pair.getPublic());
			certificate.setSignatureAlgorithm("SHA256withRSA");
			keys = KeyStore.getInstance("PKCS12");
			keys.load(null, null);
			keys.setKeyEntry("localhost", pair.getPrivate(), "localhost".toCharArray(), new Certificate[] { certificate.generate(pair.getPrivate()) });
		}
		SslContextFactory.Server tls = new SslContextFactory.Server();
		tls.setKeyStore(keys);
		tls.setKeyStorePassword("localhost");
		SslConnectionFactory ssl = new SslConnectionFactory(tls, "http/1.1");
		ServerConnector connector = new ServerConnector(server, new OptionalSslConnectionFactory(ssl, "http/1.1"), ssl, new HttpConnectionFactory());
		connector.setHost("localhost");
		connector.setPort(port);
		return connector;
	}

	/** The server once started, else null. */
	public static synchronized Server getServer() {
		return server;
	}

	// The tunnel (unnamed.SpinServlet) relays a request for another peer; one for this peer is served by the path
	// after /servlet/SpinServlet, as if asked there.
	static class Tunnel extends unnamed.SpinServlet {
		protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
			try {
				super.service(req, res);
				req.getRequestDispatcher(req.getPathInfo()).forward(req, res);
			}
			catch (RelayServletException e) {
				// relayed, or answered with a message
			}
		}
	}
}
