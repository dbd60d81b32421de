/*
 * Serves a group (a ContextSpace) to web browsers and takes uploads into it. A GET either renders
 * an HTML page listing the group's files and URLs, newest first, with their annotations and an
 * upload form, or, when a resource id is given, streams that one file as an attachment. The form
 * posts back to the page's own address, so doPost reads the group and sender from the plain
 * request, stores the multipart body in a fresh temporary folder, makes a SpinToFile for each file
 * part, and answers with a page that redirects to the referrer. init must run first, because it
 * sets the static upload folder that doPost uses. Most GET failures become an HTML message page
 * sent with status 200.
 */
package unnamed;

import com.oreilly.servlet.MultipartRequest;
import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.BinaryResource;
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
import java.io.OutputStream;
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
import services.spinTo.ContextSpace;
import services.spinTo.Invitee;
import services.spinTo.SpinToFile;
import services.spinTo.SpinToURL;

/**
 * Handler of API posting and serving spins in browsers.
 */
public class spinmail extends spin.SpinServlet {

    /**
     * Content type of every HTML page written here: the listing, the upload redirect and the
     * message page.
     */
    private static final String CONTENT_HTML = "text/html";
    /**
     * Fallback type for a download when the servlet context knows no MIME type for the file name.
     */
    private static final String CONTENT_FILE = "application/stream";

    /**
     * Shared by all requests; turns an annotation's added date into the relative text shown before
     * "said:".
     */
    static DateFormat relativeDateFormat = new RelativeDateFormat();

    /**
     * Request parameter names. printFileRef writes RECIPIENTID, SPACEID and RESOURCEID into
     * download links and doGet reads them back, while REQUESTOR is read only by doPost.
     */
    private static final String RECIPIENTID = "recipient";
    private static final String SPACEID = "space";
    private static final String RESOURCEID = "resource";
    private static final String REQUESTOR = "requestor";

    /**
     * Post size limit handed to MultipartRequest, so it bounds the whole request body rather than
     * one file; the constructor fails with an IOException when a request is larger.
     */
    private static final int MAX_FILE_SIZE = 1895825408;// 1.8G
    /**
     * Set in init and read by each doPost; it stays null until init has run.
     */
    private static String UPLOAD_TEMP_DIR;

    /**
     * Orders resources newest first: it compares r2 against r1, so a resource added later sorts
     * ahead of one added earlier. Used alike for files, URLs and annotations.
     */
    private static final Comparator resourceDateComparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                Resource r1 = (Resource) o1;
                Resource r2 = (Resource) o2;

