/*
 * Extracts a channel file into a new temporary directory while a cancellable progress dialog runs,
 * and returns the extracted file or null. open checks the target path first, then runs the
 * extraction on a worker thread inside ProgressMonitorDialog. That thread feeds an adapter that
 * turns fractional progress into whole-percent work units. The extracted file is passed from the
 * worker back to open through the extractedFile field.
 */
package services.crossweb.util;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.util.FileUtils;
import com.outhink.util.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import services.spinTo.ChannelFile;

public class ExtractResourceDialog {
	
	ChannelFile  file;
	Shell parent;
	File extractedFile;
	
	public ExtractResourceDialog(Shell parent, ChannelFile file) {
		this.file = file;
		this.parent = parent;
	}

	public File open() throws IOException {
		final File tmpDir = new File(String.valueOf(FileUtils.createTempDirectory("ChannelFile", "")));
		final File tmpFile = new File(tmpDir, file.getResourceName());
		String tmpDirPath = tmpDir.getCanonicalPath();
		if (!tmpDirPath.endsWith(File.separator)) {
			tmpDirPath = tmpDirPath + File.separator;
		}
		// Canonical paths resolve ".." and links, so a resource name that would lead outside the
		// temporary directory is refused before anything is written. The added trailing separator
		// makes the prefix test match whole directory names only.
		if (!tmpFile.getCanonicalPath().startsWith(tmpDirPath)) {
			throw new IOException("Invalid resource name: " + file.getResourceName());
		}

		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(final IProgressMonitor iProgressMonitor)
				throws InvocationTargetException, InterruptedException {

				iProgressMonitor.beginTask("Extracting...", 100);
				extractedFile = file.extractFileAs(tmpFile, new ProgressMonitor() {
					int lastValue = 0;
					public void progress(Object job, double progress) {
						// Progress arrives as a fraction, but worked takes increments, so only the
						// change since the last report is passed on: reports of 0.25 and then 0.6
						// give 25 and then 35 of the 100 units.
						int percent = (int)(progress*100);
						iProgressMonitor.worked(percent - lastValue);
						lastValue = percent;
					}

					public void succeeded(Object job) {
						iProgressMonitor.done();
					}

					public void failed(Object job) {
					}
					
					public boolean isCanceled() {
						return iProgressMonitor.isCanceled();
					};
				});
				// A null result means the file could not be extracted; the error box goes through
				// syncExec because this code runs on the worker thread, not the UI thread.
				if (extractedFile == null) {
					parent.getDisplay().syncExec(new Runnable(){
						public void run() {
							MessageDialog.openError(parent, Brand.getName(),
								file.getFileName() + " is not yet available. Try again later.");
						}
					});
				}
				
				iProgressMonitor.done();
			}
		};

		ProgressMonitorDialog dialog = new ProgressMonitorDialog(this.parent);
        try {
        	// The first true forks the operation onto a separate thread and the second lets the
        	// user cancel it.
        	dialog.run(true,true, op);
        } 
        catch (InvocationTargetException e){
        	Log.err("SaveItemAction", e);
        }
        catch (InterruptedException e){
        	Log.err("SaveItemAction", e);
        }
        
        // Only an OK return code yields the file; any other code is logged and gives null.
        if (dialog.getReturnCode() == Window.OK){
            return extractedFile;
        }
        Log.err("ExtractResourceDialog:open", "Problems extracting file: " + dialog.getReturnCode());
        return null;
	}

}
