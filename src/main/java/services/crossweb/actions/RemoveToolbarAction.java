/*
 * Each run removes the last item from the main window's toolbar and redraws it. resize picks the
 * small or large icon by size, the same way the other actions do.
 */
package services.crossweb.actions;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;

import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;

public class RemoveToolbarAction extends ResizableAction {  
    
    MainWindow window;
    
    
    public RemoveToolbarAction(MainWindow window) {
        this.window = window;

        setText("&Remove@MOD1+R");
        setAccelerator(SWT.MOD1 + 'R');
        setToolTipText("Remove Toolbar Item");
        try {
            // A failed image lookup is only printed, and the action is left without an icon.
            setImageDescriptor(CrosswebImageRegistry.getDescriptor("16x16d32"));
                   
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public void run() {
        IContributionItem[] items = this.window.getToolBarManager().getItems();
        // The last contributed item is removed; with an empty toolbar the index is -1 and the
        // array access throws.
        this.window.getToolBarManager().remove(items[items.length-1]);
        this.window.getToolBarManager().update(true);
    }

    
    public void resize(int size) {
        // 32 and 48 select the large image; every other size selects the small one.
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