                return r2.getResourceAddedDate().compareTo(r1.getResourceAddedDate());
            }
    };

    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // The folder is placed under the JVM's working directory, not under the web application.
        // mkdir makes only the last folder and its result is not checked, so a failure surfaces
        // later, when doPost tries to create a temp folder inside it.
        UPLOAD_TEMP_DIR = System.getProperty("user.dir") + File.separator + "upload_temp";
        File tempDir = new File(UPLOAD_TEMP_DIR);

        if(!tempDir.exists()) {
            tempDir.mkdir();
        }

        Log.dev("SpinmailServlet:init","Done Initializing");
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // The parent signals a relayed request with RelayServletException; that skips the rest
            // of this method and is only logged at the end.
            super.doPost(request, response);

            Log.dev("spinmail:doPost", "Posting file to a group.");

            ContextSpace space = null;
            try {
                // The group id is read from the plain request, since the multipart body has not
                // been parsed yet. An unknown id becomes a ServletException carrying the
                // removed-group text, and a space that is not a ContextSpace fails the cast and is
                // rethrown wrapped.
                space = (ContextSpace) Space.getSpace(request.getParameter(SPACEID));
            }
            catch (UnknownSpaceException e) {
                throw new ServletException("spinmail exception",new Exception("This Group has been removed."));
            }
            catch (ClassCastException e) {
                e.printStackTrace();
                throw new ServletException("spinmail exception",e);
            }

            // The sender defaults to the current person. An unknown requestor name is logged and
            // ignored, and a known person who is neither a member nor has a recipient entry in the
            // space is ignored silently.
            Person postAs = Person.getCurrentPerson();
            if (request.getParameter(REQUESTOR) != null) {
                try {
                    Person named = Person.getPerson(request.getParameter(REQUESTOR));
                    // Only a member or an invited recipient of the space is taken as the sender
                    if (space.isMember(named) || space.getRecipient(named) != null) {
                        postAs = named;
                    }
                }
                catch (UnknownPersonException e) {
                    Log.err("Spinmail Servlet",e);
                }
            }

            Invitee recipient = null;
            if (request.getParameter(RECIPIENTID) != null) {
                try {
                    // An unknown recipient id is logged and leaves recipient null; an existing
                    // resource that is not an Invitee fails the cast, and no catch in this method
                    // handles that.
                    recipient = (Invitee) Resource.getResource(request.getParameter(RECIPIENTID));
                }  catch (UnknownResourceException e) {
                    Log.err("Spinmail Servlet",e);
                }
            }

            // Each upload gets a folder of its own, so that files of the same name sent at the same time keep apart
            MultipartRequest mRequest = new com.oreilly.servlet.MultipartRequest(
                            request, Files.createTempDirectory(new File(UPLOAD_TEMP_DIR).toPath(), "upload").toString(), MAX_FILE_SIZE);

            // The MultipartRequest constructor has already read the whole body and written every
            // file part into the new folder. Only file fields are walked here, and getFile returns
            // null for a file field that was left empty.
            try {
                Enumeration paramNames = mRequest.getFileNames();
                ArrayList spinFiles = new ArrayList();

                while (paramNames.hasMoreElements()) {
                    String paramName = (String) paramNames.nextElement();
                    spinFiles.add(mRequest.getFile(paramName));
                }

                // One SpinToFile is created per part, posted as postAs. The first
                // CreateResourceException stops the loop and becomes a ServletException; files
                // created before it are not removed here.
                if(spinFiles.size() > 0) {
                    File[] spFiles = new File[spinFiles.size()];
                    spinFiles.toArray(spFiles);
                    for (int i=0;i<spFiles.length;i++) {

                        SpinToFile.createNew(space, postAs, spFiles[i]);
                    }
                }
            } catch(com.outhink.spin.api.coreapi.CreateResourceException cre) {
                throw new ServletException("spinmail exception", cre);
            }

            /* Modify the response and return the result to the client using
               code 200 and text/html */
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType(CONTENT_HTML);
            // The page is built in memory first, so that its exact byte length can be set as
            // Content-Length before anything reaches the response.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintWriter writer = new PrintWriter(out);

            writer.println("<HTML><HEAD>");
            // The referrer comes from mRequest because it is a field of the multipart form. The
            // browser goes to it after 100 ms. When the form sends no referrer, escapeReferrer
            // returns null, and string concatenation writes the word null as the target.
            writer.println("<script>window.setTimeout(\"window.location='"+
            		escapeReferrer(mRequest.getParameter("referrer")) + "';\",100)</script>");
            writer.println("</HEAD><BODY><BODY></HTML>");
            writer.close();
            byte[] fileData = out.toByteArray();
            response.setContentLength(fileData.length);
            response.getOutputStream().write(fileData);
            response.flushBuffer();
        }
        catch (RelayServletException re) {
            Log.dev("Spinmail Servlet","Request was relayed");
        }
    }

    // Percent-encode characters that could break out of the quoted strings in the redirect script; an address
    // that is not a web address gives an empty one, which reloads the space's page
    private static String escapeReferrer(String referrer) {
        if (referrer == null) {
            return null;
        }
        // Any scheme other than http or https is dropped before escaping.
        if (!isWebAddress(referrer)) {
            return "";
        }
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < referrer.length(); i++) {
            char c = referrer.charAt(i);
            if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '\n' || c == '\r') {
                // Example: a single quote is 0x27, which gives hex 27 and the text %27; a newline
                // is 0xA, whose single hex digit gets a leading zero to make %0A.
                String hex = Integer.toHexString(c).toUpperCase();
                escaped.append(hex.length() < 2 ? "%0" : "%").append(hex);
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    // An http or https address, or a relative one (no scheme before its path, query or fragment); wc uses it too
    static boolean isWebAddress(String address) {
        if (address == null) {
            return false;
        }
        String scheme = address.replaceFirst("(?s)[/?#].*", "");
        return scheme.indexOf(':') < 0 || scheme.equalsIgnoreCase("http:") || scheme.equalsIgnoreCase("https:");
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        try {
            super.doGet(request, response);

            // Print a log statemnt for this transaction
            Enumeration parameterNames = request.getParameterNames();
            StringBuffer buff = new StringBuffer();
            while (parameterNames.hasMoreElements()) {
                String name = (String) parameterNames.nextElement();
                buff.append(name).append(":").append(request.getParameter(name));
                if (parameterNames.hasMoreElements()) {
                    buff.append(",");
                }
            }
            Log.dev("SpinmailServlet:doGet","Processing web request " + buff);

            // There is no local catch here: an unknown group reaches the UnknownSpaceException
            // handler below, and a space of another kind fails the cast and reaches the general
            // handler.
            ContextSpace space = (ContextSpace) Space.getSpace(request.getParameter(SPACEID));

            SpinToFile singleResource = null;
            if (request.getParameter(RESOURCEID) != null) {
                // A resource id switches the request from the listing to a download. An unknown
                // id, or a resource that is not a SpinToFile, is caught by the general handler and
                // shown as an error page.
                singleResource = (SpinToFile) Resource.getResource(request.getParameter(RESOURCEID));
            }

            Invitee recipient = null;
            if (request.getParameter(RECIPIENTID) != null) {
                try {
                    // An unknown recipient is only logged; the listing is then built with links
                    // that carry no recipient id.
                    recipient = (Invitee) Resource.getResource(request.getParameter(RECIPIENTID));
                }
                catch (UnknownResourceException e) {
                    Log.dev("SpinmailServlet:doGet","Recipient " + request.getParameter(RECIPIENTID) +
                            " does not have a current invitation.");
                }
            }

            if (singleResource == null) {
                displayDownloadLinks(request, response, space, recipient);
            }
            else {
                getResource(response, singleResource);
            }
        }
        catch (RelayServletException e) {
            Log.dev("Spinmail Servlet","Request was relayed");
        }
        catch (UnknownSpaceException sde) {
            Log.err("Spinmail Servlet",sde);
            writeMessagePage(response, "ERROR: The group you are attempting to view has been removed.");
        } catch (Exception e) {
            Log.err("Spinmail Servlet",e);
            writeMessagePage(response, "ERROR: " + e.getMessage());
        }
    }



    /**
     * Write a download link for a file, specific to the invitation when one is given.
     *
     * @param request The servlet request to gather parameter inforamtion from
     * @param writer The print writer with which to present the link
     * @param invitee Invitation for which this link is being created, or null
     * @param space Group containing the file
     * @param file File to display
     */
    private void printFileRef(HttpServletRequest request, PrintWriter writer, Invitee invitee, ContextSpace space, SpinToFile file) {
        // Write the link and the result back to the writer.
        String url = null;
        // The query uses the same parameter names doGet reads, so following the link reaches
        // doGet's download branch for this group and file, with the invitation id when there is
        // one.
        if (invitee != null) {
            url = createURL(request,
                SPACEID + "=" + space.getID() + "&" +
                RECIPIENTID + "=" + invitee.getID() + "&" +
                RESOURCEID + "=" + file.getID());
        }
        else {
            url = createURL(request,
                SPACEID + "=" + space.getID() + "&" +
                RESOURCEID + "=" + file.getID());
        }

        // Only archived files get a link. Any other file is shown by name with a not-available
        // note, but its size is still printed below.
        if (file.isArchived()) {
            writer.println("<a href =\"" + url + "\"> " + HTMLUtils.encode(file.getDisplayName()) + "</a>");
        }
        else {
            writer.print(HTMLUtils.encode(file.getDisplayName()));

            writer.println("<font face=\"arial\" size=\"1\"> [not available]</font>");
        }

        writer.println("  (" + FileUtils.toApproximateFileSize(file.getFileSizeInBytes()) + ")");
    }

    /**
     * Write a web page listing the group's files and URLs with their annotations,
     * followed by an upload form.
     */
    private void displayDownloadLinks(HttpServletRequest request, HttpServletResponse response,
                                      ContextSpace space, Invitee recipient) throws IOException {
        response.setContentType(CONTENT_HTML);
        response.setStatus(HttpServletResponse.SC_OK);
        PrintWriter writer = response.getWriter();

        // A Channel is titled by its name and any other space by its subject; the title is
        // HTML-encoded wherever it is printed.
        String title = "";
        if (space instanceof Channel) {
            Log.dev("SpinmailServlet:displayGroup","Displaying Channel");
            Channel c = (Channel) space;
            title = c.getName();
        }
        else {
            Log.dev("SpinmailServlet:displayGroup","Displaying Other");
            title = space.getSubject();
        }

        Log.dev("SpinmailServlet:displayGroup","Displaying '" + title + "' for a web client.");

        writer.println("<html>");
        writer.println("<head>");
        writer.println("<TITLE>" + Brand.getName() + " - " + HTMLUtils.encode(title) + "</TITLE>");
        writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
        writer.println("<link href=\"http://static.example/spinmail/" + Brand.getName() +
                       "/thinClient.css\" rel=\"stylesheet\" type=\"text/css\">");
        writer.println("<script language=\"JavaScript\" type=\"text/javascript\" src=\"http://static.example/spinmail/thinclientupload.js\"></script>");
        writer.println("</head>");
        writer.println("");
        writer.println("<body bgcolor=#F8F8F8 text=#333333 leftmargin=0>");
        writer.println("   <div id=\"mainContent\">");
        writer.println("       <div id=\"headerContent\">");
        writer.println("           <div id=\"headerLeft\"><a href=\"http://" + Brand.getURL() + "/\" target=\"_blank\"><img src=\"http://static.example/spinmail/" +
                       Brand.getName() + "/images/logo.gif\" border=\"0\"></a></div>");
        writer.println("           <div id=\"headerMid\">" + HTMLUtils.encode(title) + "</div>");
        writer.println("           <div id=\"headerRight\"></div>");
        writer.println("       </div>");
        writer.println("       <div id=\"mainTop\"></div>");
        writer.println("       <div id=\"mainMid\">");

        // Files are fetched as BinaryResource children and then cast to SpinToFile one by one.
        // Files, URLs and, later, each item's annotations are all sorted newest first by
        // resourceDateComparator.
        Resource[] rawFiles = space.getChildResources(BinaryResource.class);
        Resource[] rawUrls = space.getChildResources(SpinToURL.class);

        Arrays.sort(rawFiles, resourceDateComparator);
        Arrays.sort(rawUrls, resourceDateComparator);
        writer.println("<div id=\"files\">");
        //----------- Files Begin Here ------------//
        for (int i=0;i<rawFiles.length;i++) {
            SpinToFile file = (SpinToFile) rawFiles[i];
            writer.println("<div class=\"file\">");
            writer.println("   <div class=\"filenameText\">");
            printFileRef(request, writer, recipient, space, file);
            writer.println("   </div>");

            Resource[] rawAnnotations = file.getChildResources(Annotation.class);
            Arrays.sort(rawAnnotations, resourceDateComparator);

            for (int j=0;j<rawAnnotations.length;j++) {
                Annotation annotation = (Annotation) rawAnnotations[j];
                writer.println("<div class=\"detail\">");
                writer.println("   <div class=\"detailHeaderText\">");
                // getAuthor already encodes the name and gives an empty string when the author
                // cannot be resolved; the message is encoded here.
                writer.println("       " + getAuthor(annotation) + "(" +
                                relativeDateFormat.format(annotation.getResourceAddedDate()) + ") said:");
                writer.println("   </div>");
                writer.println("   <div class=\"detailText\">");
                writer.println("       " + HTMLUtils.encode(annotation.getMessage()));
                writer.println("   </div>");
                writer.println("</div>");
            }
            writer.println("</div>");
        }
        writer.println("</div>");

        writer.println("<div id=\"urls\">");
        //----------- URLs Begin Here ------------//
        for (int i=0;i<rawUrls.length;i++) {
            SpinToURL url = (SpinToURL) rawUrls[i];
            writer.println("<div class=\"url\">");
            writer.println("   <div class=\"urlText\">");
            // A stored URL that isWebAddress rejects gets an empty href, while its name is still
            // shown as the link text.
            writer.println("       <a href =\"" + (isWebAddress(url.getURL()) ? HTMLUtils.encode(url.getURL()) : "") + "\" TARGET=\"_blank\"> " +
                            HTMLUtils.encode(url.getResourceName()) + "</a>");
            writer.println("   </div>");

            Resource[] rawAnnotations = url.getChildResources(Annotation.class);
            Arrays.sort(rawAnnotations, resourceDateComparator);

            for (int j=0;j<rawAnnotations.length;j++) {
                Annotation annotation = (Annotation) rawAnnotations[j];
                writer.println("<div class=\"detail\">");
                writer.println("   <div class=\"detailHeaderText\">");
                writer.println("       " + getAuthor(annotation) + "(" +
                                relativeDateFormat.format(annotation.getResourceAddedDate()) + ") said:");
                writer.println("   </div>");
                writer.println("   <div class=\"detailText\">");
                writer.println("       " + HTMLUtils.encode(annotation.getMessage()));
                writer.println("   </div>");
                writer.println("</div>");
            }
            writer.println("</div>");
        }
        writer.println("</div>");

        // Lengths cannot be negative, so the empty-group note shows only when there are neither
        // files nor URLs; the upload form still follows it.
        if (rawUrls.length <= 0 && rawFiles.length <= 0) {
                writer.println("<p><font face=arial><b>" +
                               "&nbsp;There are currently no files contained in this group.</b></font></p>");
        }

        writer.println("       <div id=\"uploadForm\">");
        // The form has no action, so the browser posts it to this page's own address, query string
        // included; that is how doPost gets the space id. Its referrer field starts empty here.
        writer.println("           <form enctype=\"multipart/form-data\" name=\"fileUpload\" class=\"filenameText\" id=\"fileUpload\" method=\"post\">");
        writer.println("               Upload your files here");
        writer.println("               <input type=\"hidden\" name=\"referrer\">");
        writer.println("               <input type=\"file\" name=\"file\" size=\"40\">");
        writer.println("               <p><input type=\"button\" name=\"upload\" onClick=\"uploading()\" value=\"Send\"></p>");
		try {
			// The license number comes from the space's metadata. A missing or empty value, a
			// non-number, or any exception from the lookup is swallowed, so the page still renders
			// without a badge; zero or a negative number prints nothing.
			String licVal = space.findMetaDataResource().getMetaData().getString("license");
			if(licVal != null && licVal.length() > 0) {
				int license = Integer.parseInt(licVal);
				if(license > 0) {
					writer.print("<center><a href=\"");
					// Values 1 to 7 each pick a Creative Commons license page; any other positive
					// number leaves the href empty but still prints the badge image.
					switch(license) {
						case 1:
							writer.print("http://creativecommons.org/licenses/by/2.5/");
							break;
						case 2:
							writer.print("http://creativecommons.org/licenses/by-nd/2.5/");
							break;
						case 3:
							writer.print("http://creativecommons.org/licenses/by-nc/2.5/");
							break;
						case 4:
							writer.print("http://creativecommons.org/licenses/by-nc-nd/2.5/");
							break;
						case 5:
							writer.print("http://creativecommons.org/licenses/by-nc-sa/2.5/");
							break;
						case 6:
							writer.print("http://creativecommons.org/licenses/by-sa/2.5/");
							break;
						case 7:
							writer.print("http://creativecommons.org/licenses/publicdomain/");
							break;
					}
					writer.println("\" target=\"_blank\"><img src=\"http://creativecommons.org/images/public/somerights20.png\" border=0></a></center>");
				}
			}
		} catch (Exception e) {}

        writer.println("           </form>");
        writer.println("       </div>");
        writer.println("       <div id=\"uploadingText\">Uploading</div>");
        writer.println("       <div id=\"display\"></div>");
        writer.println("   </div>");
        writer.println("   <div id=\"mainBot\"></div>");
        writer.println("</div>");
        writer.println( "</body>");
        writer.println( "</html>");
        response.flushBuffer();
    }

    /**
     * Returns the author's name HTML-encoded for direct use in the page, or an empty string when
     * the author is unknown or the metadata is missing.
     */
    private String getAuthor(Annotation annotation) {
        try {
            return HTMLUtils.encode(annotation.getAuthor().getName());
        } catch (UnknownPersonException u) {
            return "";
        } catch (MissingMetaDataException e) {
            return "";
        }
    }

    /**
     * Serves a file through the HTTP request
     *
     * @param response Servlet response through which to serve the file
     * @param singleResource The resource (file) to serve
     */
    private void getResource(HttpServletResponse response, SpinToFile singleResource) {
        try {
            Log.dev("SpinmailServlet:getResource","Retrieving '" +
                            singleResource.getDisplayName() + "' for a web client.");

            // Extract fileSize
            long fileSize = singleResource.getFileSizeInBytes();

            // Setup response headers for the download
            String mimeType = getServletContext().getMimeType(singleResource.getFileName());
            // getMimeType maps the stored file name through the container's MIME mapping; with no
            // match, the generic CONTENT_FILE type is sent.
            if (mimeType != null) {
                response.setContentType(mimeType);
            }
            else {
                response.setContentType(CONTENT_FILE);
            }

            // An attachment disposition makes browsers save the file under its stored name instead
            // of showing it. The recorded size goes into Content-Length and is passed to the copy
            // below as well.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + singleResource.getFileName() + "\";");
            response.setHeader("Content-Length", Long.toString(fileSize));

            // Download file
            InputStream in = singleResource.getInputStream();
            OutputStream out = new ForwardingOutputStream(response.getOutputStream(),null);

            StreamUtilities.copy(in, out, fileSize);

            in.close();
            response.flushBuffer();
        }
        catch (Exception e) {
            // Any failure in the lookup, headers or copy is logged and answered with a message
            // page naming the brand's network.
            Log.err("Spinmail Servlet",e);
            writeMessagePage(response, "Problems retrieving resource through " +
                             Brand.getName() + " network: " + e.getMessage());
        }
    }

    /**
     * Write a tidy message page explaining an error.
     *
     * @param response Servlet response to which this message should be written back.
     * @param message The message that should be included with this message.
     */
    private void writeMessagePage(HttpServletResponse response, String message) {
        try {
            // The message is HTML-encoded and appears twice, in the title and in the body, and a
            // null or empty message writes nothing into the message div. An IOException is only
            // logged, so the caller gets neither a page nor an exception.
            PrintWriter writer = response.getWriter();
            response.setContentType(CONTENT_HTML);
            response.setStatus(HttpServletResponse.SC_OK);
            writer.println("<html>");
            writer.println("<head>");
            writer.println("<TITLE>" + Brand.getName() + " - ERROR: " + HTMLUtils.encode(message) + "</TITLE>");
            writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
            writer.println("<link href=\"http://static.example/spinmail/" + Brand.getName() +
                           "/thinClient.css\" rel=\"stylesheet\" type=\"text/css\">");
            writer.println("<script language=\"JavaScript\" type=\"text/javascript\" src=\"http://static.example/spinmail/thinclientupload.js\"></script>");
            writer.println("</head>");
            writer.println("<body bgcolor=\"#F8F8F8\" text=\"#333333\" leftmargin=\"0\">");
            writer.println("<div id=\"container2\">");
            writer.println("<div id=\"mainTop\"></div>");
            writer.println("<div id=\"mainMid2\">");
            writer.println("<div id=\"progressText\"></div>");
            writer.println("<div id=\"progressMeter\"></div>");
            writer.println("<div id=\"messageText\">");
            if (message != null && message.length() > 0) {
                writer.println(HTMLUtils.encode(message));
            }
            writer.println("</div>");
            writer.println("</div>");
            writer.println("<div id=\"mainBot\"></div>");
            writer.println("</div>");
            writer.println("</body>");
            response.flushBuffer();
        }
        catch (IOException ie) {
            Log.err("SpinMail:writeMessagePage","Could not get response outputstream: " + ie.getMessage());
        }
    }
}
