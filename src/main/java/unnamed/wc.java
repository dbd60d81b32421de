/*
 * Serves a group's web page and takes file uploads for it. A GET with a resource id streams that
 * stored file as a download. A GET without one renders an HTML page listing the group's files and
 * links, newest first, each followed by its annotations, plus an upload form and an optional
 * license badge. A POST stores each uploaded file in the group under a chosen sender, then answers
 * with a page whose script sends the browser back to the referrer. Both handlers call the parent's
 * handler first, and a RelayServletException from it ends the request with only a log line;
 * uploads go into per-request folders under a directory that init creates.
 */
package unnamed;

import com.oreilly.servlet.MultipartRequest;
import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.UnknownPersonException;
import com.outhink.spin.api.coreapi.UnknownResourceException;
import com.outhink.spin.api.coreapi.UnknownSpaceException;
import com.outhink.util.FileUtils;
import com.outhink.util.HTMLUtils;
import com.outhink.util.RelativeDateFormat;
import com.outhink.util.RelayServletException;
import com.outhink.util.StreamUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import services.spinTo.Annotation;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import services.spinTo.Invitee;
import services.spinTo.SpinToURL;

import spin.SpinServlet;

/**
 * Servlet whose space, resource, recipient and requestor parameters carry ids that are resolved
 * through Space, Resource and Person.
 */
public class wc extends SpinServlet
{

	private static final String CONTENT_HTML = "text/html";
	private static final String CONTENT_FILE = "application/stream";

	/**
	 * Shared by every request, and used only to print the added date of each annotation.
	 */
	static DateFormat relativeDateFormat = new RelativeDateFormat();

	/**
	 * These names are used both to read incoming parameters and to build download links in
	 * printFileRef, so renaming one changes both sides at once.
	 */
	private static final String RECIPIENTID = "recipient";
	private static final String SPACEID = "space";
	private static final String RESOURCEID = "resource";
	private static final String REQUESTOR = "requestor";

	/**
	 * Upper bound in bytes handed to MultipartRequest, which refuses posts larger than this.
	 */
	private final static int MAX_FILE_SIZE = 1895825408;

	/**
	 * Static and set in init, so all instances share it; doPost needs init to have run first.
	 */
	private static String UPLOAD_TEMP_DIR;




	/**
	 * Orders resources newest first by their added date, for the file, link and annotation lists.
	 */
	private static final Comparator resourceDateComparator = new Comparator()
	{
		public int compare (
			Object o1,
			Object o2)
		{
			Resource r1 = (Resource) o1;
			Resource r2 = (Resource) o2;

			// Comparing r2 against r1 reverses natural order: with dates d1 earlier than d2, the
			// result is negative for (r2, r1) input order, so r2 sorts first.
			return (r2.getResourceAddedDate().compareTo(r1.getResourceAddedDate()));
		}
	};





	/**
	 * Prepares the upload directory once, before any request arrives.
	 */
	public void init(
		ServletConfig config)
		throws ServletException
	{

		// Init parent
		super.init(config);

		// Built from the JVM working directory, so a server started in /srv would use
		// /srv/upload_temp.
		this.UPLOAD_TEMP_DIR = System.getProperty("user.dir") + File.separator + "upload_temp";

		File tempdir = new File(this.UPLOAD_TEMP_DIR);
		// mkdir creates only the last level, so the working directory itself must already exist.
		if (!tempdir.exists())
		{
			tempdir.mkdir();
		}

		Log.dev("WCServlet:init","Done Initializing");
	}





