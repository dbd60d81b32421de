package services.crossweb.publisher;

import com.outhink.uploader.UploadProvider;

import java.util.Properties;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * <p>Initially a page that sends the user to a website they need to sign up
 * on before getting a username and password to login with.  This is the page
 * they use to enter said username and password.</p>
 * 
 */
public class LoginPage extends WizardPage implements ModifyListener 
{

	//Username and Password information.
	Text username, password;
	
	//SaveInfo checkbox
	Button saveInfoCheckbox;
	
	//Our properties for the page.
	Properties textProperties;
	
	//Information we're getting passed so we can save and retrive information.
	String savedUsername;
	String savedPassword;
	boolean saveInformation;
	Properties properties;
	UploadProvider provider;
	
	//canvas
	Composite all;
	boolean alreadyDisplayed = false;
	
	/**
	 * Creates a new login page.
	 * @param provider UploadProvider we're setting up.
	 * @param textProperties Text Properties for this page.
	 * @param properties Persistent information for the current user.
	 */
	public LoginPage (UploadProvider provider, Properties textProperties, Properties properties)
	{
		super ("login");
		this.setTitle (textProperties.getProperty ("login.title"));
		this.setDescription (textProperties.getProperty ("login.description"));
		
		this.properties = properties;
		this.textProperties = textProperties;
		this.provider = provider;
				
		// Keys are prefixed with the provider id, so each provider keeps its own saved login in
		// the shared properties.
		String username = properties.getProperty (provider.getId() + ".username");
		String password = properties.getProperty (provider.getId() + ".password");
		String saveInfo = properties.getProperty (provider.getId() + ".saveinfo");
		
		savedUsername = username;
		savedPassword = password;
		// Only the text "true", in any case, checks the save box; a missing key maps to "" and so
		// to false.
		saveInformation = Boolean.valueOf (saveInfo == null ? "" : saveInfo).booleanValue();		
	}

	public void createControl(Composite parent) 
	{
		
		try 
		{
			all = new Composite (parent, SWT.NONE);
			all.setLayout (new GridLayout (1, true));
			
			Composite formPlaceholder =  new Composite (all, SWT.NONE);
			formPlaceholder.setLayoutData(new GridData (GridData.FILL_HORIZONTAL));
			formPlaceholder.setLayout (new GridLayout (2, false));
	
			//Information about the login
			Label usernameLabel = new Label (formPlaceholder, SWT.NONE);
			usernameLabel.setText (textProperties.getProperty ("login.usernameText"));
			username = new Text (formPlaceholder, SWT.SINGLE | SWT.BORDER);
			username.addModifyListener(this);
			username.setToolTipText(textProperties.getProperty ("login.usernameTooltip"));
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			username.setLayoutData(gridData);
			
			// The modify listener is already attached, so filling the field fires modifyText; that
			// method swallows anything thrown, so the early event cannot break page creation.
			if (savedUsername != null && savedUsername.length() > 0)
				username.setText (savedUsername);
			
			Label passwordLabel = new Label (formPlaceholder, SWT.NONE);
			passwordLabel.setText (textProperties.getProperty ("login.passwordText"));
			password = new Text (formPlaceholder, SWT.PASSWORD | SWT.BORDER | SWT.SINGLE);
			password.addModifyListener(this);
			password.setToolTipText(textProperties.getProperty ("login.passwordTooltip"));
			GridData passwordGrid = new GridData(GridData.FILL_HORIZONTAL);
			password.setLayoutData(passwordGrid);
			
			if (savedPassword != null && savedPassword.length() > 0)
				password.setText (savedPassword);
			
			Label saveLabel = new Label (formPlaceholder, SWT.NONE);
			saveLabel.setText (textProperties.getProperty ("login.saveinfo"));
			saveInfoCheckbox = new Button (formPlaceholder, SWT.CHECK);
			
			if (saveInformation)
				saveInfoCheckbox.setSelection (true);
			
			// This is reached only if every widget above was built; otherwise the throw is printed
			// and the page has no control.
			setControl (all);
		} 
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * The browser is added on the first showing only; alreadyDisplayed keeps later showings from
	 * stacking a second browser under the form.
	 */
	public void setVisible (boolean flag)
	{
		//Add the browser showing the login text the first time the page is shown.
		if (flag && !alreadyDisplayed)
		{
			
			final Browser browser = new Browser (all, SWT.BORDER);
			browser.setText (textProperties.getProperty("login.browser"));
			browser.addLocationListener(new LocationAdapter(){
				public void changing(LocationEvent event) 
				{
					// setText renders its content through about:blank, so that load must go
					// through; any other link opens in the system browser and is cancelled in the
					// embedded one.
					if (event.location.equals("about:blank")) return;
					Program.launch(event.location);
					event.doit = false;
				}
			});
			
			GridData data = new GridData (GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
			data.widthHint = 500;
			data.heightHint = 250;
			data.grabExcessHorizontalSpace = true;
			browser.setLayoutData (data);
			browser.pack();
			browser.layout();
			
			all.pack();
			all.layout();
		
			// Packing the shell resizes the wizard dialog to fit the browser just added, whose
			// preferred size is 500 by 250.
			all.getShell().pack();
			all.getShell().layout();

			alreadyDisplayed = true;
		}
		
		//Do the base call outside of our test.
		super.setVisible (flag);
	}
	
	/**
	 * The getters need createControl to have run, or the widgets are null.
	 */
	public String getUsername()
	{
		return username.getText();
	}
	
	public String getPassword()
	{
		return password.getText();
	}
	
	public boolean isSaveChecked()
	{
		return saveInfoCheckbox.getSelection();
	}

	public void modifyText(ModifyEvent e) 
	{
		try
		{
			this.getWizard().getContainer().updateButtons();
		}
		catch (Throwable t)
		{}
	}
	
	public boolean canFlipToNextPage()
	{
		// Next is enabled only when both fields are non-empty; the save box plays no part.
		if (username.getText().length() > 0 &&
		    password.getText().length() > 0)
			return true;
		else
			return false;
	}

	@Override
	public IWizardPage getNextPage() 
	{
		//Handles saving login information.
		try
		{
			// Checked writes all three keys; unchecked removes them, so no earlier saved login is
			// left behind.
			if (saveInfoCheckbox.getSelection())
			{
				properties.setProperty (provider.getId() + ".username", username.getText());
				properties.setProperty (provider.getId() + ".password", password.getText());
				properties.setProperty (provider.getId() + ".saveinfo", "true");
			}
			else
			{
				properties.remove (provider.getId() + ".username");
				properties.remove (provider.getId() + ".password");
				properties.remove (provider.getId() + ".saveinfo");
			}
			
			((PublishWizard)getWizard()).saveProperties();
			((PublishWizard)getWizard()).getContribution().setCredentials (username.getText(), password.getText());
		}
		catch (Throwable t)
		{
			// A failure here is only printed, and the move to the next page still goes ahead.
			t.printStackTrace();
		}
		
		//If the user information was bad, go to the transfer page instead.
		if (((PublishWizard)getWizard()).isUserInformationBad())
			return getWizard().getPage ("transfer");
		else
			return super.getNextPage();
	}
}
