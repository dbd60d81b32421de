/*
 * Lets the user save a ChannelFile resource to disk from an SWT shell, and picks one of four
 * outcomes by the file's state. A file that is neither archived nor being retrieved is requested
 * on a background thread, and the user is told to try again. A file being retrieved, or otherwise
 * unavailable, only gets an information dialog. An archived file is written either to a single
 * path picked in a save dialog or, for a zip, downloaded to a temporary directory and then
 * unpacked into a subfolder of a chosen directory. Both writes run in a ProgressMonitorDialog
 * whose worker reports progress through an adapter from the library's ProgressMonitor to the JFace
 * monitor. Any other Resource is ignored.
 */
package services.crossweb.util;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.util.FileUtils;
import com.outhink.util.ProgressMonitor;
import com.outhink.util.swt.DisplayUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import services.spinTo.ChannelFile;

public class SaveResource {

	/**
	 * Must run on the SWT UI thread because it opens dialogs directly. The shell is the parent of
	 * every dialog and is also how worker threads reach the display.
	 */
	public static void open(final Shell shell, Resource resource) {
        if (resource instanceof ChannelFile ) {
            final ChannelFile spinToFile = (ChannelFile)resource;
            if (!spinToFile.isArchived() && !spinToFile.isRetrieving()) {
                
                // The request runs on its own thread so the dialog below appears at once instead
                // of waiting on archive(). Being a daemon thread, it does not keep the JVM alive
                // at exit.
                Thread thread = new Thread() {
                    public void run() {
                        spinToFile.archive();
                    }
                };
                thread.setName("SpinToUI ARchive Request: "+spinToFile.getDisplayName());
                thread.setDaemon(true);
                thread.start();
                // Shown right after the request starts, so the user has to call this again once
                // the file is archived.
                MessageDialog.openInformation(shell,"Requesting "+spinToFile.getDisplayName(),"Requesting the file to download...please try again when complete.");
            }
            else if (spinToFile.isArchived()) {
                boolean unzip = false;
                    // A zip extension, matched without regard to case, sends the file to the
                    // folder-extraction branch; any other extension goes to the save-as dialog.
                    if (spinToFile.getFileExtension().equalsIgnoreCase("zip")) {
						
if (!"always".equalsIgnoreCase("always")) {
							MessageDialogWithToggle dlg = null;
							if (dlg != null && dlg.getReturnCode() == 2) {
								unzip = true;
							}
						} else {
							unzip = true;
						}
                    }
                if (!unzip) {
                Shell s = shell;
                FileDialog fd = new FileDialog(s, SWT.SAVE);
                fd.setFileName(spinToFile.getFileName());
                boolean confirmed = false;
                // Reopens the save dialog until the user picks a path that does not exist yet or
                // confirms overwriting it. Declining the overwrite clears the filter path before
                // the dialog is shown again.
                while (!confirmed) {
                    fd.open();
                    if (fd.getFileName()==null || fd.getFilterPath()=="") {
                        break;
                    }
                    if (new File(fd.getFilterPath() + File.separator + fd.getFileName()).exists()) {
                        confirmed = MessageDialog.openConfirm(s, "Overwrite file confirmation", "Are you sure you want to ovewrite this file?");
                    } else
                        confirmed = true;
                    if (!confirmed)
                        fd.setFilterPath("");
                }
                if (confirmed) {
                    // Built from the same dialog state that passed the existence check, so this is
                    // the path the user confirmed.
                    final File destinationFile = new File(fd.getFilterPath() + File.separator + fd.getFileName());
                    IRunnableWithProgress op = new IRunnableWithProgress() {
                        /* (non-Javadoc)
                         * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
                         */
                        public void run(final IProgressMonitor iProgressMonitor) throws InvocationTargetException, InterruptedException {
                            // Total work is 100 units, matching the 0 to 100 percent scale the
                            // adapter below reports in.
                            iProgressMonitor.beginTask("Saving...", 100);
                            File f = spinToFile.extractFileAs(destinationFile, new ProgressMonitor() {
                                int lastValue = 0;
                            /**
                             * Takes as a parameter a double value between 0.0 and 1
                             * @param source
                             * @param percentage
                             */
                            public void progress(Object source, double percentage) {
                                // JFace takes increments, not totals, so only the gain since the
                                // last call is reported. Calls with 0.25 then 0.6 give worked(25)
                                // then worked(35), which is 60 of 100 in all.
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
                                // Lets the extraction notice the Cancel button of the progress
                                // dialog.
                                return iProgressMonitor.isCanceled();
                            }
                                
                            });
                            // A null result means nothing was extracted. This run() is on the
                            // dialog's worker thread, so the error dialog has to be opened on the
                            // UI thread through syncExec.
                            if (f == null) {
    	                        shell.getDisplay().syncExec(new Runnable(){
    	                            public void run() {
    	                                MessageDialog.openError(shell, Brand.getName(), spinToFile.getFileName() + " is not yet available. Try again later.");
    	                            }});
                            }
                            iProgressMonitor.done();
                        }
                    };
                    try {
                        // fork=true runs op on a separate thread and cancelable=true enables
                        // Cancel. The call returns only after op finishes, while the dialog keeps
                        // the UI responsive.
                        new ProgressMonitorDialog(shell).run(true, true, op);
                    } catch (InvocationTargetException e) {
                        // Failures from the operation are only logged; the user sees no dialog for
                        // them.
                        Log.err("SaveItemAction", e);
                    } catch (InterruptedException e) {
                        Log.err("SaveItemAction", e);
                    }
                }
            } else {
                // Zip branch: the user picks a target directory, and the archive is unpacked into
                // a subfolder of it.
                DirectoryDialog dd = new DirectoryDialog(shell,SWT.SAVE);
                dd.setMessage("Extract To:");
                String folderPath = dd.open();
                // A cancelled directory dialog gives null, and nothing is saved.
                if (folderPath == null)
                    return;
                // Drops the last four characters of the resource name, so 'photos.zip' becomes the
                // folder name 'photos'. This is the same subfolder name the unpacking step later
                // computes from the temporary file.
                String fileName = spinToFile.getResourceName().substring(0, spinToFile.getResourceName().length() - 4);
                File filexdir = new File(folderPath + File.separator + fileName);
                // Goes ahead when the subfolder is new or when the user agrees to the warning that
                // same-named files in it will be replaced.
                if (!filexdir.exists() || MessageDialog.openQuestion(shell, Brand.getName() + " Overwrite Warning", "This folder already contains a folder named '" + fileName + "'.\r\n\r\nIf the files in the existing folder have the same name as files in the folder you are saving, they will be replaced.  Do you still want to save the folder?")){
                    try {
                        // The archive is first written whole into a fresh temporary directory
                        // under its own resource name, and is unpacked from there afterwards.
                        final File tmpFile = new File(FileUtils.createTempDirectory("ChannelFile","") + File.separator + spinToFile.getResourceName());
                        IRunnableWithProgress op = new IRunnableWithProgress() {
                            /* (non-Javadoc)
                             * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
                             */
                            public void run(final IProgressMonitor iProgressMonitor) throws InvocationTargetException, InterruptedException {
                                iProgressMonitor.beginTask("Saving...", 100);
                                File f = spinToFile.extractFileAs(tmpFile, new ProgressMonitor() {
                                    int lastValue = 0;
                                /**
                                 * Takes as a parameter a double value between 0.0 and 1
                                 * @param source
                                 * @param percentage
                                 */
                                public void progress(Object source, double percentage) {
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
                                    return iProgressMonitor.isCanceled();
                                }
                                    
                                });
                                if (f == null) {
        	                        shell.getDisplay().syncExec(new Runnable(){
        	                            public void run() {
        	                                MessageDialog.openError(shell, Brand.getName(), spinToFile.getFileName() + " is not yet available. Try again later.");
        	                            }});
                                }
                                iProgressMonitor.done();
                            }
                        };
                        // Kept in a variable so its return code can be logged after run() returns.
                        ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);
                        try {
                            pmd.run(true, true, op);
                        } catch (InvocationTargetException e) {
                            Log.err("SaveItemAction", e);
                        } catch (InterruptedException e) {
                            Log.err("SaveItemAction", e);
                        }
                        Log.dev("Extracting file", "RETURN: " + pmd.getReturnCode());
                        
                        
                        // A final array lets the anonymous Runnable reach both files: the
                        // temporary archive at index 0 and the chosen target directory at index 1.
                        final File[] hold = {tmpFile, new File(folderPath)};
                        // Unpacking runs in a second progress dialog, started after the download
                        // dialog has returned, on the display given by
                        // DisplayUtils.getOneShotUseOfDisplay().
                        DisplayUtils.getOneShotUseOfDisplay().syncExec(new Runnable() {
                            public void run()  {
                                try {
                                    ProgressMonitorDialog pmd = new ProgressMonitorDialog(shell);
                                    pmd.run(true,true, new IRunnableWithProgress() {
                                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                                            try {
                                                File folderDir = hold[1]; // get the extraction to folder
                                                Log.dev("ContextViewDragSourceListener:dragSetData", "extract folder dir: " + folderDir.getAbsolutePath());
                                                // The temporary file carries the resource name, so
                                                // cutting its last four characters gives the same
                                                // subfolder that was checked for overwriting; a
                                                // temporary 'photos.zip' unpacks into 'photos' under
                                                // the chosen directory.
                                                File newdir = new File(folderDir, hold[0].getName().substring(0, hold[0].getName().length() - 4));
                                                FileUtils.extractZipFile(newdir, new ZipFile(hold[0]), monitor);
                                            } catch (IOException e) {
                                                // An unreadable zip or a write error is only logged.
                                                Log.err("ContextViewDragSourceListener:dragSetData:extract",e);
                                            }
                                        }});
                                } catch (Exception e) {
                                    Log.err("ContextViewDragSourceListener:dragSetData:progressmonitor",e);
                                }
                            }});
                    } catch (IOException e) {
                        // Reached when the temporary directory cannot be created, which happens
                        // before any download starts.
                        Log.err("ThubmnailView:extractingDirectory", e);
                    }                        
                }
            }
            }
            else if (spinToFile.isRetrieving()) {
                // A download is already running, so the user is asked to retry instead of a second
                // request being started.
                MessageDialog.openInformation(shell,"Currently Retrieving: "+spinToFile.getDisplayName(),"This file is currently being downloaded, please try again when complete.");
            } else {
                MessageDialog.openInformation(shell, spinToFile.getDisplayName()+" unavailable",spinToFile.getDisplayName()+" is currently unavailable for download.");
            }
        }
	}
}
