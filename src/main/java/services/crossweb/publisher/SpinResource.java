/*
 * Adapts one channel file to Resource by passing every call on to that file, which also serves as
 * the BinaryResource that getResource returns.
 */
package services.crossweb.publisher;

import com.outhink.spin.api.coreapi.BinaryResource;

import java.io.InputStream;

import services.spinTo.ChannelFile;

/**
 * Resource backed by a channel file; getResource returns that file.
 */
public class SpinResource implements Resource {

	ChannelFile file;

	public SpinResource(ChannelFile file) {
		this.file = file;
	}

	public String getResourceName() {
		return this.file.getResourceName();
	}

	public BinaryResource getResource() {
		return this.file;
	}

	public InputStream getInputStream() {
		return this.file.getInputStream();
	}

	public long getFileSizeInBytes() {
		return this.file.getFileSizeInBytes();
	}

	public String getFileName() {
		return this.file.getFileName();
	}

}
