/*
 * Gathers a problem description from the user and sends it to support along with system details.
 * run opens ProblemDialog and, on OK, passes the text and the attachment choice to getBrowserInfo.
 * That method builds a zero-size, hidden Browser and loads a test image from the local internal
 * port. When the load completes, it assembles the report from the description, OS name and
 * version, Java version and browser user agent, and hands it to Log.sendLogsToSupport. The user
 * agent travels through the browser's status text: the status listener stores each status change
 * under the "query" data key, and the completion handler reads that key back.
 */
package services.crossweb.actions;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.TDProperties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;

public class ReportAction extends ResizableAction {
	
	MainWindow window;
	String browserInfo = "";
	
	public ReportAction(MainWindow window) {
		this.window = window;
		setText("Report &Problem\tMOD1+P");
		setAccelerator(SWT.MOD1 + 'P');
		setToolTipText("Report a problem.");
	}
	
	public void run() {
		ProblemDialog dialog = new ProblemDialog(window.getShell());		
		// Cancel, or closing the dialog, sends nothing.
		if (dialog.open() == Window.OK) {			
			getBrowserInfo(dialog.getProblemInfo(), dialog.includeAttachments());
		}
	}
	
	public void resize(int size) {
		switch (size) {
	    	case 16:
	    		setImageDescriptor(CrosswebImageRegistry.getDescriptor("16x16d32"));
	        break;
	    	case 24:
	    		setImageDescriptor(CrosswebImageRegistry.getDescriptor("16x16d32"));
	        break;	
	    	case 32:
	    		setImageDescriptor(CrosswebImageRegistry.getDescriptor("48x48d32"));
	        break;
	    	case 48:
	    		setImageDescriptor(CrosswebImageRegistry.getDescriptor("48x48d32"));
		    break;	
	    	default:
	    		setImageDescriptor(CrosswebImageRegistry.getDescriptor("16x16d32"));
	        break;
	    }
		this.window.getToolBarManager().update(true);
        this.window.getMenuBarManager().updateAll(true);
	}
	
	// Loads a test image in a hidden browser to capture its user agent, then sends the report.
	public void getBrowserInfo(String info,final boolean includeAttachments){
		
		// The browser sits in the main panel, but zero size and setVisible(false) keep it off
		// screen.
		final Browser browser = new Browser(this.window.mainPanel, SWT.NONE);		
		browser.setSize(0,0);
		browser.setVisible(false);
		final String message = info;
		
		final Object browserData = new Object();
		
		browser.addStatusTextListener(new StatusTextListener() {
			public void changed(StatusTextEvent e) {								
				// The latest status text is kept on the widget itself so the completion handler
				// can read it.
				browser.setData("query",e.text);								
			}
		});
		
		browser.addProgressListener(new ProgressListener() {
			public void changed(ProgressEvent e) {				
			}
			public void completed(ProgressEvent e) {
				System.out.println("Browser Test Load Complete.");			
				String osName = System.getProperty("os.name");
				String osVersion = System.getProperty("os.version");							
				String javaVersion = System.getProperty("java.version");
				// Setting window.status to the user agent is what makes the status listener
				// receive it.
				browser.execute("window.status=navigator.userAgent;");		
				
				// For a description "It froze" on OS "Linux" version "5.4", the text starts "It
				// froze\r\n\r\nOperating System: Linux-5.4\r\n".
				String data = message + "\r\n\r\nOperating System: " + osName + "-" + osVersion + "\r\n";
				data += "Java: " + javaVersion + "\r\n";
				// If no status text has been stored yet, getData gives null and the line reads
				// "BrowserInfo: null".
				data += "BrowserInfo: " + (String)browser.getData("query") +"\r\n";
				
				System.out.println("Problem Report: " + data);
				//send problem
				Log.sendLogsToSupport(data,includeAttachments);				
			}
		});		
		
		System.out.println("TestURL: " + "http://localhost:" + TDProperties.getInstance().getIntProperty("spin.port.internal") + "/test.gif");
		// The report is sent only from the completion handler, so nothing goes out unless this
		// load finishes.
		browser.setUrl("http://localhost:" + TDProperties.getInstance().getIntProperty("spin.port.internal") + "/test.gif");
		
	}
	
	
	/**
	 * Captures the description and the attachment choice into fields when a button is pressed, so
	 * the getters still work after the dialog closes.
	 */
	class ProblemDialog extends Dialog {
		
		Text text;
		Button attach;
		String value;
		boolean shouldAttach;
		
		protected ProblemDialog(Shell parent) {
			super(parent);
		}
		
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent,IDialogConstants.OK_ID, "Send", true);
			createButton(parent,IDialogConstants.CANCEL_ID,IDialogConstants.CANCEL_LABEL,false);
			// JFace creates the dialog area before the button bar, so text already exists here;
			// value is null on first open, and a non-null value is pre-filled and selected.
			text.setFocus();
			if (value != null) {
				text.setText(value);
				text.selectAll();
			}
		}
		
		protected Control createDialogArea(Composite parent) {
			getShell().setText("Problem Report");
			Composite composite = (Composite)super.createDialogArea(parent);
			Label label = new Label(composite,SWT.WRAP);
			label.setText("Please describe the problem you are having:");
			GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
			// The width is given in dialog units, so the label scales with the font.
			data.widthHint = convertHorizontalDLUsToPixels(300);
			label.setLayoutData(data);
			label.setFont(parent.getFont());
			
			text = new Text(composite,SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.heightHint = 100;
			data.widthHint = 300;
			text.setLayoutData(data);
			
			attach = new Button(composite,SWT.CHECK);
			attach.setText("Include current configuration and log files?");
			// Attaching configuration and logs is on by default.
			attach.setSelection(true);
			
			return composite;
		}
		
		protected void buttonPressed(int buttonID) {
			if (buttonID == IDialogConstants.OK_ID) {
				// Values are read before super.buttonPressed, which closes the dialog and disposes
				// these widgets.
				value = text.getText();
				shouldAttach = attach.getSelection();
			} else {
				// Cancel clears both values, so getProblemInfo returns null.
				value = null;	
				shouldAttach = false;
			}
			super.buttonPressed(buttonID);
		}
		
		public String getProblemInfo() {
			return value;
		}
		
		public boolean includeAttachments() {			
			return shouldAttach;
		}
	}
	
	
}
