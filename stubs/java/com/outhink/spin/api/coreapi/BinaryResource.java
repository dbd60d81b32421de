// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi.BinaryResource): a file in a space. Its
// content is copied at creation into <user.data>/archive (keeping the extension; metadata "path" names the
// copy), and every read goes to that copy. No other peers: download, query and queue state stay idle.
package com.outhink.spin.api.coreapi;

import com.outhink.spin.api.common.Log;
import com.outhink.util.ProgressListener;
import com.outhink.util.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class BinaryResource extends Resource {
	String fileName;
	long size;

	public static BinaryResource createNewBinaryResource(Class c, ResourceContainer parent, String name, File file, MetaDataWriter md) throws CreateResourceException {
		return (BinaryResource) create(c, parent, name, md, file);
	}

	/** Copies the file into the archive and records its name, size and "path". */
	void archive(File file) throws CreateResourceException {
		fileName = file.getName();
		size = file.length();
		try {
			Files.copy(file.toPath(), data().toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new CreateResourceException("Cannot archive " + file, e);
		}
		metaData.map.put("path", data().getAbsolutePath());
	}

	/** The archived copy: <user.data>/archive/<ID>[.<extension>]. */
	File data() {
		String extension = getFileExtension();
		return new File(Store.dir("archive"), extension.length() > 0 ? id + "." + extension : id);
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileExtension() {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}

	public long getFileSizeInBytes() {
		return size;
	}

	public long getBytesRetrieved() {
		return isArchived() ? size : 0;
	}

	public boolean isArchived() {
		return data().isFile();
	}

	/** Fetches the content from other peers; with none here, an archived file is complete already. */
	public void archive() {
	}

	public InputStream getInputStream() {
		try {
			return new FileInputStream(data());
		} catch (FileNotFoundException e) {
			Log.err("BinaryResource:getInputStream", e);
			return null;
		}
	}

	/** Writes the content to dest; null when it is not available or the copy was cancelled or failed. */
	public File extractFileAs(File dest, ProgressMonitor pm) {
		if (!isArchived())
			return null;
		try {
			InputStream in = new FileInputStream(data());
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[65536];
				long done = 0;
				for (int n; (n = in.read(buffer)) > 0;) {
					if (pm != null && pm.isCanceled()) {
						pm.failed(this);
						return null;
					}
					out.write(buffer, 0, n);
					done += n;
					if (pm != null)
						pm.progress(this, (double) done / size);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			Log.err("BinaryResource:extractFileAs", e);
			if (pm != null)
				pm.failed(this);
			return null;
		}
		if (pm != null)
			pm.succeeded(this);
		return dest;
	}

	/** Extracts the content to a new temporary file named getFileName(). */
	public File extractTempFile(ProgressMonitor pm) throws IOException {
		File dir = Files.createTempDirectory("spin").toFile();
		dir.deleteOnExit();
		File file = extractFileAs(new File(dir, fileName), pm);
		if (file == null)
			throw new IOException(fileName + " is not available");
		file.deleteOnExit();
		return file;
	}

	public void removeArchivedData() {
		data().delete();
		fireChanged();
	}

	public void remove() {
		super.remove();
		data().delete();
	}

	public boolean isRetrieving() {
		return false;
	}

	public boolean isCurrentlyQuerying() {
		return false;
	}

	public int getCurrentQueries() {
		return 0;
	}

	public boolean isCurrentlyAttemptingRetrieve() {
		return false;
	}

	public String[] getCurrentRetrieveAttemptList() {
		return new String[0];
	}

	public boolean isQueuedForArchiveCaching() {
		return false;
	}

	public boolean isArchiveCurrentlyCaching() {
		return false;
	}

	public boolean isQueuedForDownload() {
		return false;
	}

	public boolean areDownloadSpotsFilled() {
		return false;
	}

	public int getNextDownloadAttemptTime() {
		return 0;
	}

	public int getLastQueryPeerCheckSize() {
		return 0;
	}

	// Downloads, caching and peer queries never happen here, so these listeners are never told anything.
	public void addDownloadingListener(ProgressListener listener, boolean replay) {
	}

	public void removeDownloadingListener(ProgressListener listener) {
	}

	public void addCachingListener(ProgressListener listener, boolean replay) {
	}

	public void removeCachingListener(ProgressListener listener) {
	}

	public void addRemoteResourceQueryListener(RemoteResourceQueryListener listener) {
	}

	public void removeRemoteResourceQueryListener(RemoteResourceQueryListener listener) {
	}

	public void addRemoteResourceRetrieveListener(RemoteResourceRetrieveListener listener) {
	}

	public void removeRemoteResourceRetrieveListener(RemoteResourceRetrieveListener listener) {
	}

	Properties record() {
		Properties p = super.record();
		p.setProperty("fileName", fileName);
		p.setProperty("size", String.valueOf(size));
		return p;
	}

	void restore(Properties p) throws UnknownPersonException {
		super.restore(p);
		fileName = p.getProperty("fileName");
		size = Long.parseLong(p.getProperty("size"));
	}
}
