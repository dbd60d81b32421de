/*
 * Opens a ChannelFile with the program the operating system associates with it, from an SWT shell.
 * A file that is neither archived nor being retrieved is only requested, on a daemon thread and
 * with no message to the user. An archived file is extracted to a temporary file inside a
 * cancelable ProgressMonitorDialog and then launched with Program.launch. A file that is being
 * retrieved gets an information dialog.
 */
package services.crossweb.util;

import com.outhink.spin.api.common.Log;
import com.outhink.util.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;

import services.spinTo.ChannelFile;

public class ViewFile {

	/**
	 * Opens the file with its associated program, or requests it first if it is not yet archived.
	 */
	public static void viewFile(final ChannelFile channelFile, final Shell shell) {
		if (!channelFile.isArchived() && !channelFile.isRetrieving()) {
			// archive() runs off the UI thread so this call returns at once; the user has to view
			// the file again once it is archived.
			Thread thread = new Thread() {
				public void run() {
					channelFile.archive();
				}
			};
			thread.setName("Crossweb Archive Request: "+channelFile.getDisplayName());
			thread.setDaemon(true);
			thread.start();
		} else if (channelFile.isArchived()) {
			IRunnableWithProgress op = new IRunnableWithProgress() {
				/* (non-Javadoc)
				 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
				 */
				public void run(final IProgressMonitor iProgressMonitor) throws InvocationTargetException, InterruptedException {
					// 100 units, the scale the adapter's percentages are converted to.
					iProgressMonitor.beginTask("Opening...", 100);
					try {
						File f = channelFile.extractTempFile(new ProgressMonitor() {
							int lastValue = 0;
							/**
							 * Takes as a parameter a double value between 0.0 and 1
							 * @param source
							 * @param percentage
							 */
							public void progress(Object source, double percentage) {
								// Converts the 0.0 to 1 fraction to a percent and reports only the
								// increase, so 0.4 then 0.9 gives worked(40) then worked(50).
								int newVal = (int) (percentage * 100);
								iProgressMonitor.worked(newVal - lastValue);
								lastValue = newVal;
							}

							/* (non-Javadoc)
							 * @see com.outhink.util.ProgressMonitor#succeeded(java.lang.Object)
							 */
							public void succeeded(Object o) {
								iProgressMonitor.done();
							}

							/* (non-Javadoc)
							 * @see com.outhink.util.ProgressMonitor#failed(java.lang.Object)
							 */
							public void failed(Object o) {
							}

							/* (non-Javadoc)
							 * @see com.outhink.util.ProgressMonitor#isCanceled()
							 */
							public boolean isCanceled() {
								// Lets the extraction stop when Cancel is pressed in the dialog.
								return iProgressMonitor.isCanceled();
							}

						});
						// A canceled extraction opens nothing.
						if (!iProgressMonitor.isCanceled()) {
							if (f.canRead()) {
                                // Opens the temporary file with the application the operating
                                // system associates with its type.
                                Program.launch(f.getPath());
							} else {
								Log.err("SpinToUI:ViewFile", "Temporary viewfile cannot be read!");
							}
						}
					} catch (IOException e1) {
						// Extraction errors are only logged; done() below still closes the
						// progress dialog.
						Log.err("ViewFile:viewFile", e1);
					}
					iProgressMonitor.done();
				}
			};
			try {
                // fork=true runs op off the UI thread, and cancelable=true shows the Cancel
                // button.
                new ProgressMonitorDialog(shell).run(true, true, op);
			} catch (InvocationTargetException e) {
				Log.err("SpinToUI", e);
			} catch (InterruptedException e) {
				Log.err("SpinToUI", e);
			}
		}
		else if (channelFile.isRetrieving()) {
			// No new request is sent while a download is running.
			MessageDialog.openInformation(shell,"Currently Retrieving: " + channelFile.getDisplayName(), "This file is currently being downloaded, please try again when complete.");
		}
		else if (channelFile.isCurrentlyQuerying() || channelFile.isCurrentlyAttemptingRetrieve()) {
			MessageDialog.openInformation(shell,"Currently Requesting: " + channelFile.getDisplayName(), "This file is currently being requested, please try again when complete.");
		} else {
			MessageDialog.openInformation(shell, channelFile.getDisplayName()+" unavailable",channelFile.getDisplayName()+" is currently unavailable for download.");
		}
	}
}
