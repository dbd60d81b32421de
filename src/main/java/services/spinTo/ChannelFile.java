/*
 * Represents an uploaded file as a binary resource whose metadata carries the sender's ID, a
 * display name, optional tags and description, a license number and a Base64 JPEG thumbnail. Each
 * factory writes the metadata and creates the resource through
 * BinaryResource.createNewBinaryResource. When no thumbnail exists yet and the file name passes
 * CreateThumbnailThread.isValidImageFile, it hands the new file to the shared thumbnail thread.
 * Accessors read metadata keys back with fallbacks when they are absent, and setters log write
 * failures rather than throwing them. As a UIMessageListener the file filters upload messages by
 * its own ID and forwards progress and completion to its registered listeners.
 */
package services.spinTo;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.ModifyMetaDataException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.ResourceContainer;
import com.outhink.spin.api.coreapi.UIMessageListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

public class ChannelFile extends BinaryResource implements UIMessageListener
{
	private static String KEY_SENDER = "sender";
	private static String KEY_DISPLAYNAME = "displayName";
	
	/**
	 * Message type codes matched in message(). For all three, args[0] is compared with this file's
	 * ID and args[1] is looked up with Person.getPerson; progress and finish also parse args[2] as
	 * an integer.
	 */
	public static final int RESOURCE_UPLOAD_STARTED = 1080;
	public static final int RESOURCE_UPLOAD_PROGRESS = 1083;
	public static final int RESOURCE_UPLOAD_FINISHED = 1086;

	/**
	 * One instance is shared by every ChannelFile, so the thumbnail work for all new image files
	 * is handed to the same object.
	 */
	private static CreateThumbnailThread createThumbnailThread = CreateThumbnailThread.getInstance(); 

	/**
	 * Holds UploadProgressListener objects; addUploadProgressListener keeps it free of duplicates.
	 */
	private ArrayList uploadProgressListeners = new ArrayList();

	/**
	 * Creates a ChannelFile from a FileInfo, storing its thumbnail if it has one
	 */
	public static ChannelFile createNew(ResourceContainer p_container,  Person p_sender, FileInfo fileInfo)
		throws CreateResourceException {
		
		MetaDataWriter m_writer = new MetaDataWriter();
		// Only the sender's ID is stored, not the Person itself.
		m_writer.put(KEY_SENDER, p_sender.getID());
		m_writer.put(KEY_DISPLAYNAME, fileInfo.getName());
		// Tags and description are only written when present
		if (fileInfo.getTags().length() > 0)
			m_writer.put("tags", fileInfo.getTags());
		if (fileInfo.getDescription().length() > 0)
			m_writer.put("description", fileInfo.getDescription() );
		m_writer.put("license", fileInfo.getLicense());

		
		// If there is a thumbnail, write it to the metadata
		if (fileInfo.getThumbnail() != null) {
			// The thumbnail is encoded as JPEG and then Base64 so it fits a string metadata value;
			// getThumbnail reverses both steps.
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { fileInfo.getThumbnail().getImageData() };
			ByteArrayOutputStream resultantStream = new ByteArrayOutputStream();
			loader.save(resultantStream, SWT.IMAGE_JPEG );
			String resultantToString = new String(Base64.encode(resultantStream.toByteArray()));			
			m_writer.put("thumbnail",  resultantToString );	
			Log.dev("SpinToFile:CreateThumbnailThread:run", "Update " + fileInfo.getName() +  " thumbnail: " + resultantToString );
		}
	
		// The thumbnail goes in with the other metadata before the resource exists, so no separate
		// modify call is needed for it.
		ChannelFile m_file = (ChannelFile)BinaryResource.createNewBinaryResource(
			ChannelFile.class, p_container, fileInfo.getFile().getName(), fileInfo.getFile(), m_writer);			

		// Create a thumbnail if no thumbnail was generated
		if (fileInfo.getThumbnail() == null && CreateThumbnailThread.isValidImageFile( fileInfo.getFile().getName())) {
			createThumbnailThread.AddImageFile( m_file );
		}
	
		return m_file;
	}