	/**
		* Uploads the posted files to a group and redirects back to the referring page.
	*/
	public void doPost(
		HttpServletRequest req,
		HttpServletResponse resp)
		throws
			ServletException,
			IOException
	{
		try
		{
			// The parent may throw RelayServletException, which skips all the work below and lands
			// in the outer catch.
			super.doPost(req,resp);

			Log.dev("spinmail:doPost", "Posting file to a group.");


					Channel channel;
					try
					{
						// A space that exists but is not a Channel gives a ClassCastException,
						// which is wrapped into a ServletException.
						channel = (Channel)Space.getSpace(req.getParameter(this.SPACEID));
					}
					catch ( UnknownSpaceException use )
					{
						throw new ServletException( "spinmail exception", new Exception( "This Group has been removed."));
					}
					catch ( ClassCastException e )
					{
						e.printStackTrace();
						throw new ServletException( "spinmail exception", e );
					}

					// The current person is the default sender; the requestor parameter replaces
					// it only when that person belongs to the group, and an unknown id is logged
					// and ignored.
					Person requestor = Person.getCurrentPerson();
					if ( req.getParameter( this.REQUESTOR ) != null )
					{
						try
						{
							Person named = Person.getPerson(req.getParameter(this.REQUESTOR));
							// Only a member or an invited recipient of the group is taken as the sender
							if ( channel.isMember( named ) || channel.getRecipient( named ) != null )
							{
								requestor = named;
							}
						}
						catch ( UnknownPersonException e )
						{
							Log.err("Spinmail Servlet",e);
						}
					}

					// An unknown recipient id is only logged and leaves this null.
					Invitee recipient = null;
					if ( req.getParameter( this.RECIPIENTID ) != null )
					{
						try
						{
							recipient = (Invitee)Resource.getResource( req.getParameter( this.RECIPIENTID ) );
						}
						catch ( UnknownResourceException e )
						{
							Log.err("Spinmail Servlet",e);
						}
					}






				 // Each upload gets a folder of its own, so that files of the same name sent at the same time keep apart
				 MultipartRequest multi = new MultipartRequest(req,Files.createTempDirectory(new File(this.UPLOAD_TEMP_DIR).toPath(),"upload").toString(),this.MAX_FILE_SIZE);

				// Only CreateResourceException is converted here; an IOException from reading the
				// parts leaves doPost directly.
				try
				{
					//Get the files from the multi
				Enumeration files = multi.getFileNames();
				// Collects one File for each file field in the posted form, in the order
				// MultipartRequest returns them.
				ArrayList uploadedFiles = new ArrayList();
				while(files.hasMoreElements()){
					uploadedFiles.add(multi.getFile((String)files.nextElement()));
				}

				// With no file fields nothing is stored, yet the redirect page below is still
				// sent.
				if(uploadedFiles.size()>0){
					File[] the_files = new File[uploadedFiles.size()];
					uploadedFiles.toArray(the_files);




					for (int ii = 0; ii<the_files.length;ii++)
					{
						// Each file becomes a group file credited to requestor; a failure stops
						// the loop, and files created before it stay in the group.
						ChannelFile.createNew(channel,requestor,the_files[ii]);
					}
				}
				}
				catch ( CreateResourceException e )
				{
					throw new ServletException( "spinmail exception", e );
				}

				// The page is built in a buffer first so that its exact byte count can be set as
				// Content-Length before writing.
				resp.setStatus(HttpServletResponse.SC_OK);
				resp.setContentType(this.CONTENT_HTML);

				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				PrintWriter	pw = new PrintWriter (buffer);

				pw.println("<HTML><HEAD>");
				// The referrer is read from multi rather than req because fields of a multipart
				// body are only reachable through MultipartRequest; the script waits 100 ms before
				// navigating.
				pw.println("<script>window.setTimeout(\"window.location='"+escapeReferrer(multi.getParameter("referrer"))+"';\",100)</script>");



				pw.println("</HEAD><BODY><BODY></HTML>");
				pw.close();

				byte[] bb = buffer.toByteArray();
				resp.setContentLength(bb.length);
				resp.getOutputStream().write( bb );
				resp.flushBuffer();

		}
		catch( RelayServletException e )
		{
			// A relayed request has already been answered, so nothing is written here.
			Log.dev("Spinmail Servlet", "Request was relayed");
		}

	}

	// Percent-encodes characters that could break out of the script string literal; an address that is not
	// a web address gives an empty one, which reloads the group page
	private static String escapeReferrer( String referrer )
	{
		// A null referrer passes through unchanged; otherwise the spinmail.isWebAddress check must
		// accept it before any escaping.
		if ( referrer == null ) return null;
		if ( !spinmail.isWebAddress( referrer ) ) return "";
		// Covers the characters that could end the single-quoted literal or the script tag, for
		// example a'b becomes a%27b.
		return referrer.replace("\\", "%5C").replace("'", "%27").replace("\"", "%22").replace("<", "%3C").replace(">", "%3E");
	}



