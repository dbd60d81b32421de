/*
 * Shows one non-blocking progress dialog per transfer and keeps it in one of two static tables, so
 * that repeat requests get the same instance. Once its contents are built, the dialog listens to
 * CoreAPI.messageProcessor. It keeps only messages for its own resource and then posts the percent
 * to the UI thread, which moves a 0–100 bar. Closing the dialog drops its table entry and its
 * listener, so the next request builds a fresh dialog.
 */
package services.crossweb.util;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.CoreAPI;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.UIMessageListener;

import java.util.Hashtable;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class ProgressDialog extends MessageDialog implements UIMessageListener {
	public static final int RESOURCE_UPLOAD_STARTED = 1080;
	
	//  [resource][agentID]
	
	public static final int RESOURCE_UPLOAD_PROGRESS = 1083;
	
	//  [resource][agentID] [percent]
	
	public static final int RESOURCE_UPLOAD_FINISHED = 1086;
	
	//  [resource][agentID] [percent]
	
	public static final int RESOURCE_DOWNLOAD_STARTED = 1000;
	
	//  [resource]
	
	public static final int RESOURCE_DOWNLOAD_PROGRESS = 1010;
	
	//  [resource] [percent]
	
	public static final int RESOURCE_DOWNLOAD_FINISHED = 1020;
	
	//  [resource] [percent]
	
	private static Hashtable uploadDialogs = new Hashtable();
	private static Hashtable downloadDialogs = new Hashtable();
	/**
	 * Stays null until createCustomArea runs, which is why the queued runnables check it first.
	 */
	ProgressBar pb;
	Resource resource;
	Person person;
	Shell shell;
	boolean isDownload = false;
	
	private ProgressDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage, int dialogImageType, String[] dialogButtonLabels,
            int defaultIndex) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
	}
	
	private ProgressDialog(Shell parentShell, Resource resource, Person person) {
		super(parentShell, "Uploading to " + person.getEmail(), null, resource.getResourceName() , MessageDialog.NONE, new String[] {"OK"}, 0);
		this.setBlockOnOpen(false);
		setShellStyle(SWT.NONE);
		// Only this second call counts; it replaces the style set on the line above.
		setShellStyle(SWT.CLOSE | SWT.BORDER | SWT.TITLE);
		this.resource = resource;
		this.person = person;
		this.shell = parentShell;
	}

	private ProgressDialog(Shell parentShell, Resource resource) {
		super(parentShell, "Downloading", null, resource.getResourceName() , MessageDialog.NONE, new String[] {"OK"}, 0);
		isDownload = true;
		this.setBlockOnOpen(false);
		setShellStyle(SWT.NONE);
		setShellStyle(SWT.CLOSE | SWT.BORDER | SWT.TITLE);
		this.resource = resource;
		this.shell = parentShell;
	}
	
	/**
	 * The cache key is the two IDs joined as strings, so resource "a1" with person "b2" is stored
	 * under "a1b2".
	 */
	public static ProgressDialog getUploadDialog(Shell parentShell, Resource resource, Person person) {
		ProgressDialog dialog = (ProgressDialog) uploadDialogs.get(resource.getID() + person.getID());
		
		if (dialog == null) {
			dialog = new ProgressDialog(parentShell, resource, person);
			uploadDialogs.put(resource.getID() + person.getID(), dialog);
		}
		
		return dialog;
	}
	
	/**
	 * Keyed by resource ID alone, so there is one download dialog per resource until it is closed.
	 */
	public static ProgressDialog getDownloadDialog(Shell parentShell, Resource resource) {
		ProgressDialog dialog = (ProgressDialog) downloadDialogs.get(resource.getID());
		
		if (dialog == null) {
			dialog = new ProgressDialog(parentShell, resource);
			downloadDialogs.put(resource.getID(), dialog);
		}
		
		return dialog;
	}	
	
	/**
	 * JFace calls this while building the dialog; the listener is added only after the bar exists,
	 * so no message arrives before there is a bar to update.
	 */
	protected Control createCustomArea(Composite parent) {
		pb = new ProgressBar(parent, SWT.SMOOTH);
        pb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        pb.setMinimum(0);
        pb.setMaximum(100);       
        CoreAPI.messageProcessor.add(this);
        return parent;
    }

	/**
	 * Codes other than the six listed pass through the switch unhandled. A non-numeric percent or
	 * a short msg array throws, and the error is logged and swallowed.
	 */
	public void message(int code, String[] msg) {
		try {
			switch(code) {
				case RESOURCE_UPLOAD_STARTED:
					if (msg[0].equalsIgnoreCase(resource.getID()) &&
						person.getID().equalsIgnoreCase(msg[1])) {
						updateProgressBar(0);
					}
					break;
				case RESOURCE_UPLOAD_PROGRESS:
					if (msg[0].equalsIgnoreCase(resource.getID()) &&
						person.getID().equalsIgnoreCase(msg[1])) {
						updateProgressBar(Integer.parseInt(msg[2]));
					}
					break;
				case RESOURCE_UPLOAD_FINISHED:
					if (msg[0].equalsIgnoreCase(resource.getID()) &&
							person.getID().equalsIgnoreCase(msg[1]) &&
							Integer.parseInt(msg[2]) > 98) {
						setComplete();
					}
					break;
					
				case RESOURCE_DOWNLOAD_STARTED:
					// The isDownload flag stops upload dialogs for the same resource from reacting
					// to download codes.
					if (msg[0].equalsIgnoreCase(resource.getID()) && isDownload) {
						updateProgressBar(0);
					}
					break;
				case RESOURCE_DOWNLOAD_PROGRESS:
					if (msg[0].equalsIgnoreCase(resource.getID()) && isDownload) {
						updateProgressBar(Integer.parseInt(msg[1]));
					}
					break;
				case RESOURCE_DOWNLOAD_FINISHED:
					if (msg[0].equalsIgnoreCase(resource.getID()) && isDownload &&
						Integer.parseInt(msg[1]) > 98) {
						setComplete();
					}
					break;					
			}
		} catch (Exception e) {
			Log.err("ProgressDialog:UIMessage", e);
		}
	}
	
	/**
	 * Widgets may be touched only on the UI thread, so the change is queued with asyncExec. The
	 * bar may be disposed by the time the change runs, hence the check inside.
	 */
	private void updateProgressBar(final int selection) {
		if (!shell.isDisposed()) {
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (pb != null && !pb.isDisposed()) {
						pb.setSelection(selection);
					}
				}
			});
		} else {
			Log.err("ProgressDialog", "Shell Disposed"); 
		}
	}	
	
	private void setComplete() {
		if (!shell.isDisposed()) {
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (pb != null && !pb.isDisposed()) {
						pb.setSelection(100);
						
						// message and messageLabel are inherited from MessageDialog; update()
						// repaints the label at once.
						message = resource.getResourceName() + " - Complete";
						messageLabel.setText(message);
						messageLabel.update();
					}
				}
			});
		} else {
			Log.err("ProgressDialog", "Shell Disposed"); 
		}
	}	
	
	public int secretCode() {
		return 3294;
	}
	
	/**
	 * Removing the table entry and the listener here means no later message reaches this dialog,
	 * and a new request builds a new dialog.
	 */
	protected void handleShellCloseEvent() {
		if (isDownload) {
			downloadDialogs.remove(resource.getID());
		} else {
			uploadDialogs.remove(resource.getID() + person.getID());
		}
		CoreAPI.messageProcessor.remove(this);
		pb.dispose();
		super.handleShellCloseEvent();
    }
	
	/**
	 * The OK button closes the dialog the same way as the close box, so its entry and listener go too.
	 */
	protected void buttonPressed(int buttonId) {
		handleShellCloseEvent();
	}
	
}
