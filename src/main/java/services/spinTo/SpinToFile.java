package services.spinTo;

import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.ModifyMetaDataException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.ResourceContainer;
import com.outhink.spin.api.coreapi.UnknownPersonException;

import java.io.File;

/**
 * Binary resource recording its sender and display name; every new file is queued for thumbnail
 * creation.
 */
public class SpinToFile extends BinaryResource
{
    private static String KEY_SENDER = "sender";
    private static String KEY_DISPLAYNAME = "displayName";
    
    /**
     * Loading this class creates and starts the thumbnail thread.
     */
    private static CreateThumbnailThread createThumbnailThread = CreateThumbnailThread.getInstance();
    
    public static SpinToFile createNew( ResourceContainer ownerResource, Person sender, String resourceName, File file, String displayName ) throws CreateResourceException
    {
        MetaDataWriter mdw = new MetaDataWriter();
        mdw.put( KEY_SENDER, sender.getID() );
        mdw.put( KEY_DISPLAYNAME, displayName );
        SpinToFile result = (SpinToFile) createNewBinaryResource( SpinToFile.class, ownerResource, resourceName, file, mdw );
        // Queued after creation; the thumbnail metadata appears later, asynchronously.
        createThumbnailThread.AddImageFile( result );
        return result;
    }
    
    public static SpinToFile createNew( ResourceContainer ownerResource, Person sender, File file ) throws CreateResourceException
    {
        MetaDataWriter mdw = new MetaDataWriter();
        mdw.put( KEY_SENDER, sender.getID() );
        mdw.put( KEY_DISPLAYNAME, file.getName() );
        SpinToFile result = (SpinToFile) createNewBinaryResource( SpinToFile.class, ownerResource, file.getName(), file, mdw );
        createThumbnailThread.AddImageFile( result );
        return result;
    }

    /**
     * Returns null when the sender entry is missing or unknown.
     */
    public Person getSender()
    {
        try
        {
            return getMetaData().getPersonReference( KEY_SENDER );
        }
        catch ( UnknownPersonException e )
        {
            return null;
        }
        catch ( MissingMetaDataException e )
        {
            return null;
        }
    }
    
    /**
     * Returns an empty string until a thumbnail has been generated, or when the file is not an
     * image.
     */
    public String getThumbnailString()
    {
        try
        {
            return getMetaData().getString("thumbnail");
        }
        catch ( MissingMetaDataException e )
        {
            return new String();
        }
    }
    
    /**
     * Falls back to the resource name when no display name was stored.
     */
    public String getDisplayName() {
        try
        {
            return getMetaData().getString( KEY_DISPLAYNAME );
        }
        catch ( MissingMetaDataException e )
        {
            return getResourceName();
        }
    }
    
    public void setDisplayName(String displayName) throws ModifyMetaDataException {
        MetaDataWriter mdw = new MetaDataWriter();
        mdw.put( KEY_DISPLAYNAME, displayName);
        this.modifyMetaData(mdw);
    }
}
