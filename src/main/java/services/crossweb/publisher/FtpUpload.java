/*
 * Uploads files to an FTP server with Apache Commons Net and reports progress to observers. Calls
 * go in order: connect, login, storeFiles, then logout. While storeFiles sends a file, its stream
 * wrapper calls transferingFiles on each read, which updates the shared progress fields and
 * notifies observers, who read them through the getters.
 */
package services.crossweb.publisher;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Observable;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpUpload extends Observable {

	String host;
	int port = FTPClient.DEFAULT_PORT;
	boolean isTransfering = false;
	String currentFile = "";
	long totalFileBytes = 0;
	long totalFileBytesTransfered = 0;
	long totalBytesTransfered = 0;
	FTPClient ftpClient;
	
	String username;
	
	String password;
	
	
	public FtpUpload(String host, String username, String password) {
		this.username = username;
		this.password = password;
		// A "host:port" string is split at the colon, e.g. "files:2121" gives host "files" and
		// port 2121; a non-numeric port throws NumberFormatException, and without a colon the FTP
		// default port is kept.
		String[] hostSplit = host.split(":");
		if (hostSplit.length>1) {
			System.out.println("Host: "+hostSplit[0]+" port: "+hostSplit[1]);
			this.host = hostSplit[0];
			this.port = Integer.parseInt(hostSplit[1]);
		} else {
			this.host = host;
		}
		this.ftpClient = new FTPClient();
	}


	public boolean connect() throws IOException, SocketException {
		
		ftpClient.enterLocalPassiveMode();
		ftpClient.connect(host, port);
		
		int reply = ftpClient.getReplyCode();
		
		// Only a 2xx reply counts as a successful connection.
		if(!FTPReply.isPositiveCompletion(reply))
		{
		 return false;
		}
		return true;
	}


	public boolean login() {
		try {
			return ftpClient.login(username, password);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	/**
	 * Each file goes up in binary mode under its own name; the first failure prints the reply code
	 * and returns false without trying the rest, and the finally block closes the stream either
	 * way.
	 */
	public boolean storeFiles(ArrayList files) throws IOException {
				
		ftpClient.enterLocalPassiveMode();
		boolean success=true;
		InputStream in = null;
		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
		for(int i=0; i<files.size(); i++)
		{
			try {
				TransferFile ftpFile = (TransferFile)files.get(i);
				in = new MonitoredInputStream(new BufferedInputStream(ftpFile.getInputStream()), ftpFile.getName(), ftpFile.getSize());
				if (!ftpClient.storeFile(ftpFile.getName(), in)) { 
					System.err.println("Problems uploading file "+ftpFile.getName()+" - Error: "+ftpClient.getReplyCode());
					return false;
				}
			} finally {
				if (in!=null) in.close();
			}
		}
		
		return success;
	}
	
	
	public void logout() throws IOException {
		ftpClient.logout();
	}
	
	
	/**
	 * Wraps a file's stream so that each successful read reports this file's running byte count;
	 * e.g. a 1000-byte file read in chunks of 400, 400 and 200 reports 400, 800, then 1000.
	 */
	class MonitoredInputStream extends FilterInputStream {
		
		long totalLocalBytes = 0;
		long totalLocalBytesTransfered = 0;
		String fileName = "";
		
		MonitoredInputStream(InputStream in, String filename, long filesize) {
	        super(in);
	        this.fileName = filename;
	        this.totalLocalBytes = filesize;
		}
		
		public int read() throws IOException {
			int bytesRead = super.read();
			if (bytesRead>=0) {
				transferingFiles(fileName, totalLocalBytes, ++totalLocalBytesTransfered, 1);
			}
			return bytesRead;
		}
		
		public int read(byte[] b, int off, int len) throws IOException {
			int bytesRead = super.read(b, off, len);
			if (bytesRead>0) {
				totalLocalBytesTransfered+=bytesRead;
				transferingFiles(fileName, totalLocalBytes, totalLocalBytesTransfered, bytesRead);
			}
			return bytesRead;
		}
		
		public void close() throws IOException {
			super.close();
			isTransfering = false;
			notifyObservers();
		}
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


	public long getTotalBytesTransfered() {
		return totalBytesTransfered;
	}


	/**
	 * totalBytesTransfered keeps adding across every file this instance sends, while the per-file
	 * fields are overwritten on each read; setChanged has to come before notifyObservers, or
	 * Observable notifies no one.
	 */
	private void transferingFiles(String fileName, long totalFileBytes, long totalFileBytesTransfered, int bytesTransfered) {
		this.currentFile = fileName;
		this.totalFileBytes = totalFileBytes;
		this.totalFileBytesTransfered = totalFileBytesTransfered;
		this.totalBytesTransfered += bytesTransfered;
		setChanged();
		notifyObservers();
	}
}