	/**
	  * Our conduit servlet handles all requests from the web client.
		*/
	public void doGet( HttpServletRequest req, HttpServletResponse resp )
		throws
			ServletException,
			IOException
	{
		// Entry point for browsers viewing a group or downloading one of its files.
		try
		{
			super.doGet( req, resp );

			// Log incoming parameters
			Enumeration params = req.getParameterNames();
			// Logs each parameter as name:value, comma separated, for example space:12,resource:7;
			// only the first value of a repeated name appears.
			StringBuffer paramBuffer = new StringBuffer();
			while ( params.hasMoreElements() )
			{
				String cParam = (String)params.nextElement();
				paramBuffer.append( cParam );
				paramBuffer.append( ":" );
				paramBuffer.append( req.getParameter( cParam ) );
				if ( params.hasMoreElements() ) paramBuffer.append( "," );
			}
			Log.dev( "SpinmailServlet:doGet", "Processing web request " + paramBuffer );

			// Determine space
			Channel space = (Channel)Space.getSpace( req.getParameter( this.SPACEID ) );




			// A resource that is not a ChannelFile throws ClassCastException, which the general
			// catch below turns into a message page.
			ChannelFile requestedResource = null;
			// Obtain resource id, if requested
			if ( req.getParameter( this.RESOURCEID ) != null )
			{
				requestedResource = (ChannelFile)Resource.getResource( req.getParameter( this.RESOURCEID ) );
			}

			// Determine recipient, if given
			Invitee recipient = null;
			// Recipient is optional and only shapes the download links; an id with no current
			// invitation is logged and ignored.
			if ( req.getParameter( RECIPIENTID ) != null )
			{
				try
				{
					recipient = (Invitee)Resource.getResource( req.getParameter( RECIPIENTID ) );
				}
				catch( UnknownResourceException ure )	// Don't really care at this point
				{
					Log.dev( "SpinmailServlet:doGet", "Recipient " + req.getParameter( RECIPIENTID ) + " does not have a current invitation." );
				}
			}


			// A resource id means a download; without one the group listing is shown.
			if (requestedResource != null )
			{
				getResource( resp, requestedResource );
			}
			else
			{
				displayDownloadLinks( req, resp, space, recipient );
			}
		}
		catch( RelayServletException e )
		{
			// The parent already answered a relayed request, so no page is written.
			Log.dev("Spinmail Servlet", "Request was relayed");
		}
		catch ( UnknownSpaceException e )
		{
			// This catch must stay above the general Exception catch, or Java rejects it as
			// unreachable.
			Log.err("Spinmail Servlet",e);
			this.writeMessagePage(resp, "ERROR: The group you are attempting to view has been removed.");
		}
		catch( Exception e )
		{
			// Any other failure shows its exception message on a message page.
			Log.err("Spinmail Servlet",e);
			this.writeMessagePage(resp, "ERROR: " + e.getMessage());
		}
	}







/**
 * Writes one file entry whose link leads back to doGet with the ids needed to download it.
 */
private void printFileRef(HttpServletRequest req, PrintWriter pw, Invitee invitee, Channel space, ChannelFile file)
{
				String fileURL;
				if (invitee != null)
				{
					// For space 5, invitee 9 and file 3 the query passed to createURL is
					// space=5&recipient=9&resource=3; without an invitee the recipient part is
					// left out.
					fileURL = createURL(req,SPACEID + "=" + space.getID() + "&" + RECIPIENTID + "=" + invitee.getID() + "&" + RESOURCEID + "=" + file.getID());
				}else{
					fileURL = createURL(req,SPACEID + "=" + space.getID() + "&" + RESOURCEID + "=" + file.getID());
				}


				// Archived files get a download link; any other file shows its name with a
				// not-available note and no link.
				if (file.isArchived())
				{
					pw.println("<a href =\"" + fileURL + "\"> " + HTMLUtils.encode(file.getDisplayName()) + "</a>");
				}else{
			  	pw.print(HTMLUtils.encode(file.getDisplayName()));
				  pw.println("<font face=\"arial\" size=\"1\"> [not available]</font>");
				}

				// The size follows either form, as an approximate size from FileUtils.
				pw.println("  (" + FileUtils.toApproximateFileSize(file.getFileSizeInBytes()) + ")");


}




