/*
 * Builds a labelled combo box from a field element's option children, optionally read-only. Each
 * option's text is shown, and an optional value attribute is stored against that text so getData
 * can return the value instead of the display text. An option marked default starts selected.
 */
package services.crossweb.publisher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  Describes a combo input field on the Upload Metadata Dialog
 */
public class FormDataSingleCombo extends FormDataSingle {

	Combo combo;

	FormDataSingleCombo(Composite composite, Element field, ModifyListener listener) {

		int style = SWT.NONE;
		// Read-only restricts the user to the listed options; otherwise free text can be typed.
		if (field.getAttribute("readonly").equalsIgnoreCase("true")) style = style | SWT.READ_ONLY;

		Label label = new Label(composite, SWT.NONE);
		String displayName = field.getAttribute("displayName");
		if (field.getAttribute("required").equalsIgnoreCase("true")) displayName += " *";
		label.setText(displayName);
		GridData labelLayoutData = new GridData();
		label.setLayoutData(labelLayoutData);

		this.combo = new Combo(composite, style);
		if (field.getAttribute("required").equalsIgnoreCase("true")) combo.addModifyListener(listener);

		combo.setToolTipText(field.getAttribute("description"));
		
		this.processOptions(field.getElementsByTagName("option"));
		GridData comboLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		comboLayoutData.grabExcessHorizontalSpace = true;
		combo.setLayoutData(comboLayoutData);

		if (!field.getAttribute("readonly").equalsIgnoreCase("true")) {
			combo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					super.widgetSelected(e);
					combo.redraw();
				}
			});
		}
	}

	public Object getData() {
		// With an option "English" whose value is "en", choosing English returns "en"; text that
		// matches no option with a value is returned as typed.
		if (this.combo.getData(this.combo.getText())!=null) {
			return this.combo.getData(this.combo.getText());
		} else {
			return this.combo.getText();
		}
	}

	void processOptions(NodeList options) {
		for (int i = 0; i < options.getLength(); i++) {
			Element option = (Element)options.item(i);
			// The display text doubles as the data key, so two options with the same text share
			// one stored value, and the later one wins.
			String key = option.getFirstChild().getNodeValue();
			combo.add(key);
			String value = option.getAttribute("value");
			if (value.length()>0) {
				combo.setData(key, value);
			}
			if (option.getAttribute("default").equalsIgnoreCase("true")) {
				// Index i matches the combo's own index because items are added in order; if
				// several options are marked default, the last one stays selected.
				combo.select(i);

			}
		}
	}


    public Control getControl() {
        return combo;
    }
}
