/*
 * Opens help by switching the main window's central panel to the tutorials view, and swaps its
 * icon by toolbar size, refreshing the tool bar and menu bar afterwards.
 */
package services.crossweb.actions;

import com.outhink.spin.api.common.Brand;

import org.eclipse.swt.SWT;

import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;

/**
 * Action for Help contents window.
 */
public class HelpAction extends ResizableAction {
    MainWindow window;

    public HelpAction(MainWindow win) {
        window = win;
        setText("&Help Contents@MOD1+?");
        setAccelerator(SWT.MOD1 + '?');
        // The tooltip is built once here, so the brand name is read at construction.
        setToolTipText("Get help on using the "+ Brand.getName() + " application.");
    }

    public void run() {
      // show the help panel
      window.setMainPanel(MainWindow.TUTORIALS);
    }
    
    public void resize(int size) {
      // Sizes 32 and 48 take the second key; 16, 24 and any other size take the first.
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
