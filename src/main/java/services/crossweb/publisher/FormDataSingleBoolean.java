/*
 * Builds a labelled checkbox whose value is read as the string "true" or "false". For required
 * fields the instance registers itself as the checkbox's selection listener and turns each
 * selection into a ModifyEvent for the dialog's ModifyListener.
 */
package services.crossweb.publisher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Element;

/**
 *  Describes a checkbox input field on the Upload Metadata Dialog
 */
public class FormDataSingleBoolean extends FormDataSingle implements SelectionListener {
	
	Button checkbox;
	
	ModifyListener listener;

	FormDataSingleBoolean(Composite composite, Element field, ModifyListener listener) {

		Label label = new Label(composite, SWT.NONE);
		String displayName = field.getAttribute("displayName");
		if (field.getAttribute("required").equalsIgnoreCase("true")) displayName += " *";
		label.setText(displayName);

		this.checkbox = new Button(composite, SWT.CHECK);
		this.listener = listener;

		// Checkboxes that are not required never reach the listener, even though it is stored
		// above.
		if (field.getAttribute("required").equalsIgnoreCase("true")) this.checkbox.addSelectionListener(this);
		this.checkbox.setToolTipText(field.getAttribute("description"));
	}

	public Object getData() {
		// Returns strings rather than a Boolean, e.g. a ticked box gives "true".
		return (this.checkbox.getSelection()) ? "true" : "false";
	}
	
	public void widgetSelected(SelectionEvent e) {
		// Forwards a selection as a synthetic ModifyEvent from the checkbox, so the dialog can treat
		// the checkbox like a text field.
		Event event = new Event();
		event.widget = e.widget;
		this.listener.modifyText(new ModifyEvent(event));
	}
	
	/**
	 * Default selection is forwarded the same way as a normal selection.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		Event event = new Event();
		event.widget = e.widget;
		this.listener.modifyText(new ModifyEvent(event));
	}

    public Control getControl() {
        return checkbox;
    }
}
