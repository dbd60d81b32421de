/*
 * Publishes a single item, either a channel file or a local file, by wrapping it in a contribution
 * and running the provider's publish wizard in a modal dialog. Both entry points record the id,
 * then run the wizard synchronously on the display thread of the parent composite and report
 * completion or error afterwards. No details form or in-form progress is offered.
 */
package services.crossweb.publisher;

import com.outhink.spin.api.common.Log;

import java.io.File;
import java.io.FileNotFoundException;

import org.eclipse.swt.widgets.Composite;

import services.spinTo.Channel;
import services.spinTo.ChannelFile;

public class OurmediaPublisher extends BasePublisher {
	Composite parent;

	public OurmediaPublisher(Composite parent) {
		this.parent = parent;
	}

	public void publishChannelFile(final ChannelFile resource) {
		id = resource.getID();
		try {
			final Contribution contribution = new Contribution(new Resource[]{new SpinResource(resource)},
					(Channel) resource.getSpace());

			// syncExec runs the dialog on the SWT UI thread and blocks the calling thread until
			// the wizard has closed.
			parent.getDisplay().syncExec(new Runnable() {
				public void run() {
					try {
						OurmediaPublishWizard wizard = new OurmediaPublishWizard(contribution);
						PublishWizardDialog dialog = new PublishWizardDialog(parent.getShell(), wizard);

						dialog.create();
						dialog.open();
						// WizardDialog blocks in open() until the dialog closes, so completion is
						// posted whether the user finished or cancelled.
						postComplete();
					} catch (Throwable t) {
						postError();
						Log.err("OurmediaPublisher:publishSystemFile", t);
					}
				}
			});
		} catch (Exception e) {
			// Failures while building the contribution are only logged here, without a call to
			// postError.
			Log.err("OurmediaPublisher", e);
		}
	}

	public void publishSystemFile(String filePath) throws FileNotFoundException {
		try {
			System.out.println("File Path: " + filePath);
			this.id = filePath;
			final Contribution contribution = new Contribution(new Resource[]{new FileResource(new File(filePath))});

			parent.getDisplay().syncExec(new Runnable() {
				public void run() {
					try {
						OurmediaPublishWizard wizard = new OurmediaPublishWizard(contribution);
						PublishWizardDialog dialog = new PublishWizardDialog(parent.getShell(), wizard);

						dialog.create();
						dialog.open();

						postComplete();
					} catch (Throwable t) {
						postError();
						Log.err("OurmediaPublisher:publishSystemFile", t);
					}
				}
			});

		} catch (Exception e) {
			Log.err("OurmediaPublisher", e);
		}
	}

	/* Methods for Form availability - Disabled for this publisher*/
	public boolean detailsFormAvailable() {
		return false;
	}

	public void displayDetailsForm(boolean showForm) {
		/* Not Implemented on this publisher */
	}

	public void dispose() {
	}

	public Composite getForm() {
		return null;
	}

	/* No form to reset on this publisher */
	public void clearInformation() {
	}

	/* Should progress be displayed via the form or via dialog */
	public boolean displayProgress() {
		return false;
	}
}
