/*
 * Collects an Internet Archive email and password on a wizard page, optionally pre-filled from
 * saved properties, and hands the entered credentials to the wizard's contribution when the user
 * moves on. The constructor reads the saved values, and createControl builds the fields and
 * applies those values. setVisible adds an HTML help browser below the fields the first time the
 * page is shown. getNextPage writes or clears the saved values, persists them through
 * PublishWizard and forwards the credentials. Every text change refreshes the wizard buttons, so
 * Next is enabled only while both fields are non-empty.
 */
package services.crossweb.publisher;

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

public class ArchiveLoginPage extends WizardPage implements ModifyListener {
		Text username;
		Text password;
		/**
		 * Read from properties in the constructor and copied into the widgets later, in
		 * createControl.
		 */
		String savedUsername;
		String savedPassword;
		boolean saveInformation;
		Properties properties;
		Button saveInfoCheckbox;
		/**
		 * Kept as a field so setVisible can add the browser to it after createControl has run.
		 */
		Composite all;
		/**
		 * Makes sure setVisible creates the help browser only once.
		 */
		boolean alreadyDisplayed=false;
		
		public ArchiveLoginPage(Properties properties) {
			super("login");

			setTitle("Internet Archive Login");
			setDescription("Enter email and password for your Internet Archive account.");
			
			this.properties = properties;

			String username = properties.getProperty("archive.username");
			String password = properties.getProperty("archive.password");
			String saveinfo = properties.getProperty("archive.saveinfo");
			
			savedUsername = username;
			savedPassword = password;
			// A missing key becomes an empty string, which Boolean.valueOf reads as false; only
			// "true" in any letter case turns saving on.
			saveInformation = Boolean.valueOf(saveinfo == null ? "" : saveinfo).booleanValue();
		}

		public void createControl(Composite parent) {
			try {
				all = new Composite(parent, SWT.NONE);
				GridLayout layout = new GridLayout(1, true);
				all.setLayout(layout);
				
				Composite composite = new Composite(all, SWT.NONE);
				composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				GridLayout grid = new GridLayout(2, false);
				composite.setLayout(grid);
				
				Label usernameLabel = new Label(composite, SWT.NONE);
				usernameLabel.setText("Email:");
				username = new Text(composite, SWT.SINGLE | SWT.BORDER);
				// Each keystroke in either field calls modifyText, which makes the wizard re-check
				// canFlipToNextPage.
				username.addModifyListener(this);
				username.setToolTipText("Internet Archive Username.");
				GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
				username.setLayoutData(gridData);

				// A null or empty saved value leaves the field blank.
				if (savedUsername != null && savedUsername.length() > 0) {
					username.setText(savedUsername);
				}

				Label passwordLabel = new Label(composite, SWT.NONE);
				passwordLabel.setText("Password:");
				password = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
				password.addModifyListener(this);
				password.setToolTipText("Internet Archive Password.");
				gridData = new GridData(GridData.FILL_HORIZONTAL);
				password.setLayoutData(gridData);

				if (savedPassword != null && savedPassword.length() > 0) {
					password.setText(savedPassword);
				}

				Label saveInfoLabel = new Label(composite, SWT.NONE);
				saveInfoLabel.setText("Save Information: ");
				saveInfoCheckbox = new Button(composite, SWT.CHECK);

				if (saveInformation) {
					saveInfoCheckbox.setSelection(true);
				}

				setControl(all);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		public void setVisible(boolean visible) {
			// The browser is built lazily on the first show; later shows, and hiding, only pass
			// through to super.setVisible.
			if (visible && !alreadyDisplayed) {
				Browser browser = new Browser(all, SWT.BORDER);
				browser.setText("<html><body>This tool will upload your digital files to Ourmedia.  Do <b>NOT</b> upload other people's copyrighted works.<br><br>We'll guide you through 6 easy steps:<ul><li>Select your file (done!)<li>Log in above - you must be a registered member of <a href=\"http://www.archive.org\">archive.org</a><li>Choose your copyright license<li>Add descriptive information<li>Add additional details<li>Publish and get the URL where you can see your file</ul>If you are not registered at the Internet Archive, join <a href=\"http://www.archive.org/account/login.createaccount.php\">here</a>.<br><br>Need help? Start <a href=\"http://www.ourmedia.org/help/register\">here</a>.</body></html>");
				// Every location change is handed to the system's default program and cancelled
				// here, with no about:blank exception as in AboutPage.
				browser.addLocationListener(new LocationAdapter() {
					public void changing(LocationEvent event) {
						Program.launch(event.location);
						event.doit = false;
					}
				});
				
				GridData data = new GridData(GridData.FILL_BOTH);
				data.widthHint = 500;
				data.heightHint = 250;
				data.grabExcessHorizontalSpace = true;
				browser.setLayoutData(data);
				browser.pack();
				browser.layout();
	
				// Repacking from the page up to the shell lets the dialog grow to hold the
				// browser's 500 by 250 size hint.
				all.pack();
				all.layout();
				all.getShell().pack();
				all.getShell().layout();
				
				alreadyDisplayed = true;
			}
			super.setVisible(visible);
		}

		public String getUsername() {
			return username.getText();
		}
		
		public String getPassword() {
			return password.getText();
		}
		
		public boolean isSaveChecked() {
			return saveInfoCheckbox.getSelection();
		}
		
		public void modifyText(ModifyEvent e) {
			try {
				// Any failure to refresh the buttons is ignored silently.
				getWizard().getContainer().updateButtons();
			} catch (Throwable t) {}
		}
		
		/**
		 * Next is enabled only when both fields hold at least one character, and spaces count as
		 * characters.
		 */
		public boolean canFlipToNextPage() {
			return username.getText().length() > 0 &&
				password.getText().length() > 0;
		}

		public IWizardPage getNextPage() {
			// If saving throws before setCredentials runs, the credentials are not passed on, but
			// navigation still goes ahead.
			try {
				// When the box is checked, all three keys are stored; when it is unchecked, all
				// three are removed, which also erases a password saved earlier.
				if (saveInfoCheckbox.getSelection()) {
					properties.setProperty("archive.username", username.getText());
					properties.setProperty("archive.password", password.getText());
					properties.setProperty("archive.saveinfo", "true");
				} else {
					properties.remove("archive.username");
					properties.remove("archive.password");
					properties.remove("archive.saveinfo");
				}
				((PublishWizard)getWizard()).saveProperties();
				((PublishWizard)getWizard()).getContribution().setCredentials(username.getText(), password.getText());
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			// Uses the same shortcut as AboutPage: bad user information jumps to the "transfer"
			// page.
			if (((PublishWizard)getWizard()).isUserInformationBad()) {
				return getWizard().getPage("transfer");
			}
			return super.getNextPage();
		}
	}
