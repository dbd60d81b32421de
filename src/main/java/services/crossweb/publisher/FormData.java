package services.crossweb.publisher;

import org.eclipse.swt.widgets.Control;

/**
 *  Describes an input field on the Upload Metadata Dialog
 */
interface FormData {

	/**
	 * Value the field contributes to the upload metadata; the concrete type varies by field.
	 */
	public Object getData();
	
	public Control getControl();

}
