package services.crossweb.util;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.TDProperties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Names the program, its version (setting version.spin) and its web site. It can be opened again
 * after it is closed.
 */
public class AboutDialog extends MessageDialog {

	public AboutDialog(Shell parent) {
		// Index 0 makes the only button, OK, the default. An unset version.spin shows as the text
		// null.
		super(parent, "About " + Brand.getName(), null,
				Brand.getName() + " " + TDProperties.getInstance().getProperty("version.spin") + "\nhttp://" + Brand.getURL() + "/",
				MessageDialog.INFORMATION, new String[] { IDialogConstants.OK_LABEL }, 0);
	}
}
