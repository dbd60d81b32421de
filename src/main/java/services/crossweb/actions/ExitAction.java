/*
 * Closes the application by delegating to the main window's shutdown, and swaps its icon by
 * toolbar size, refreshing the tool bar and menu bar afterwards.
 */
package services.crossweb.actions;

import org.eclipse.swt.SWT;

import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;

/**
 * Action for Exiting the application.
 */
public class ExitAction extends ResizableAction {
    MainWindow window;

    public ExitAction(MainWindow win) {
        window = win;
        setText("E&xit\tMOD1+X");
        // The accelerator adds MOD1 to the character code; the label text carries the same MOD1+X
        // hint after a tab.
        setAccelerator(SWT.MOD1 + 'X');
        setToolTipText("Exit the application");
    }

    public void run() {
        window.shutdown();
    }
    
    public void resize(int size) {
      // 32 and 48 map to the second key; every other size, including 16 and 24, maps to the first.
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
