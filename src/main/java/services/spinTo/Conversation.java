package services.spinTo;

import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.Space;

/**
 * Resource type for a conversation within a space, created without initial metadata.
 */
public class Conversation extends Resource
{
    static Class conversationClass;

    public static Conversation createNew( Space space, String resourceName) throws CreateResourceException
    {
        return (Conversation) Resource.createNewResource( conversationClass == null ? (conversationClass = classForName( "services.spinTo.Conversation" )) : conversationClass, space, resourceName, null);
    }
    
    /**
     * Resolves a class by name, raising NoClassDefFoundError if it is absent.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
