/*
 * Shows a dialog in which the current user edits an invitation message, then emails it to each
 * given person and, if asked, to the user as well. The constructor loads an HTML template and a
 * default message text, both kept in static buffers so later dialogs reuse them. createDialogArea
 * builds the text box and the copy-to-self checkbox, and createButtonsForButtonBar then fills the
 * box with the default text. On OK, buttonPressed fills the template placeholders and calls
 * sendEmailToSingleRecipient once per person; that method builds a plain-text body and an HTML
 * body, each carrying the person's own link.
 */
package services.crossweb.util;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.SmtpMail;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.util.Mail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import services.spinTo.Channel;

public class EmailCustomMessageDialog extends Dialog {
	private final static String title = Brand.getName() + " - New Member Message";
	
	private final static String message = "Customize the " + Brand.getName() + " email invitation:";

	/**
	 * Holds the message text: the default text after construction, the edited text after OK, and
	 * null after any other button.
	 */
	private String value = "";

	private Button okButton;
	
	private Button emailSelfButton;
	private boolean emailSelf = false;
	
	private Text text;

	private Channel space;

	/**
	 * Class-wide cache of the invitation template, filled by the first loadHTMLTemplate call and
	 * shared by every later dialog; null means it has not been loaded yet.
	 */
	private static StringBuffer htmlBody=null;
	
	/**
	 * Class-wide cache of the default message text, built by the first prepareInitialValue call
	 * and reused unchanged by later dialogs.
	 */
	private static StringBuffer emailText=null;
	
	private Person[] emailRecipients;

	private Label errorMessageLabel;
	
	private Shell theShell;

	/**
	 * Input constructor
	 */
	public EmailCustomMessageDialog(Shell parentShell, Person[] ppl, Channel spc) {
		super(parentShell);
		theShell = parentShell;
		
		if(ppl != null){
			emailRecipients = ppl;
		}
		
		if(spc != null){
			space = spc;			
		}

		// Both steps run here, before JFace creates any widgets, because createButtonsForButtonBar
		// copies value into the text box.
		loadHTMLTemplate();
		
		prepareInitialValue();
	}

	/**
	 * Handler for button pressed event.
	 * 
	 * Sends mail to members if OK is pressed.
	 */
	protected void buttonPressed(int buttonId) {

		// On OK the edited text is read from the box here, because super.buttonPressed at the end
		// closes the dialog and disposes its widgets.
		if (buttonId == IDialogConstants.OK_ID) {
			value = text.getText();
			
			// The edited text is turned into HTML by htmlEncode and put in place of %customText%;
			// quoteReplacement keeps any $ or backslash in the user's text literal, since
			// replaceFirst would otherwise read them as group references. %BRAND% and %BRANDURL%
			// are replaced everywhere, and the two do not clash because %BRAND% needs a % right
			// after BRAND. With no template the HTML body stays null and only plain text is sent.
			String htmlBodyCustomMsg = (htmlBody != null) ? 			
			htmlBody.toString().replaceFirst("%customText%", Matcher.quoteReplacement(htmlEncode(value))).toString()
				.replaceAll("%BRAND%", Brand.getName()).toString()
				.replaceAll("%BRANDURL%", Brand.getURL()) 
				: null;
			
			// One message per recipient, each with its own recipient link; a failed send is logged
			// inside the helper and the loop goes on to the next person.
			for(int i=0; i < emailRecipients.length; i++){
				sendEmailToSingleRecipient(emailRecipients[i], value, htmlBodyCustomMsg);
			}
			
			// The copy to self uses the same text and template, addressed to the current person.
			if(emailSelf){
				sendEmailToSingleRecipient(Person.getCurrentPerson(), value, htmlBodyCustomMsg);
			}
		}
		
		else {
			// Any button other than OK leaves null, so a caller of getValue can tell the dialog
			// was cancelled.
			value = null;
		}

		// Lets JFace set the return code and close the dialog.
		super.buttonPressed(buttonId);
	}

	/**
	 * Handler for shell configuration. Sets shell title.
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		if (title != null) {
			shell.setText(title);
		}
	}
  
	/**
	 * Builds the default invitation text only on the first call, starting with the current
	 * person's email address and the brand name, then copies it into value.
	 */
	private void prepareInitialValue(){
		if(emailText==null){
			emailText = new StringBuffer();
			emailText.append(Person.getCurrentPerson().getEmail());
			emailText.append(" has sent you an invitation to share content via " 
					+ Brand.getName() +".\n\n");
			emailText.append(Brand.getName() +" is a new technology that lets you work, person to person, securely, via the Net. You can exchange files, content, or synchronize forms and data.\n\n");
		}
		
		value = emailText.toString();		
	}
	
