/*
 * Adapts a local java.io.File to the Resource interface, taking its name and size from the file
 * and opening a new stream on each getInputStream call.
 */
package services.crossweb.publisher;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.BinaryResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileResource implements Resource {
	
	File file;

	public FileResource(File file) {
		this.file = file;
	}

	
	public String getResourceName() {
		return this.file.getName();
	}

	
	public BinaryResource getResource() {
		return null;
		
	}

	
	/**
	 * A missing or unreadable file is logged and yields null; otherwise each call opens a new
	 * stream that the caller has to close.
	 */
	public InputStream getInputStream() {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Log.err("FileResource:getInputStream", e);
		}
		return null;
	}

	
	public long getFileSizeInBytes() {
		return this.file.length();
	}

	
	public String getFileName() {
		return this.file.getName();
	}

}
