package spinX;

import com.oreilly.servlet.MultipartRequest;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.CreateSpaceException;
import com.outhink.spin.api.coreapi.InvalidEmailException;
import com.outhink.spin.api.coreapi.MetaDataReader;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.ModifyMetaDataException;
import com.outhink.spin.api.coreapi.Peer;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.Session;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.UnknownPersonException;
import com.outhink.spin.api.coreapi.UnknownResourceException;
import com.outhink.spin.api.coreapi.UnknownSpaceException;
import com.outhink.util.StreamUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import services.spinTo.Annotation;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import services.spinTo.ContextSpace;
import services.spinTo.Invitee;
import services.spinTo.SpinToFile;
import services.spinTo.SpinToURL;

/**
 * Static helpers that write the servlet's XML reply through a per-thread writer. setRequest and
 * setResponse must be called for the current request before any output, because every method reads
 * them from the current thread.
 */
public class SpinTools
{
	/**
	 * Orders people by name, ignoring case.
	 */
	static final Comparator personComparator = new Comparator(){
		public int compare(Object o1, Object o2)
		{
			Person r1 = (Person) o1;
			Person r2 = (Person) o2;
		
			return r1.getName().compareToIgnoreCase(r2.getName() );
		}
	};
	/**
	 * Orders spaces by name, ignoring case.
	 */
	static final Comparator spaceComparator = new Comparator(){
		public int compare(Object o1, Object o2)
		{
			Space r1 = (Space) o1;
			Space r2 = (Space) o2;
		
			return r1.getSpaceName().compareToIgnoreCase(r2.getSpaceName());
		}
	};
	static final Comparator resourceComparator = new Comparator(){
		public int compare(Object o1, Object o2)
		{
			Resource resource1 = (Resource) o1;
			Resource resource2 = (Resource) o2;
		
			// The arguments are swapped, so resources sort newest first.
			return resource2.getResourceAddedDate().compareTo(resource1.getResourceAddedDate());
		}
	};
	// the request, response and writer of the request that the current thread serves
	static final ThreadLocal<HttpServletRequest> m_request = new ThreadLocal<HttpServletRequest>();
	static final ThreadLocal<HttpServletResponse> m_response = new ThreadLocal<HttpServletResponse>();
	/**
	 * Shared by all threads, unlike the request fields. MimeType attributes are only written once
	 * it has been set.
	 */
	static ServletContext m_servletContext = null;
	static final ThreadLocal<PrintWriter> m_out = new ThreadLocal<PrintWriter>();
	public static void setServletContext(ServletContext servletContext)
	{
		m_servletContext = servletContext;
	}
	
	public static void setRequest(HttpServletRequest request)
	{
		m_request.set(request);
	}
	
	public static void setResponse(HttpServletResponse response)
	{
                // On a pooled thread the writer may still belong to the previous response.
                // Clearing it makes the next output() fetch this response's writer and write the
                // XML declaration again.
                m_out.set(null);
		m_response.set(response);
	}
	
	public static void setPrintWriter(PrintWriter out)
	{
		// Every new writer starts the document: the content type becomes text/xml and the XML
		// declaration is printed before any element.
		m_out.set(out);
		if (m_out.get() != null && m_response.get() != null)
		{
			m_response.get().setContentType("text/xml");
			m_out.get().print("<?xml version='1.0'?>");
		}
	}

