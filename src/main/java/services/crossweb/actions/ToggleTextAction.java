package services.crossweb.actions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;

/**
 * Hides the main toolbar, or shows it again when it is hidden; textOn is not changed.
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
		// Only the toolbar control is hidden or shown, and the shell layout afterwards lets the
		// other controls take up or give back its space.
		Control toolBar = this.window.getToolBarManager().getControl();
		toolBar.setVisible(!toolBar.getVisible());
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
