package services.spinTo;

import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.Space;

/**
 * Resource type for a conversation within a space, created without initial metadata.
 */
public class Conversation extends Resource
{
    public static Conversation createNew( Space space, String resourceName) throws CreateResourceException
    {
        return (Conversation) Resource.createNewResource( Conversation.class, space, resourceName, null);
    }
}
