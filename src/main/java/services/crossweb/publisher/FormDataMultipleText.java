/*
 * Builds a labelled text field where the user types several values split by a configurable
 * separator, and getData turns the text into a list. The label shows which separator to use, and a
 * longText type gives a three-row multi-line box. Only required fields pass edits on to the
 * dialog's ModifyListener.
 */
package services.crossweb.publisher;

import java.util.ArrayList;
import java.util.regex.Pattern;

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
public class FormDataMultipleText extends FormDataMultiple {
		
	Text text;
	
	String separator;

	FormDataMultipleText(Composite composite, Element field, ModifyListener listener) {

		// Comma is the default; a non-empty separator attribute overrides it, while a missing
		// attribute reads as empty and keeps the comma.
		this.separator = ",";
		if (field.getAttribute("separator").length()>0) {
			this.separator = field.getAttribute("separator");
		}

		Label label = new Label(composite, SWT.NONE);
		String displayName = field.getAttribute("displayName");
		if (field.getAttribute("required").equalsIgnoreCase("true")) displayName += " *";
		// The label shows two lines, e.g. "Tags *" and then "(Separate with ',')".
		label.setText(displayName+System.getProperty("line.separator")+"(Separate with '"+this.separator+"')");

		GridData labelLayoutData = new GridData();
		label.setLayoutData(labelLayoutData);

		if (field.getAttribute("type").equalsIgnoreCase("longText")) {
			this.text = new Text(composite, SWT.MULTI | SWT.BORDER);
			GridData textLayoutData = new GridData(GridData.FILL_HORIZONTAL);
			textLayoutData.verticalSpan = 3;
			textLayoutData.grabExcessHorizontalSpace = true;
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
		// Blank text gives an empty list rather than one empty entry. Entries are not trimmed, and
		// split drops trailing empty strings, so "a, b," yields "a" and " b".
		if (this.text.getText().length()>0) {
			// The separator is quoted, so characters like "|" or "." separate as they are; e.g.
			// "a,b,c" with "," gives three entries.
			return this.convertArrayToList(this.text.getText().split(Pattern.quote(this.separator)));
		} else {
			return new ArrayList();
		}
	}

	ArrayList convertArrayToList(Object array[]) {
		ArrayList list = new ArrayList(array.length);
		for (int j=0; j<array.length; j++) {
			list.add(array[j]);
		}
		return list;
	}


    public Control getControl() {
        return text;
    }
}