	/**
	 * Reads emailInviteTemplate.htm from this class's package into htmlBody, and returns at once
	 * if an earlier dialog already loaded it.
	 */
	private void loadHTMLTemplate(){
		if(htmlBody!=null)
			return;
		
		try{
		    //Read the html body from the HTM template in the package
			htmlBody = new StringBuffer();

			InputStream in = this.getClass().getResourceAsStream("emailInviteTemplate.htm");
		    		    
		    // read buffer
		    byte[] buffer = new byte[1024];
		    // read the contents of the InputStream into an ByteArrayOutputStream
		    ByteArrayOutputStream bos=new ByteArrayOutputStream();
			int n=0;       
		    // Copies the stream in 1024-byte chunks until read returns -1 at the end of the
		    // stream.
		    while ( (n = in.read(buffer)) != -1) {
		        bos.write(buffer, 0, n);
		    }

			//Get content from the ByteArrayOutputStream
			byte[] content= bos.toByteArray();
			// The bytes are decoded with the platform default charset.
			if(content.length>0)
				htmlBody.append(new String(content));
						
			System.out.println("htmlBody: " + htmlBody.toString());
		}catch(Exception e){
			Log.err("EmailCustomMessageDialog",e);
		}		
	}
	
	/**
	 * JFace calls this after createDialogArea, so the text box already exists when it is focused
	 * and filled with the default message; selectAll lets the user replace the whole message by
	 * typing.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);

		text.setFocus();
		if (value != null) {
			text.setText(value);
			text.selectAll();
		}
	}

	/**
	 * Handler for createDialogArea. Creates input box.
	 */
	protected Control createDialogArea(Composite parent) {
		// create composite
		Composite composite = (Composite) super.createDialogArea(parent);
	    
		GridLayout innerLayout = new GridLayout();
		innerLayout.marginHeight = 0;
		innerLayout.marginWidth  = 5;
		innerLayout.horizontalSpacing = 5;
		innerLayout.verticalSpacing = 0;
		// A one-column grid stacks the label row, the multi-line text box and the checkbox row.
		composite.setLayout(innerLayout);

		//Second composite to hold the label and text inside parent composite
		Composite topComposite = new Composite(composite, SWT.NULL);
		{
			GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL
					| GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
			topComposite.setLayoutData(data);
			GridLayout topLayout = new GridLayout();
			topLayout.numColumns = 2;
			topLayout.marginHeight = 0;
			topLayout.marginWidth  = 0;
			topLayout.horizontalSpacing = 5;
			topLayout.verticalSpacing = 0;
			topComposite.setLayout(topLayout);
		}
		
		//Text Label for custom message
		Label label = new Label(topComposite, SWT.LEFT);
		label.setText(message);
		GridData data = new GridData(GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_CENTER);
		// Gives the label at least the standard JFace message-area width, converted from dialog
		// units to pixels for the current font.
		data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
		label.setLayoutData(data);
		label.setFont(parent.getFont());

		//Text box for custom message
		text = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.WRAP |SWT.V_SCROLL);

		// Hints of 300 by 100 pixels set the box's starting size; the box also stretches across
		// the dialog's width.
		data =new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 100;
		data.widthHint = 300;
		text.setLayoutData(data);

		//Composite to hold the button
		Composite buttonComposite = new Composite(composite, SWT.NULL);
		{
			GridLayout buttonLayout = new GridLayout();
			buttonLayout.marginHeight = 5;
			buttonLayout.marginWidth  = 0;
			buttonLayout.horizontalSpacing = 0;
			buttonLayout.verticalSpacing = 0;
			buttonComposite.setLayout(buttonLayout);
		}

