// Stand-in for the MYX upload web service (SOAP 1.2, namespace http://myx.tv/), part of the stand-in site (see
// PublishSite). The user is a hosted account (accounts.properties: e-mail and password). InitiateUpload keeps
// the request in <user.data>/site/publish/myx/<request id>/request.xml and opens an FTP account whose home is
// that folder; UpdateRequestStatus keeps the UpdateType in status.txt, checks for Finished that the file
// arrived with the size announced, and closes the FTP account. A refusal is a Status other than OK (and an
// HTTP error status for UpdateRequestStatus).
package site;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class PublishMyx extends HttpServlet {

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			byte[] body = request.getInputStream().readAllBytes();
			Element envelope = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			String operation = envelope.getElementsByTagName("InitiateUpload").getLength() > 0 ? "InitiateUpload" : "UpdateRequestStatus";
			File requests = new File(PublishSite.root, "myx");
			if (!hostedAccount(text(envelope, "UserName"), text(envelope, "Password"))) {
				// InitiateUpload's caller reads the Status, UpdateRequestStatus's only the HTTP status
				reply(response, operation.equals("InitiateUpload") ? 200 : 401, operation, "<Status>Unknown user name or password</Status>");
			} else if (operation.equals("InitiateUpload")) {
				requests.mkdirs();
				File dir = Files.createTempDirectory(requests.toPath(), "request").toFile();
				Files.write(new File(dir, "request.xml").toPath(), body);
				String password = Long.toHexString(new SecureRandom().nextLong());
				PublishSite.addFtpUser(dir.getName(), password, dir);
				reply(response, 200, operation, "<Status>OK</Status><RequestId>" + dir.getName() + "</RequestId><FtpUserName>" + dir.getName()
						+ "</FtpUserName><FtpPassword>" + password + "</FtpPassword><FtpUrl>" + PublishSite.ftpLocation(request) + "</FtpUrl>");
			} else {
				File dir = new File(requests, text(envelope, "RequestId"));
				Element initiate = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "request.xml")).getDocumentElement();
				File file = new File(dir, new File(text(initiate, "Filename")).getName());
				String type = text(envelope, "UpdateType");
				if (type.equals("Finished") && file.length() != Long.parseLong(text(initiate, "FileSize"))) {
					reply(response, 409, operation, "<Status>" + PublishSite.escape(file.getName()) + " has not arrived whole</Status>");
					return;
				}
				FileOutputStream out = new FileOutputStream(new File(dir, "status.txt"));
				out.write(type.getBytes("UTF-8"));
				out.close();
				PublishSite.ftpUsers.delete(dir.getName());
				reply(response, 200, operation, "<Status>OK</Status>");
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	static String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent();
	}

	static boolean hostedAccount(String email, String password) throws IOException {
		Properties hosted = new Properties();
		InputStream in = PublishMyx.class.getResourceAsStream("/accounts.properties");
		hosted.load(in);
		in.close();
		for (Iterator i = hosted.values().iterator(); i.hasNext();) {
			String[] fields = ((String) i.next()).split(",");
			if (fields[0].trim().equals(email) && fields[1].trim().equals(password)) return true;
		}
		return false;
	}

	static void reply(HttpServletResponse response, int status, String operation, String result) throws IOException {
		response.setStatus(status);
		response.setContentType("application/soap+xml;charset=utf-8");
		response.getWriter().write("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
				+ "<" + operation + "Response xmlns=\"http://myx.tv/\"><" + operation + "Result>" + result + "</" + operation + "Result></"
				+ operation + "Response></soap12:Body></soap12:Envelope>");
	}
}