	/**
	 * Writes the full group page straight to the response writer, lists first, then the upload
	 * form.
	 */
	private void displayDownloadLinks( HttpServletRequest req, HttpServletResponse resp, Channel space, Invitee invitee )
	throws IOException

{
	resp.setContentType( this.CONTENT_HTML );
	resp.setStatus( HttpServletResponse.SC_OK );

	// Log response
	String spaceName = "";
	if ( space instanceof Channel )
	{
		spaceName = space.getName();
	}
	else
	{
		spaceName = space.getSubject();
	}
	// The log line carries the raw name, while the page below uses HTML-encoded copies.
	Log.dev( "SpinmailServlet:displayGroup", "Displaying '" + spaceName + "' for a web client." );

	// Send response content

	// Set up printwriter.
	PrintWriter progressWriter = resp.getWriter();




progressWriter.println("<html>");
progressWriter.println("<head>");
// The group name is HTML-encoded everywhere it appears in the page.
progressWriter.println("<TITLE>" + Brand.getName() + " - " + HTMLUtils.encode(spaceName) + "</TITLE>");
progressWriter.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
progressWriter.println("<link href=\"http://www.vendor.example/spinmail/" + Brand.getName() + "/thinClient.css\" rel=\"stylesheet\" type=\"text/css\">");
progressWriter.println("<script language=\"JavaScript\" type=\"text/javascript\" src=\"http://www.vendor.example/spinmail/thinclientupload.js\"></script>");
progressWriter.println("</head>");
progressWriter.println("");
progressWriter.println("<body bgcolor=#F8F8F8 text=#333333 leftmargin=0>");
progressWriter.println("   <div id=\"mainContent\">");
progressWriter.println("       <div id=\"headerContent\">");
progressWriter.println("           <div id=\"headerLeft\"><a href=\"http://" + Brand.getURL() + "/\" target=\"_blank\"><img src=\"http://www.vendor.example/spinmail/" + Brand.getName() + "/images/logo.gif\" border=\"0\"></a></div>");
progressWriter.println("           <div id=\"headerMid\">" + HTMLUtils.encode(spaceName) + "</div>");
progressWriter.println("           <div id=\"headerRight\"></div>");
progressWriter.println("       </div>");

progressWriter.println("       <div id=\"mainTop\"></div>");
progressWriter.println("       <div id=\"mainMid\">");



	// Files and links are fetched as separate child lists and each is sorted newest first.
	Resource[] files = space.getChildResources( ChannelFile.class);

	Resource[] urls = space.getChildResources( SpinToURL.class);


	Arrays.sort( files, this.resourceDateComparator );
	Arrays.sort( urls, this.resourceDateComparator );

	// Each file block holds its name line followed by its annotations, newest first.
	progressWriter.println("<div id=\"files\">");
	for ( int ii = 0; ii < files.length; ii++ )
	{
		ChannelFile file = (ChannelFile)files[ii];
				progressWriter.println("<div class=\"file\">");
	progressWriter.println("   <div class=\"filenameText\">");
				printFileRef(req,progressWriter,invitee,space,file);
		progressWriter.println("   </div>");

			// Display detail

			Resource[] annotations = file.getChildResources(Annotation.class);

			// Annotations use the same newest-first comparator as the files.
			Arrays.sort(annotations, resourceDateComparator);

			for (int jj = 0; jj < annotations.length; jj++)
			{
				Annotation annotation = (Annotation)annotations[jj];


		progressWriter.println("<div class=\"detail\">");


		progressWriter.println("   <div class=\"detailHeaderText\">");

				     // getAuthor supplies an encoded name or an empty string, and the date is
				     // rendered by the shared relative format.
				     progressWriter.println( "       " + getAuthor( annotation ) + "("+ this.relativeDateFormat.format(annotation.getResourceAddedDate())+") said:" );

	progressWriter.println("   </div>");

		progressWriter.println("   <div class=\"detailText\">");


						// Annotation text is encoded so that user input cannot add markup.
						progressWriter.println( "       " + HTMLUtils.encode( annotation.getMessage() ) );
		progressWriter.println("   </div>");

progressWriter.println("</div>");
			}

progressWriter.println("</div>");


	}


progressWriter.println("</div>");

progressWriter.println("<div id=\"urls\">");

	for ( int ii = 0; ii < urls.length; ii++ )
	{
		SpinToURL url = (SpinToURL)urls[ii];
				progressWriter.println("<div class=\"url\">");
				progressWriter.println("   <div class=\"urlText\">");
				// The href gets the encoded address only when the spinmail.isWebAddress check
				// passes, otherwise it is empty; the display name is always encoded.
				progressWriter.println( "       <a href =\"" + (spinmail.isWebAddress(url.getURL()) ? HTMLUtils.encode(url.getURL()) : "")+"\" TARGET=\"_blank\"> " + HTMLUtils.encode(url.getResourceName()) + "</a>");
		progressWriter.println("   </div>");

			// Display detail

			Resource[] annotations = url.getChildResources(Annotation.class);

			Arrays.sort(annotations, resourceDateComparator);

			for (int jj = 0; jj < annotations.length; jj++)
			{
				Annotation annotation = (Annotation)annotations[jj];


		progressWriter.println("<div class=\"detail\">");


		progressWriter.println("   <div class=\"detailHeaderText\">");


				progressWriter.println( "       " + getAuthor( annotation ) + "("+ this.relativeDateFormat.format(annotation.getResourceAddedDate())+") said:" );

	progressWriter.println("   </div>");

		progressWriter.println("   <div class=\"detailText\">");
					progressWriter.println( "       " + HTMLUtils.encode( annotation.getMessage() ) );



		progressWriter.println("   </div>");


			progressWriter.println("</div>");
			}

	progressWriter.println("</div>");
	}

	progressWriter.println("</div>");




	// The empty notice appears only when both lists are empty.
	if(urls.length <= 0 && files.length <= 0){
	progressWriter.println("<p><font face=arial><b>&nbsp;There are currently no files contained in this group.</b></font></p>");
	}

		progressWriter.println("       <div id=\"uploadForm\">");
		// The form has no action, so a browser posts it back to the page's own address, which
		// reaches doPost with the same query string, space id included.
		progressWriter.println("           <form enctype=\"multipart/form-data\" name=\"fileUpload\" class=\"filenameText\" id=\"fileUpload\" method=\"post\">");
		progressWriter.println("               Upload your files here");
		// The referrer field starts empty here; doPost reads whatever value the form carries when
		// it is posted.
		progressWriter.println("               <input type=\"hidden\" name=\"referrer\">");
		progressWriter.println("               <input type=\"file\" name=\"file\" size=\"40\">");
		progressWriter.println("               <p><input type=\"button\" name=\"upload\" onClick=\"uploading()\" value=\"Send\"></p>");

		try{
			// Any exception here comes before the first print, so a missing metadata resource or a
			// non-numeric code leaves no partial markup.
			String licenseCode = space.findMetaDataResource().getMetaData().getString("license");

			if (licenseCode != null && licenseCode.length()>0)
			{
				//Space has defined license info

				int code = Integer.parseInt(licenseCode);

				// Zero or a negative code prints nothing; codes 1 to 7 each select one license
				// page, and any other positive code keeps the badge with an empty href.
				if (code > 0){


					progressWriter.print("<center><a href=\"");

					switch(code)
					{
						case(1): progressWriter.print("http://creativecommons.org/licenses/by/2.5/"); break;
						case(2): progressWriter.print("http://creativecommons.org/licenses/by-nd/2.5/"); break;
						case(3): progressWriter.print("http://creativecommons.org/licenses/by-nc/2.5/"); break;
						case(4): progressWriter.print("http://creativecommons.org/licenses/by-nc-nd/2.5/"); break;
						case(5): progressWriter.print("http://creativecommons.org/licenses/by-nc-sa/2.5/"); break;
						case(6): progressWriter.print("http://creativecommons.org/licenses/by-sa/2.5/"); break;
						case(7): progressWriter.print("http://creativecommons.org/licenses/publicdomain/"); break;
						default: break;
					}

					progressWriter.println("\" target=\"_blank\"><img src=\"http://creativecommons.org/images/public/somerights20.png\" border=0></a></center>");
				}

			}
	}catch(Exception e){
		// The license badge is optional
	}

		progressWriter.println("           </form>");
		progressWriter.println("       </div>");

		progressWriter.println("       <div id=\"uploadingText\">Uploading</div>");
		progressWriter.println("       <div id=\"display\"></div>");

progressWriter.println("   </div>");
progressWriter.println("   <div id=\"mainBot\"></div>");
progressWriter.println("</div>");
progressWriter.println("</body>");
progressWriter.println("</html>");


	// Flushing commits the page so that later errors cannot replace it.
	resp.flushBuffer();
}