	/**
	 * Create a file with a simple file
	 */
	public static ChannelFile createNew(ResourceContainer p_container,  Person p_sender, File p_file)
			throws CreateResourceException {	
		MetaDataWriter m_writer = new MetaDataWriter();
		m_writer.put(KEY_SENDER, p_sender.getID());
		m_writer.put(KEY_DISPLAYNAME, p_file.getName());
		ChannelFile m_file = (ChannelFile)BinaryResource.createNewBinaryResource(
			ChannelFile.class, p_container, p_file.getName(), p_file, m_writer);
		// Unlike the FileInfo factory, no thumbnail is supplied here, so every file whose name
		// passes the image check is handed to the thumbnail thread.
		if (CreateThumbnailThread.isValidImageFile( p_file.getName()) )
			createThumbnailThread.AddImageFile( m_file );
		return m_file;
	}
	
	/**
	 * Create a file with the given resource name and display name
	 */
	public static ChannelFile createNew(ResourceContainer p_container, Person p_sender, String resourceName, File p_file, String displayName)
		throws CreateResourceException {
		MetaDataWriter m_writer = new MetaDataWriter();
		m_writer.put(KEY_SENDER, p_sender.getID());
		m_writer.put(KEY_DISPLAYNAME, displayName);
		ChannelFile m_file = (ChannelFile)BinaryResource.createNewBinaryResource(
			ChannelFile.class, p_container, resourceName, p_file, m_writer);
		// The image check looks at the file's own name, not resourceName or displayName. For
		// example, a file a.png stored under the resource name doc is still handed over.
		if (CreateThumbnailThread.isValidImageFile( p_file.getName()))
			createThumbnailThread.AddImageFile( m_file );
		return m_file;
	}
	
	public void setDisplayName(String displayName) {
		try
		{
			MetaDataWriter writer = new MetaDataWriter();
			writer.put(KEY_DISPLAYNAME, displayName);
			modifyMetaData(writer);
		}
		catch (ModifyMetaDataException e)
		{
			Log.err("ChannelFile:setDisplayName", e);
		}
		
	}
	
	public String getDisplayName()
	{
		try
		{
			return getMetaData().getString(KEY_DISPLAYNAME);
		}
		catch(MissingMetaDataException e)
		{
			return getResourceName(); // fall back to resource name
		}		
	}
	
	public String getDescription()
	{
		try
		{
			return getMetaData().getString("description");
		}
		catch(MissingMetaDataException e)
		{
			return "";
		}
	}
	
	public void setDescription(String description)
	{
		try 
		{
			MetaDataWriter writer = new MetaDataWriter();
			writer.put("description", description);
			modifyMetaData( writer );
		} catch (ModifyMetaDataException e)
		{
			Log.err("ChannelFile:setDescription", e);
		}
	}
	
	
	
	public String getTags()
	{
		try
		{
			return getMetaData().getString("tags");
		}
		catch(MissingMetaDataException e)
		{
			return "";
		}
	}
	public void setTags(String tags)
	{
		try 
		{
			MetaDataWriter writer = new MetaDataWriter();
			writer.put("tags", tags);
			modifyMetaData( writer );
		} catch (ModifyMetaDataException e)
		{
			Log.err("ChannelFile:setTags", e);
		}
	}

	public boolean hasThumbnail()
	{
		boolean hasThumbnail = false;
		try
		{
			String thumbnail = getMetaData().getString("thumbnail");
			// A key that is present but empty counts as no thumbnail, matching the empty string
			// getThumbnailString returns when the key is absent.
			if (thumbnail != null && thumbnail.length() > 0)
				hasThumbnail = true;
			
		}
		catch(MissingMetaDataException e)
		{ // ignore
		}
		
		return hasThumbnail;
	}
	
	
	public int getLicense() 
	{
		try
		{	
			// The license is read as a string and parsed, so "2" gives 2, while an absent or empty
			// value gives 0.
			String license = getMetaData().getString("license");
			if (license != null && license.length() > 0)
				return new Integer( license );
			else 
				return 0;
		}
		catch(MissingMetaDataException e)
		{ // ignore
		}
		
		return 0;
	}
	
