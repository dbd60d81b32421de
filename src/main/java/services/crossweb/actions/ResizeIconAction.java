/*
 * Switches every resizable toolbar action between small and large icons. run walks the toolbar
 * items, calls resize(32) on each ResizableAction while the static iconSmall flag says icons are
 * small, and otherwise calls resize(16). It then flips the flag and resizes, packs and lays out
 * the toolbar, menu bar and shell. Because iconSmall is static, every instance shares this state,
 * and isIconSmall exposes it to other code.
 */
package services.crossweb.actions;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;

import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;

public class ResizeIconAction extends ResizableAction {
    
    MainWindow window;
    /**
     * Starts true, matching the small image the constructor sets.
     */
    static boolean iconSmall = true;
    
    public ResizeIconAction(MainWindow window) {
        this.window = window;

        setText("&Resize@Ctrl+R");
        setAccelerator(SWT.CTRL + 'R');
        setToolTipText("Resize Icons");
        try {
            // A failed image lookup is only printed, and the action keeps no icon.
            setImageDescriptor(CrosswebImageRegistry.getDescriptor("16x16d32"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public void run() {
        
        IContributionItem[] items = this.window.getToolBarManager().getItems();                    
        for(int i = 0; i < items.length; i++) {
            // Only action-backed items are resized; separators and other contribution items are
            // skipped, and this action itself is included if it is on the toolbar.
            if (items[i] instanceof ActionContributionItem) {
                IAction action = ((ActionContributionItem)items[i]).getAction();
                if (action instanceof ResizableAction) {
                    ResizableAction rAction = (ResizableAction)action;
                    if (iconSmall) {
                        // 32 makes each resize pick the large image, and 16 makes it pick the
                        // small one.
                        rAction.resize(32);
                    } else {
                        rAction.resize(16);
                    }
                } 
            }
        }
        
        iconSmall = !iconSmall;
        // The flag has already flipped, so true now means small: height hint 16, otherwise 48, and
        // SWT.DEFAULT keeps the natural width.
        this.window.getToolBarManager().getControl().setSize(this.window.getToolBarManager().getControl().computeSize(SWT.DEFAULT,(iconSmall)?16:48,true));                        
        // Packing after setSize lets the toolbar settle on its preferred size for the new icons
        // before the shell is laid out again.
        this.window.getToolBarManager().getControl().pack(true);
        this.window.getToolBarManager().getControl().layout(true);
        this.window.getToolBarManager().update(true);
        this.window.getMenuBarManager().updateAll(true);
        this.window.getShell().layout();                
    }
    
    public static boolean isIconSmall() {
        return iconSmall;
    }
    
    public void resize(int size) {
        // 32 and 48 map to the large image; 16, 24 and any other size map to the small one.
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
