// Stand-in for the publishing uploader library (com.outhink.uploader): a publishing target read from its
// provider file (configuration/<id>Provider.xml): its id, its FTP host and the addresses of its services,
// where ${key} stands for the platform setting key (e.g. site.port).
package com.outhink.uploader;

import com.outhink.spin.api.common.TDProperties;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class UploadProvider {

	String id;
	String ftpHost;
	String createLocationURL;
	String checkinURL;
	String checkIdentifierURL;

	public UploadProvider(String xmlFilePath) throws IOException, SAXException, MetadataSchemaException {
		Element provider = UploaderXml.builder().parse(new File(xmlFilePath)).getDocumentElement();
		id = provider.getAttribute("id");
		ftpHost = setting(UploaderXml.text(provider, "ftpHost"));
		createLocationURL = setting(UploaderXml.text(provider, "createLocation"));
		checkinURL = setting(UploaderXml.text(provider, "checkin"));
		checkIdentifierURL = setting(UploaderXml.text(provider, "checkIdentifier"));
	}

	static String setting(String text) {
		if (text == null) return null;
		Matcher key = Pattern.compile("\\$\\{([^}]*)\\}").matcher(text);
		StringBuffer value = new StringBuffer();
		while (key.find()) {
			key.appendReplacement(value, TDProperties.getInstance().getProperty(key.group(1)));
		}
		return key.appendTail(value).toString();
	}

	public String getId() {
		return id;
	}

	/* "host" or "host:port" */
	public String getFtpHost() {
		return ftpHost;
	}
}
