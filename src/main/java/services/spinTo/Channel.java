/*
 * Represents a channel as a space whose name, description, license and invite setting live in its
 * metadata. createNew builds the space, sets its persistence and visibility, then writes the
 * metadata in one modifyMetaData call. The getters return an empty string, or true for invites,
 * when a key is absent. The setters log write failures instead of throwing them.
 */
package services.spinTo;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.CreateSpaceException;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.ModifyMetaDataException;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.coreapi.Space;

import java.io.UnsupportedEncodingException;

public class Channel extends ContextSpace
{

	public static Channel createNew(String displayName, String description, boolean isPublic, int license, boolean persistent) throws CreateSpaceException
	{
		try {
			Channel m_space = (Channel)Space.createNewSpace(Channel.class, displayName, null, true, false);
			m_space.setPersistent( persistent );
			m_space.setPublic( isPublic );
			MetaDataWriter writer = new MetaDataWriter();
			writer.put("license", license);
			writer.put( "description", description);	
			writer.put( "channelname", displayName );
			m_space.modifyMetaData( writer );		
			return m_space;
		} catch(CreateSpaceException e)
		{
			// A CreateSpaceException is rethrown as is, while any other failure during setup is
			// wrapped in one, so callers only ever see that checked type.
			throw e;
		} catch(Exception e)
		{ 
			throw new CreateSpaceException(e);
		}
	}
	
	public void setName(String name)
	 {
		try
		{
			MetaDataWriter writer = new MetaDataWriter();
			writer.put("channelname", name);
			modifyMetaData( writer );
		} catch (ModifyMetaDataException e)
		{
			Log.err("Channel:setDescription", e);
		}
	}
	
	public String getName()
	{
		try
		{
			return getMetaData().getString("channelname");
		}
		catch(MissingMetaDataException e)
		{
			return "";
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
			Log.err("Channel:setDescription", e);
		}
	}
	
	
	/**
	 * Determines if this channel allows invites.
	 */
	public boolean allowInvites()
	{
		try {
			return getMetaData().getBoolean("allowInvites");
		} catch (MissingMetaDataException e)
		{
			return true; // true when not set
		}
	}

	public void setExclusiveInvites(boolean invitesAllowed)
	{
		try
		{
			MetaDataWriter writer = new MetaDataWriter();
			// The argument itself is stored, so passing true makes allowInvites return true and
			// passing false makes it return false.
			writer.put("allowInvites", invitesAllowed);
			modifyMetaData( writer );
		} catch (ModifyMetaDataException e)
		{
			Log.err("Channel:setDescription", e);
		}
	}
	
	
	
	public static String getURL(Space p_space) throws UnsupportedEncodingException
	{
		String servletURL = Session.getServletURL("wc");
		// The space ID is appended with an ampersand as an extra parameter after the URL returned
		// for wc.
		return servletURL + "&space=" + p_space.getID();
	}
	
}
