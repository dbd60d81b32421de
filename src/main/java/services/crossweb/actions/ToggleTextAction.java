package services.crossweb.actions;

import org.eclipse.swt.SWT;

import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;

/**
 * Hides the main toolbar; nothing in this class shows it again or changes textOn.
 */
public class ToggleTextAction extends ResizableAction {

	MainWindow window;
	static boolean textOn = true;
    
	public ToggleTextAction(MainWindow window) {
		this.window = window;

		setText("&ToolBar@Ctrl+T");
		setAccelerator(SWT.CTRL + 'T');
		setToolTipText("View the Toolbar");
		try {
			setImageDescriptor(CrosswebImageRegistry.getDescriptor("16x16d32"));
				   
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void run() {
		// Only the toolbar control is hidden, and the shell layout afterwards lets the other
		// controls take up its space.
		this.window.getToolBarManager().getControl().setVisible(false);
		this.window.getToolBarManager().update(true);
		this.window.getShell().layout();
	}

	public static boolean isTextOn() {
		return textOn;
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

}
