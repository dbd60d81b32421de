/*
 * Uploads one file to a remote media service in three steps: a SOAP InitiateUpload request over
 * HTTP, an FTP transfer to the server and login named in the reply, and a SOAP UpdateRequestStatus
 * request that marks the request finished. publishChannelFile and publishSystemFile fill the
 * inherited upload fields, either from a channel file or from a local path plus the details form,
 * and then both call uploadFile. Parsing the reply stores the request id and FTP login in fields
 * that the later steps read, so the steps must run in that order. FTP progress reaches
 * postProgress through update, and each outcome ends in postComplete or postError with
 * resultMessage set.
 */
package services.crossweb.publisher;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Account;
import com.outhink.spin.api.coreapi.Person;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.xerces.parsers.DOMParser;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import services.crossweb.Crossweb;
import services.crossweb.util.MYXFileInformationForm;
import services.spinTo.ChannelFile;

public class MYXPublisher extends BasePublisher implements Observer 
{
	static String destinationLocation = Crossweb.getProperty("publish.files.myx.url");
	
	MYXFileInformationForm fileInfo;
	String copyrightHolder;
	String copyrightYear;
	/**
	 * Filled by parseInitiateReply only when the reply status is ok. The FTP step uses the three
	 * ftp fields, and buildUpdateRequestStatus sends the request id.
	 */
	String requestid;
	String ftpusername;
	String ftppassword;
	String ftpurl;
	/**
	 * Service address shared by all instances. The first constructor that finds it null builds it
	 * from the publish.myx.service.url property; a failure is logged and leaves it null.
	 */
	static URL location;
	
	public MYXPublisher (Composite parent)
	{
		// Stays hidden until displayDetailsForm(true) is called.
		fileInfo = new MYXFileInformationForm (parent, "Required Information");
		fileInfo.getForm().setVisible (false);
		
		try
		{
			if (location == null)
				location = new URL (Crossweb.getProperty ("publish.myx.service.url"));
		}
		catch (Throwable t)
		{
			Log.err("MYXPublisher:init", t);
		}
	}

	public void publishChannelFile (ChannelFile file)
	{
		//Publish a file from a channel.
		System.out.println ("Attempting transfer: " + file.getDisplayName());
		
		this.id = file.getID();
		this.filename = file.getFileName();
		this.accountid = Person.getCurrentPerson().getID();
		this.title = file.getDisplayName();
		this.description = file.getDescription();
		this.tags = file.getTags();
		this.license = Integer.toString (file.getLicense());
		this.thumbnail = file.getThumbnailString();
		
		// Marks the source as a channel file and records its resource, space and size in the
		// inherited upload state.
		isSpinXpressFile = true;
		resourceid = file.getID();
		spaceid = file.getSpace().getID();
		filesize = file.getFileSizeInBytes();
		this.resource = file;
		// The stream is not read here; uploadFile hands it to the FTP transfer.
		this.fileInputStream = file.getInputStream();

		uploadFile();
	}

	public void publishSystemFile (String filename) throws FileNotFoundException
	{
		System.out.println ("Attempting transfer: " + fileInfo.getName());

		File file = new File (filename);
		
		this.id = filename;
		this.filename = file.getName();
		this.accountid = Person.getCurrentPerson().getID();
		// An empty name in the form falls back to the file's own name, so the path /tmp/clip.mov
		// gives the title clip.mov.
		this.title = fileInfo.getName().length() > 0 ? fileInfo.getName() : file.getName();
		this.description = fileInfo.getDescription();
		this.tags = fileInfo.getTags();
		this.license = Integer.toString (fileInfo.getLicense());
		this.thumbnail = null;
		
		isSpinXpressFile = false;
		copyrightHolder = fileInfo.getCopyrightHolder();
		copyrightYear = fileInfo.getCopyrightYear();
		// For a missing file the FileInputStream on the next line throws FileNotFoundException to
		// the caller, so no request is sent.
		this.filesize = file.length();
		this.fileInputStream = new FileInputStream (file);

		uploadFile();	
	}
	
