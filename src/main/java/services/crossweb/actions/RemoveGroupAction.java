/*
 * Deletes the groups selected in the main window's tree after a confirmation dialog whose title
 * and question come from Crossweb properties. widgetSelected enables the action only when the
 * selection is non-empty and every item is a group node; run re-reads the tree selection when it
 * executes rather than storing it. resize swaps the icon by toolbar size.
 */
package services.crossweb.actions;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Space;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.TreeItem;

import services.crossweb.Crossweb;
import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;
import services.crossweb.util.SpaceTreeItem;

/**
 * Action for Removing a group.
 */
public class RemoveGroupAction extends ResizableAction implements SelectionListener {
  MainWindow window;

  public RemoveGroupAction(MainWindow win) {
    window = win;
    setText(Crossweb.getProperty("action.removeChannel.text"));
    setAccelerator(SWT.MOD2 | SWT.MOD1 | 'G');
    setToolTipText(Crossweb.getProperty("action.removeChannel.tooltip.text"));
    setEnabled(false);
  }

  public void run() {
    try {
      if (MessageDialog.openQuestion(window.getShell(), Crossweb.getProperty("channel.removedialog.title.text"), Crossweb.getProperty("channel.removedialog.question.text"))) {
        // get the space and delete
        TreeItem[] selection = window.getMenuPanel().getSelection();
        // Only items whose data is a Space are removed; the first exception is logged and ends the
        // loop, leaving later groups in place.
        for ( int i = 0; i < selection.length; i++ )
          {
          TreeItem item = selection[i];
          if(item != null && (item.getData() instanceof Space) )
              ((Space)item.getData()).remove();
          }
      }
    } catch (Exception e) {
      Log.err("DeleteSpaceAction:run", e);
    }
  }

  public void widgetSelected(SelectionEvent e) {
    // Enabled only if the selection is non-empty and contains only groups
    boolean isSelected = false;
    TreeItem[] selection = window.getMenuPanel().getSelection();
    // An empty selection skips the loop and leaves the action disabled; one non-group item
    // disables it regardless of the others.
    for ( int i = 0; i < selection.length; i++ )
      {
      if ( !(selection[i] instanceof SpaceTreeItem) )
      {
      isSelected = false;
      break;
      }
      isSelected = true;
      }
    setEnabled(isSelected);
  }

  public void widgetDefaultSelected(SelectionEvent e) {
  }

  public void resize(int size) {
    switch (size) {
    // 16, 24 and unlisted sizes use the first key, 32 and 48 the second; the managers are
    // refreshed afterwards.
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
