package services.crossweb.publisher;

import java.io.InputStream;

/**
 * A file for FtpUpload.storeFiles: the name it is stored under, its content and its size.
 */
public class TransferFile {

	String name;
	InputStream in;
	long size;

	public TransferFile(String name, InputStream in, long size) {
		this.name = name;
		// The stream is kept as given; nothing here reads it.
		this.in = in;
		// The size comes from the caller, not from the stream.
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public InputStream getInputStream() {
		return in;
	}

	public long getSize() {
		return size;
	}
}
