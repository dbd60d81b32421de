package services.crossweb.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MYXFileInformationForm implements FileInformationForm {

	Composite main;
	Group form;
	Label nameLabel;
	Text nameField;
	Label tagsLabel;
	Text tagsField;
	Label copyrightHolderLabel;
	Text copyrightHolderField;
	Label copyrightYearLabel;
	Text copyrightYearField;
	Label descriptionLabel;
	Text descriptionField;
	Label licenseLabel;
	Combo licenseCombo;
	
	/**
	 * Index of the chosen license, 0 to 7, in the order the entries are added to the combo. It is
	 * written on the UI thread and read by getLicense with no syncExec.
	 */
	int license = 0;
	
	public MYXFileInformationForm(Composite parent, String label) {
		// Form
		form = new Group(parent, SWT.NONE);
		// One font for the whole form, disposed with it.
		final Font font = new Font(parent.getDisplay(), "Arial", 12, SWT.NORMAL);
		form.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});
		form.setFont(font);
		form.setText(label);
		// FormLayout lets each child attach its edges either to a percentage of the form plus a
		// pixel offset, or to a sibling widget.
		form.setLayout(new FormLayout());
				
		// Name Label
		nameLabel = new Label(form, SWT.NONE);
		nameLabel.setFont(font);
		nameLabel.setText("Name:");	
		FormData nameLabelData = new FormData();
		// FormAttachment(0, 5) means 0% of the form's height plus 5 pixels, which puts the label 5
		// px below the top edge.
		nameLabelData.top = new FormAttachment(0, 5);
		nameLabelData.left = new FormAttachment(0, 5);
		nameLabel.setLayoutData(nameLabelData);
		
		// Name Text Field
		nameField = new Text(form, SWT.BORDER);
		nameField.setFont(font);
		FormData nameFieldData = new FormData();
		nameFieldData.top = new FormAttachment(0, 5);
		// Attaching to nameLabel starts the field 3 px after the label's right side. The right
		// attachment of 100% minus 5 px stretches it to the form's right edge.
		nameFieldData.left = new FormAttachment(nameLabel, 3);
		nameFieldData.right = new FormAttachment(100, -5);
		nameField.setLayoutData(nameFieldData);
		
		// Description Label
		descriptionLabel = new Label(form, SWT.NONE);
		descriptionLabel.setFont(font);
		descriptionLabel.setText("Description:");
		FormData descriptionLabelData = new FormData();
		descriptionLabelData.top = new FormAttachment(nameField, 5);
		descriptionLabelData.left = new FormAttachment(0, 5);
		descriptionLabel.setLayoutData(descriptionLabelData);
			
		// License Label
		licenseLabel = new Label(form, SWT.NONE);
		licenseLabel.setFont(font);
		licenseLabel.setText("License:");
		FormData licenseLabelData = new FormData();
		licenseLabelData.left = new FormAttachment(0, 5);
		licenseLabelData.bottom = new FormAttachment(100, -5);
		licenseLabel.setLayoutData(licenseLabelData);
		
		// License Combo Box
		licenseCombo = new Combo(form, SWT.DROP_DOWN | SWT.READ_ONLY);
		licenseCombo.setFont(font);
		// These positions are the values getLicense returns. Reordering or inserting entries
		// changes what an already stored index means.
		licenseCombo.add("Traditional Copyright", 0);
		licenseCombo.add("Creative Commons Attribution", 1);
		licenseCombo.add("Creative Commons Attribution - No Derivative Works", 2);
		licenseCombo.add("Creative Commons Attribution - Noncommerical", 3);
		licenseCombo.add("Creative Commons Attribution - Noncommercial/No Derivative Works", 4);
		licenseCombo.add("Creative Commons Attribution - Noncommercial/Share Alike", 5);
		licenseCombo.add("Creative Commons Attribution - Share Alike", 6);
		licenseCombo.add("Public Domain", 7);
		// Matches the initial license = 0, since select() raises no event.
		licenseCombo.select(0);
		licenseCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				// Only user selections fire this listener; select() called from code does not, so
				// clearInformation resets this value itself.
				license = licenseCombo.getSelectionIndex();
			}
		});
		FormData licenseComboData = new FormData();
		licenseComboData.left = new FormAttachment(licenseLabel, 3);
		licenseComboData.right = new FormAttachment(100, -5);
		licenseComboData.bottom = new FormAttachment(100, -5);
		licenseCombo.setLayoutData(licenseComboData);
		
		// Copyright Holder Label
		copyrightHolderLabel = new Label(form, SWT.NONE);
		copyrightHolderLabel.setFont(font);
		copyrightHolderLabel.setText("Copyright Holder:");
		FormData copyrightHolderLabelData = new FormData();
		// A -5 offset from licenseCombo puts this label's bottom 5 px above the combo's top.
		copyrightHolderLabelData.bottom = new FormAttachment(licenseCombo, -5);
		copyrightHolderLabelData.left = new FormAttachment(0, 5);
		copyrightHolderLabel.setLayoutData(copyrightHolderLabelData);
		
		// Copyright Holder Text Field
		copyrightHolderField = new Text(form, SWT.BORDER);
		copyrightHolderField.setFont(font);
				
		// Copyright Year Label
		copyrightYearLabel = new Label(form, SWT.NONE);
		copyrightYearLabel.setFont(font);
		copyrightYearLabel.setText("Copyright Year:");
		
		// Copyright Year Text Field
		copyrightYearField = new Text(form, SWT.BORDER);
		copyrightYearField.setFont(font);
		FormData copyrightYearFieldData = new FormData();
		copyrightYearFieldData.bottom = new FormAttachment(licenseCombo, -5);
		copyrightYearFieldData.right = new FormAttachment(100, -5);
		// Fixed at 75 px wide, so extra width from resizing goes to the holder field.
		copyrightYearFieldData.width = 75;
		copyrightYearField.setLayoutData(copyrightYearFieldData);
		
		FormData copyrightYearLabelData = new FormData();
		copyrightYearLabelData.bottom = new FormAttachment(licenseCombo, -5);
		copyrightYearLabelData.right = new FormAttachment(copyrightYearField, -3);
		copyrightYearLabel.setLayoutData(copyrightYearLabelData);
		
		FormData copyrightHolderFieldData = new FormData();
		copyrightHolderFieldData.bottom = new FormAttachment(licenseCombo, -5);
		copyrightHolderFieldData.left = new FormAttachment(copyrightHolderLabel, 3);
		// Stretches from 3 px after the holder label to 5 px before the year label.
		copyrightHolderFieldData.right = new FormAttachment(copyrightYearLabel, -5);
		copyrightHolderField.setLayoutData(copyrightHolderFieldData);
		
		// Description Text Field
		descriptionField = new Text(form, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		descriptionField.setFont(font);		
		FormData descriptionFieldData = new FormData();
		descriptionFieldData.top = new FormAttachment(descriptionLabel, 3);
		descriptionFieldData.left = new FormAttachment(0, 5);
		descriptionFieldData.right = new FormAttachment(100, -5);
		descriptionFieldData.bottom = new FormAttachment(copyrightHolderField, -5);
		descriptionField.setLayoutData(descriptionFieldData);
	}
	
	public void clearInformation() {
		// SWT widgets may only be touched on the display thread. syncExec runs the block there and
		// blocks the caller until it finishes, so the form is already cleared when this method
		// returns.
		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				nameField.setText("");
				descriptionField.setText("");
				// This form never creates a tags field
				if (tagsField != null) {
					tagsField.setText("");
				}
				copyrightHolderField.setText("");
				copyrightYearField.setText("");
				// select() fires no selection event, so license is reset with the combo.
				licenseCombo.select(0);	
				license = 0;
			}
		});
	}
	
	public String getName() {
		// An anonymous Runnable can only capture final locals, so the result is written into this
		// one-slot array and read after syncExec returns.
		final String[] name = { "" };
		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				name[0] = nameField.getText();
			}
		});
		return name[0];
	}

	public String getDescription() {
		final String[] description = { "" };
		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				description[0] = descriptionField.getText();
			}
		});
		return description[0];
	}

	/**
	 * Always yields the initial empty string, because tagsField stays null.
	 */
	public String getTags() {
		final String[] tags = { "" };
		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				if (tagsField != null) {
					tags[0] = tagsField.getText();
				}
			}
		});
		return tags[0];
	}

	public String getCopyrightHolder() {
		final String[] copyrightHolder = { "" };
		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				copyrightHolder[0] = copyrightHolderField.getText();
			}
		});
		return copyrightHolder[0];
	}

	public String getCopyrightYear() {
		final String[] copyrightYear = { "" };
		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				copyrightYear[0] = copyrightYearField.getText();
			}
		});
		return copyrightYear[0];
	}

	/**
	 * Reads the cached index with no display-thread hop. After clearInformation it returns 0.
	 */
	public int getLicense() {
		return license;
	}
		
	/**
	 * Returns the Group so the caller can give it layout data inside the parent.
	 */
	public Composite getForm() {
		return form;
	}
}
