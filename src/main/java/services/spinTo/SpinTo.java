package services.spinTo;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Invitation;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceAddedListener;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.SpaceAddedListener;
import com.outhink.spin.api.coreapi.SpaceJoinedListener;
import com.outhink.spin.api.coreapi.SpaceRemovedListener;
import com.outhink.spin.api.coreapi.UnknownPersonException;
import com.outhink.spin.api.service.Service;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Service that tracks ContextSpaces, auto-joins ContextSpace invitations and watches for the
 * current user's Invitee.
 */
public class SpinTo implements Service
{
    /**
     * Static, so the list is shared by all service instances and is not cleared on shutdown.
     */
    private static Vector spaceList = new Vector();

    private SpaceAddedListener spaceAddedListener = new SpaceAddedListener()
    {
        public void spaceAdded( Space space )
        {
            if ( space instanceof ContextSpace )
            {
                spaceList.add( space );
                space.addSpaceJoinedListener( spaceJoinedListener, true );
                space.addSpaceRemovedListener( spaceRemovedListener );
            }
        }

        public void spaceInvitation( Invitation invitation )
        {
            // Only invitations that are ContextSpaces are joined automatically, with no password.
            if ( invitation instanceof ContextSpace )
            {
                invitation.addSpaceJoinedListener( spaceJoinedListener, true );
                invitation.joinSpace( null );
            }
        }
    };

    private SpaceRemovedListener spaceRemovedListener = new SpaceRemovedListener()
    {
        public void spaceRemoved( Space space )
        {
            if ( space instanceof ContextSpace )
                spaceList.remove( space );
        }
    };

    private SpaceJoinedListener spaceJoinedListener = new SpaceJoinedListener()
    {
        public void spaceJoined( Space space )
        {
            // One-shot: the joined listener removes itself so a later join does not register the
            // resource listener twice.
            space.removeSpaceJoinedListener( this );
            ((ContextSpace) space).addChildResourceAddedListener( childResourceAddedListener, true );
        }

        public void spaceJoinFailed( Invitation invitation )
        {
            Log.dev( "SpinTo", "Join failed for: " + invitation.getID() );
        }
    };

    /* Removes this listener once an invitee for the current user is added. */
    private final ResourceAddedListener childResourceAddedListener = new ResourceAddedListener()
    {
        public void resourceAdded( Resource resource )
        {
            if ( resource instanceof Invitee )
            {
                Invitee invitee = (Invitee) resource;
                try
                {
                    // Invitees whose person cannot be resolved are ignored silently and the
                    // listener stays registered.
                    if ( invitee.getPerson() == Person.getCurrentPerson() )
                    {
                        ((ContextSpace) resource.getSpace()).removeChildResourceAddedListener( this );
                    }
                }
                catch ( UnknownPersonException e )
                {
                }
                catch ( MissingMetaDataException e )
                {
                }
            }
        }
    };

    /* Shutdown the service. */
    public boolean shutdown()
    {
        // Only the space-added listener is removed; per-space listeners stay registered.
        Space.removeSpaceAddedListener( spaceAddedListener );

        return true;
    }

    /* Startup the service. */
    public boolean startup()
    {
        Space.addSpaceAddedListener( spaceAddedListener, true );
        Log.dev( "SpinTo", "java.library.path=" + System.getProperty( "java.library.path" ) );

        return true;
    }
    
    /**
     * Appends space and resource IDs to the servlet URL with "&", so the servlet URL is expected
     * to already contain a query.
     */
    public static String getURL(Space space, Resource resource) throws UnsupportedEncodingException {
        String getCom = Session.getServletURL("spinmail");           
        getCom += "&space="+space.getID();
		getCom += "&";
		getCom += "resource="+resource.getID();
		return getCom;
    }

    public static String getURL(Space space) throws UnsupportedEncodingException {
        String getCom = Session.getServletURL("spinmail");           
        getCom += "&space="+space.getID();
        return getCom;
    }
}
