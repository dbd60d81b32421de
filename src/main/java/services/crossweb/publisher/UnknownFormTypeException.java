package services.crossweb.publisher;

/**
 * A field of the form layout whose type PublishWizardPage cannot show.
 */
public class UnknownFormTypeException extends Exception {

	/**
	 * This is a checked exception, so every caller of createFormField must handle an unknown field
	 * type.
	 */
	public UnknownFormTypeException(String message) {
		super(message);
	}
}
