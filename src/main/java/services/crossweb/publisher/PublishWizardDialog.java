/*
 * Wizard dialog that lets the transfer page prepare itself just before it is shown.
 */
package services.crossweb.publisher;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PublishWizardDialog extends WizardDialog {

	public PublishWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	protected Control createContents(Composite parent) {
		return super.createContents(parent);
	}

	public void showPage(IWizardPage page) {

		// A page named transfer, in any case, is cast to TransferProgressPage and has onEnter run
		// before the standard page switch.
		if (page.getName().equalsIgnoreCase("transfer")) {
			((TransferProgressPage) page).onEnter();
		}

		super.showPage(page);
	}

}
