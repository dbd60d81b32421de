/*
 * Shows a discussion page in an embedded browser above a compose form, and posts new messages to a
 * configured endpoint. The vertical sash gives the browser stack 80% of the height and the form
 * 20%. display() puts a loading placeholder on top of the stack and starts loading the URL; the
 * browser's changed event then brings the browser to the top. While stillOnPage is set,
 * navigations outside baseURL are cancelled and either routed to a MainWindow panel, opened
 * externally as web links, or dropped. postMessage sends the form fields with the channel set by
 * display() and reloads the page on success.
 */
package services.crossweb;

import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;
import HTTPClient.URI;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Account;
import com.outhink.spin.api.coreapi.Person;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import services.spinTo.Channel;

public class DiscussionContentPanel
{
	Channel channel;
	Composite loading;
	
	/**
	 * Gates both location handlers; display() sets it and hide() clears it, so navigation is only
	 * intercepted while the panel is showing a page.
	 */
	boolean stillOnPage=false;

	/**
	 * Switches browserStack between the loading composite and the browser; until display() runs,
	 * topControl is null and the stack shows nothing.
	 */
	StackLayout browserLayout;
	Composite browserStack;
	Composite form;
	Text subjectText;
	Text messageText;
	Button submit;
	Button cancel;
	Composite parent;
	SashForm sash;
	Browser browser;
	
	String currentURL;
	MainWindow window;
	
	/**
	 * Read once, when the class loads; any location that starts with this prefix is left to load
	 * normally in the embedded browser.
	 */
	public static String baseURL = Crossweb.getProperty("browser.base.url");
	
