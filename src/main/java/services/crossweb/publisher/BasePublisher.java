/*
 * Shared base for publishers. It keeps a listener list that is told about progress, completion and
 * errors, each keyed by the publisher's id. It has a stream copy that counts bytes and reports
 * progress, and an HTTP POST that reports a published media URL to an endpoint taken from the
 * Crossweb configuration. Subclasses do the actual publishing and form handling through the
 * abstract methods, and fill in the metadata fields that postPublishedURL sends. The copy adds to
 * totalTransfered, and nothing in this class resets it, so consecutive copies accumulate.
 */
package services.crossweb.publisher;

import com.outhink.spin.api.coreapi.Person;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import services.crossweb.Crossweb;
import services.spinTo.ChannelFile;

public abstract class BasePublisher {
	/**
	 * Holds PublishListener instances and notifies them in the order added; add does no duplicate
	 * check, so a listener added twice is notified twice.
	 */
	ArrayList listeners = new ArrayList();
	/**
	 * Passed to every listener callback; subclasses set it before posting.
	 */
	String id;

	long totalLength=0L;
	long totalTransfered=0L;
	static final private int BUFFER_SIZE = 4096;
	/**
	 * Returned by getResultMessage, and stays "Not Set." unless a subclass assigns it.
	 */
	String resultMessage="Not Set.";
	String filename, accountid, title, description, tags="", license, thumbnail;
	long filesize;
	boolean isSpinXpressFile;
	
	/**
	 * Sent only when isSpinXpressFile is true; otherwise empty values are posted in their place.
	 */
	String spaceid="", resourceid="";
	
	InputStream fileInputStream;
	ChannelFile resource;
	
	/**
	 * Post progress to listeners
	 * @param transfered
	 * @param total
	 */
	void postProgress(long transfered, long total) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((PublishListener)it.next()).publishProgress(id, transfered, total);
		}
	}
	
	/**
	 * Called when publishing is completed
	 */
	void postComplete() {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((PublishListener)it.next()).publishComplete(id);
		}
	}
	
	/**
	 * Called when an error occures
	 */
	void postError() {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((PublishListener)it.next()).publishError(id);
		}
	}
	
	public abstract void publishChannelFile(ChannelFile resource);

	public abstract void publishSystemFile(String filePath) throws FileNotFoundException;
	
	public abstract void clearInformation(); 
	
	public abstract boolean detailsFormAvailable();

	public abstract void displayDetailsForm(boolean value);
	
	public abstract Composite getForm();

	public abstract boolean displayProgress();

	public abstract void dispose();
	
	public void addListener(PublishListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(PublishListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Copy input stream to output stream updating listeners
	 */
	public void copy(InputStream input, OutputStream output, long bytesToRead) throws IOException {
		try {
			byte[] buffer = new byte[BUFFER_SIZE];
			// A non-negative bytesToRead copies at most that many bytes and reports progress; a
			// negative value copies to the end of the stream without updating counters or
			// listeners.
			if (bytesToRead >= 0) {
				while (bytesToRead > 0) {
					// Each pass reads at most 4096 bytes, and fewer on the last one: for
					// bytesToRead 10000 the passes read 4096, 4096 and 1808.
					int n = BUFFER_SIZE;
					if (bytesToRead < BUFFER_SIZE) {
						n = (int)bytesToRead;
					}
					int bytesRead=0, totalRead=0;
					// Fills the chunk across short reads and stops early only at end of stream.
					while (totalRead < n && (bytesRead = input.read(buffer, totalRead, n - totalRead)) != -1) {
						totalRead += bytesRead;
					}
					if (totalRead > 0) {
						bytesToRead -= totalRead;
						output.write(buffer, 0, totalRead);
						totalTransfered += totalRead;
						postProgress(totalTransfered, totalLength);						
					} else if (bytesRead == -1) {
						break;
					}
				}
			} else {
				for (;;) {
					int bytesRead=0, totalRead=0;
					int n=BUFFER_SIZE;
					while (totalRead < n && (bytesRead = input.read(buffer, totalRead, n - totalRead)) != -1) {
						totalRead += bytesRead;
					}
					if (totalRead > 0) {
						output.write(buffer, 0, totalRead);
					} else if (bytesRead == -1) {
						break;
					}
				}
			}
		} finally {
			// The flush runs even when a read or write throws.
			output.flush();
		}
	}

	public long getTotalBytesToTransfer() {
		return totalLength;
	}
	
	public long getTotalBytesTransfered() {
		return totalTransfered;
	}
	
	public String getResultMessage() {
		return resultMessage;
	}

	void postPublishedURL(String mediaURL) {
		System.out.println("About to post published links: ");
		System.out.println("MediaURL: " + mediaURL);
		boolean failed = true;
		// A one-element array lets the anonymous Runnable hand the user's answer back out.
		final boolean again[] = new boolean[1];
		// Repeats the whole POST for as long as it fails and the user answers yes.
		do {
			try {
				URL url = new URL(Crossweb.getProperty("publish.links.post.url"));
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("POST");
		
				// The body is name=value pairs joined by "&", always in this fixed field order.
				StringBuffer params = new StringBuffer();
				params.append(buildParameter("filename", filename) + "&");
				params.append(buildParameter("accountid", Person.getCurrentPerson().getID()) + "&");
				params.append(buildParameter("title", title) + "&");
				params.append(buildParameter("description", description) + "&");
				params.append(buildParameter("license", license) + "&");
				params.append(buildParameter("source", "MYX") + "&");
				params.append(buildParameter("mediaURL", mediaURL) + "&");
				if (isSpinXpressFile) {
					params.append(buildParameter("spaceid", spaceid) + "&");
					params.append(buildParameter("resourceid", resourceid));
				} else {
					params.append(buildParameter("spaceid", "") + "&");
					params.append(buildParameter("resourceid", ""));
				}
				
				connection.setDoOutput(true);
				OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
				out.write(params.toString());
				out.flush();
				out.close();
				// Only HTTP 200 counts as success; any other code, or an exception, leaves failed
				// true.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					System.out.println("Post published link seems to have worked!");
					failed = false;
				} else {
					System.out.println("Post Publish Link Response: " + connection.getResponseCode());
					System.out.println("Result: " + connection.getResponseMessage());
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			if (failed) {
				// Publishing runs on a worker thread, so the question is asked on the display thread.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// The question dialog is parented to the first shell of the current
						// display.
						again[0] = MessageDialog.openQuestion(Display.getCurrent().getShells()[0], "Problems posting published link", 
								"There were problems posting your published link.\r\nTry Again?");
					}
				});
			}
		} while (failed && again[0]);
	}
	
	String buildParameter(String name, String value) {
		try {
			// Values are URL-encoded as UTF-8; if encoding throws, for example on a null value,
			// the parameter becomes an empty string and leaves a bare "&" in the body.
			return name + "=" + URLEncoder.encode(value, "UTF-8");
		} catch (Throwable t) {
			return "";
		}
	}
}
