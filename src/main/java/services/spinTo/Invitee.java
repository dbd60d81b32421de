package services.spinTo;

import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.UnknownPersonException;

/**
 * Pending recipient of a space, keyed by recipientID for platform persons or recipientEmail for
 * plain addresses.
 */
public class Invitee extends Resource
{
    public static Invitee createNew( ContextSpace space, Person person ) throws CreateResourceException
    {
        MetaDataWriter mdw = new MetaDataWriter();
        mdw.put( "recipientID", person.getID() );

        return (Invitee) createNewResource( Invitee.class,
                space, person.getEmail(), mdw );

    }
    
    /**
     * Email-only Invitees have no recipientID, so getPerson on them throws
     * MissingMetaDataException.
     */
    public static Invitee createNew( ContextSpace space, String email ) throws CreateResourceException
    {
        MetaDataWriter mdw = new MetaDataWriter();
        mdw.put( "recipientEmail", email );

        return (Invitee) createNewResource( Invitee.class,
                space, email, mdw );

    }
    

    /**
     * Resolves the stored recipientID to a Person.
     */
    public final Person getPerson() throws UnknownPersonException, MissingMetaDataException
    {
        return getMetaData().getPersonReference( "recipientID" );
    }
}
