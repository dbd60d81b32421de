/*
 * Stores an annotation as a resource whose name is the message text and whose metadata holds the
 * author and, optionally, an original commit date. The factories build the metadata first and hand
 * it to Resource.createNewResource. The getters read it back, and the added date falls back to the
 * resource's own creation date.
 */
package services.spinTo;

import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.UnknownPersonException;

import java.util.Date;

/**
 * A resource holding a message and its author.
 */
public class Annotation extends Resource
{
	private static final String AUTHOR = "author";
	private static final String ORIGINAL_COMMIT_DATE = "ocd";

	/**
	 * Without a date no ocd entry is written, so getResourceAddedDate later reports the resource's
	 * creation date.
	 */
	public static Annotation createNew(Resource p_parent, String p_message,
			Person p_author) throws CreateResourceException
	{
		MetaDataWriter m_writer = new MetaDataWriter();
		m_writer.put(AUTHOR, p_author);
		return (Annotation) Resource.createNewResource(Annotation.class,
				p_parent, p_message, m_writer);
	}

	// Also stores the given original commit date
	public static Annotation createNew(Resource p_parent, String p_message,
			Person p_author, Date date) throws CreateResourceException
	{
		MetaDataWriter m_writer = new MetaDataWriter();
		m_writer.put(AUTHOR, p_author);
		m_writer.put(ORIGINAL_COMMIT_DATE, date);
		return (Annotation) Resource.createNewResource(Annotation.class,
				p_parent, p_message, m_writer);
	}

	public Person getAuthor() throws UnknownPersonException,
			MissingMetaDataException
	{
		return getMetaData().getPersonReference(AUTHOR);
	}

	/**
	 * @return original commit date, or date created if original date is null.
	 */
	public Date getResourceAddedDate()
	{
		Date date = null;
		try
		{
			// Any failure reading the key, including a missing entry, leaves date null and so
			// selects the fallback below.
			date = getMetaData().getDate(ORIGINAL_COMMIT_DATE);
		} catch (Exception e)
		{ // ignore
		}

		if (date == null)
			date = super.getResourceAddedDate();

		return date;

	}

	public String getMessage()
	{
		return getResourceName();
	}
}
