/*
 * Builds a labelled text field for one metadata value, single-line by default or a scrolling
 * multi-line box for the longText type, and getData returns the text as typed. Only required
 * fields hook the dialog's ModifyListener to edits.
 */
package services.crossweb.publisher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

/**
 *  Describes a text input field on the Upload Metadata Dialog
 */
public class FormDataSingleText extends FormDataSingle {
	
	Text text;

	FormDataSingleText(Composite composite, Element field, ModifyListener listener) {

		Label label = new Label(composite, SWT.NONE);
		String displayName = field.getAttribute("displayName");
		if (field.getAttribute("required").equalsIgnoreCase("true")) displayName += " *";
		label.setText(displayName);

		GridData labelLayoutData = new GridData();
		label.setLayoutData(labelLayoutData);

		// The long box spans three rows, with its label spanning the same three, asks for 75
		// pixels of height and grows in both directions with the dialog.
		if (field.getAttribute("type").equalsIgnoreCase("longText")) {
			System.out.println("Displaying Long Text: "+field.getNodeName());
			this.text = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
			GridData textLayoutData = new GridData(GridData.FILL_BOTH);
			textLayoutData.verticalSpan = 3;
			textLayoutData.heightHint = 75;
			textLayoutData.grabExcessHorizontalSpace = true;
			textLayoutData.grabExcessVerticalSpace = true;
			text.setLayoutData(textLayoutData);

			GridData labelLayoutData2 = new GridData();
			labelLayoutData2.verticalSpan = 3;
			label.setLayoutData(labelLayoutData2);
		} else {
			this.text = new Text(composite, SWT.BORDER | SWT.SINGLE);
			GridData textLayoutData = new GridData(GridData.FILL_HORIZONTAL);
			textLayoutData.grabExcessHorizontalSpace = true;
			text.setLayoutData(textLayoutData);
		}

		if (field.getAttribute("required").equalsIgnoreCase("true")) text.addModifyListener(listener);
		text.setToolTipText(field.getAttribute("description"));
	}

	public Object getData() {
		// Returns the raw text, an empty string when nothing was typed; no trimming is done.
		return this.text.getText();
	}

    public Control getControl() {
        return text;
    }
}
