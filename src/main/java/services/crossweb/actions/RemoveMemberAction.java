/*
 * Removes the selected people from the space shown in the main window, after the user confirms
 * with a yes/no dialog. selectionChanged acts as a selection listener. It stores the current space
 * and the selected Person objects in fields, and enables the action only when the content panel is
 * a SpaceContentPanel owned by the current person and the selection is not empty. run reads those
 * stored fields, so it relies on an earlier selectionChanged call. resize swaps the icon for the
 * requested size and refreshes the toolbar and menu bar.
 */
package services.crossweb.actions;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Space;

import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;

import services.crossweb.MainWindow;
import services.crossweb.SpaceContentPanel;
import services.crossweb.util.CrosswebImageRegistry;

public class RemoveMemberAction extends ResizableAction implements ISelectionChangedListener {
    MainWindow window;
    Person[] people;
    Space currentSpace;
    
    public RemoveMemberAction(MainWindow window) {
        this.window = window;
        setText("Remove &Member@MOD2+MOD1+M");
        // The + binds before |, so this is MOD2 | (MOD1 + 'M'); MOD1 is a high flag bit, so the
        // sum still combines it with the key code.
        setAccelerator(SWT.MOD2 | SWT.MOD1 + 'M');
        setToolTipText("Remove a member.");
        // Stays disabled until a selection event finds removable members.
        setEnabled(false);
    }
    
    public void run() {
        try {
            if (MessageDialog.openQuestion(this.window.getShell(),"Remove member", "Are you sure you want to remove the selected member(s)?")) {
                // Each person is removed in turn; an exception from one removal ends the loop, so
                // later people in the array stay members.
                for (int i = 0; i < people.length; i++) {
                    currentSpace.removeMember(people[i]);
                }
            }
        } catch (Exception e) {
            // Failures go only to the log; the user sees no message.
            Log.err("RemoveMemberAction:run", e);
        }
    }
    
    public String getId() {
        return "RemoveMemberAction";
    }
    
    public void selectionChanged(SelectionChangedEvent e) {
        boolean enabled = false;
        if (this.window.getContentPanel() instanceof SpaceContentPanel) {
            currentSpace = ((SpaceContentPanel)this.window.getContentPanel()).getSpace();
            // Only the space's owner may remove members; for anyone else the action stays
            // disabled.
            if (currentSpace.getOwner().equals(Person.getCurrentPerson())) {
                IStructuredSelection sel = (IStructuredSelection)e.getSelection();
                Iterator iter = sel.iterator();
                // The array is sized to the selection, and every element must be a Person or the
                // cast below throws.
                people = new Person[sel.size()];
                int i = 0;
                while (iter.hasNext()) {                
                    Person p = (Person)iter.next();
                    people[i++] = p;
                }
                // An empty selection leaves enabled false.
                if (people.length > 0) {
                    enabled = true;
                }
            }
        }
        setEnabled(enabled);
    }
    
    public void resize(int size) {
        // Sizes 16, 24 and any unlisted size use the small image; 32 and 48 use the large one.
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
