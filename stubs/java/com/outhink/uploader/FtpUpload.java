// Stand-in for the publishing uploader library (com.outhink.uploader): stores a contribution on the provider's
// FTP server (commons-net, passive, binary) in the directory <identifier>: <identifier>_meta.xml,
// <identifier>_files.xml and the files, telling its observers after every block of file bytes sent.
package com.outhink.uploader;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Observable;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUpload extends Observable {

	String host;
	int port = 21;
	Credentials credentials;
	FTPClient ftpClient = new FTPClient();
	String currentFile = "";
	long totalFileBytes = 0;
	long totalFileBytesTransfered = 0;
	long totalBytes = 0;
	long totalBytesTransfered = 0;

	/* host is "host" or "host:port" */
	public FtpUpload(String host, ContributionIdentifier identifier, Credentials credentials) {
		String[] parts = host.split(":");
		this.host = parts[0];
		if (parts.length > 1) this.port = Integer.parseInt(parts[1]);
		this.credentials = credentials;
	}

	public void connect() throws IOException, UploaderConnectionException {
		ftpClient.connect(host, port);
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
			String reply = ftpClient.getReplyString().trim();
			ftpClient.disconnect();
			throw new UploaderConnectionException("FTP server " + host + " refused the connection: " + reply);
		}
		ftpClient.enterLocalPassiveMode();
	}

	public void login() throws IOException, UploaderLoginException {
		if (!ftpClient.login(credentials.getUsername(), credentials.getPassword())) {
			throw new UploaderLoginException("FTP login refused: " + ftpClient.getReplyString().trim());
		}
	}

	public void storeFiles(String metadataXml, String filesXml, ArrayList files, ContributionIdentifier identifier) throws IOException {
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		ftpClient.makeDirectory(identifier.toString());
		if (!ftpClient.changeWorkingDirectory(identifier.toString())) throw new IOException("Cannot open the directory " + identifier + ": " + ftpClient.getReplyString().trim());
		for (int i = 0; i < files.size(); i++) {
			totalBytes += ((ContributionFile) files.get(i)).getSize();
		}
		store(identifier + "_meta.xml", new ByteArrayInputStream(metadataXml.getBytes("UTF-8")));
		store(identifier + "_files.xml", new ByteArrayInputStream(filesXml.getBytes("UTF-8")));
		for (int i = 0; i < files.size(); i++) {
			ContributionFile file = (ContributionFile) files.get(i);
			currentFile = file.getFilename();
			totalFileBytes = file.getSize();
			totalFileBytesTransfered = 0;
			store(file.getFilename(), new FilterInputStream(file.in) {
				public int read(byte[] b, int off, int len) throws IOException {
					int read = super.read(b, off, len);
					if (read > 0) transfered(read);
					return read;
				}
			});
		}
	}

	void store(String name, InputStream in) throws IOException {
		try {
			if (!ftpClient.storeFile(name, in)) throw new IOException("Storing " + name + " failed: " + ftpClient.getReplyString().trim());
		} finally {
			in.close();
		}
	}

	void transfered(int bytes) {
		totalFileBytesTransfered += bytes;
		totalBytesTransfered += bytes;
		setChanged();
		notifyObservers();
	}

	public void logout() throws IOException {
		ftpClient.logout();
		ftpClient.disconnect();
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public long getTotalFileBytes() {
		return totalFileBytes;
	}

	public long getTotalFileBytesTransfered() {
		return totalFileBytesTransfered;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public long getTotalBytesTransfered() {
		return totalBytesTransfered;
	}
}