	/**
	 * Returns the encoded author name, or an empty string when the author is unknown or lacks
	 * metadata, so the header reads just (date) said:.
	 */
	private String getAuthor( Annotation annotation )
	{
		try
		{
			return HTMLUtils.encode(annotation.getAuthor().getName());
		}
		catch( UnknownPersonException upe )
		{
		}
		catch( MissingMetaDataException mmde )
		{
		}
		return "";
	}

	/**
	 * Streams one stored file as an attachment, turning any failure into a message page.
	 */
	private void getResource( HttpServletResponse resp, ChannelFile resource )
	{
		try
		{
			Log.dev( "SpinmailServlet:getResource", "Retrieving '"+resource.getDisplayName()+"' for a web client." );

			// Set stream retrieved from parent on the response object
			long fileSize = resource.getFileSizeInBytes();

			// The container maps the file's extension to a type, for example a .pdf name usually
			// to application/pdf; names it does not know fall back to CONTENT_FILE.
			String mimeType = this.getServletContext().getMimeType(resource.getFileName());

			if (mimeType != null){
				resp.setContentType(mimeType);
			} else {
				resp.setContentType( this.CONTENT_FILE );
			}

			// Set content information
			resp.setHeader( "Content-Disposition", "attachment; filename=\"" + resource.getFileName() + "\";" );
			// The length comes from the stored size, and the copy below is given the same count.
			resp.setHeader( "Content-Length", Long.toString( fileSize ) );

			// Retrieve resource file as stream
			InputStream file = resource.getInputStream();

			// Write to response stream
			ForwardingOutputStream out = new ForwardingOutputStream( resp.getOutputStream(), null );
			// fileSize is passed as the number of bytes to copy from the stored file to the
			// response.
			StreamUtilities.copy( file, out, fileSize );

			// Clean up
			file.close();

			// Flush response
			resp.flushBuffer();
		}
		catch( Exception e )
		{
			Log.err("Spinmail Servlet",e);
			// The message names the brand and the exception text.
			this.writeMessagePage(resp, "Problems retrieving resource through " + Brand.getName() + " network: " + e.getMessage());
		}
	}

