/*
 * Runs and shows the upload of a contribution as one page of a JFace wizard. Entering the page
 * builds or resets its progress widgets and starts a daemon thread. Depending on the provider id,
 * that thread may first create a remote location over HTTP. It then uploads metadata and files
 * over FTP, checks the contribution in, writes publish metadata back onto resources and posts the
 * published link to a web endpoint. The thread changes widgets only through asyncExec or syncExec
 * runnables, and FTP progress arrives in update() through the Observer interface. The complete and
 * allowBackup flags, set from those runnables, decide whether the wizard may move on to the
 * results page or back to the login page.
 */
package services.crossweb.publisher;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.uploader.ContributionFile;
import com.outhink.uploader.ContributionIdentifier;
import com.outhink.uploader.Credentials;
import com.outhink.uploader.HttpUpload;
import com.outhink.uploader.QueryResult;
import com.outhink.uploader.UploadProvider;
import com.outhink.uploader.UploaderConnectionException;
import com.outhink.uploader.UploaderLoginException;

import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

import services.crossweb.Crossweb;

public class TransferProgressPage extends WizardPage implements Observer 
{
	
	/**
	 * Shared by every instance to stamp status lines on a 12-hour clock with AM/PM; every call to
	 * updateStatus is made from a runnable on the display thread.
	 */
	private static final SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss a");
	Contribution contribution;
	Composite panel;
	Composite totalProgress;
	Composite totalProgressLabel;
	Label tpLabel;
	ProgressBar tpProgress;
	Label beginProgressLabel;
	Label endProgressLabel;
	Composite fileProgress;
	Label fpLabel;
	ProgressBar fpProgress;
	Composite retry;
	/**
	 * Set only after a successful location creation, so a retry through onEnter skips creating it
	 * again and reuses urlParts.
	 */
	boolean locationCreated = false;
	/**
	 * Pieces of the location message split on "/"; element 0 is handed to the FTP upload as its
	 * host.
	 */
	String[] urlParts;
	/**
	 * Empty until the first progress callback, so no "Finished Uploading" line is written before
	 * any file has started.
	 */
	String currentFile = "";
	
	/**
	 * samples and average hold a running mean of remaining-seconds estimates; startTime is taken
	 * from the first progress callback.
	 */
	long samples = 0;
	long average = 0;
	long startTime = 0;
	Composite statusPanel;
	Text status;
	
	/**
	 * allowBackup lets getPreviousPage return the login page; complete lets getNextPage return the
	 * results page.
	 */
	boolean allowBackup = false;
	boolean complete = false;
	
	UploadProvider provider;
	Properties textProperties; 
	
	/**
	 * "Unknown" at the start of each upload, replaced by the published link URL once a recognised
	 * provider finishes.
	 */
	public String resultMessage;
	

	
	/**
	 * The page is registered under the name "transfer"; the title and description come from
	 * textProperties keys.
	 */
	protected TransferProgressPage(UploadProvider provider, Properties textProperties, Contribution contribution)
	{
		super("transfer");
		setTitle(textProperties.getProperty("transfer.title"));
		setDescription(textProperties.getProperty("transfer.description"));
		this.provider = provider;
		this.contribution = contribution;
		this.textProperties = textProperties;
	}