	public void setLicense(int license)
	{
		try 
		{
			MetaDataWriter writer = new MetaDataWriter();
			writer.put("license", license);
			modifyMetaData( writer );
		} catch (ModifyMetaDataException e)
		{
			Log.err("ChannelFile:setTags", e);
		}		
	}
		
	public Image getThumbnail(Display display)
	{
		try
		{
			ImageLoader loader = new ImageLoader();
			ImageData[] imagedata;
			// Only the first frame of the decoded image is used. The returned Image is a new SWT
			// resource that the caller must dispose.
			imagedata = loader.load(new ByteArrayInputStream(Base64.decode(getMetaData().getString("thumbnail"))));
			return new Image( display, imagedata[0] );
		}
		catch(MissingMetaDataException e)
		{
			// Absent metadata yields null rather than an image, so callers should check
			// hasThumbnail or test the result.
			return null;
		}
	}	
	
	public void setThumbnail(Image image)
	{
		try
		{
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			ByteArrayOutputStream resultantStream = new ByteArrayOutputStream();
			loader.save(resultantStream, SWT.IMAGE_JPEG );
			String resultantToString = new String(Base64.encode(resultantStream.toByteArray()));			
			MetaDataWriter writer = new MetaDataWriter();
			writer.put("thumbnail",  resultantToString );	
			modifyMetaData( writer );
			Log.dev("ChannelFile:setThumbnail", resultantToString );
		}
		catch(Exception e)
		{
			Log.err("ChannelFile:setThumbnail", e);
		}
	}
	
	public String getThumbnailString()
	{
		try
		{
			return this.getMetaData().getString("thumbnail");
		}
		catch (MissingMetaDataException e) { return new String(); }
	}
	
	// /////////////////////////////////////////////////////////////////////////
	//	
	// UIMessage Listener
	// Listen for upload messages
	//	
	// /////////////////////////////////////////////////////////////////////////
	
	public void addUploadProgressListener(UploadProgressListener listener) {	
		// Adding a listener that is already present does nothing, so each listener is notified
		// once per message.
		if (!uploadProgressListeners.contains(listener))
			uploadProgressListeners.add(listener);		
	}

	public void removeUploadProgressListener(UploadProgressListener listener) {
		uploadProgressListeners.remove(listener);
	}
	
	public void message(int type, String[] args) {
		try {
			switch(type) {
				case RESOURCE_UPLOAD_STARTED: {
					// Upload messages for other resources arrive here too. Only those whose first
					// argument matches this file's ID, ignoring case, reach the listeners.
					if (args[0].equalsIgnoreCase(getID())) {
						// A start message reports 0 progress for the person named in args[1].
						for(int i = 0; i < uploadProgressListeners.size(); i++) {
							((UploadProgressListener)uploadProgressListeners.get(i)).progress(Person.getPerson(args[1]), 0.0);
						}
					}
					break;
				}
				// args[2] is parsed as an integer, so "45" becomes 45, and is passed to each
				// listener as the progress value.
				case RESOURCE_UPLOAD_PROGRESS: {
					if (args[0].equalsIgnoreCase(getID())) {
						for(int i = 0; i < uploadProgressListeners.size(); i++) {
							((UploadProgressListener)uploadProgressListeners.get(i)).progress(Person.getPerson(args[1]), Integer.parseInt(args[2]));
						}
					}
					break;
				}
				// Completion is reported only when args[2] exceeds 98. For example, "99" or "100"
				// calls setComplete, while "98" notifies no one.
				case RESOURCE_UPLOAD_FINISHED: {
					if (args[0].equalsIgnoreCase(getID())) {
						for(int i = 0; i < uploadProgressListeners.size(); i++) {
							// Only report completion when the final progress is above 98%
							if (Integer.parseInt(args[2]) > 98)
								((UploadProgressListener)uploadProgressListeners.get(i)).setComplete(Person.getPerson(args[1]));
						}
					}
					break;
				}
			}
		}
		catch(Exception e) {
			// A short args array, a non-numeric args[2], a failed person lookup or a listener
			// failure ends processing of this message and is only logged.
			Log.err("ProgressDialog:UIMessage", e);
		}
	}

	public int secretCode() {
		return 3294;
	}	
}
