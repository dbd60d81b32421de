// Stand-in for the publishing uploader library (com.outhink.uploader): the requests to a provider's web
// services. Each is a form-urlencoded POST to an address from the provider file; the provider answers
// <result success="true|false"><message>..</message><url>..</url></result>, with HTTP 401 when it refuses
// the user's name or password.
package com.outhink.uploader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class HttpUpload {

	/* Asks the provider for a place to upload to; the reply message is "ftphost[:port]/..." */
	public static QueryResult createArchiveLocation(UploadProvider provider, ContributionIdentifier identifier, Credentials credentials) throws IOException, SAXException, UploaderLoginException {
		return query(provider.createLocationURL, identifier, credentials);
	}

	/* Tells the provider the upload is complete; the reply url is the page of the published work */
	public static QueryResult checkinContribution(UploadProvider provider, ContributionIdentifier identifier, Credentials credentials) throws IOException, SAXException, UploaderLoginException {
		return query(provider.checkinURL, identifier, credentials);
	}

	static QueryResult query(String address, ContributionIdentifier identifier, Credentials credentials) throws IOException, SAXException, UploaderLoginException {
		Element reply = post(address, "identifier=" + URLEncoder.encode(identifier.toString(), "UTF-8")
				+ "&username=" + URLEncoder.encode(credentials.getUsername(), "UTF-8")
				+ "&password=" + URLEncoder.encode(credentials.getPassword(), "UTF-8"));
		return new QueryResult("true".equals(reply.getAttribute("success")), UploaderXml.text(reply, "message"), UploaderXml.text(reply, "url"));
	}

	static Element post(String address, String parameters) throws IOException, SAXException, UploaderLoginException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(parameters.getBytes("UTF-8"));
		out.close();
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " from " + address);
		}
		Element reply = UploaderXml.builder().parse(code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream()).getDocumentElement();
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw new UploaderLoginException(UploaderXml.text(reply, "message"));
		return reply;
	}
}