	/**
	 * Only an empty one-column panel is made here; the progress widgets are built on the first
	 * onEnter.
	 */
	public void createControl(Composite parent)
	{
		panel = new Composite(parent,SWT.NONE);
		panel.setLayout(new GridLayout(1,false));
		setControl(panel);
	}

	
	/**
	 * Called when the page is entered and again by the RETRY button; each call starts a new upload
	 * thread.
	 */
	void onEnter()
	{
		
		allowBackup = false;

		// Removes the error row and RETRY button left by a failed attempt.
		if (retry != null) retry.dispose();
		
		// The widgets already exist from an earlier entry, so they are reset instead of rebuilt;
		// any Throwable while resetting is swallowed so the upload still starts.
		if (totalProgress != null) 
		{
			try
			{
				beginProgressLabel.setText("Total Progress - ");
				endProgressLabel.setText("");
				tpLabel.setText("");
				tpProgress.setSelection(0);
				fpLabel.setText("File Progress: ");
				fpProgress.setSelection(0);
				status.setText("");
			}
			catch(Throwable nullError)
			{
				
			}
		}
		else
		{

			// Total progress is a three-label row over a 0–100 bar, e.g. "Total Progress - Time
			// Remaining: " + "42" + " seconds.".
			totalProgress = new Composite(panel,SWT.NONE);
			FillLayout fillLayout = new FillLayout();
			fillLayout.type = SWT.VERTICAL;
			totalProgress.setLayout(fillLayout);
			GridData totalGridData = new GridData(GridData.FILL_HORIZONTAL);
			totalGridData.grabExcessHorizontalSpace = true;
			totalProgress.setLayoutData(totalGridData);
			
			totalProgressLabel = new Composite(totalProgress,SWT.NONE);
			GridLayout layout = new GridLayout(3,false);
			layout.marginWidth = 0;
			totalProgressLabel.setLayout(layout);
			
			beginProgressLabel = new Label(totalProgressLabel,SWT.LEFT);
			beginProgressLabel.setText("Total Progress - ");
			GridData labelBeginGridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING|GridData.HORIZONTAL_ALIGN_BEGINNING);
			labelBeginGridData.horizontalIndent = 0;
			beginProgressLabel.setLayoutData(labelBeginGridData);
			
			tpLabel = new Label(totalProgressLabel,SWT.LEFT);
			tpLabel.setText("");
			
			endProgressLabel = new Label(totalProgressLabel,SWT.LEFT);
			endProgressLabel.setText("");
	
			tpProgress = new ProgressBar(totalProgress,SWT.NONE);
			tpProgress.setSelection(0);
			tpProgress.setMinimum(0);
			tpProgress.setMaximum(100);
	
			// File progress is a label naming the current file over its own 0–100 bar.
			fileProgress = new Composite(panel,SWT.NONE);
			FillLayout fillLayout2 = new FillLayout();
			fillLayout2.type = SWT.VERTICAL;
			fileProgress.setLayout(fillLayout2);
			GridData fileGridData = new GridData(GridData.FILL_HORIZONTAL);
			fileGridData.grabExcessHorizontalSpace = true;
			fileProgress.setLayoutData(fileGridData);
			
			fpLabel = new Label(fileProgress,SWT.NONE);
			fpLabel.setText("File Progress: ");
			fpProgress = new ProgressBar(fileProgress,SWT.NONE);		
			fpProgress.setSelection(0);
			fpProgress.setMinimum(0);
			fpProgress.setMaximum(100);
	
			
			// Read-only scrolling log that updateStatus appends to; it takes the remaining space.
			Label statusLabel = new Label(panel,SWT.NONE);
			statusLabel.setText("Status:");
			status = new Text(panel, SWT.MULTI|SWT.V_SCROLL|SWT.BORDER|SWT.READ_ONLY);
			status.setBackground(this.getControl().getDisplay().getSystemColor(SWT.COLOR_WHITE));
			GridData statusGridData = new GridData(GridData.FILL_BOTH);
			statusGridData.grabExcessHorizontalSpace = true;
			statusGridData.grabExcessHorizontalSpace = true;
			status.setLayoutData(statusGridData);
	
		}
		
		// The panel, its parent and the shell are laid out again so newly created widgets appear.
		panel.layout();
		panel.getParent().layout();
		panel.getShell().layout();
	
