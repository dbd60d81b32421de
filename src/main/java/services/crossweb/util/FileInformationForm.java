package services.crossweb.util;

import org.eclipse.swt.widgets.Composite;

/**
 * This interface allows forms to be created for displaying file information.
 */
public interface FileInformationForm {
	/**
	 * Returns the composite that shows the file information; clearInformation empties it.
	 */
	public Composite getForm();
	public void clearInformation();
}