	public static void setPrintWriter()
	{
		// Opens a writer only when none is set for this thread and a response is available.
		// Otherwise it does nothing.
		if (m_out.get() == null && m_response.get() != null)
		{
			try
			{
				setPrintWriter(m_response.get().getWriter());
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}

        public static void closePrintWriter()
        {
                try{
                   m_response.get().getWriter().close();
                }catch (IOException ioe)
                        {
                                ioe.printStackTrace();
                        }
                        // Cleared so that the next output() goes through setPrintWriter() again.
                        m_out.set(null);
        }

	static String getRequestBase()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(m_request.get().getScheme());
		sb.append("://");
		sb.append(m_request.get().getServerName());
		sb.append(":");
		sb.append(m_request.get().getServerPort());

		return sb.toString();
	}
	
	static void getResource(BinaryResource resource, String mimeType, boolean getInline)
	throws IOException
	{
		// The same size goes into Content-Length and limits the copy, so the header and the body
		// length agree.
		long size = resource.getFileSizeInBytes();
		String mimeType2use = mimeType;
		if (mimeType2use == null)
		{
			// Without a MIME type the body is sent with this generic type.
			mimeType2use = "application/stream";
		}
		m_response.get().setContentType(mimeType2use);
		if (getInline)
		{
			// inline asks the browser to display the file. The else branch uses attachment, which
			// asks it to save the file.
			m_response.get().setHeader("Content-Disposition", "inline; filename=" + resource.getFileName() + ";");
		}
		else
		{
			m_response.get().setHeader("Content-Disposition", "attachment; filename=" + resource.getFileName() + ";");
		}
		m_response.get().setHeader("Content-Length", Long.toString(size));
		
		InputStream in = resource.getInputStream();
		try
		{
			StreamUtilities.copy(in, m_response.get().getOutputStream(), size);
		}
		finally
		{
			// The resource stream is closed even when the copy fails. The response output stream
			// is not closed here.
			in.close();
		}
	}

	/**
	* Given a full folder path (i.e. C:/myfolder/mysubfolder), create that folder if it doesn't already exist
	*/
	static void createFolder(String folderpath)
	{
		trace(folderpath);
		// File.mkdir creates only the last folder of the path, so the parent must already exist.
		// Its result is not checked.
		File f = new File(folderpath);
		if(!f.exists())
			f.mkdir();
		trace("exiting createFolder");
	}
	
	/**
	* Upload the files of the current multipart request into the save directory and add them to the space given by "sid"
	*/
	static String uploadFile(String saveDirectory, int maxPostSize)
	{
		MultipartRequest multipart = null;
		try
		{
			// MultipartRequest saves every uploaded file under saveDirectory while it parses. It
			// throws IOException when the post is larger than maxPostSize.
			multipart = new MultipartRequest(m_request.get(), saveDirectory, maxPostSize);
		}
		catch(IOException fnfe)
		{
			// Errors are returned as XML text in the same form as the per-file results, not
			// thrown.
			return "<Error Message='" + SpinUtils.encode(fnfe.getMessage()) + "' />";
		}
		
		String spaceID = multipart.getParameter("sid");
		Space space = null;
		try
		{
			space = Space.getSpace(spaceID);
		}
		catch(UnknownSpaceException use)
		{
			return "<Error Message='" + SpinUtils.encode(use.getMessage()) + "' />";
		}
		
		java.util.Enumeration e = multipart.getFileNames();
		java.util.List fileList = new java.util.ArrayList();
		while (e.hasMoreElements())
		{
			String name = (String) e.nextElement();
			
			File file = multipart.getFile(name);
			// a file field that was left empty has no file
			if (file == null) continue;
        	fileList.add(file);
			trace("MultipartRequest: uploading file: " + file.getName());
		}
		
		String retString = "";
		// The ChildResources wrapper appears only for two or more files. One file gives a bare
		// Resource element, and no files give an empty string. Results are returned to the caller,
		// not written to the response.
		if (fileList.size() > 1)
		{
			retString += "<ChildResources>";
		}
		if (fileList.size() > 0)
		{
			File files[] = new File[fileList.size()];
			fileList.toArray(files);
			for(int i=0; i<files.length; i++)
			{
				File file = files[i];
				try
				{
					// A file that cannot be added produces an Error element naming it, and the
					// loop goes on with the remaining files.
					SpinToFile newResource = SpinToFile.createNew(space, Person.getCurrentPerson(), file);
					retString += "<Resource Cmd='add' ID='" + newResource.getID() + "' />";
				}
				catch(CreateResourceException cre)
				{
					retString += "<Error File='" + SpinUtils.encode(file.getName()) + "' Message='" + SpinUtils.encode(cre.getMessage()) + "' />";
				}
			}
		}
		if (fileList.size() > 1)
		{
			retString += "</ChildResources>";
		}
		
		return retString;
	}

	static void trace(String in)
	{
		Log.dev("*****##### ", in);
	}

	/**
	 * Add a space to the peer and generate XML success or failure.
	 */
	static void addSpace(String name, Peer location, int type)
	{
		try
		{
			Space newSpace = ContextSpace.createNew(name, location, type);
			output("<Space Cmd='add' ID='" + newSpace.getID() + "' />");
		}
		catch (CreateSpaceException cse)
		{
			outputError(cse.getMessage());
		}
	}
	
	static void addAnnotation(Resource resource, String msg)
	{
		try
		{
			Annotation newAnnotation = Annotation.createNew(resource, msg, Person.getCurrentPerson());
			output("<Annotation Cmd='add' RID='" + resource.getID() + "' ID='" + newAnnotation.getID() + "' />");
		}
		catch (CreateResourceException ce)
		{
			outputError(ce.getMessage());
		}
	}
	
	/**
	 * Remove a space from the peer
	 * @param spaceID	the Space ID to remove
	 */
	static void removeSpace(String spaceID)
	{
		try
		{
			Space.getSpace(spaceID).remove();
			output("<Space Cmd='remove' SID='" + SpinUtils.encode(spaceID) + "' />");
		}
		catch (UnknownSpaceException use)
		{
			outputError(use.getMessage());
		}
	}
	
	/**
	 * Remove a member from a space
	 * @param spaceID	the Space ID
	 * @param personID	the Person ID to remove
	 */
	static void removePersonFromSpace(String spaceID, String personID)
	{
		try
		{
			// The person is looked up first, so an unknown person is reported even when the space
			// is unknown too.
			Person per = Person.getPerson(personID);
			Space.getSpace(spaceID).removeMember(per);
			output("<Member Cmd='remove' SID='" + SpinUtils.encode(spaceID) + "' PID='" + SpinUtils.encode(personID) + "' />");
		}
		catch (UnknownSpaceException use)
		{
			outputError(use.getMessage());
		}
		catch (UnknownPersonException upe)
		{
			outputError(upe.getMessage());
		}
	}

  /**
	 * Remove a person
	 * @param personID	the Person ID to remove
	 */
	static void removePerson(String personID)
	{
		try
		{
			Person per = Person.getPerson(personID);
			per.remove();
			output("<Person Cmd='remove' PID='" + SpinUtils.encode(personID) + "' />");
		}
		catch (UnknownPersonException upe)
		{
			outputError(upe.getMessage());
		}
	}
	
	/**
	 * Remove a resource from the space
	 * @param resourceID	the Resource ID to remove
	 */
	static void removeResource(String resourceID)
	{
		try
		{
			Resource.getResource(resourceID).remove();
			output("<Resource Cmd='remove' RID='" + SpinUtils.encode(resourceID) + "' />");
		}
		catch (UnknownResourceException ure)
		{
			outputError(ure.getMessage());
		}
	}
	
	/**
	 * Invite a member, given by e-mail address or person ID, to the specified space.
	 * @param personIdOrEmail	the person ID or e-mail address
	 * @param space        the Space to add the member to
	 */
	static void addMember(String personIdOrEmail, Space space)
	{
		// Any value containing '@' is treated as an e-mail address, and everything else as a
		// person ID.
		if (personIdOrEmail.indexOf("@") > -1)
		{
			try
			{
				Person remotePerson = Person.getPersonByEmail(personIdOrEmail);
				
				// space must be a ContextSpace, or this cast throws ClassCastException.
				Invitee invitee = Invitee.createNew((ContextSpace) space, remotePerson);
				output("<Person Cmd='add' ID='" + invitee.getID() + "' />");
			}
			catch(InvalidEmailException iee)
			{
				outputError(iee.getMessage());
			}
			catch(CreateResourceException cre)
			{
				outputError(cre.getMessage());
			}
		}
		else
		{
			try
			{
				Person remotePerson = Person.getPerson(personIdOrEmail);
				
				Invitee invitee = Invitee.createNew((ContextSpace) space, remotePerson);
				output("<Person Cmd='add' ID='" + invitee.getID() + "' />");
			}
			catch(CreateResourceException cre)
			{
				outputError(cre.getMessage());
			}
			catch(UnknownPersonException ure)
			{
				outputError(ure.getMessage());
			}
		}
	}
	
	/**
	 * Add a SpinToUrl to the specified space.
	 * @param sURL           the URL
	 * @param displayName    the display name of the URL
	 * @param space          the Space to add the url to
	 */
	static void addSpinToURL(String sURL, String displayName, Space space)
	{
		try
		{
			SpinToURL spinToURL = SpinToURL.createNew(space, displayName, sURL);
			output("<Resource Cmd='add' ID='" + spinToURL.getID() + "' />");
		}
		catch (CreateResourceException cre)
		{
			outputError(cre.getMessage());
		}
	}

	/**
	 * Generate XML for all Spaces and people currently in Space perspective
	 */
	static void generateXML4AllSpaces()
	{
		Space[] spaces = Space.getSpaces();
		// A null array or a request that hides Spaces skips the whole element. People are checked
		// independently.
		if (spaces != null && showCollectionElement("Spaces"))
		{
			// Sorts the returned array in place, by name ignoring case.
			Arrays.sort(spaces, spaceComparator);
			generateXML(spaces, "Spaces");
		}
		
		Person[] people = Person.getPersons();
		if (people != null && showCollectionElement("People"))
		{
			Arrays.sort(people, personComparator);
			generateXML(people, "People");
		}
	}

	/**
	 * Generate XML for all public Spaces and people currently in Space perspective
	 */
	static void generateXML4AllPublicSpaces()
	{
		Space[] spaces = Space.getSpaces();
		if (spaces != null && showCollectionElement("Spaces"))
		{
			// Filtering happens before sorting, so only public spaces are sorted and written.
			spaces = filterPrivateSpaces(spaces);
			Arrays.sort(spaces, spaceComparator);
			generateXML(spaces, "Spaces");
		}
		
		Person[] people = Person.getPersons();
		if (people != null && showCollectionElement("People"))
		{
			Arrays.sort(people, personComparator);
			generateXML(people, "People");
		}
	}

	/**
	 * Return an array of non-private Spaces.
	 * @return		the array of public Spaces.
	 */
	static Space[] filterPrivateSpaces(Space[] spaces)
	{
		java.util.List publicSpaces = new ArrayList();
		for (int i = 0; i < spaces.length; i ++)
		{
			// Only a ContextSpace can be public, so other Space types are always dropped. The
			// input order is kept.
			if ((spaces[i] instanceof ContextSpace) && ((ContextSpace) spaces[i]).isPublic())
			{
				publicSpaces.add(spaces[i]);
			}
		}
		
		return (Space[]) publicSpaces.toArray(new Space[publicSpaces.size()]);
	}

	/**
	 * Generate XML for a any info pertaining to the Space in Space Perspective
	 * @param space	the Space to generate XML for
	 */
	static void generateXML4OneSpace(Space space)
	{
		beginTag("Spaces");
		generateXML(space, "Space");
		endTag("Spaces");
	}

	/**
	 * Generate the Peer XML element, with the LocationIdentifier attribute and the peer's Person.
	 * @param	peer	the Peer for which to generate the Peer XML element.
	 * @param	tagname	generate the XML with this tag
	 */
	static void generateXML(Peer peer, String tagname)
	{
		// A null peer still produces the element, empty and without attributes, so Owner and Host
		// are always present in the output.
		beginAttributedStartTag(tagname);
		if (peer != null)
		{
		        addAttr("LocationIdentifier", peer.getLocationIdentifier());
		}
		endAttributedStartTag();

		if (peer != null)
		{
			generateXML(peer.getPerson(), "Person");
		}
		endTag(tagname);
	}
	
	/**
	 * Generate the XML for Person.
	 * @param	person	the Person for which to generate XML.
	 * @param tagname	generate the XML with this tag
	 */
	static void generateXML(Person person, String tagname)
	{
		beginAttributedStartTag(tagname);
		addAttr("SPINType", "Person");
		addAttr("ID",			person.getID());
		addAttr("Name",			person.getName());
		addAttr("Email",		person.getEmail());
		addAttr("IsOnline",		person.isOnline());
		addAttr("HasAccount",		person.hasAccount());
		endAttributedStartTag();
		endTag(tagname);
	}
	
	/**
	 * Generate the array of Person XML; nothing is output for an empty array.
	 * @param people the array of people for which to generate XML
	 * @param tagname	the enclosing tag
	 */
	static void generateXML(Person[] people, String tagname)
	{
		if(people.length==0)
			return;
		beginTag(tagname);
		for (int i=0; i < people.length; i++)
		{
			generateXML(people[i], "Person");
		}
		endTag(tagname);
	}
	
	/**
	 * Generate XML for the file, URL and annotation Resources of the array; nothing is output for an empty array.
	 * @param resources	the array of Resources for which to generate XML
	 * @param tagname	the enclosing tag
	 */
	static void generateXML(Resource[] resources, String tagname)
	{
		if(resources.length==0)
			return;
		// The wrapper is written even when no resource has one of the four listed types, which
		// gives an empty element.
		beginTag(tagname);
			
		for (int i=0; i < resources.length; i++)
		{
			if (
				(resources[i].getResourceType().compareToIgnoreCase("services.spinTo.SpinToFile") == 0) ||
				(resources[i].getResourceType().compareToIgnoreCase("services.spinTo.ChannelFile") == 0) ||
				(resources[i].getResourceType().compareToIgnoreCase("services.spinTo.SpinToURL") == 0) ||
				(resources[i].getResourceType().compareToIgnoreCase("services.spinTo.Annotation") == 0)
			)
			{
				generateXML(resources[i], "Resource");
			}
		}
		endTag(tagname);
	}


	/**
	 * Generate XML for a Resource.
	 * @param	resource         the resource
	 * @param	tagname          the tag to generate around this resource
	 */
	static void generateXML(Resource resource, String tagname)
	{
		String date = SpinUtils.date2str(resource.getResourceAddedDate());
		String resourceType = resource.getResourceType();
		
		// All attributes must be added before endAttributedStartTag(). Child elements follow it,
		// and endTag() closes the element last.
		beginAttributedStartTag(tagname);
		addAttr("SPINType",			"Resource");
		addAttr("ID",				resource.getID());
		addAttr("ResourceName",		resource.getResourceName());
		addAttr("ResourceAddedDate",date);
		addAttr("ResourceType",		resourceType);
		addAttr("AddPosition",		resource.getAddPosition());
		addAttr("IsAlive",			resource.isAlive());
		addAttr("IsHostedOnThisPeer",resource.isHostedOnThisPeer());
	
		// Each type check is separate. A resource gets the common attributes plus those of the one
		// block matching its type.
		if (resourceType.compareToIgnoreCase("services.spinTo.Annotation") == 0)
		{
			Annotation annotation = (Annotation) resource;
			addXlateAttr("Message", annotation.getMessage());
		}
		// compareToIgnoreCase lets this match the "SpinToURL" type despite the different
		// capitalisation.
		if (resourceType.compareToIgnoreCase("services.spinTo.SpinToUrl") == 0)
		{
			SpinToURL spinToURL = (SpinToURL) resource;
			addAttr("URL",					spinToURL.getURL());
		}
		if (resourceType.compareToIgnoreCase("services.spinTo.SpinToFile") == 0)
		{
			SpinToFile spinToFile = (SpinToFile) resource;
			if (m_servletContext != null)
			{
				addAttr("MimeType", m_servletContext.getMimeType(spinToFile.getFileName()));
			}
			addAttr("FileExtension",		spinToFile.getFileExtension());
			addAttr("FileSize",				spinToFile.getFileSizeInBytes());
			addAttr("DisplayName",			spinToFile.getDisplayName());
			addAttr("IsArchived",			spinToFile.isArchived());
			addAttr("IsQueuedForArchiveCaching", spinToFile.isQueuedForArchiveCaching());
			addAttr("IsQueuedForDownload",	spinToFile.isQueuedForDownload());
			addAttr("IsRetrieving",			spinToFile.isRetrieving());
			// Thumbnails are written only when the request asks for them.
			if (showCollectionElement("Thumbnail"))
			{
				addAttr("Thumbnail",	spinToFile.getThumbnailString());
			}
		}
		if (resourceType.compareToIgnoreCase("services.spinTo.ChannelFile") == 0)
		{
			ChannelFile channelFile = (ChannelFile) resource;
			if (m_servletContext != null)
			{
				addAttr("MimeType", m_servletContext.getMimeType(channelFile.getFileName()));
			}
			addAttr("FileExtension",		   channelFile.getFileExtension());
			addAttr("FileSize",			   channelFile.getFileSizeInBytes());
			addAttr("DisplayName",		   channelFile.getDisplayName());
			addAttr("IsArchived",	                   channelFile.isArchived());
			addAttr("IsQueuedForArchiveCaching", channelFile.isQueuedForArchiveCaching());
			addAttr("IsQueuedForDownload",	   channelFile.isQueuedForDownload());
			addAttr("IsRetrieving",			   channelFile.isRetrieving());
			addAttr("description",				channelFile.getDescription());
			addAttr("license",				           channelFile.getLicense());
			addAttr("tags", 				   channelFile.getTags());
			java.util.Enumeration keys = channelFile.getMetaData().getKeys();
			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				try
				{
					// Only metadata keys with the "publish." prefix become attributes, using the
					// full key, e.g. "publish.date", as the attribute name.
					if(key.startsWith("publish."))
						addAttr(key, channelFile.getMetaData().getString(key));
				}
				catch(MissingMetaDataException mmen)
				{
					Log.err("SpinTools:getResourceXML", mmen);
				}
			}
			if (showCollectionElement("Thumbnail"))
			{
				addAttr("Thumbnail",	channelFile.getThumbnailString());
			}
		}
	
		endAttributedStartTag();
	
		// Generate children elements
		generateXML(resource.getOwner(), 							"Owner");
	
		// Annotations are nested child resources, written through the Resource array version, so
		// the same type filter applies.
		if (showCollectionElement("Annotations"))
		{
		                generateXML(resource.getChildResources(Annotation.class), "Annotations");
		}
		if (showCollectionElement("MetaData"))
		{
			generateXML(resource.getMetaData(), "MetaData");
		}

                endTag(tagname);
	}

