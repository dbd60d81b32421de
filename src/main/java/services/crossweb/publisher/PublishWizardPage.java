package services.crossweb.publisher;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Element;

/**
 * A publish wizard page working on a contribution, with the form fields described by the provider's
 * form layout (configuration/<id>Contribution.xml).
 */
public abstract class PublishWizardPage extends WizardPage {

	Contribution contribution;

	protected PublishWizardPage(String pageName) {
		super(pageName);
	}

	/**
	 * Adds the label and control of a field element to parent. The type attribute picks the control:
	 * "text" or "longText" (several values with multiple="true"), "combo", "checkbox" or "list".
	 */
	FormData createFormField(Composite parent, Element field, ModifyListener listener) throws UnknownFormTypeException {
		// A field without a type attribute reads as an empty string and ends in
		// UnknownFormTypeException.
		String type = field.getAttribute("type");
		if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("longText")) {
			// multiple is read only for text fields; when it is absent, the field takes one value.
			if (field.getAttribute("multiple").equalsIgnoreCase("true")) {
				return new FormDataMultipleText(parent, field, listener);
			}
			return new FormDataSingleText(parent, field, listener);
		} else if (type.equalsIgnoreCase("combo")) {
			return new FormDataSingleCombo(parent, field, listener);
		} else if (type.equalsIgnoreCase("checkbox")) {
			return new FormDataSingleBoolean(parent, field, listener);
		} else if (type.equalsIgnoreCase("list")) {
			return new FormDataMultipleList(parent, field, listener);
		}
		// The message names the element by its tag name.
		throw new UnknownFormTypeException("Unknown type \"" + type + "\" of field " + field.getNodeName());
	}
}
