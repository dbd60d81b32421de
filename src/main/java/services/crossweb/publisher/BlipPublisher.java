/*
 * Publishes a file by opening a BlipPublishWizard dialog on the display thread, wrapping either a
 * channel file or a local file path as the contribution's only resource. Both entry points run the
 * wizard inside syncExec and then notify listeners of completion, or of an error if building or
 * opening the wizard throws. No details form or progress display is offered.
 */
package services.crossweb.publisher;

import com.outhink.spin.api.common.Log;

import java.io.File;
import java.io.FileNotFoundException;

import org.eclipse.swt.widgets.Composite;

import services.spinTo.Channel;
import services.spinTo.ChannelFile;

public class BlipPublisher extends BasePublisher {
	Composite parent;
	
	/**
	 * Constructor accepts the composite whose shell hosts the publish wizard
	 */
	public BlipPublisher(Composite parent) {
		this.parent = parent;
	}

	/**
	 * @see services.crossweb.publisher.BasePublisher#publishChannelFile(services.spinTo.ChannelFile)
	 */
	public void publishChannelFile(final ChannelFile channelFile) {
	    // id is set first so the completion or error callback carries the channel file's id.
	    this.id = channelFile.getID();
		try {
			// The file's space is cast to Channel; a space of another type throws here, and the
			// outer catch only logs it without notifying listeners.
			final Contribution contribution = new Contribution(new Resource[] {new SpinResource(channelFile)}, (Channel)channelFile.getSpace());
			parent.getDisplay().syncExec(new Runnable() {
				public void run() {
					try {
						BlipPublishWizard wizard = new BlipPublishWizard(contribution);
						PublishWizardDialog dialog = new PublishWizardDialog(parent.getShell(), wizard);
						dialog.create();
						dialog.open();
						// Fires once open returns, whatever the user did in the wizard.
						postComplete();
					} catch (Throwable t) {
						postError();
						Log.err("BlipPublisher:publishSystemFile", t);
					}
				}
			});
		} catch (Exception e) {
			Log.err("BlipPublisher", e);
		}
	}


	/**
	 * @see services.crossweb.publisher.BasePublisher#publishSystemFile(java.lang.String)
	 */
	public void publishSystemFile(String filePath) throws FileNotFoundException {
        try {
        	System.out.println("File Path: " + filePath);
			// The raw path string is the id that listeners receive.
			this.id = filePath;
			// Unlike publishChannelFile, no channel is given to the contribution.
			final Contribution contribution = new Contribution(new Resource[] {new FileResource(new File(filePath))});
			parent.getDisplay().syncExec(new Runnable() {
				public void run() {
					try {
						BlipPublishWizard wizard = new BlipPublishWizard(contribution);
						PublishWizardDialog dialog = new PublishWizardDialog(parent.getShell(), wizard);
						dialog.create();
						dialog.open();
						postComplete();
					} catch (Throwable t) {
						postError();
						Log.err("BlipPublisher:publishSystemFile", t);
					}
				}
			});
		} catch (Exception e) {
			Log.err("BlipPublisher", e);
		}
	}


	/**
	 * @see services.crossweb.publisher.BasePublisher#detailsFormAvailable()
	 */
	public boolean detailsFormAvailable() {
		return false;
	}

	/**
	 * @see services.crossweb.publisher.BasePublisher#displayDetailsForm(boolean)
	 */
	public void displayDetailsForm(boolean value) {
		return;
	}

	/**
	 * @see services.crossweb.publisher.BasePublisher#dispose()
	 */
	public void dispose() {
	}

	/**
	 * @see services.crossweb.publisher.BasePublisher#getForm()
	 */
	public Composite getForm() {
		return null;
	}

	/**
	 * @see services.crossweb.publisher.BasePublisher#clearInformation()
	 */
	public void clearInformation() {}

	/**
	 * @see services.crossweb.publisher.BasePublisher#displayProgress()
	 */
	public boolean displayProgress() {
		return false;
	}
}