	/**
	 * Generate general information about this servlet
	 */
	static void generateXML(Session session, String tagname)
	{
		beginAttributedStartTag(tagname);
		addAttr("SPINType",			"Session");
		addAttr("SPINVersion",		Session.getSPINVersion());
		addAttr("LocalPeerID",		session.getLocalPeerID());
		addAttr("InternalPort",		TDProperties.getInstance().getIntProperty("spin.port.internal"));
		addAttr("ExternalPort",		TDProperties.getInstance().getIntProperty("spin.port.external"));
		try
		{
			// If the servlet URL cannot be encoded, the attribute is still written, with an empty
			// value.
			addAttr("ServletURL",		Session.getServletURL(""));
		}
		catch (UnsupportedEncodingException uee)
		{
			addAttr("ServletURL",		"");
		}
		addAttr("LocalPeerURL",		getRequestBase() + "/servlet/");
		endAttributedStartTag();
		endTag(tagname);
	}

	/**
	 * Generate XML for a Space.
	 * @param	space	        the Space to generate XML for
	 * @param tagname  the tag to generate around this space
	 */
	static void generateXML(Space space, String tagname)
	{
		String creationDate = SpinUtils.date2str(space.getCreationDate());
		String lastModifiedDate = SpinUtils.date2str(space.getLastModifiedDate());
	
		beginAttributedStartTag(tagname);
		addAttr("SPINType",					    "Space");
		addAttr("ID",										space.getID());
		addAttr("SpaceName",						space.getSpaceName());
		addAttr("CreationDate",					creationDate);
		addAttr("LastModifiedDate",			lastModifiedDate);
		addAttr("SpaceTypeName",				space.getSpaceTypeName());
		addAttr("HasChanged",						space.hasChanged());
		addAttr("IsAlive",							space.isAlive());
		addAttr("IsCurrentPersonMember",			space.isCurrentPersonMember());
		addAttr("IsCurrentPersonOwner",			space.isCurrentPersonOwner());
		addAttr("IsLocal",							space.isLocal());
		addAttr("IsInviteable",					space.isInviteable());
		addAttr("IsInvitation",					space.isInvitation());
		addAttr("IsPersistent",					space.isPersistent());
		// IsPublic exists only for a ContextSpace, and the channel attributes only for a Channel.
		if (space instanceof ContextSpace)
		{
			addAttr("IsPublic",	((ContextSpace)space).isPublic());
		}
		if(space instanceof Channel)
		{
			addAttr("ChannelName", ((Channel)space).getName());
			addAttr("ChannelDescription", ((Channel)space).getDescription());
		}
		endAttributedStartTag();

		
		Resource[] resources = space.getChildResources();
		System.out.println("Resources Size: "+(resources != null ? resources.length : 0));
		// Resources are sorted newest first and members by name, both in place.
		if (resources != null  && showCollectionElement("ChildResources"))
		{
                        System.out.println("Getting Child Resources");
			Arrays.sort(resources, resourceComparator);
			generateXML(resources, "ChildResources");
		}
		
		Person[] people = space.getMembers();
		if (people != null && showCollectionElement("Members"))
		{
                        System.out.println("Getting Space Members...");
			Arrays.sort(people, personComparator);
			generateXML(people, "Members");
		}
		
		generateXML(space.getOwner(), 		 "Owner");
		generateXML(space.getHost(), 		 "Host");

		if (showCollectionElement("MetaData"))
		{
			generateXML(space.getMetaData(), "MetaData");
		}

		endTag(tagname);
	}
	
