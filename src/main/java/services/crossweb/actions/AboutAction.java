/*
 * Shows the application's About dialog and swaps the action's icon when the toolbar size changes;
 * resize ends by refreshing the window's tool bar and menu bar so the new image is picked up.
 */
package services.crossweb.actions;

import services.crossweb.MainWindow;
import services.crossweb.util.AboutDialog;
import services.crossweb.util.CrosswebImageRegistry;

/**
 * Action for About the application.
 */
public class AboutAction extends ResizableAction {
    MainWindow window;
    AboutDialog aboutDialog;

    public AboutAction(MainWindow win) {
        window = win;
        setText("About");
        setId("about");
    }
    
    public void run() {
      // The dialog is created only once, on the window's shell, so later runs reopen the same
      // instance.
      if(aboutDialog == null)
        aboutDialog = new AboutDialog(window.getShell());
      aboutDialog.open();
    }
    
    public void resize(int size) {
      // Sizes 16 and 24, and any unlisted size, get the first key; 32 and 48 get the second.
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
