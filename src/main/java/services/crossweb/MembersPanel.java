/*
 * Builds a "Members" tab showing the people of one Channel in a multi-select table, with a column
 * of Add, Remove and Add Contact buttons to its right. The table gets its rows and cell text from
 * MembersContentProvider and MembersLabelProvider, using the Channel as the viewer input. A
 * PersonSorter orders the rows, first by email and then by whichever column header is clicked. The
 * button handlers and the selection handler all read currentSpace, so setGroup must supply a
 * Channel before they run. Each selection change re-decides whether Remove and Add Contact are
 * enabled, and Remove needs the current person to own the Channel.
 */
package services.crossweb;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.util.swt.PersonsPickerDialog;

import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

import services.crossweb.util.Email;
import services.crossweb.util.PersonSorter;
import services.spinTo.Channel;

/**
 * Implements the selection listener itself, so the constructor can register this panel on its own
 * table viewer.
 */
public class MembersPanel implements ISelectionChangedListener {

    TableViewer tableViewer;
    Composite panel;
    Composite menu;
    /**
     * The Channel whose members are listed and acted on; it stays null until setGroup is called.
     */
    Channel currentSpace;
    Button addMember;
    Button removeMember;
    Button addToAddressBook;

    public static final String ONLINE_COLUMN = "Online";
    public static final String EMAIL_COLUMN = "Email";
    public static final String USERNAME_COLUMN = "Name";
    public static final String STATUS_COLUMN = "Status";

    /**
     * Column property names in the same order as the INDEX_ constants and as createColumns adds
     * the columns, so position N here, index N and the Nth column all mean the same field.
     */
    private final String[] tableColumnNames = {ONLINE_COLUMN, EMAIL_COLUMN, USERNAME_COLUMN, STATUS_COLUMN};

    /**
     * These indices are stored as each column's data and passed to PersonSorter.doSort to choose
     * the sort key.
     */
    public static final int INDEX_ONLINE = 0;
    public static final int INDEX_EMAIL = 1;
    public static final int INDEX_USERNAME = 2;
    public static final int INDEX_STATUS = 3;

