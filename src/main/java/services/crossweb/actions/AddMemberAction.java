/*
 * Invites people to the group selected in the main window's tree. widgetSelected keeps space set
 * only while exactly one group node is selected and enables the action to match; run opens a
 * person picker, sends an invite to each chosen person, then hands the whole list to
 * Email.sendThinClientEmails. resize swaps the icon by toolbar size and refreshes the tool bar and
 * menu bar.
 */
package services.crossweb.actions;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.util.swt.PersonsPickerDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.TreeItem;

import services.crossweb.MainWindow;
import services.crossweb.util.CrosswebImageRegistry;
import services.crossweb.util.Email;
import services.crossweb.util.SpaceTreeItem;
import services.spinTo.Channel;

/**
 * Action for adding a member to a space.
 */
public class AddMemberAction extends ResizableAction implements SelectionListener {
  MainWindow window;
  Channel     space;

  public AddMemberAction(MainWindow win) {
    window = win;
    setText("Add &Member@MOD1+M");
    setAccelerator(SWT.MOD1 | 'M');
    setToolTipText("Add a member.");
    setEnabled(false);
  }

  public String getId() {
    return "AddMemberAction";
  }

  public void run() {
    // Returns at once when no single group is selected.
    if (space == null)
      return;
    PersonsPickerDialog ppd = new PersonsPickerDialog(null, window.getShell(), "Invite to " + Brand.getName(), null);
    ppd.open();
    Person[] persons = ppd.getResult();
    // With a null result no invites or emails are sent.
    if (persons == null)
      return;
    for (int i = 0; i < persons.length; i++) {
      Person user = persons[i];
      // The first failed invite shows a status message and returns before the email step, so
      // people after it get no invite and nobody gets the email.
      try {
        space.sendInvite(user);
      } catch (CreateResourceException e) {
        window.setStatus("Problems adding member: " + e.getMessage());
        return;
      }
    }
    Email.sendThinClientEmails(window.getShell(), persons, space);
  }

  public void widgetSelected(SelectionEvent e) {
    // If only one Channel is selected set enabled
    boolean isSelected = false;

    TreeItem[] selection = window.getMenuPanel().getSelection();
    if (selection.length == 1 && (selection[0] instanceof SpaceTreeItem)) {
      isSelected = true;
      // The group is read straight from the tree item's data, without first casting the item to
      // SpaceTreeItem.
      space = (Channel) selection[0].getData();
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
