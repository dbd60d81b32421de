/*
 * Builds a labelled multi-select list box for one field element of the upload metadata form,
 * filled from the field's option children. The label's height follows the list's row count, and
 * getData returns the selected item texts as a list. Required fields get a " *" marker and forward
 * selections to the dialog's ModifyListener.
 */
package services.crossweb.publisher;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  Describes a list box input field on the Upload Metadata Dialog
 */
public class FormDataMultipleList extends FormDataMultiple {
	
	List list;

	FormDataMultipleList(Composite composite, Element field, final ModifyListener listener) {

		Label label = new Label(composite, SWT.NONE);
		String displayName = field.getAttribute("displayName");
		if (field.getAttribute("required").equalsIgnoreCase("true")) displayName += " *";
		label.setText(displayName);

		GridData labelLayoutData = new GridData();
		label.setLayoutData(labelLayoutData);

		int listItemsCount = 8;
		list= new List(composite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		// Options must be added before the row count is read below, because the span is taken from
		// the filled list.
		this.processOptions(field.getElementsByTagName("option"));

		// Caps the span at 8 rows: 12 options give a span of 8, while 5 options give 5.
		if (list.getItemCount()<listItemsCount)
			listItemsCount = list.getItemCount();
		GridData listLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		listLayoutData.verticalSpan = listItemsCount;
		list.setLayoutData(listLayoutData);

		GridData labelLayoutData2 = new GridData();
		// This layout replaces the one set above, so the label spans the same rows as the list.
		labelLayoutData2.verticalSpan = listItemsCount;
		label.setLayoutData(labelLayoutData2);

		// Only required lists report a selection to the listener, as a modify event, so the dialog
		// rechecks completeness.
		if (field.getAttribute("required").equalsIgnoreCase("true")) list.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				listener.modifyText(new ModifyEvent(event));
			}
		});
		list.setToolTipText(field.getAttribute("description"));
	}

	public Object getData() {
		return this.convertArrayToList(list.getSelection());
	}

	void processOptions(NodeList options) {
		for (int i = 0; i < options.getLength(); i++) {
			Element option = (Element)options.item(i);
			// Takes the option's first child as its text, so each option element needs a text
			// child; for a childless element the DOM returns null and this call throws.
			list.add(option.getFirstChild().getNodeValue());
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
        return list;
    }
}