	private void uploadFile()
	{
		try
		{
			// Each step runs only if the one before it succeeded: an HTTP 200 reply, an ok status,
			// an FTP login, a stored file and a 200 reply to the final status request.
			HTTPResponse resp = postMessage (buildInitiateUploadRequest());
			if (resp.getStatusCode()== HttpURLConnection.HTTP_OK)
			{
				// The reply is decoded with the platform default charset and collected one
				// character at a time.
				InputStreamReader reader = new InputStreamReader (resp.getInputStream());
				int letter;
				StringBuffer buffer = new StringBuffer();
				
				//Build the server response.
				while ((letter = reader.read()) != -1)
					buffer.append ((char)letter);
				
				//The return from initiate upload is returned as a message so this just returns if
				//the ftp service is available to accept the upload.
				String status = this.parseInitiateReply (buffer.toString());

				// parseInitiateReply has just filled ftpurl, ftpusername and ftppassword on an ok
				// status, so the FtpUpload below must be built after it.
				if (status.equalsIgnoreCase ("ok"))
				{
					//Next thing is to upload to the given ftp address.
					FtpUpload ftp = new FtpUpload (ftpurl, ftpusername, ftppassword);
					// Registering before connect lets update pass every progress notification on
					// to postProgress.
					ftp.addObserver (this);
					ftp.connect();
					
					//If we can login to the account, lets upload the file.
					if (ftp.login())
					{
						ArrayList files = new ArrayList();
						// A single TransferFile carries the stored file name, the open stream and
						// the byte count.
						files.add (new TransferFile (filename, this.fileInputStream, filesize));
						// Only after a successful store is the request reported as Finished, using
						// the requestid taken from the initiate reply.
						if (ftp.storeFiles (files))
						{
							//Finalize the upload.
							resp = postMessage (this.buildUpdateRequestStatus (true));
							
							if (resp.getStatusCode() == HttpURLConnection.HTTP_OK)
							{
								System.out.println ("Upload Complete....");
								this.resultMessage = "File upload Successfull.";
								super.postComplete();								
							}
							else
							{
								System.out.println ("Problems finalizing transfer.");
								this.resultMessage = "Problems finalizing transfer.";
								super.postError();								
							}
						}
						else
						{
							System.out.println ("Problems storing files on ftp server.");
							this.resultMessage = "Problems storing files on ftp server.";
							super.postError();							
						}
					}
					else
					{
						System.out.println ("Problems logging into ftp server");
						this.resultMessage = "Problems logging into ftp server.";
						super.postError();
					}
				}
				else
				{
					//Initate to upload failed for some reason.
					System.out.println ("Problems Initiating upload: " + status);	
					this.resultMessage = "Problems Initiating upload: " + status;
					super.postError();
				}
			}
			else
			{
				// A non-200 answer to the initiate request reports its status code in
				// resultMessage.
				System.out.println("Post Publish Link Response: " + resp.getStatusCode());
				System.out.println("Result: " + resp.getReasonLine());
				this.resultMessage = "Problems communicating with MYX services: " + resp.getStatusCode();				
				super.postError();
			}
			
		}
		catch (Throwable t1)
		{
			// An exception from any step, including a parse error in the reply, ends here and uses
			// its message as the result.
			t1.printStackTrace();
			resultMessage = t1.getMessage();
			super.postError();
		}	
	}
 	
