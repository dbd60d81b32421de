/*
 * Adds local files to the group selected in the main window's tree. The action starts disabled;
 * widgetSelected, fired by the tree, stores the chosen group in space and enables the action only
 * for a single group selection, and run then uploads each file picked in a multi-select dialog
 * into that group. resize swaps the icon by toolbar size and refreshes the tool bar and menu bar.
 */
package services.crossweb.actions;

import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.Person;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.TreeItem;

import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;
import services.crossweb.util.SpaceTreeItem;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;

/**
 * Action for adding a file to a group.
 */
public class AddFileAction extends ResizableAction implements SelectionListener {
  MainWindow window;
  /**
   * Group last selected in the tree, or null when the selection is not exactly one group; run
   * passes it to ChannelFile.createNew.
   */
  Channel     space;

  public AddFileAction(MainWindow win) {
    window = win;
    setText("Add &File@MOD1+F");
    setAccelerator(SWT.MOD1 | 'F');
    setToolTipText("Add a file.");
    setEnabled(false);
  }

  public String getId() {
    return "AddFileAction";
  }

  public void run() {
    FileDialog fd = new FileDialog(window.getShell(), SWT.OPEN | SWT.MULTI);
    fd.open();
    if (fd.getFileNames() == null || fd.getFilterPath() == "")
      return;
    String[] files = fd.getFileNames();
    for (int i = 0; i < files.length; i++) {
      String fileToCopy = files[i];
      // Each name is joined to the dialog's filter path with the platform separator; the first
      // CreateResourceException shows a status message and stops the loop, so files before it stay
      // added and later ones are skipped.
      try {
        ChannelFile.createNew(space, Person.getCurrentPerson(), new File(fd.getFilterPath() + File.separator + fileToCopy));
      } catch (CreateResourceException e) {
        window.setStatus("Problems adding file(s) to the group: " + e.getMessage());
        return;
      }
    }
  }

  public void widgetSelected(SelectionEvent e) {
    // If only one group is selected set enabled

    boolean isSelected = false;
    TreeItem[] selection = window.getMenuPanel().getSelection();
    // Exactly one item, and it must be a group node; selecting two groups disables the action.
    if (selection.length == 1 && (selection[0] instanceof SpaceTreeItem)) {
      isSelected = true;
      space = (Channel) ((SpaceTreeItem) selection[0]).getData();
    }
    if (!isSelected) {
      space = null;
    }
    setEnabled(isSelected);
  }

  public void widgetDefaultSelected(SelectionEvent e) {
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

    window.getToolBarManager().update(true);
    window.getMenuBarManager().updateAll(true);
  }  
}