		emailSelfButton = new Button(buttonComposite, SWT.CHECK);
		emailSelfButton.setText("Send copy of email to yourself");
		emailSelfButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e){
				//no need for this
			}
			public void widgetSelected(SelectionEvent e){
				// Copies the checkbox state into a field, so getEmailSelf still answers after the
				// dialog has closed and its widgets are gone.
				emailSelf = emailSelfButton.getSelection();
			}
		});
		
		return composite;
	}

	/**
	 * Returns label for error messages
	 */
	protected Label getErrorMessageLabel() {
		return errorMessageLabel;
	}

	/**
	 * Returns Ok button.
	 */
	protected Button getOkButton() {
		return okButton;
	}

	/**
	 * Returns text.
	 */
	protected Text getText() {
		return text;
	}

	/**
	 * Returns input value.
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * Returns whether a copy of the email is sent to the current user.
	 */
	public boolean getEmailSelf() {
		return emailSelf;
	}

	/**
	 * Sends one invitation to pers and returns true, or logs the exception and returns false. The
	 * recipient link is the channel URL with &recipient= and the person's ID appended. It appears
	 * in the plain-text body after messageText and replaces %rsvpURL% in the HTML body. The
	 * subject is the channel name and the sender is the current person.
	 */
	private boolean sendEmailToSingleRecipient(Person pers, String messageText, String HTMLBody)
	{
		try{
			SmtpMail mailNotification = new SmtpMail();
			
			String url = Channel.getURL(space);			
			System.out.println("LinkURL: " + url);	
			
			String rsvpURL = url + "&recipient=" + pers.getID();

			//set pers email address as recepient
			mailNotification.addToAddress(pers.getEmail());
			
			//set sender to logged in user
			mailNotification.setFromAddress(Person.getCurrentPerson().getEmail());
			
			mailNotification.setSubject(space.getName());

			//add Text message to the email
			StringBuffer bodyText = new StringBuffer();
			
			//add custom message to email body
			{
				// A null message leaves only the fixed download instructions in the text body.
				if(messageText!=null)
					bodyText.append(messageText);
				bodyText.append("To securely download the files via the web go to this URL:\n");
				bodyText.append(rsvpURL);
				bodyText.append("\n\nAlternatively you may launch your " + Brand.getName() + " Client and retrieve the files there.  If you do not have " + Brand.getName() + ", you may get it at http://" + Brand.getURL() + "/\n");
			}
			
			if(HTMLBody!=null ){				
				String msgHTML = HTMLBody;
				msgHTML=msgHTML.replaceAll("%rsvpURL%",rsvpURL);
				mailNotification.setBodyHTML(msgHTML);				
			}		    
			// The plain-text body is set whether or not an HTML body was set.
			mailNotification.setBodyText(bodyText.toString());
			
			//send mail
		    mailNotification.sendMail(true);
		
		    mailNotification.getSendMailException();
		
		} catch(Exception e) { 
			Log.err("EmailCustomMessageDialog", e);
			return false;
		}
		return true;
	}
		
	/**
	* Escapes the '=' sign as "=3D" as in QUOTED-PRINTABLE notation;
	* all other characters are passed through unchanged.
	*/
	private static String quotedPrintableEncodeString( String string ) {
	    int inputLength = string.length();
	    StringBuffer output = new StringBuffer( "" );
	    int inputPos;
	    char c;
	    
	    for ( inputPos=0; inputPos<inputLength; inputPos++ ) {
	        c = string.charAt( inputPos );
	        
	        if ( c  == '=') {
	        	output.append( "=3D" );
	        }
	        else {
	        	// pass normally
	        	output.append( c );
	        }
	    }
	    return output.toString();
	}

	/**
	 * Turns e-mail addresses and URLs into links and line breaks into <br>.
	 */
	private static String htmlEncode(String str)
	{
	    String ns[] = str.split(" "); 
	    
	    StringBuffer sb = new StringBuffer();	    
	    for (int i=0;i<ns.length ;i++)
	    {
	        // The -1 limit keeps trailing empty pieces, so a word ending in CRLF still gets a
	        // final <br>.
	        String s1[] = ns[i].split("\\r\\n",-1);
	        
	        for(int j=0;j<s1.length;j++)
	        {
				if(s1[j].indexOf("@") != -1 && Mail.isValidEmail(s1[j])){
					sb.append("<a href=\"mailTo:"+ s1[j].trim() +"\">" + s1[j].trim() + "</a>");
				}
				else if(s1[j].indexOf("://") != -1 ){
					sb.append("<a href=\""+ s1[j].trim() +"\">" + s1[j].trim() + "</a>");
				}		        	
				else{
					sb.append(s1[j]);
				}
	        	
	            // A <br> goes only between consecutive lines of a word, never after its last
	            // piece.
	            if(s1.length>1)
	            {                        
	                if(j<s1.length-1)
	                    sb.append("<br>\n");
	            }
	        }
	        sb.append(" ");
	    }

	    return(sb.toString());
	}  
}
