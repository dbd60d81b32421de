// Stand-in for the publishing uploader library (com.outhink.uploader): a publishing target read from its
// provider file (configuration/<id>Provider.xml): its id, its FTP host and the addresses of its services.
package com.outhink.uploader;

import java.io.File;
import java.io.IOException;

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
		ftpHost = UploaderXml.text(provider, "ftpHost");
		createLocationURL = UploaderXml.text(provider, "createLocation");
		checkinURL = UploaderXml.text(provider, "checkin");
		checkIdentifierURL = UploaderXml.text(provider, "checkIdentifier");
	}

	public String getId() {
		return id;
	}

	/* "host" or "host:port" */
	public String getFtpHost() {
		return ftpHost;
	}
}
