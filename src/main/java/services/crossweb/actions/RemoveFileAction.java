/*
 * Removes the files selected in a viewer after the user confirms. selectionChanged copies the
 * selection into files and enables the action when every file is owned by the current user or
 * archived, or when the first file's group is owned by the current user; run then removes each
 * file, or only its archived data when neither the file nor its group belongs to the current user.
 */
package services.crossweb.actions;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.Space;

import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;

import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;

/**
 * Action for deleting file(s) from a group.
 */
public class RemoveFileAction extends ResizableAction implements ISelectionChangedListener {
  MainWindow window;
  private boolean OWNED_FILES = false;
  private boolean REMOTE_FILES = false;
  /**
   * Snapshot of the last selection, filled by selectionChanged and read by run.
   */
  Resource[] files;
  int selectionType = -1;

  public RemoveFileAction(MainWindow win) {
    window = win;
    setText("&Remove File@MOD2+MOD1+F");
    setAccelerator(SWT.MOD2 | SWT.MOD1 | 'F');
    setToolTipText("Remove a file.");
    setEnabled(false);
  }

  public void run() {
    try{
    if(MessageDialog.openQuestion(window.getShell(), "Remove file", "Are you sure you want to remove the selected file(s)?"))
      {  //confirm deletion
      for(int i=0;i< files.length;i++){
        Resource res = files[i];
        // Owner IDs are compared case-insensitively, here and in selectionChanged.
        if(!res.getOwner().getID().equalsIgnoreCase(Person.getCurrentPerson().getID()) && !res.getSpace().getOwner().getID().equalsIgnoreCase(Person.getCurrentPerson().getID())){
          res.removeArchivedData();
        }
        else{
          res.remove();
        }
      }
    }
    }
    catch(Exception e){
      // Any exception is logged and ends the loop, so files after the failing one stay untouched.
      Log.err("DeleteFileAction:run",e);
    }
    
  }

  public String getId() {
    return "RemoveFileAction";
  }

  public void selectionChanged(SelectionChangedEvent event) {
    OWNED_FILES = false;
    REMOTE_FILES = false;
    // could be a list or just one file
    int count = 0;
    boolean allOwned = false;
    IStructuredSelection sel = (IStructuredSelection) event.getSelection();
    files = new Resource[sel.size()];
    // This loop runs at most once: it only marks a non-empty selection as removable before the
    // files are checked.
    for (Iterator it = sel.iterator(); it.hasNext(); ) {
      // a non-empty selection starts out as removable
      allOwned = true;
      break;
    }
    for (Iterator it = sel.iterator(); it.hasNext(); ) {
      Resource res = (Resource) it.next();
      // files owned by the current user or archived binary files keep the selection removable
      if (res.getOwner().getID().equalsIgnoreCase(Person.getCurrentPerson().getID()))
        OWNED_FILES = true;
      else if (res instanceof BinaryResource && ((BinaryResource) res).isArchived())
        REMOTE_FILES = true;
      else 
        allOwned = false;
      files[count++] = res;
    }
    // For example, one owned file plus one non-archived file of another person clears allOwned, so
    // the action is enabled only if the first selected file's group is owned by the current user;
    // an empty selection always disables it.
    setEnabled((count > 0) && (allOwned || files[0].getSpace().getOwner().getID().equalsIgnoreCase(Person.getCurrentPerson().getID()))); 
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

   
  public static final String getDeleteMessage(boolean owned, boolean remote, Space space) {
    return "";
  }
}