		// Returns at once; the upload work runs on its own thread.
		processUploads();
		
	}


	private void processUploads()
	{
		resultMessage = "Unknown";
		// Daemon thread, so an unfinished upload does not keep the JVM alive after the wizard
		// closes.
		Thread uploadThread = new Thread()
		{
			public void run()
			{
				
				try
				{
					((PublishWizard)getWizard()).setBadUserInformation(false);
					
					final ContributionIdentifier identifier = contribution.getContributionIdentifier();
					Credentials credentials = contribution.credentials;
				
					// the location needs to be created only for ourmedia
					if (!locationCreated && provider.getId().equalsIgnoreCase("ourmedia"))
					{
						// Status changes are queued with asyncExec so the upload thread does not
						// wait for the display.
						getControl().getDisplay().asyncExec(new Runnable()
						{
							public void run()
							{
								beginProgressLabel.setText("Total Progress - Creating Location for uploading...");
								updateStatus("Creating Location for uploading...");
							}
						});
						
						// create the location
						final QueryResult result = HttpUpload.createArchiveLocation(provider, identifier, credentials);
						getControl().getDisplay().asyncExec(new Runnable()
						{
							public void run()
							{
								if (result.isSuccess())
									updateStatus("Archive Location Created: "+result.getMessage());
								else
									updateStatus("Archive Location Creation Failed: "+result.getMessage());
							}
						});

						// A failed creation ends the attempt here and is handled by the catch
						// blocks below, leaving locationCreated false so a retry tries again.
						if (!result.isSuccess())
							throw new UploaderConnectionException(result.getMessage());

						// set the parts now
						urlParts = result.getMessage().split("/");
						// Marks the location as created so a later retry does not create it again.
						locationCreated = true;
					}					

					// blip uploads go to the provider's ftp host
					if (provider.getId().equalsIgnoreCase("blip"))
						urlParts = new String[] {provider.getFtpHost()};
					
					// connect, login and upload the files
					final com.outhink.uploader.FtpUpload upload = new com.outhink.uploader.FtpUpload(urlParts[0],identifier,credentials); 
					getControl().getDisplay().asyncExec(new Runnable()
					{
						public void run()
						{
							beginProgressLabel.setText("Total Progress - Connecting to server.");
							updateStatus("Connecting to server.");
						}
					});
					// Order matters: connect, login, store files, logout, then check in over HTTP;
					// an UploaderLoginException from any step goes to the first catch block.
					upload.connect();
					getControl().getDisplay().asyncExec(new Runnable()
					{
						public void run()
						{
							beginProgressLabel.setText("Total Progress - Logging into server.");
							updateStatus("Logging into server.");
						}
					});
					upload.login();
					getControl().getDisplay().asyncExec(new Runnable()
					{
						public void run()
						{
							beginProgressLabel.setText("Total Progress - Time Remaining: ");
							// "???" stands in the seconds label until update() computes its first
							// estimate.
							tpLabel.setText("???");
							endProgressLabel.setText(" seconds.");
							totalProgressLabel.pack();
							updateStatus("Uploading Files...");
						}
					});
					
					// The page must be an observer before storeFiles starts, or no progress
					// callbacks reach update().
					upload.addObserver(TransferProgressPage.this);
					
					// Sends the metadata XML, the files XML and the file list from the
					// contribution.
					upload.storeFiles(contribution.getMetadata().createMetadataXML(contribution.getMediaType()),
							contribution.getMetafile().createFilesXML(),contribution.getMetafile().getFiles(), identifier);
					
					
					
					getControl().getDisplay().asyncExec(new Runnable()
					{
						public void run()
						{
							// update() writes "Finished Uploading" only when the file name
							// changes, so the last file's line is written here.
							updateStatus("Finished Uploading: "+currentFile);
							updateStatus("Logging out of server.");
						}
					});
					upload.logout(); // The logout should close the ftp streams
					
					getControl().getDisplay().asyncExec(new Runnable()
					{
						public void run()
						{
							beginProgressLabel.setText("Total Progress - Checking in files...");
							tpLabel.setText("");
							endProgressLabel.setText("");
							totalProgressLabel.pack();
							updateStatus("Checking in files...");
						}
					});
					
					//checkin the files
					final QueryResult checkinResult = HttpUpload.checkinContribution(provider, identifier, credentials);
					
					// syncExec so that complete is set and the buttons are refreshed before the
					// thread goes on; the metadata and link steps below test complete.
					getControl().getDisplay().syncExec(new Runnable()
					{
						public void run()
						{
							beginProgressLabel.setText("Total Progress - Completed Upload: "+checkinResult.getMessage());
							totalProgressLabel.pack();
							totalProgressLabel.layout();
							updateStatus("Completed Upload: "+checkinResult.getMessage());
							if (provider.getId().equalsIgnoreCase("ourmedia"))
								updateStatus("http://www.ourmedia.org/ia/details/"+identifier);
							else if (provider.getId().equalsIgnoreCase("blip"))
							{
								// For this provider the result URL comes from the check-in reply
								// and is stored on the contribution.
								contribution.setResultUrl(checkinResult.getUrl());
								updateStatus(checkinResult.getUrl());
							}
							complete = true;
							getWizard().getContainer().updateButtons();
							

						}
					});
					
					
						
					// if we have gotten here it means everything went fine
					// so let's add meta-data to the resources [ that were published ]
					if (contribution.isSpinXpressContribution())
					{
						// Each published resource gets path and identifier entries built from the
						// contribution identifier; in the other branch only the check-in URL is
						// written.
						if (complete && provider.getId().equalsIgnoreCase("ourmedia"))
						{
							Resource files [] = contribution.getFiles();
							for (int i = 0; i < files.length; i++)
							{
								MetaDataWriter writer = new MetaDataWriter();
								
								writer.put("publish.ourmedia.path","http://www.ourmedia.org/ia/details/"+identifier);
								writer.put("publish.ourmedia.identifier",identifier.toString());
								writer.put("publish.archive.path","http://www.archive.org/details/"+identifier);
								writer.put("publish.archive.identifier",identifier.toString());
								files[i].getResource().modifyMetaData(writer);
							}
						}
						else if (complete && provider.getId().equalsIgnoreCase("blip"))
						{
							Resource files[] = contribution.getFiles();
							for (int i = 0; i < files.length; i++)
							{
								MetaDataWriter writer = new MetaDataWriter();
								writer.put("publish.blip.path",checkinResult.getUrl());
								System.out.println("BlipURLResult: "+checkinResult.getUrl());
								files[i].getResource().modifyMetaData(writer);
							}
							
						}
					}
					
					// if we are publishing, we need to record in the user's web folio
					if (complete && provider.getId().equalsIgnoreCase("ourmedia"))
					{
						// One link post per resource; resultMessage gets the same URL each time,
						// and postPublishedURL can block waiting for the user's retry answer.
						Resource files [] = contribution.getFiles();
						for (int i = 0; i < files.length; i++)
						{
							ContributionFile file = contribution.getFileFromResource(files[i]);
							resultMessage = "http://www.ourmedia.org/ia/details/"+identifier;
							postPublishedURL(file.getFilename(),files[i],"http://www.archive.org/download/"+identifier+"/"+file.getFilename(),"http://www.ourmedia.org/ia/details/"+identifier);
						}
					}
					else if (complete && provider.getId().equalsIgnoreCase("blip"))
					{
						Resource files [] = contribution.getFiles();
						for (int i = 0; i < files.length; i++)
						{
							ContributionFile file = contribution.getFileFromResource(files[i]);
							resultMessage = checkinResult.getUrl();
							postPublishedURL(file.getFilename(),files[i],"",checkinResult.getUrl());
						}
						
					}
					
				}
				catch(final UploaderLoginException loginException)
				{
					// A login failure enables Back to the login page, flags bad user information
					// and refreshes the buttons so the change shows.
					getControl().getDisplay().asyncExec(new Runnable()
					{
						public void run()
						{
							updateStatus("ERROR: "+loginException.getMessage());
							beginProgressLabel.setText("Total Progress - ERROR: "+loginException.getMessage());
							tpLabel.setText("");
							endProgressLabel.setText("");
							allowBackup = true;
							((PublishWizard)getWizard()).setBadUserInformation(true);
							getWizard().getContainer().updateButtons();
						}
					});
					Log.err("TransferProgressPage:processUploads",loginException);
				}
				catch(final Exception e)
				{
					getControl().getDisplay().asyncExec(new Runnable()
					{
						public void run()
						{
							// A message starting with "no such user" is handled like a login
							// failure; any other error shows a retry row instead.
							if (e.getMessage() != null && e.getMessage().startsWith("no such user"))
							{
								updateStatus("ERROR: "+e.getMessage());
								beginProgressLabel.setText("Total Progress - ERROR: "+e.getMessage());
								tpLabel.setText("");
								endProgressLabel.setText("");
								allowBackup = true;
								((PublishWizard)getWizard()).setBadUserInformation(true);
								getWizard().getContainer().updateButtons();
							}
							else
							{
								updateStatus("ERROR: "+e.getMessage());
								beginProgressLabel.setText("Total Progress - ERROR: "+e.getMessage());
								tpLabel.setText("");
								endProgressLabel.setText("");
								
								// Kept in a field so the next onEnter can dispose it.
								retry = new Composite(panel,SWT.NONE);
								retry.setLayout(new RowLayout());
								
								Link link = new Link(retry,SWT.NONE);
								link.setText("Please check connection or firewall and try again ( <a href=\"http://www.publisher-help.example/help/firewall/\">HOW-TO</a> ).");
								link.addListener(SWT.Selection,new Listener()
								{
									public void handleEvent(Event event)
									{
										System.out.println("Selection: "+event.text);
										// event.text is the link's href, opened with the system's
										// default handler.
										Program.launch(event.text);
									}
									
								});
																
								Button button = new Button(retry,SWT.BORDER);
								button.setText("RETRY");
								button.addSelectionListener(new SelectionAdapter()
								{
									public void widgetSelected(SelectionEvent se)
									{
										// Reruns onEnter on the display thread, resetting the
										// widgets and starting a fresh thread; a location already
										// created is reused.
										onEnter();
									}
								});
								panel.layout();
							}
						}
					});
					Log.err("TransferProgressPage:processUploads",e);
				}
			}
		};
		uploadThread.setDaemon(true);
		uploadThread.setName("Ourmedia Publisher Uploader");
		uploadThread.start();
	}
	
	/**
	 * POSTs form-encoded fields to the URL from the "publish.links.post.url" property and loops
	 * until the reply is HTTP 200 or the user declines to retry. It runs on the upload thread.
	 */
	void postPublishedURL(String fileName, Resource spinXpressResource, String mediaUrl, String linkUrl)
	{
		System.out.println("About to post published links: ");
		System.out.println("MediaURL: "+mediaUrl);
		System.out.println("LinkURL: "+linkUrl);
		
		while(true)
		{
			// now we will make the request
			try
			{
				// setup the basic stuff
				HttpURLConnection connection = (HttpURLConnection)new URL(Crossweb.getProperty("publish.links.post.url")).openConnection();
				connection.setRequestMethod("POST");
				
				// build the payload
				StringBuffer payload = new StringBuffer();
				// Pairs are joined with "&" and the last has none; e.g. file name "a b.mp3" gives
				// "filename=a+b.mp3&".
				payload = payload.append(buildParameter("filename",fileName)+"&");
				payload = payload.append(buildParameter("accountid",Person.getCurrentPerson().getID())+"&");
				payload = payload.append(buildParameter("title",(String)contribution.metadata.getValue("title"))+"&");
				payload = payload.append(buildParameter("description",(String)contribution.metadata.getValue("description"))+"&");
				payload = payload.append(buildParameter("license",(String)contribution.metadata.getValue("licenseurl"))+"&");
				payload = payload.append(buildParameter("source",provider.getId())+"&");
				payload = payload.append(buildParameter("mediaURL",mediaUrl)+"&");
				payload = payload.append(buildParameter("linkURL",linkUrl)+"&");
				// Contributions that are not SpinXpress send empty spaceid and resourceid, so the
				// same fields are always present.
				if (contribution.isSpinXpressContribution())
				{
					payload = payload.append(buildParameter("spaceid",spinXpressResource.getResource().getSpace().getID())+"&");
					payload = payload.append(buildParameter("resourceid",spinXpressResource.getResource().getID()));
				}
				else
				{
					payload = payload.append(buildParameter("spaceid","")+"&");
					payload = payload.append(buildParameter("resourceid",""));
				}
				
				// send the request
				connection.setDoOutput(true);
				// setDoOutput must come before getOutputStream; the encoded payload is plain
				// ASCII, so the writer's default charset does not alter it.
				OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
				writer.write(payload.toString());
				writer.flush();
				writer.close();

				// check the response
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
				{
					// The only way out of the loop without asking the user.
					System.out.println("Post published link seems to have worked!");
					return;
				}
				else
				{
					System.out.println("Post Publish Link Response: "+connection.getResponseCode());
					System.out.println("Result: "+connection.getResponseMessage());
				}
			}
			catch(Throwable t)
			{
				// Any failure, like a non-200 reply, falls through to the retry question.
				t.printStackTrace();
				// ignore but just print trace but ask to try again since all was not well
			}
			
			// The question is asked on the display thread, since this runs on the upload thread.
			final boolean again[] = new boolean[1];
			// syncExec so the answer is known before the loop decides; the one-element array
			// carries it out of the runnable. A disposed page counts as "no".
			getControl().getDisplay().syncExec(new Runnable()
			{
				public void run()
				{
					again[0] = !getControl().isDisposed() && MessageDialog.openQuestion(getControl().getShell(),"Problems posting published link",
							"There were problems posting your published link to your profile.\r\nTry Again?");
				}
			});
			if (!again[0])
				return;
		}
	}
	
	/**
	 * Returns key=value with the value URL-encoded as UTF-8, e.g. ("title","A&B") gives
	 * "title=A%26B". On any failure, such as a null value, it returns "" so that pair is left out.
	 */
	String buildParameter(String key, String value)
	{
		try
		{
			return key+"="+URLEncoder.encode(value,"UTF-8");
		}
		catch(Throwable t)
		{
			// ignore
		}
		return "";
	}
	
	/**
	 * Called on the thread that notifies from the FTP upload; the rate and remaining-time numbers
	 * are computed there, and the widgets are changed only in the queued runnable.
	 */
	public void update(Observable observed, Object obj) 
	{
		// Notifications from any other Observable are ignored.
		if (observed instanceof com.outhink.uploader.FtpUpload)
		{
			final com.outhink.uploader.FtpUpload ftp = (com.outhink.uploader.FtpUpload)observed;
			
			if (startTime == 0)
				startTime = System.currentTimeMillis();

			// Whole seconds since the first callback, e.g. 1,999 ms gives 1; zero is replaced by 1
			// below, so 3,000,000 bytes after 6 s gives 500,000 bytes per second.
			long elapsedSeconds = (long)((System.currentTimeMillis() - startTime) / 1000.00f);  
			final BigDecimal bytesPerSecond = new BigDecimal((float)ftp.getTotalBytesTransfered()/(elapsedSeconds <= 0 ? 1: elapsedSeconds));
			
			getControl().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{

					// if current file has changed we need to update status
					if (!currentFile.equalsIgnoreCase(ftp.getCurrentFile()))
					{
						if (currentFile.length() > 0)
							updateStatus("Finished Uploading: "+currentFile);
						currentFile = ftp.getCurrentFile();
						updateStatus("Start Uploading "+currentFile);
						fpLabel.setText("File Progress: "+currentFile);
					}
						
					// File percent, e.g. 250 of 1,000 bytes gives 25.
					int currentProgress = (int)(((float)ftp.getTotalFileBytesTransfered()/(float)ftp.getTotalFileBytes()) * 100);
					fpProgress.setSelection(currentProgress);
					
					// running average of the estimated seconds remaining
					long remaining = (long)((ftp.getTotalBytes()-ftp.getTotalBytesTransfered())/bytesPerSecond.floatValue());
					// Running mean: an average of 40 over 3 samples and a new estimate of 20
					// (2,000,000 bytes left at 500,000 bytes per second is 4 s) gives (40*3+20)/4
					// = 35.
					average = (long)((average*samples+remaining)/(float)(samples+1)); samples++;
					tpLabel.setText(String.valueOf(average));
					totalProgressLabel.pack();

					// Total percent over all files, computed the same way as the file percent.
					currentProgress = (int)(((float)ftp.getTotalBytesTransfered()/(float)ftp.getTotalBytes()) * 100);
					tpProgress.setSelection(currentProgress);
				}								
			});
					
		}
		
	}
	
	/**
	 * Must run on the display thread; writes lines like "02:15:07 PM - Logging into server.".
	 */
	final void updateStatus(String message)
	{
		status.append(format.format(new Date())+" - "+message+"\r\n");
		totalProgressLabel.layout();
	}
	
	/**
	 * JFace also calls getNextPage from canFlipToNextPage while refreshing buttons, so after
	 * completion ResultsPage.onEnter can run more than once.
	 */
	public IWizardPage getNextPage() 
	{
		if (complete) 
		{
			ResultsPage page = (ResultsPage)getWizard().getPage("results");
			page.onEnter();
			return page;
		}
		return null;
	}
	

	/**
	 * Returning null disables Back unless a login failure set allowBackup.
	 */
	public IWizardPage getPreviousPage() 
	{
		if (allowBackup) return getWizard().getPage("login");
		return null;
	}

}
