/*
 * Shows provider-supplied HTML in an embedded browser with a "Do not display again" checkbox, and
 * records that choice when the user moves forward in the wizard. The title, description and
 * browser text all come from textProperties. The choice is written into the shared properties
 * object under a key that starts with the provider id, then saved through the owning
 * PublishWizard. createControl must run before isDoNotShowChecked or getNextPage, because both
 * read the checkbox it creates.
 */
package services.crossweb.publisher;

import com.outhink.uploader.UploadProvider;

import java.util.Properties;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AboutPage extends WizardPage {
		Text username;
		Text password;
		Properties properties;
		Properties textProperties;
		Button doNotShowCheckbox;
		/**
		 * Supplies the id that prefixes the do-not-show property key.
		 */
		UploadProvider provider;
		
		public AboutPage(UploadProvider provider, Properties textProperties, Properties properties) {
			super("about");

			setTitle(textProperties.getProperty("about.title"));
			setDescription(textProperties.getProperty("about.description"));

			this.properties = properties;
			this.textProperties = textProperties;
			this.provider = provider;
		}

		public void createControl(Composite parent) {
			try {
				Composite all = new Composite(parent, SWT.NONE);
				all.setLayout(new GridLayout(2, false));
				
				Browser browser = new Browser(all, SWT.BORDER);
				browser.setText(textProperties.getProperty("about.browser"));
				// Any navigation except to about:blank, such as clicking a link, is opened with
				// the system's default program and cancelled in the embedded browser, so the page
				// content stays in place.
				browser.addLocationListener(new LocationAdapter() {
					public void changing(LocationEvent event) {
						if (event.location.equals("about:blank")) return;
						Program.launch(event.location);
						event.doit = false;
					}
				});
				
				// Spans both grid columns and asks for about 500 by 275 pixels, which FILL_BOTH
				// lets the layout grow.
				GridData data = new GridData(GridData.FILL_BOTH);
				data.horizontalSpan = 2;
				data.widthHint = 500;
				data.heightHint = 275;
				data.grabExcessHorizontalSpace = true;
				browser.setLayoutData(data);

				Composite row = new Composite(all, SWT.NONE);
				row.setLayout(new RowLayout());
				row.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

				doNotShowCheckbox = new Button(row, SWT.CHECK);
				new Label(row, SWT.NONE).setText(" Do not display again.");
				// An empty label fills the second grid column beside the checkbox row.
				Label sep = new Label(all, SWT.NONE);
				sep.setText(" ");
				sep.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				// Packing and laying out from the row up to the shell resizes the dialog to fit
				// the browser's size hints.
				row.pack();
				row.layout();
				all.pack();
				all.layout();
				all.getShell().pack();
				all.getShell().layout();
				setControl(all);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		
		public boolean isDoNotShowChecked() {
			return doNotShowCheckbox.getSelection();
		}
		
		public IWizardPage getNextPage() {
			// Any failure while saving is only printed, so navigation still goes ahead.
			try {
				// Save flag
				if (doNotShowCheckbox.getSelection()) {
					properties.setProperty(provider.getId() + ".about.donotshow", "true");
				} else {
					properties.remove(provider.getId() + ".about.donotshow");
				}
				// Save properties
				((PublishWizard)getWizard()).saveProperties();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			// When the wizard reports bad user information, the page jumps straight to the page
			// named "transfer" instead of the normal next page.
			if (((PublishWizard)getWizard()).isUserInformationBad()) {
				return getWizard().getPage("transfer");
			}
			return super.getNextPage();
		}
	}
