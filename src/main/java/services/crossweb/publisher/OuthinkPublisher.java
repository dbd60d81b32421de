/*
 * Uploads one file, from a channel or from disk, to a configured HTTP endpoint as a single POST
 * and reports the published link the server returns. Each publish method fills the inherited
 * fields with the file's metadata and an input stream, then calls uploadFile, which writes an
 * ampersand-joined parameter header followed by the raw file bytes. A hidden details form, built
 * on the UI thread, supplies the title, description, tags, license and thumbnail for disk files.
 */
package services.crossweb.publisher;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.NVPair;

import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.Person;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.swt.widgets.Composite;

import services.crossweb.Crossweb;
import services.crossweb.util.OuthinkFileInformationForm;
import services.spinTo.ChannelFile;

public class OuthinkPublisher extends BasePublisher {

	/**
	 * Read once when the class loads; uploadFile splits it at the last slash into a connection URL
	 * and a request path.
	 */
	static String destinationLocation = Crossweb.getProperty("publish.files.myx.url");

	OuthinkFileInformationForm fileInfo;

	public OuthinkPublisher(final Composite parent) {
		try {
			// The form is a widget, so it must be created on the display thread; syncExec waits
			// for it, so fileInfo is set when the constructor returns unless creation throws.
			parent.getDisplay().syncExec(new Runnable() {
				public void run() {
					fileInfo =
							new OuthinkFileInformationForm(
									parent,
									"Required Information");
					fileInfo.getForm().setVisible(false);
				}
			});
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void publishChannelFile(ChannelFile resource) {

		System.out.println("Attempting transfer: " + resource.getDisplayName());

		this.id = resource.getID();
		this.filename = resource.getFileName();
		this.accountid = Person.getCurrentPerson().getID();
		this.title = resource.getDisplayName();
		this.description = resource.getDescription();
		this.tags = resource.getTags();
		this.license = Integer.toString(resource.getLicense());
		this.thumbnail = resource.getThumbnailString();
		// Marks the upload as coming from a channel, so uploadFile later writes the published link
		// back into this resource's metadata.
		this.isSpinXpressFile = true;

		this.resourceid = resource.getID();
		this.spaceid = resource.getSpace().getID();
		this.filesize = resource.getFileSizeInBytes();

		this.resource = resource;
		this.fileInputStream = resource.getInputStream();

		/* Upload the file to the server */
		uploadFile();

	}

	public void publishSystemFile(String fileName) throws FileNotFoundException {

		System.out.println("File Path: " + fileName);
		File selectedFile = new File(fileName);
		System.out.println("Attempting transfer: " + selectedFile.getName());

		this.id = fileName;

		/* Minimal information required to post of the file */
		this.filename = selectedFile.getName();
		this.accountid = Person.getCurrentPerson().getID();
		// An empty name in the form falls back to the file name, so a blank title with movie.mov
		// gives the title movie.mov.
		this.title = fileInfo.getName().length() > 0 ? fileInfo.getName() : selectedFile.getName();
		this.description = fileInfo.getDescription();
		this.tags = fileInfo.getTags();
		this.license = Integer.toString(fileInfo.getLicense());
		this.thumbnail = fileInfo.getThumbnailString();

		// spaceid and resourceid are not assigned on this path, so the header sends whatever
		// values those fields already hold.
		this.isSpinXpressFile = false;

		/* Obtain the File Size and FileInputStream */
		filesize = selectedFile.length();
		// The stream opened here is closed by uploadFile once the whole body has been written.
		fileInputStream = new FileInputStream(selectedFile);

		/* Upload the file to the server */
		uploadFile();
	}

	private void uploadFile() {
		/* Save the file in myx */
		try {

			int lastIndex = OuthinkPublisher.destinationLocation.lastIndexOf('/');
			URL remoteURL = new URL(OuthinkPublisher.destinationLocation);
			System.out.println("Connecting to: " + OuthinkPublisher.destinationLocation.substring(0, lastIndex));
			HTTPConnection connection = new HTTPConnection(remoteURL);
			System.out.println("Attempting POST: " + title);

			StringBuffer stringBuffer = new StringBuffer();

			stringBuffer.append(buildParameter("filename", this.filename) + "&");
			stringBuffer.append(buildParameter("accountid", this.accountid) + "&");
			stringBuffer.append(buildParameter("title", this.title) + "&");
			stringBuffer.append(buildParameter("description", this.description) + "&");
			stringBuffer.append(buildParameter("tags", this.tags) + "&");
			stringBuffer.append(buildParameter("license", this.license) + "&");

			stringBuffer.append(buildParameter("spaceid", this.spaceid) + "&");
			stringBuffer.append(buildParameter("resourceid", this.resourceid) + "&");
			// The blank line after the last parameter separates the text header from the raw file
			// bytes that follow in the same body.
			stringBuffer.append(buildParameter("thumbnail", this.thumbnail) + "\r\n\r\n");

			/* Write out the stringBuffer to a byte array */
			byte parts[] = stringBuffer.toString().getBytes();
			// Content-Length covers both parts: a 1,000-byte file with a 120-byte header gives
			// 1,120.
			totalLength = filesize + parts.length;

			System.out.println("Set Content Length: " + title + " - " + totalLength);
			System.out.println("Posting to: " + OuthinkPublisher.destinationLocation.substring(lastIndex, OuthinkPublisher.destinationLocation.length()));

			// Post is issued before any body bytes exist; the header and file are streamed into
			// oStream afterwards, and the response status is read only after the stream is closed.
			HttpOutputStream oStream = new HttpOutputStream((int) totalLength);
			HTTPResponse response =
					connection.Post(
							OuthinkPublisher.destinationLocation.substring(lastIndex, OuthinkPublisher.destinationLocation.length()),
							oStream,
							new NVPair[]{new NVPair("Content-Length", Long.toString(totalLength))});

			/* Transfer the data including the header */
			ByteArrayInputStream headerStream = new ByteArrayInputStream(parts);
			System.out.println("Streaming transfer data: " + title);
			copy(headerStream,
					oStream,
					parts.length);

			System.out.println("Streaming transfer file: " + title);

			/* Transfer the file data */
			copy(
					fileInputStream,
					oStream,
					filesize);

			/* Flush the output buffer to be sure the file gets to the server */
			oStream.flush();
			oStream.close();

			/* Clean up the local file stream in any case */
			fileInputStream.close();

			/* Find out the status of the post */
			if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
				System.out.println("Post published link seems to have worked!");
			} else {
				System.out.println("Post Publish Link Response: " + response.getStatusCode());
				System.out.println("Result: " + response.getReasonLine());
				// Any status other than 200 ends the upload here with an error message and no
				// published link.
				resultMessage = "Problems publishing the file: " + response.getStatusCode();
				postError();

				return;
			}
			/* Read the published link from the response */
			InputStreamReader sReader = new InputStreamReader(response.getInputStream());
			StringBuffer returnValue = new StringBuffer();

			int c;
			// The whole response body, read character by character and then trimmed, is taken as
			// the published link.
			while ((c = sReader.read()) != -1) {
				returnValue.append((char) c);
			}
			String publishedLink = returnValue.toString().trim();
			System.out.println("URL: " + publishedLink);
			resultMessage = "Result: <a href=\"" + publishedLink + "\">" + publishedLink + "</a>";

			/* Possibility that the file is from SPinXpress and needs the link to be posted in */
			if (this.isSpinXpressFile) {
				/* Add the published link */
				MetaDataWriter writer = new MetaDataWriter();
				writer.put("publish.myx.path", publishedLink);
				resource.modifyMetaData(writer);
			}

			/* Collect the various published link for display */
			postPublishedURL(publishedLink);

			/* Generic publish complete operations */
			postComplete();

		} catch (Throwable t) {
			// Any failure in connecting, streaming or reading the reply becomes the result message
			// and is reported through postError.
			t.printStackTrace();
			resultMessage = t.getMessage();
			postError();
		}
	}

	/* Methods for Form availability */
	public boolean detailsFormAvailable() {
		return true;
	}

	public void displayDetailsForm(boolean showForm) {
		fileInfo.getForm().setVisible(showForm);
	}

	public void dispose() {
		fileInfo.getForm().dispose();
	}

	public Composite getForm() {
		return fileInfo.getForm();
	}

	/* Reset the form */
	public void clearInformation() {
		fileInfo.clearInformation();
	}

	/* Should progress be displayed via the form or via dialog */
	public boolean displayProgress() {
		return true;
	}
}
