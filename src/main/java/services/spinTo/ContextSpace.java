package services.spinTo;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.CreateSpaceException;
import com.outhink.spin.api.coreapi.InvalidEmailException;
import com.outhink.spin.api.coreapi.MemberAddedListener;
import com.outhink.spin.api.coreapi.MemberRemovedListener;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.ModifyMetaDataException;
import com.outhink.spin.api.coreapi.Peer;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.UnknownPersonException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class ContextSpace extends Space
{

    /**
     * Matches the newly added member to its pending Invitee, carries over the local flag, then
     * deletes the Invitee so it no longer counts as outstanding.
     */
    private MemberAddedListener memberAddedListener = new MemberAddedListener()
    {
        public void memberAdded( Space space, Person addedPerson )
        {
            System.out.println( "Member added event" );
            Invitee recipient = getRecipient( addedPerson );
            if ( recipient != null )
            {
                try
                {
                    Person recipientPerson = recipient.getPerson();
                    if ( recipientPerson != null )
                    {
                        Log.dev( "ContextSpace:memberAdded", "Checking invitee to add locally." );
                        if ( recipientPerson.wasAddedLocally() )
                        {
                            addedPerson.setToLocal( true );
                        }
                    }
                }
                catch ( Exception e )
                {
                    Log.err( "ContextSpace:memberAdded", e );
                }
                // The Invitee is removed even when reading its person failed, so a broken Invitee
                // does not linger after the member joins.
                recipient.remove();

            }
        }
    };

    private MemberRemovedListener memberRemovedListener = new MemberRemovedListener()
    {
        public void memberRemoved( Space space, Person removedPerson )
        {
            System.out.println( "Member removed event" );
            // A removed member's pending Invitee is dropped too; a null result means none was
            // pending.
            Invitee recipient = getRecipient( removedPerson );
            if ( recipient != null )
            {
                recipient.remove();
            }
        }
    };

    private Invitee recipientOfCurrentPerson;

    public ContextSpace()
    {
        addMemberAddedListener( memberAddedListener, false );
        addMemberRemovedListener( memberRemovedListener );
    }

    public static ContextSpace createNew( String spaceName, Peer peer, int license ) throws CreateSpaceException
    {
        try
        {
            ContextSpace cs = (ContextSpace) createNewSpace( ContextSpace.class, spaceName, peer, true, false );
            
            MetaDataWriter mdw = new MetaDataWriter();
            try
            {
                mdw.put( "Thin Client", SpinTo.getURL( cs ));
                mdw.put( "license", license );
            }
            catch ( UnsupportedEncodingException e )
            {
                e.printStackTrace();
            }
            // Metadata is written even if building the URL failed, so the space may exist with
            // only the license entry.
            cs.modifyMetaData( mdw );
            return cs;
        }
        catch ( CreateSpaceException e )
        {
            throw e;
        }
        catch ( Exception e )
        {
            throw new CreateSpaceException( e );
        }
    }

    public Person getSender()
    {
        return getOwner();
    }

    /**
     * Presence of the InvitationCount entry is the flag; its value, even zero, does not matter.
     */
    public boolean isInvitesSent()
    {
        try
        {
            this.getMetaData().getInt( "InvitationCount" );
            return true;
        }
        catch ( MissingMetaDataException e )
        {
            return false;
        }
    }

    public int getInvitationCount() throws MissingMetaDataException
    {
        return getMetaData().getInt( "InvitationCount" );
    }

    public void setInvitationCount( int count ) throws ModifyMetaDataException
    {
        MetaDataWriter mdw = new MetaDataWriter();
        mdw.put( "InvitationCount", count );
        this.modifyMetaData( mdw );
    }

    public int getFileCount() throws MissingMetaDataException
    {
        return getMetaData().getInt( "AttachmentCount" );
    }

    public void setFileCount( int count ) throws ModifyMetaDataException
    {
        MetaDataWriter mdw = new MetaDataWriter();
        mdw.put( "AttachmentCount", count );
        this.modifyMetaData( mdw );
    }

    public void setPublic( boolean isPublic ) throws ModifyMetaDataException
    {
        MetaDataWriter mdw = new MetaDataWriter();
        mdw.put( "isPublic", isPublic );
        this.modifyMetaData( mdw );
    }

    /**
     * A space with no isPublic entry is treated as private.
     */
    public boolean isPublic()
    {
        try
        {
            return getMetaData().getBoolean( "isPublic" );
        }
        catch ( MissingMetaDataException e )
        {
            return false;
        }
    }

    public Resource[] getFiles()
    {
        return getChildResources( SpinToFile.class);
    }

    /**
     * Copies the child Invitee array into a list so callers get an Iterator; an empty array gives
     * an empty iterator.
     */
    public Iterator getRecipients()
    {
        Resource[] invitees = getChildResources(Invitee.class );
        ArrayList list = new ArrayList( invitees.length );

        for ( int i = 0; i < invitees.length; ++i )
            list.add( invitees[i] );

        return list.iterator();
    }

    /**
     * The membership result is returned as is; matching Invitees are removed whether or not the
     * member was removed.
     */
    public boolean removeMember( Person person )
    {
        boolean removed = super.removeMember( person );

        Resource[] invitees = getChildResources(Invitee.class );
        for ( int i = 0; i < invitees.length; ++i )
        {
            Invitee invitee = (Invitee) invitees[i];

            try
            {
                // Identity comparison: this only matches if the platform returns the same Person
                // object for the same ID.
                if ( invitee.getPerson() == person )
                    invitee.remove();
            }
            catch ( UnknownPersonException e )
            {
                Log.err( "ContextSpace", e );
            }
            catch ( MissingMetaDataException e )
            {
                Log.err( "ContextSpace", e );
            }
        }

        return removed;
    }

    /**
     * The first lookup result is cached; a null result is not cached, so the lookup repeats until
     * an Invitee exists. Later changes to the Invitee list are not seen once cached.
     */
    public synchronized Invitee getRecipientOfCurrentPerson()
    {
        if ( recipientOfCurrentPerson == null )
        {
            recipientOfCurrentPerson = getRecipient( Person.getCurrentPerson() );
        }
        return recipientOfCurrentPerson;
    }

    /**
     * Returns the first Invitee whose person is the given object, or null. Invitees whose person
     * cannot be read are logged and skipped.
     */
    public Invitee getRecipient( Person person )
    {
        Iterator invitees = this.getRecipients();

        while ( invitees.hasNext() )
        {
            Invitee invitee = (Invitee) invitees.next();

            try
            {
                if ( invitee.getPerson() == person )
                {
                    return invitee;
                }
            }
            catch ( UnknownPersonException e )
            {
                Log.err( "ContextSpace", e );
            }
            catch ( MissingMetaDataException e )
            {
                Log.err( "ContextSpace", e );
            }
        }

        return null;
    }

    public boolean isCurrentPersonTheSender() throws UnknownPersonException, MissingMetaDataException
    {
        return this.getSender() == Person.getCurrentPerson();
    }

    /**
     * Creates at most one Invitee per person (by object identity), then always sends the
     * invitation, even if Invitee creation failed.
     */
    public void invite( Person person, String message )
    {
        boolean hasInviteeForPerson = false;

        //-- Create an invitee for the person we are inviting if we don't already have one.
        try
        {
            Resource[] invitees = getChildResources(Invitee.class );
            for ( int i = 0; i < invitees.length; ++i )
            {
                Invitee invitee = (Invitee) invitees[i];
                try
                {
                    if ( invitee.getPerson() == person )
                    {
                        hasInviteeForPerson = true;
                    }
                }
                catch ( UnknownPersonException e )
                {
                    Log.err( "ContextSpace", e );
                }
                catch ( MissingMetaDataException e )
                {
                    Log.err( "ContextSpace", e );
                }
            }
            if ( !hasInviteeForPerson )
            {
                Log.dev( "ContextSpace", "CREATED NEW INVITEE" );
                Invitee.createNew( this, person );

            }
        }
        catch ( CreateResourceException e )
        {
            Log.err( "ContextSpace", e );
        }

        //-- Send the invite to the person.
        Log.dev( "ContextSpace", "Sending invite to " + person.getName() );
        super.invite( person, message );
    }

    /**
     * An unknown address gets an email-only Invitee and no platform invitation is sent.
     */
    public void sendInvite(String emailAddress) throws CreateResourceException, InvalidEmailException {
        Person invitedPerson = Person.getPersonByEmail(emailAddress);
        if(invitedPerson != null) {
            this.sendInvite(invitedPerson);
        } else {
            Invitee.createNew(this, emailAddress);
        }        
    }
    
    /**
     * Unlike invite, duplicates are detected by case-insensitive ID comparison and the invite
     * carries no message.
     */
    public void sendInvite(Person person) throws CreateResourceException {
        boolean hasInviteeForPerson = false;

        //-- Create an invitee for the person we are inviting if we don't already have one.
        try
        {
            Resource[] invitees = getChildResources(Invitee.class );
            for ( int i = 0; i < invitees.length; ++i )
            {
                Invitee invitee = (Invitee) invitees[i];
                try
                {
                    // An Invitee whose person cannot be resolved matches nobody.
                    if ( invitee.getPerson() != null && invitee.getPerson().getID().equalsIgnoreCase(person.getID()) )
                    {
                        hasInviteeForPerson = true;
                        break;
                    }
                }
                catch ( UnknownPersonException e )
                {
                    Log.err( "ContextSpace", e );
                }
                catch ( MissingMetaDataException e )
                {
                    Log.err( "ContextSpace", e );
                }
            }
            if ( !hasInviteeForPerson )
            {
                Log.dev( "ContextSpace", "CREATED NEW INVITEE" );
                Invitee.createNew( this, person );

            }
        }
        catch ( CreateResourceException e )
        {
            Log.err( "ContextSpace", e );
        }

        //-- Send the invite to the person.
        Log.dev( "ContextSpace", "Sending invite to " + person.getName() );
        super.invite( person, null );
    }
    
    public String getSubject()
    {
        return getSpaceName();
    }

    /**
     * When the space reports a change, updates on all Invitees are cleared and the check is
     * repeated, so changes made only to Invitees do not count.
     */
    public boolean hasChanged()
    {
        if(super.hasChanged()) {
            Resource[] invitees = getAllResources(Invitee.class );
            for (int i = 0; i < invitees.length; i++) {
                Resource resource = invitees[i];
                resource.clearUpdatesForResourceAndChildren();
            }
            return super.hasChanged();
        } else {
            return false;
        }
        
    }
}