	private HTTPResponse postMessage (String message) throws IOException, ModuleException
	{
		System.out.println ("Connecting to: " + location.getPath());
		// A new connection is opened for every message, to the host of the shared location.
		HTTPConnection request = new HTTPConnection (location);
		
		System.out.println ("Attempting POST");
		// Content-Length counts bytes in the platform default charset, not characters: under
		// UTF-8, the single character é adds 2.
		this.totalLength = message.getBytes().length;
		System.out.println ("Set Content Length: " + title + " - " + totalLength);
		
		System.out.println("Posting to: /MyxUSAUploadAPI/MyxService.asmx");
		return request.Post("/MyxUSAUploadAPI/MyxService.asmx", message.toString(), 
												new NVPair[]{
							                                    new NVPair("Content-Length", 
							                                                  Long.toString (totalLength))
															});
	}

	//Escapes a value for use as XML element text.
	private static String escapeXml (Object value)
	{
		// Ampersands are replaced first so entities made by the later replacements are not escaped
		// again: "a<b & c" becomes "a&lt;b &amp; c". String.valueOf turns a null into the text
		// null.
		String text = String.valueOf (value);
		return text.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;")
				.replace ("\"", "&quot;").replace ("'", "&apos;");
	}

	private String buildInitiateUploadRequest()
	{
		StringBuffer buffer = new StringBuffer();
		// Builds a SOAP 1.2 envelope by string concatenation; every text value except the license
		// values and the size goes through escapeXml.
		buffer.append ("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buffer.append ("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
		buffer.append ("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
		buffer.append ("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		buffer.append ("<soap12:Body><InitiateUpload xmlns=\"http://myx.tv/\"><req>");
		buffer.append ("<UserName>" + escapeXml (Person.getCurrentPerson().getEmail()) + "</UserName>");
		buffer.append ("<Password>" + escapeXml (Account.getInstance().getPassword()) + "</Password>");
		buffer.append ("<CopyrightHolder>" + escapeXml (this.copyrightHolder) + "</CopyrightHolder>");
		buffer.append ("<CopyrightYear>" + escapeXml (this.copyrightYear) + "</CopyrightYear>");
		buffer.append ("<TitleOfWork>" + escapeXml (this.title) + "</TitleOfWork>");
		buffer.append ("<Description>" + escapeXml (this.description) + "</Description>");
		buffer.append ("<Keywords>" + escapeXml (this.tags) + "</Keywords>");
		// The license values are not escaped because they come from fixed strings and booleans.
		buffer.append ("<LicenseClass>" + this.getLicenseClass() + "</LicenseClass>");
		buffer.append ("<AllowCommercialUseOfWork>" + this.allowCommercialUse() + "</AllowCommercialUseOfWork>");
		buffer.append ("<AllowModificationsOfWork>" + this.allowModifications() + "</AllowModificationsOfWork>");
		buffer.append ("<LicenseJurisdiction>All</LicenseJurisdiction>");
		buffer.append ("<FileList><FileDetails>");
		buffer.append ("<Filename>" + escapeXml (filename) + "</Filename>");
		// The size in bytes, taken from the file or channel file.
		buffer.append ("<FileSize>" + this.filesize +"</FileSize>");
		buffer.append ("</FileDetails></FileList>");
		buffer.append ("</req></InitiateUpload></soap12:Body></soap12:Envelope>");
		return buffer.toString();
	}
	
	private String buildUpdateRequestStatus (boolean finished)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append ("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		buffer.append ("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
		buffer.append ("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
		buffer.append ("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		buffer.append ("<soap12:Body>");
		buffer.append ("<UpdateRequestStatus xmlns=\"http://myx.tv/\">");
		buffer.append ("<statReq>");
		buffer.append ("<UserName>" + escapeXml (Person.getCurrentPerson().getEmail()) + "</UserName>");
		buffer.append ("<Password>" + escapeXml (Account.getInstance().getPassword()) + "</Password>");
		buffer.append ("<RequestId>" + escapeXml (requestid) + "</RequestId>");
		// true sends Finished and false sends Cancel; uploadFile only passes true.
		buffer.append ("<UpdateType>" + (finished ? "Finished" : "Cancel") + "</UpdateType>");
		buffer.append ("</statReq>");
		buffer.append ("</UpdateRequestStatus>");		
		buffer.append ("</soap12:Body></soap12:Envelope>");
		return buffer.toString();
	}
	
	private String parseInitiateReply (String message) throws IOException, SAXException
	{
		String returnValue = "No Reply";
		DOMParser parser = new DOMParser();
		// With this feature set, the parser rejects any reply that contains a DOCTYPE declaration.
		parser.setFeature ("http://apache.org/xml/features/disallow-doctype-decl", true);
		parser.parse (new InputSource (new ByteArrayInputStream (message.getBytes())));
		
		//The root element of the reply.
		Element payload = (Element) (parser.getDocument().getFirstChild());
		// Looks for Status anywhere below the root element, so the SOAP body nesting need not be
		// walked.
		String status = getNodeValue ("Status", payload);
		
		//Save off what we need to save off to continue.
		if (status != null && status.equalsIgnoreCase ("ok"))
		{
			// These values are kept for the FTP step and the final status request; nothing is
			// stored for any other status.
			requestid = getNodeValue ("RequestId", payload);
			ftpusername = getNodeValue ("FtpUserName", payload);
			ftppassword = getNodeValue ("FtpPassword", payload);
			ftpurl = getNodeValue ("FtpUrl", payload);			
		}
		
		return status;
	}

	public String getNodeValue (String name, Element parent)
	{
		// Returns the text of the first child of the first element with that tag anywhere below
		// parent: <Status>OK</Status> gives OK.
		return parent.getElementsByTagName(name).item(0).getFirstChild().getNodeValue();
	}
	
	
	public boolean detailsFormAvailable() 
	{
		// This publisher always offers the details form.
		return true;
	}
	
	public void displayDetailsForm (boolean displayForm)
	{
		fileInfo.getForm().setVisible(displayForm);		
	}
	
	public void dispose()
	{
		// Disposes only the details form.
		fileInfo.getForm().dispose();
	}

	public Composite getForm()
	{
		return fileInfo.getForm();
	}
	
	public void clearInformation()
	{
		fileInfo.clearInformation();
	}
	
	private String getLicenseClass()
	{
		try
		{
			// Maps license numbers 1 to 7 to fixed license URLs; a non-numeric license or any
			// other number falls through to the return at the end.
			switch (Integer.parseInt (this.license))
			{
				case 1: return "http://creativecommons.org/licenses/by/2.5/";
				case 2: return "http://creativecommons.org/licenses/by-nd/2.5/";
				case 3: return "http://creativecommons.org/licenses/by-nc/2.5/";
				case 4: return "http://creativecommons.org/licenses/by-nc-nd/2.5/";
				case 5: return "http://creativecommons.org/licenses/by-nc-sa/2.5/";
				case 6: return "http://creativecommons.org/licenses/by-sa/2.5/";
				case 7: return "http://creativecommons.org/licenses/publicdomain/";		
			}
		}
		catch (Exception e)
		{}
		
		return "http://www.copyright.gov/";
	}
	
	private boolean allowCommercialUse()
	{
		// Licenses 1, 2, 6 and 7 allow commercial use, so license "5" gives false.
		int value = Integer.parseInt (this.license);
		return (value == 1 || value == 2 || 
				value == 6 || value == 7 ? true : false);
	}
	
	private boolean allowModifications()
	{
		int value = Integer.parseInt (this.license);
		// Only licenses 2 and 4 forbid modifications, so license "3" gives true.
		return (value == 2 || value == 4 ? false : true);
	}

	public void update (Observable obj, Object value)
	{
		// Notifications from any other kind of observable are ignored.
		if (obj instanceof FtpUpload)
		{
			FtpUpload upload = (FtpUpload)obj;
			// Reports bytes sent so far against the total for the transfer.
			this.postProgress (upload.getTotalFileBytesTransfered(), upload.getTotalFileBytes());
		}		
	}
	
	public boolean displayProgress()
	{
		return true;
	}
}
