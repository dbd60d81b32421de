/*
 * Adds toolbar items at run time: each run appends a new RemoveToolbarAction to the window's tool
 * bar, refreshes it and lays out the shell so the new item shows.
 */
package services.crossweb.actions;

import org.eclipse.swt.SWT;

import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;

/**
 * Action for adding a toolbar item.
 */
public class AddToolbarAction extends ResizableAction {
    MainWindow window;

    public AddToolbarAction(MainWindow win) {
        window = win;
        setText("&New@MOD1+N");
        setAccelerator(SWT.MOD1 | 'N');
        setToolTipText("Add Toolbar Item");
        // A failure loading the icon is printed and ignored, so construction still succeeds
        // without an image.
        try {
          setImageDescriptor(CrosswebImageRegistry.getDescriptor("16x16d32"));
        }
        catch (Throwable t) {
          t.printStackTrace();
        }
    }

    public void run() {
        // A fresh instance each time, so repeated runs add one more item each.
        RemoveToolbarAction action = new RemoveToolbarAction(window);
        window.getToolBarManager().add(action);
        window.getToolBarManager().update(true);
        window.getShell().layout();
    }
    
    public void resize(int size) {
      // Sizes 16, 24 and unlisted values use the first key; 32 and 48 use the second.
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

      window.getToolBarManager().update(true);
      window.getMenuBarManager().updateAll(true);
    } 
}
