// Stand-in for the Outhink media upload (setting publish.files.myx.url), part of the stand-in site (see
// PublishSite): the body is form fields (filename, accountid, title, description, tags, license, spaceid,
// resourceid, thumbnail), a blank line, then the file's bytes. The file is kept as
// <user.data>/site/publish/files/outhink/<upload>/<filename> with the fields beside it in fields.properties;
// the answer is the address of the file.
package site;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PublishUpload extends HttpServlet {

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		byte[] body = request.getInputStream().readAllBytes();
		String text = new String(body, "ISO-8859-1");
		int end = text.indexOf("\r\n\r\n");
		Properties fields = new Properties();
		String[] pairs = text.substring(0, end).split("&");
		for (int i = 0; i < pairs.length; i++) {
			int equals = pairs[i].indexOf('=');
			if (equals > 0) fields.setProperty(pairs[i].substring(0, equals), URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8"));
		}
		File uploads = new File(PublishSite.root, "files" + File.separator + "outhink");
		uploads.mkdirs();
		File dir = Files.createTempDirectory(uploads.toPath(), "upload").toFile();
		String name = new File(fields.getProperty("filename")).getName();
		OutputStream out = new FileOutputStream(new File(dir, name));
		out.write(body, end + 4, body.length - end - 4);
		out.close();
		out = new FileOutputStream(new File(dir, "fields.properties"));
		fields.store(out, "the fields of the upload");
		out.close();
		response.setContentType("text/plain;charset=UTF-8");
		try {
			response.getWriter().write(PublishSite.fileAddress(request, new URI(null, null, "outhink/" + dir.getName() + "/" + name, null).toASCIIString()));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
