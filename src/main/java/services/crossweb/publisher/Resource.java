package services.crossweb.publisher;

import com.outhink.spin.api.coreapi.BinaryResource;

import java.io.InputStream;

/**
 * A file offered to a publisher: a local file (FileResource) or a channel file (SpinResource).
 */
public interface Resource {

	/* Name the file gets at the provider */
	public String getResourceName();

	/* The channel file, or null for a local file */
	public BinaryResource getResource();

	public InputStream getInputStream();

	/**
	 * A long, so sizes beyond the int range fit.
	 */
	public long getFileSizeInBytes();

	public String getFileName();

}