	/********************************
	 * Generate the array of Space XML.
	 * @param	spaces	the array of Spaces for which to generate XML
	 * @param	tagname	the enclosing tag
	 */
	static void generateXML(Space[] spaces, String tagname)
	{
		// Unlike the Person and Resource array versions, this writes the wrapper element even for
		// an empty array.
		beginTag(tagname);
		for (int i=0; i < spaces.length; i++)
		{
			generateXML(spaces[i], "Space");
		}
		endTag(tagname);
	}
	
	/**
	 * Generate XML from a MetaDataReader.
	 * @param metaData		the MetaDataReader for which to generate XML
	 */
	static void generateXML(MetaDataReader metaData, String tagname)
	{
		try
		{
			Enumeration keys = metaData.getKeys();
			// With no keys there is no wrapper element at all. Each key becomes an element name,
			// e.g. <MetaData><author>value</author></MetaData>, and keys without a value are left
			// out.
			if (keys == null || !keys.hasMoreElements()) return;
			beginTag(tagname);
			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				if (key == null) continue;
				try
				{
					String value = metaData.getString(key);
					beginTag(key);
					output(SpinUtils.encode(value));
					endTag(key);
				}
				catch(MissingMetaDataException mmen)
				{
					// leave out empty key/value;
				}
			}
			endTag(tagname);
		}
		catch (NullPointerException e)
		{
			// metadata object is null, just come back
		}
	}
	
	/**
	 * Output a string to the response writer, opening it if needed
	 * @param s the string to output
	 */
	static void output(String s)
	{
		// Opens the writer lazily on the first output of a request.
		setPrintWriter();
		m_out.get().print(s);
	}
	
	/**
	 * Output a failure of the current context
	 * @param message 	the error message
	 */
	static void outputError(String message)
	{
		output("<Error Message='" + SpinUtils.encode(message) + "' />");
	}
	
	/**
	 * Return string with all request parameters as part of the <Parameters> XML element.
	 * @return	the parameters encoded as XML, for inclusion in another XML structure.
	 */
	static String getParameterXML()
	{
		String s = "";
		s += "<Parameters>";
		String[] values;
		Enumeration e = m_request.get().getParameterNames();
		while (e.hasMoreElements())
		{
			String p = (String) e.nextElement();
			values = m_request.get().getParameterValues(p);
			// Every value of a repeated parameter gets its own element. For example, a=1&a=2 gives
			// two Parameter elements named a.
			int iThis = 0;
			int iStop = values.length;
			for (; iThis< iStop; iThis++)
			{
				s += "<Parameter Name='" + SpinUtils.encode(p);
				s += "' Value='" + SpinUtils.encode(values[iThis]);
				s += "' />";
			}
		}
		s += "</Parameters>";
		return s;
	}


	/**
	 * begin output of a tag. Should be followed by tag attributes (via addAttr) and then endAttributedStartTag().
	 * @param name         the tag name to output
	 */
	static void beginAttributedStartTag(String name)
	{
		output("<");
		output(SpinUtils.encode4attrName(name));
	}
	
	/**
	 * End output of the start tag. Attributes must have been added before calling this.
	 */
	static void endAttributedStartTag()
	{
		output(">");
	}
	
	/**
	 * Output a tag. Must be followed by an endTag().
	 * @param name	the tag name to output
	 */
	static void beginTag(String name)
	{
		// Writes a start tag with no attributes, e.g. "<Spaces>".
		beginAttributedStartTag(name);
		output(">");
	}
	
	/**
	 * End a tag
	 * @param	name	the name of the tag to end
	 */
	static void endTag(String name)
	{
		output("</");
		output(SpinUtils.encode4attrName(name));
		output(">");
	}
	
	/**
	 * Add an attribute to the tag currently being constructed
	 * @param	name		the attribute name
	 * @param	value		the attribute value 
	 */
	static void addAttr(String name, String value)
	{
		// A null or empty name drops the attribute entirely. A null value is written as an empty
		// string.
		if (name == null || name.length() == 0) return;
		String attrValue = value;
		if (attrValue == null) attrValue = "";
		
		output(" ");
		output(SpinUtils.encode4attrName(name));
		output("='");
		output(SpinUtils.encode(attrValue));
		// The trailing blank separates this attribute from the next one or from ">".
		output("' ");
	}
	
	/**
	 * Add an attribute to the tag currently being constructed.  This method will
	 * check the value to see if it is formatted in the form of {xlate-name}:{xlate-value}.  If so,
	 * the xlate-name (which must not have a space in its name) will be used as the attribute name, with
	 * the xlate-value being used as the value.  If not, the value is used as-is.
	 * @param	name		the default attribute name
	 * @param	value		the attribute value 
	 */
	static void addXlateAttr(String name, String value)
	{
		if (name == null || name.length() == 0) return;
		String attrName = name;
		String attrValue = value;
		if (attrValue == null) attrValue = "";
		
		int iValueLen = attrValue.length();
		int iColon = attrValue.indexOf(":");
		int iBlank = attrValue.indexOf(" ");
		if (iBlank == -1) iBlank = iValueLen;
		// Splits only when a colon comes after the first character and before the first blank.
		// "en:hello world" gives en='hello world', and "note: x y" gives note='x y'. "a note: x"
		// keeps the default name with the whole text as its value.
		if (iColon > 0 && iColon < iValueLen && iColon < iBlank)
		{
			attrName = attrValue.substring(0, iColon).trim();
			attrValue = attrValue.substring(iColon + 1, iValueLen).trim();
		}
		
		output(" ");
		output(SpinUtils.encode4attrName(attrName));
		output("='");
		output(SpinUtils.encode(attrValue));
		output("' ");
	}
	
	/**
	 * Add an attribute to the tag currently being constructed
	 * @param	name		the attribute name
	 * @param	value		the attribute value 
	 */
	static void addAttr(String name, long value)
	{
		addAttr(name, String.valueOf(value));
	}

	/**
	 * Add an attribute to the tag currently being constructed
	 * @param	name		the attribute name
	 * @param	value		the attribute value 
	 */
	static void addAttr(String name, int value)
	{
		addAttr(name, String.valueOf(value));
	}
	
	/**
	 * Add an attribute to the tag currently being constructed
	 * @param	name		the attribute name
	 * @param	value		the attribute value 
	 */
	static void addAttr(String name, boolean value)
	{
		addAttr(name, String.valueOf(value));
	}
	
	/**
	 * Given an element name, verify if the request wants its output
	 * @param elementName			the elements name
	 * @return	if the element output is desired
	 */
	static boolean showCollectionElement(String elementName)
	{
		// Outside a request no optional element is shown.
		if(m_request.get() == null || elementName == null) return false;
		// return true if all = yes
		String value = m_request.get().getParameter("all");
		// all=yes shows every optional element and overrides each element's own parameter.
		if(value != null && value.compareToIgnoreCase("yes") == 0) return true;
		
		// not "all", so use the element's own parameter; without one only "spaces" is shown
		value = m_request.get().getParameter(elementName.toLowerCase());
		if(value != null)
		{
			return (value.compareToIgnoreCase("yes") == 0 ? true : false);
		}
		// Without any parameter, only "Spaces" is shown by default.
		if(elementName.compareToIgnoreCase("spaces") == 0) return true;
		return false;
        }
    public static void addResourceMetadata(Resource resource, String key, String value)
    {
		// A writer holding a single key. The reply names the key but not the value.
		MetaDataWriter writer = new MetaDataWriter();
		writer.put(key, value);
		try
		{
			resource.modifyMetaData(writer);
			output("<MetaData Cmd='add' RID='" + resource.getID() + "' Key='" + SpinUtils.encode(key) + "' />");
		}
		catch (ModifyMetaDataException mme)
		{
			outputError(mme.getMessage());
		}
    }

    public static void addSpaceMetadata(Space space, String key, String value)
    {
		// A writer holding a single key. The reply names the key but not the value.
		MetaDataWriter writer = new MetaDataWriter();
		writer.put(key, value);
		try
		{
			space.modifyMetaData(writer);
			output("<MetaData Cmd='add' SID='" + space.getID() + "' Key='" + SpinUtils.encode(key) + "' />");
		}
		catch (ModifyMetaDataException mme)
		{
			outputError(mme.getMessage());
		}
    }
}
