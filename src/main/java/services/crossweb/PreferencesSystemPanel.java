/*
 * Builds a preferences panel in which a wrapping description sits above a grid of controls, both
 * placed with FormLayout offsets. The two checkboxes take their starting state from TDProperties
 * boolean values and write the new state back as "true" or "false" each time they are toggled. The
 * auto-login button is built only when the account reports a saved password, and it removes itself
 * once turning auto-login off succeeds. The about button opens AboutDialog on the panel's shell.
 */
package services.crossweb;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Account;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import services.crossweb.util.AboutDialog;
import services.crossweb.util.FontProperty;

public class PreferencesSystemPanel extends Composite {

	/**
	 * Looked up by this class plus a key suffix; the same FontProperty supplies the font for the
	 * description and both checkboxes.
	 */
	FontProperty preferencesFont = Crossweb.getFontProperty(this.getClass(),".preferences.font");


	public PreferencesSystemPanel(Composite parent) {
		super(parent, SWT.NONE);

		FormLayout layout = new FormLayout();
		this.setLayout(layout);

		Label description = new Label(this,SWT.WRAP);
		description.setFont(this.preferencesFont.getFont(parent.getDisplay()));
		description.setText(Crossweb.getProperty("preferences.system.details.description.text"));
		FormData descData = new FormData();
		// The description is inset 20 px from the top and 35 px from each side, and the field
		// panel below uses the same side insets.
		descData.top = new FormAttachment(0,20);
		descData.left = new FormAttachment(0,35);
		descData.right = new FormAttachment(100,-35);
		description.setLayoutData(descData);

		final Composite fieldPanel = new Composite(this,SWT.NONE);
		// Two columns of unequal width, but every child is given a horizontal span of 2, so each
		// control takes a full row of its own.
		GridLayout fieldLayout = new GridLayout(2,false);
		fieldPanel.setLayout(fieldLayout);

		final Button extractZipCheckbox = new Button(fieldPanel, SWT.CHECK);
		extractZipCheckbox.setFont(this.preferencesFont.getFont(parent.getDisplay()));
		extractZipCheckbox.setText(Crossweb.getProperty("preferences.system.extract.text"));
		extractZipCheckbox.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL,GridData.VERTICAL_ALIGN_BEGINNING,false,false,2,1));
		extractZipCheckbox.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// String.valueOf turns the checkbox state into "true" or "false", the form
					// getBooleanProperty reads back.
					TDProperties.getInstance().updateUserProperty("UNZIP_DIALOG",String.valueOf(extractZipCheckbox.getSelection()));	
				}
		});
		// Setting the selection from code does not fire the SWT selection event, so loading the
		// stored value here does not write it back.
		extractZipCheckbox.setSelection(TDProperties.getInstance().getBooleanProperty("UNZIP_DIALOG"));

		final Button autoDownloadCheckbox = new Button(fieldPanel, SWT.CHECK);
		autoDownloadCheckbox.setFont(this.preferencesFont.getFont(parent.getDisplay()));
		autoDownloadCheckbox.setText(Crossweb.getProperty("preferences.system.autodownload.text"));
		autoDownloadCheckbox.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL,GridData.VERTICAL_ALIGN_BEGINNING,false,false,2,1));
		autoDownloadCheckbox.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					TDProperties.getInstance().updateUserProperty("spaces.autodownload.all",String.valueOf(autoDownloadCheckbox.getSelection()));	
				}
		});
		autoDownloadCheckbox.setSelection(TDProperties.getInstance().getBooleanProperty("spaces.autodownload.all"));


		// Checked once, at construction; if a password is saved later, the button does not appear
		// until the panel is built again.
		if(Account.getInstance().passwordSaved()){
			final Button autoLoginButton = new Button(fieldPanel, SWT.NONE);
			autoLoginButton.setText("Turn off Auto-Login");
			autoLoginButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
						// If turning off fails, the button stays so the user can try again; the
						// layout call runs in both cases and closes the row left by a disposed
						// button.
						if(Account.getInstance().turnOffAutoLogin()){
							MessageDialog.openInformation(getShell(),"Success","Auto-Login has been turned off.");
							autoLoginButton.dispose();
						}
						fieldPanel.layout();
					}
			});
			autoLoginButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING,GridData.VERTICAL_ALIGN_CENTER,false,false,2,1));
		}



		//Create an about button
		final Button aboutButton = new Button(fieldPanel, SWT.PUSH);
		aboutButton.setText("About " + Brand.getName());
		aboutButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					// The dialog is parented to the field panel's shell, so it opens over the
					// window that holds this panel.
					AboutDialog aboutDialog = new AboutDialog(fieldPanel.getShell());
					aboutDialog.open();
				}
		});
		aboutButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING,GridData.VERTICAL_ALIGN_CENTER,false,false,2,1));

		FormData fieldPanelData = new FormData();
		fieldPanelData.top = new FormAttachment(description,10);
		fieldPanelData.left = new FormAttachment(0,35);
		fieldPanelData.right = new FormAttachment(100,-35);
		// With the top tied 10 px under the description and the bottom 20 px above the panel's
		// edge, the field panel stretches to fill the remaining height.
		fieldPanelData.bottom = new FormAttachment(100,-20);
		fieldPanel.setLayoutData(fieldPanelData);

		this.layout();
    }
}