	/**
	 * Writes a short HTML page holding the encoded message in both the title and the body; an
	 * IOException from the writer is only logged.
	 */
	private void writeMessagePage( HttpServletResponse resp, String message )
	{
		try
		{
			// Set up printwriter.
			PrintWriter progressWriter = resp.getWriter();


			resp.setContentType( this.CONTENT_HTML );
			resp.setStatus( HttpServletResponse.SC_OK );

			progressWriter.println("<html>");
			progressWriter.println("<head>");
			progressWriter.println("<TITLE>" + Brand.getName() + " - ERROR: " + HTMLUtils.encode(message) + "</TITLE>");
			progressWriter.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
			progressWriter.println("<link href=\"http://www.vendor.example/spinmail/" + Brand.getName() + "/thinClient.css\" rel=\"stylesheet\" type=\"text/css\">");
			progressWriter.println("<script language=\"JavaScript\" type=\"text/javascript\" src=\"http://www.vendor.example/spinmail/thinclientupload.js\"></script>");
			progressWriter.println("</head>");
			progressWriter.println("<body bgcolor=\"#F8F8F8\" text=\"#333333\" leftmargin=\"0\">");
			progressWriter.println("<div id=\"container2\">");
			progressWriter.println("<div id=\"mainTop\"></div>");
			progressWriter.println("<div id=\"mainMid2\">");
			progressWriter.println("<div id=\"progressText\"></div>");
			progressWriter.println("<div id=\"progressMeter\"></div>");
			progressWriter.println("<div id=\"messageText\">");

			// A null or empty message leaves the message area blank.
			if (message != null && message.length() > 0)
			{
				progressWriter.println(HTMLUtils.encode(message));
			}

			progressWriter.println("</div>");
			progressWriter.println("</div>");
			progressWriter.println("<div id=\"mainBot\"></div>");
			progressWriter.println("</div>");
			progressWriter.println("</body>");


			resp.flushBuffer();
		}
		catch( IOException ioe )
		{
			Log.err( "SpinMail:writeMessagePage", "Could not get response outputstream: " + ioe.getMessage() );
		}
	}







}
