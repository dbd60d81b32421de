/*
 * Builds the network preferences page as three stacked sections: ports, UPnP, and speed limits.
 * Each section is a wrapped description label above a grid of controls, and every section is
 * attached below the one before it with FormAttachments. Each control starts from its TDProperties
 * value and writes back through updateUserProperty as soon as the user acts. Text fields write
 * when they lose focus, and the checkbox and sliders write on selection. Text that is empty, not
 * an integer, or out of range is ignored, so the stored property stays as it was. The labels take
 * their text from Crossweb.getProperty and share one font from a FontProperty.
 */
package services.crossweb;

import com.outhink.spin.api.common.TDProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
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
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Text;

import services.crossweb.util.FontProperty;

public class PreferencesNetworkPanel extends Composite {
	
	/**
	 * The lookup uses the runtime class plus the given suffix. Field initialisers run after
	 * super() and before the rest of the constructor, so the font is ready for every control built
	 * below.
	 */
	FontProperty preferencesFont = Crossweb.getFontProperty(this.getClass(), ".preferences.font");
	
	public PreferencesNetworkPanel(Composite parent) {
		super(parent, SWT.NONE);

		FormLayout layout = new FormLayout();
		setLayout(layout);
		
		// Create the Ports section
		Label portsLabel = new Label(this, SWT.WRAP);
		portsLabel.setFont(preferencesFont.getFont(parent.getDisplay()));
		portsLabel.setText(Crossweb.getProperty("preferences.port.description.text"));
		FormData portsLabelData = new FormData();
		portsLabelData.top = new FormAttachment(0, 20);
		portsLabelData.left = new FormAttachment(0, 35);
		portsLabelData.right = new FormAttachment(100, -35);
		portsLabel.setLayoutData(portsLabelData);
		
		Composite portsComposite = new Composite(this, SWT.NONE);
		// Two-column grid: a right-aligned label in the first column and its input field in the
		// second.
		GridLayout gridLayout = new GridLayout(2, false);
		portsComposite.setLayout(gridLayout);
		
		Label externalPortLabel = new Label(portsComposite, SWT.NONE);
		externalPortLabel.setFont(preferencesFont.getFont(parent.getDisplay()));
		externalPortLabel.setText(Crossweb.getProperty("preferences.port.external.text"));
		externalPortLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		final Text externalPort = new Text(portsComposite, SWT.BORDER);
		externalPort.setFont(preferencesFont.getFont(parent.getDisplay()));
		// Saves the external port when the field loses focus, accepting only 1 to 65535. For
		// example, "8080" is stored as "8080", while "0", "70000", "abc" or an empty field leave
		// the property unchanged even though the field still shows the typed text.
		externalPort.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				String portText = externalPort.getText();
				if(portText != null && portText.length() > 0) {
					int value;
					try {
						value = Integer.parseInt(portText);
					} catch(NumberFormatException e) {
						return;
					}
					if(value > 0 && value < 65536) {
						TDProperties.getInstance().updateUserProperty("spin.port.external", String.valueOf(value));
					}
				}
			}
		});
		// The field is filled with the stored value after the listener is attached. setText does
		// not cause a focus change, so no write happens here.
		externalPort.setText(TDProperties.getInstance().getProperty("spin.port.external"));
		
		Label internalPortLabel = new Label(portsComposite, SWT.NONE);
		internalPortLabel.setFont(preferencesFont.getFont(parent.getDisplay()));
		internalPortLabel.setText(Crossweb.getProperty("preferences.port.internal.text"));
		internalPortLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		final Text internalPort = new Text(portsComposite, SWT.BORDER);
		internalPort.setFont(preferencesFont.getFont(parent.getDisplay()));
		// Same parsing and 1 to 65535 range as the external port, stored under the internal port
		// key.
		internalPort.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				String portText = internalPort.getText();
				if(portText != null && portText.length() > 0) {
					int value;
					try {
						value = Integer.parseInt(portText);
					} catch(NumberFormatException e) {
						return;
					}
					if(value > 0 && value < 65536) {
						TDProperties.getInstance().updateUserProperty("spin.port.internal", String.valueOf(value));
					}
				}
			}
		});		
		internalPort.setText(TDProperties.getInstance().getProperty("spin.port.internal"));
		
		// Position the ports stuff
		FormData portsCompositeData = new FormData();
		// Placed 10 pixels below the ports description. The sections below are chained the same
		// way, each attached to the bottom of the control above it.
		portsCompositeData.top = new FormAttachment(portsLabel, 10);
		portsCompositeData.left = new FormAttachment(0, 35);
		portsCompositeData.right = new FormAttachment(100, -35);
		portsComposite.setLayoutData(portsCompositeData);
		
		// Create the UPNP section
		Label upnpLabel = new Label(this, SWT.WRAP);
		upnpLabel.setFont(preferencesFont.getFont(parent.getDisplay()));
		upnpLabel.setText(Crossweb.getProperty("preferences.upnp.description.text"));
		FormData upnpLabelData = new FormData();
		upnpLabelData.top = new FormAttachment(portsComposite, 10);
		upnpLabelData.left = new FormAttachment(0, 35);
		upnpLabelData.right = new FormAttachment(100, -35);
		upnpLabel.setLayoutData(upnpLabelData);
		
		Composite upnpComposite = new Composite(this, SWT.NONE);
		gridLayout = new GridLayout(2, false);
		upnpComposite.setLayout(gridLayout);		
		
		final Button upnpEnable = new Button(upnpComposite, SWT.CHECK);
		upnpEnable.setFont(preferencesFont.getFont(parent.getDisplay()));
		upnpEnable.setText(Crossweb.getProperty("preferences.upnp.field.text"));
		// Spanning both grid columns lets the checkbox take the whole row, since nothing sits
		// beside it.
		upnpEnable.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 2, 1));
		upnpEnable.addSelectionListener(new SelectionAdapter() { 
			public void widgetSelected(SelectionEvent event) {
				// Every toggle stores "true" or "false" right away.
				TDProperties.getInstance().updateUserProperty("spin.upnp.enable", String.valueOf(upnpEnable.getSelection()));
			}
		});
		upnpEnable.setSelection(TDProperties.getInstance().getBooleanProperty("spin.upnp.enable"));

		// Position the UPNP stuff
		FormData upnpCompositeData = new FormData();
		upnpCompositeData.top = new FormAttachment(upnpLabel, 10);
		upnpCompositeData.left = new FormAttachment(0, 35);
		upnpCompositeData.right = new FormAttachment(100, -35);
		upnpComposite.setLayoutData(upnpCompositeData);

		
		// Create the Speed Limits section
		Label limitLabel = new Label(this, SWT.WRAP);
		limitLabel.setFont(preferencesFont.getFont(parent.getDisplay()));
		limitLabel.setText(Crossweb.getProperty("preferences.limits.description.text"));
		FormData limitLabelData = new FormData();
		limitLabelData.top = new FormAttachment(upnpComposite, 10);
		limitLabelData.left = new FormAttachment(0, 35);
		limitLabelData.right = new FormAttachment(100, -35);
		limitLabel.setLayoutData(limitLabelData);
		
		Composite limitComposite = new Composite(this, SWT.NONE);
		gridLayout = new GridLayout(2, false);
		limitComposite.setLayout(gridLayout);
		
		Label downloadSlotsLabel = new Label(limitComposite, SWT.NONE);
		downloadSlotsLabel.setFont(preferencesFont.getFont(parent.getDisplay()));
		downloadSlotsLabel.setText(Crossweb.getProperty("preferences.slots.download.text"));
		downloadSlotsLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		final Text downloadSlots = new Text(limitComposite, SWT.BORDER);
		downloadSlots.setFont(preferencesFont.getFont(parent.getDisplay()));
		downloadSlots.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				String slotText = downloadSlots.getText();
				if(slotText != null && slotText.length() > 0) {
					int value;
					try {
						value = Integer.parseInt(slotText);
					} catch(NumberFormatException e) {
						return;
					}
					// Slot counts from 0 to 998 are accepted. For example, "998" is stored, while
					// "999" or "-1" is ignored.
					if(value >= 0 && value < 999) {
						TDProperties.getInstance().updateUserProperty("spin.download.slots", String.valueOf(value));
					}
				}
			}
		});
		downloadSlots.setText(TDProperties.getInstance().getProperty("spin.download.slots"));
		
		Label uploadSlotsLabel = new Label(limitComposite, SWT.NONE);
		uploadSlotsLabel.setFont(preferencesFont.getFont(parent.getDisplay()));
		uploadSlotsLabel.setText(Crossweb.getProperty("preferences.slots.upload.text"));
		uploadSlotsLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		final Text uploadSlots = new Text(limitComposite, SWT.BORDER);
		uploadSlots.setFont(preferencesFont.getFont(parent.getDisplay()));
		uploadSlots.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				String slotText = uploadSlots.getText();
				if(slotText != null && slotText.length() > 0) {
					int value;
					try {
						value = Integer.parseInt(slotText);
					} catch(NumberFormatException e) {
						return;
					}
					// Same 0 to 998 range as download slots, stored under the upload slots key.
					if(value >= 0 && value < 999) {
						TDProperties.getInstance().updateUserProperty("spin.upload.slots", String.valueOf(value));
					}
				}
			}
		});
		uploadSlots.setText(TDProperties.getInstance().getProperty("spin.upload.slots"));
		
		Label uploadLabel = new Label(limitComposite, SWT.NONE);
		uploadLabel.setFont(preferencesFont.getFont(parent.getDisplay()));
		uploadLabel.setText(Crossweb.getProperty("preferences.bandwidth.upload.text"));
		uploadLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		// We'll wrap these next two controls in a separate composite to allow 
		// us to set a pair of grid elements side-by-side with a layout that 
		// applies to a grid of 2x1 and not 2x2
		final Composite uploadSliderResult = new Composite(limitComposite, SWT.NONE);
		// Two equal-width columns inside one cell of the outer grid: the slider on the left and
		// its value label on the right.
		uploadSliderResult.setLayout(new GridLayout(2, true));
		
		final Scale uploadSlider = new Scale(uploadSliderResult, SWT.HORIZONTAL);
		// The slider runs from 2 to 200, moving by 2 with the arrows and by 10 on a page move. The
		// top value, 200, stands for unlimited.
		uploadSlider.setMinimum(2);
		uploadSlider.setMaximum(200);
		uploadSlider.setIncrement(2);
		uploadSlider.setPageIncrement(10);

		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		uploadSlider.setLayoutData(gridData);

		// A stored limit of 0 means unlimited, shown as the slider maximum
		int uploadSpeed = TDProperties.getInstance().getIntProperty("spin.upload.limit");
		// For example, a stored 0 puts the slider at 200 and the label reads "Unlimited", while a
		// stored 50 puts it at 50 and the label reads "50".
		if(uploadSpeed == 0) {
			uploadSpeed = uploadSlider.getMaximum();
		}
		uploadSlider.setSelection(uploadSpeed);
		final Label uploadValue = new Label(uploadSliderResult, SWT.SHADOW_OUT);
		if(uploadSlider.getSelection() == uploadSlider.getMaximum()) {
			uploadValue.setText("Unlimited");
		}
		else {
			uploadValue.setText(String.valueOf(uploadSlider.getSelection()));
		}
		// Moving the slider to its maximum stores "0" and shows "Unlimited". Any other position
		// stores its number and shows it, so 150 stores "150". The inner composite is laid out
		// again because the label text changes width.
		uploadSlider.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				String uploadValueStr = String.valueOf(uploadSlider.getSelection());
				if(uploadSlider.getSelection() == uploadSlider.getMaximum()) {
					TDProperties.getInstance().updateUserProperty("spin.upload.limit", "0");
					uploadValue.setText("Unlimited");
				}
				else {
					TDProperties.getInstance().updateUserProperty("spin.upload.limit", uploadValueStr);
					uploadValue.setText(uploadValueStr);
				}
				uploadSliderResult.layout();
			}
		});
	
		Label downloadLabel = new Label(limitComposite, SWT.NONE);
		downloadLabel.setFont(preferencesFont.getFont(parent.getDisplay()));
		downloadLabel.setText(Crossweb.getProperty("preferences.bandwidth.download.text"));
		downloadLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		// Same structure as the upload limit controls above
		final Composite downloadSliderResult = new Composite(limitComposite, SWT.NONE);
		downloadSliderResult.setLayout(new GridLayout(2, true));
		
		// Same 2 to 200 range and steps as the upload slider.
		final Scale downloadSlider = new Scale(downloadSliderResult, SWT.HORIZONTAL);
		downloadSlider.setMinimum(2);
		downloadSlider.setMaximum(200);
		downloadSlider.setIncrement(2);
		downloadSlider.setPageIncrement(10);

		gridData = new GridData(GridData.FILL_HORIZONTAL);
		downloadSlider.setLayoutData(gridData);

		int downloadSpeed = TDProperties.getInstance().getIntProperty("spin.download.limit");
		// A stored 0 is shown at the slider maximum, exactly as for upload.
		if(downloadSpeed == 0) {
			downloadSpeed = downloadSlider.getMaximum();
		}
		downloadSlider.setSelection(downloadSpeed);
		final Label downloadValue = new Label(downloadSliderResult, SWT.SHADOW_OUT);
		if(downloadSlider.getSelection() == downloadSlider.getMaximum()) {
			downloadValue.setText("Unlimited");
		}
		else {
			downloadValue.setText(String.valueOf(downloadSlider.getSelection()));
		}
		// Stores "0" at the maximum and the slider's number anywhere else, mirroring the upload
		// handler.
		downloadSlider.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				String downloadValueStr = String.valueOf(downloadSlider.getSelection());
				if(downloadSlider.getSelection() == downloadSlider.getMaximum()) {
					TDProperties.getInstance().updateUserProperty("spin.download.limit", "0");
					downloadValue.setText("Unlimited");
				}
				else {
					TDProperties.getInstance().updateUserProperty("spin.download.limit", downloadValueStr);
					downloadValue.setText(downloadValueStr);
				}
				downloadSliderResult.layout();
			}
		});
		
		// Position the speed limits stuff
		FormData speedCompositeData = new FormData();
		// The last section hangs 10 pixels below its description. No section has a bottom
		// attachment, so each keeps its preferred height.
		speedCompositeData.top = new FormAttachment(limitLabel, 10);
		speedCompositeData.left = new FormAttachment(0, 35);
		speedCompositeData.right = new FormAttachment(100, -35);
		limitComposite.setLayoutData(speedCompositeData);
		
		// Lays out the whole chain once, after every control and attachment exists.
		layout();
	}
}