    public MembersPanel(TabFolder parent, final MainWindow window) {
        TabItem tab = new TabItem(parent, SWT.NONE);
        tab.setText("Members");

        panel = new Composite(parent, SWT.NONE);

        FormLayout layout = new FormLayout();
        panel.setLayout(layout);

        // Create the tableviewer for the list of members of the current Space.
        Composite tableContainer = new Composite(panel, SWT.NONE);
        tableContainer.setLayout(new FillLayout());

        // SWT.MULTI allows several rows to be selected, and both Remove and Add Contact act on
        // every selected Person.
        tableViewer = new TableViewer(new Table(tableContainer, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION));
        tableViewer.getTable().setHeaderVisible(true);
        tableViewer.getTable().setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NONE));
        tableViewer.setContentProvider(new MembersContentProvider());
        tableViewer.setLabelProvider(new MembersLabelProvider());
        tableViewer.setColumnProperties(tableColumnNames);
        // Two listeners get the same selection events: this panel, which toggles its buttons, and
        // the window's removeMemberAction.
        tableViewer.addSelectionChangedListener(this);
        tableViewer.addSelectionChangedListener(window.removeMemberAction);

        createColumns();
        
        /**
         * Sorting is performed, by default, by the email column.
         */
        PersonSorter sorter = new PersonSorter(tableViewer.getTable());
        tableViewer.setSorter(sorter);
        // Email is the starting sort key, and clicking a column header in createColumns changes
        // the key to that column.
        sorter.doSort(INDEX_EMAIL);

        // Create the right panel, which is the button menu
        menu = new Composite(panel, SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, true);
        menu.setLayout(gridLayout);

        addMember = new Button(menu, SWT.NONE);
        addMember.setText("Add");
        addMember.setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NONE));
        addMember.setAlignment(SWT.CENTER);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
        addMember.setLayoutData(gridData);
        addMember.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                PersonsPickerDialog choosePeople = new PersonsPickerDialog(null, panel.getShell(), "Invite to " + Brand.getName(), null);
                choosePeople.open();
                // The result is read after open returns, and a null result ends the handler
                // without sending invites or e-mails.
                Person[] newMembers = choosePeople.getResult();
                if(newMembers == null) return;

                Person newMember = null;
                // Each picked person is marked local and invited to currentSpace in array order.
                // The first CreateResourceException puts its message in the window status and
                // returns, so the people after it are not invited and no e-mails go out. For
                // example, with three picks and a failure on the second, only the first is
                // invited.
                for(int i=0; i < newMembers.length; i++) {
                    newMember = newMembers[i];
                newMember.setToLocal(true);
                System.out.println("Person: " + newMember.getEmail());
                try {
                    currentSpace.sendInvite(newMember);
                } catch(CreateResourceException cre) {
                    window.setStatus("Problems adding member: " + cre.getMessage());
                    return;
                }
                }

                /**
                 * Send e-mails to thin client users
                 */
                Email.sendThinClientEmails(panel.getShell(), newMembers, currentSpace);
            }
        });

        removeMember = new Button(menu, SWT.NONE);
        removeMember.setText("Remove");
        removeMember.setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NONE));
        removeMember.setAlignment(SWT.CENTER);
        gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
        removeMember.setLayoutData(gridData);
        removeMember.addSelectionListener(
            new SelectionAdapter() {
                public void widgetSelected(SelectionEvent event) {
                    // Nothing is removed unless the user confirms. Each selected Person is then
                    // removed from currentSpace one at a time.
                    if (MessageDialog.openQuestion(window.getShell(),
                                                   "Remove member",
                                                   "Are you sure you want to remove the selected member(s)?")) {
                        for(Iterator iter = ((IStructuredSelection)tableViewer.getSelection()).iterator(); iter.hasNext(); ) {
                            currentSpace.removeMember((Person) iter.next());
                        }
                    }
                }
            });
        // Remove starts disabled, and only selectionChanged can enable it.
        removeMember.setEnabled(false);

        addToAddressBook = new Button(menu, SWT.NONE);
        addToAddressBook.setText("Add Contact");
        addToAddressBook.setToolTipText("Add all selected members to my address book.");
        addToAddressBook.setFont(new Font(panel.getDisplay(),"Arial", 12, SWT.NONE));
        addToAddressBook.setAlignment(SWT.CENTER);
        gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
        addToAddressBook.setLayoutData(gridData);
        addToAddressBook.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                // After confirmation each selected Person gets setToLocal(true), the same call the
                // Add handler makes before inviting.
                if (MessageDialog.openQuestion(window.getShell(),
                                               "Add to Address Book",
                                               "Add all of the selected members to my address book?")) {
                    for(Iterator iter = ((IStructuredSelection)tableViewer.getSelection()).iterator(); iter.hasNext(); ) {
                        Person person = (Person) iter.next();
                        person.setToLocal(true);
                    }
                }
            }
		});

        removeMember.setEnabled(false);

        // Create the layout data for the tableviewer
        FormData formData = new FormData();
        formData.top = new FormAttachment(0, 10);
        formData.bottom = new FormAttachment(100, -10);
        formData.left = new FormAttachment(0, 10);
        formData.right = new FormAttachment(menu, -10);
        tableContainer.setLayoutData(formData);

        // Create the layout data for the button menu
        formData = new FormData();
        formData.top = new FormAttachment(0, 10);
        formData.bottom = new FormAttachment(100);
        formData.right = new FormAttachment(100);
        menu.setLayoutData(formData);
        // The tab displays the panel only after both children have their layout data.
        tab.setControl(panel);
    }

    /**
     * Switches to a new Channel. setInput reloads the rows through the content provider, and
     * Remove is disabled until a new selection enables it again. panel.layout() then re-runs the
     * form layout.
     */
    public void setGroup(Channel space) {
        currentSpace = space;
        tableViewer.setInput(space);
        removeMember.setEnabled(false);
        panel.layout();
    }

    /**
     * Adds four columns in INDEX order. The online column has no header text and a fixed,
     * non-resizable width of 36 pixels. Clicking any header calls doSort with that column's index
     * and then refreshes the viewer so the rows are re-sorted.
     */
    private void createColumns() {
        TableColumn onlineColumn = new TableColumn(tableViewer.getTable(), SWT.NONE);
        onlineColumn.setWidth(36);
        onlineColumn.setAlignment(SWT.CENTER);
        onlineColumn.setData(new Integer(INDEX_ONLINE));
        onlineColumn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                ((PersonSorter)tableViewer.getSorter()).doSort(INDEX_ONLINE);
                tableViewer.refresh();
            }
        });
        onlineColumn.setResizable(false);

        TableColumn emailColumn = new TableColumn(tableViewer.getTable(), SWT.NONE);
        emailColumn.setText(EMAIL_COLUMN);
        emailColumn.setWidth(200);
        emailColumn.setData(new Integer(INDEX_EMAIL));
        emailColumn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                ((PersonSorter)tableViewer.getSorter()).doSort(INDEX_EMAIL);
                tableViewer.refresh();
            }
        });

        TableColumn usernameColumn = new TableColumn(tableViewer.getTable(), SWT.NONE);
        usernameColumn.setText(USERNAME_COLUMN);
        usernameColumn.setWidth(200);
        usernameColumn.setData(new Integer(INDEX_USERNAME));
        usernameColumn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                ((PersonSorter)tableViewer.getSorter()).doSort(INDEX_USERNAME);
                tableViewer.refresh();
            }
        });

        TableColumn statusColumn = new TableColumn(tableViewer.getTable(), SWT.NONE);
        statusColumn.setText(STATUS_COLUMN);
        statusColumn.setWidth(230);
        statusColumn.setData(new Integer(INDEX_STATUS));
        statusColumn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ((PersonSorter)tableViewer.getSorter()).doSort(INDEX_STATUS);
                tableViewer.refresh();
            }
        });

    }

    /**
     * Remove is enabled only when the current person equals the Channel's owner and at least one
     * row is selected. Add Contact is enabled whenever at least one row is selected, whoever owns
     * the Channel. For example, a non-owner who selects two rows gets Remove disabled and Add
     * Contact enabled.
     */
    public void selectionChanged(SelectionChangedEvent event) {
        // Determine whether or not this user is Owner of the current
        // selected space. People can be removed only by the Owner
        // of the Space. The select panel only enables the RemoveMember
        // button if the Person has been highlighted AND the current user
        // is the Owner of this space.
        boolean foundPeople = false;
        if(currentSpace.getOwner().equals(Person.getCurrentPerson())) {
            final IStructuredSelection selection = (IStructuredSelection) event.getSelection();
            Iterator iterator = selection.iterator();
            // The array is sized to the selection and filled from it, but only its length is
            // tested, so foundPeople is true exactly when the selection is non-empty.
            Person[] persons = new Person[selection.size()];
            int i = 0;
            while (iterator.hasNext()) {
                Person person = (Person) iterator.next();
                persons[i++] = person;
            }
            if (persons.length > 0) {
                foundPeople = true;
            }
        }

        removeMember.setEnabled(foundPeople);

        // The selection is read again here because Add Contact does not depend on the ownership
        // check above.
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        if (selection.size() > 0) {
            addToAddressBook.setEnabled(true);
        } else {
            addToAddressBook.setEnabled(false);
        }
    }
}