	public DiscussionContentPanel(Composite parent,MainWindow window)
	{
		parent.setLayout(new FillLayout());
		this.parent = parent;
		this.window = window;

		sash = new SashForm(this.parent,SWT.VERTICAL);
		sash.setLayout((new FillLayout()));
		
		browserStack = new Composite(sash,SWT.NONE);
		browserLayout = new StackLayout();
		browserStack.setLayout(browserLayout);
		
		form = new Composite(sash,SWT.NONE);
		form.setLayout(new FormLayout());
		
		Composite subjectLine = new Composite(form,SWT.NONE);
		subjectLine.setLayout(new FormLayout());
		FormData subjectLineData = new FormData();
		subjectLineData.top = new FormAttachment(0,5);
		subjectLineData.left = new FormAttachment(0,5);
		subjectLineData.right = new FormAttachment(100,-5);
		subjectLine.setLayoutData(subjectLineData);
		
		Label subjectLabel = new Label(subjectLine,SWT.NONE);
		subjectLabel.setText("Subject:");
		subjectLabel.setFont(new Font(subjectLabel.getDisplay(),"Arial",12,SWT.NORMAL));
		subjectLabel.setAlignment(SWT.RIGHT);
		FormData subjectLabelData = new FormData();
		// A single-argument FormAttachment is a percentage of 100, so the label's top sits at 1%
		// of the subject line's height.
		subjectLabelData.top = new FormAttachment(1);
		subjectLabelData.left = new FormAttachment(0);
		subjectLabel.setLayoutData(subjectLabelData);
		
		subjectText = new Text(subjectLine,SWT.BORDER);
		subjectText.setFont(new Font(subjectLabel.getDisplay(),"Arial",12,SWT.NORMAL));
		FormData subjectTextData = new FormData();
		subjectTextData.top = new FormAttachment(0);
		subjectTextData.left = new FormAttachment(subjectLabel,5);
		subjectTextData.right= new FormAttachment(100);
		subjectText.setLayoutData(subjectTextData);
		
		Composite messageLine = new Composite(form,SWT.NONE);
		messageLine.setLayout(new FormLayout());
		
		Label messageLabel = new Label(messageLine,SWT.NONE);
		messageLabel.setText("Message:");
		messageLabel.setFont(new Font(subjectLabel.getDisplay(),"Arial",12,SWT.NORMAL));
		messageLabel.setAlignment(SWT.RIGHT);
		FormData messageLabelData = new FormData();
		messageLabelData.top = new FormAttachment(1);
		messageLabelData.left = new FormAttachment(0);
		messageLabel.setLayoutData(messageLabelData);	
		
		messageText = new Text(messageLine,SWT.BORDER);
		messageText.setFont(new Font(subjectLabel.getDisplay(),"Arial",12,SWT.NORMAL));
		FormData messageTextData = new FormData();
		messageTextData.top = new FormAttachment(0);
		messageTextData.left = new FormAttachment(messageLabel,5);
		messageTextData.right= new FormAttachment(100);
		messageTextData.bottom = new FormAttachment(100);
		messageText.setLayoutData(messageTextData);
		
		Composite buttonBox = new Composite(form,SWT.NONE);
		buttonBox.setLayout(new FormLayout());
		FormData buttonBoxData = new FormData();
		buttonBoxData.left = new FormAttachment(0,5);
		buttonBoxData.right= new FormAttachment(100,-5);
		buttonBoxData.bottom= new FormAttachment(100,-5);
		buttonBox.setLayoutData(buttonBoxData);
		
		Button clearButton = new Button(buttonBox,SWT.NONE);
		clearButton.setFont(new Font(subjectLabel.getDisplay(),"Arial",12,SWT.NORMAL));
		clearButton.setText("Clear");
		FormData clearButtonData = new FormData();
		// Clear's right edge sits 5 pixels left of the centre and Submit's left edge 5 pixels
		// right of it, so the two buttons straddle the middle with a 10-pixel gap.
		clearButtonData.right = new FormAttachment(50,-5);
		clearButton.setLayoutData(clearButtonData);
		
		clearButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				subjectText.setText("");
				messageText.setText("");
			}
		});
		
		Button submitButton = new Button(buttonBox,SWT.NONE);
		submitButton.setFont(new Font(subjectLabel.getDisplay(),"Arial",12,SWT.NORMAL));
		submitButton.setText("Submit");
		FormData submitButtonData = new FormData();
		submitButtonData.left = new FormAttachment(50,5);
		submitButton.setLayoutData(submitButtonData);
		
		submitButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Only the message body must be non-empty; an empty subject is still posted.
				if(messageText.getText().length()>0)
				{
					postMessage();
				}
				else
				{
					MessageDialog.openError(parent.getShell(),"Discussion Message Problem","You have to type SOMETHING or I won't submit it!");
				}
			}
		});
		
		FormData mesageLineData = new FormData();
		mesageLineData.top= new FormAttachment(subjectLine,5);
		mesageLineData.left = new FormAttachment(0,5);
		mesageLineData.right= new FormAttachment(100,-5);
		// A control attachment on the bottom edge binds to the top of buttonBox, so the message
		// area stretches between the subject line and the buttons and grows with the form.
		mesageLineData.bottom= new FormAttachment(buttonBox,-5);
		messageLine.setLayoutData(mesageLineData);
		
		browser = new Browser(browserStack,SWT.NONE);
		browser.addLocationListener(new LocationAdapter()
		{
			public void changing(LocationEvent event)
			{
				try
				{
					// When the flag is false, every location change, including the placeholder
					// text that hide() loads, proceeds untouched.
					if(stillOnPage)
					{
						Log.dev("SubscriptionPreferencesPage","LocationChanging: " + event.location);

						if(!event.location.startsWith(baseURL))
						{
							//Check for javascript source
							if(event.location.startsWith("http://javascript.getmedia"))
							{
								event.doit=false;

								window.setMainPanel(MainWindow.CONTENT);
							}
							else if(event.location.startsWith("http://javascript.creategroup"))
							{
								event.doit=false;

								window.setMainPanel(MainWindow.CREATE_CHANNEL);
							}
							else if(event.location.startsWith("http://javascript.sharemedia"))
							{
								event.doit=false;
								// The menu's share selection is set before the switch to the SHARE
								// panel.
								window.menuPanel.setShareMediaSelection();
								
								window.setMainPanel(MainWindow.SHARE);
							}
							else if(event.location.startsWith("http://javascript.publishmedia"))
							{
								event.doit=false;

								window.setMainPanel(MainWindow.PUBLISH);
							}
							else if(event.location.startsWith("http://javascript.contacts"))
							{
								event.doit=false;

								window.setMainPanel(MainWindow.CONTACTS);
							}
							else
							{
								System.out.println("location: " + event.location);
								
								// Any other outside location is cancelled whatever its scheme;
								// only http and https ones are handed to the system's default
								// program, so a location such as "mailto:x" is cancelled and not
								// opened.
								event.doit=false;
								
								if(isWebLink(event.location))
								{
									Program.launch(event.location);
								}
							}
						}
					}
				}
				catch(Throwable t)
				{
					// Any Throwable is printed and swallowed, so a failed panel switch or launch
					// does not escape into the browser's event dispatch.
					t.printStackTrace();
				}
			}
			
			public void changed(LocationEvent event)
			{
				try
				{
					// The topControl check means the stack is relaid out only on the first change
					// after display(), not on every later navigation.
					if(stillOnPage && browserLayout.topControl!=browser)
					{
						browserLayout.topControl = browser;
						sash.layout(true,true);
						System.out.println("Browser Changed.....");
					}
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
			}
		});
		// SashForm expects one weight per direct child; here those children are browserStack and
		// form, created above.
		sash.setWeights(new int [] {80,20});
		
		loading = new Composite(browserStack,SWT.NONE);
		loading.setLayout(new FillLayout());
		new Label(loading,SWT.NONE).setText("Loading....");
		
	}	
	/**
	 * Stores the channel that postMessage sends, turns interception on, and shows the loading
	 * composite before setUrl so the placeholder stays up until the first changed event swaps in
	 * the browser.
	 */
	public void display(Channel channel,String currentURL)
	{
		this.channel = channel;
		this.stillOnPage=true;
		
		loading.setVisible(true);
		browserLayout.topControl=loading;
		sash.layout(true,true);
		
		this.currentURL = currentURL;
		Log.dev("SpaceBrowserContentPanel:display","URL: " + currentURL);
		
		browser.setUrl(currentURL);
	}
	
	private static boolean isWebLink(String location)
	{
		return location!=null && (location.regionMatches(true,0,"http://",0,7) || location.regionMatches(true,0,"https://",0,8));
	}
	
	public void hide()
	{
		// Cleared before setText, so the location handlers ignore the navigation caused by loading
		// the placeholder page.
		stillOnPage = false;
		browser.setText("<html><head><title>Loading....</title></head><body>Loading...</body></html>");
	}
	
	public void update()
	{
		browser.refresh();
	}
	
	/**
	 * Sends a form POST with four pairs: the channel ID set by display(), a session value that is
	 * the Base64 of the current person's ID and the account password joined by ':', and the
	 * subject and message text.
	 */
	public void postMessage()
	{
		try
		{
			URI uri = new URI(Crossweb.getProperty("channel.discussion.post.url"));
			
			HTTPConnection con = new HTTPConnection(uri);
			HTTPResponse response = con.Post(uri.getPathAndQuery(),new NVPair[]{
					new NVPair("igroupdiscussion",channel.getID()),
					new NVPair("sessionid",new String(Base64.encode((Person.getCurrentPerson().getID() + ":" + Account.getInstance().getPassword()).getBytes()))),
					new NVPair("subject",subjectText.getText()),
					new NVPair("message",messageText.getText())
			});
			
			// Only status 200 counts as success; the fields are cleared and the current page is
			// reloaded.
			if(response.getStatusCode()==200)
			{
				subjectText.setText("");
				messageText.setText("");
				
				browser.refresh();
			}
			else
			{
				// Any other status leaves the typed text in place, shows an error dialog and logs
				// the code.
				MessageDialog.openError(parent.getShell(),"Discussion Message Problem","Problems submitting message.  Please Try Again.");
				Log.err("DiscussionContentPanel:postMessage","Problems posting discussion message: " + response.getStatusCode());
			}
		}
		catch(Throwable t)
		{
			// Exceptions such as a bad configured URL or a network failure are only logged at dev
			// level and printed; no dialog is shown and the fields are kept.
			Log.dev("DiscussionContentPanel:postMessage","Problems posting discussion message.");
			t.printStackTrace();
		}
	}
}
