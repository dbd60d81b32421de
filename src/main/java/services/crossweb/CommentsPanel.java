/*
 * Keeps a Comments tab in step with a producer's selection. Each change sets the current resource,
 * and updateDisplay either rebuilds the table from that resource's Annotation children or detaches
 * the panel when there is none. Add opens a multiline dialog and creates an Annotation by the
 * current person. Remove asks for confirmation and removes each selected one. Both then rebuild
 * the whole table. Each row carries its Annotation as item data, which Remove reads back.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.util.swt.MultilineInputDialog;

import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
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
import org.eclipse.swt.widgets.TableItem;

import services.spinTo.Annotation;
import services.spinTo.Channel;

/**
 * "Comments" tab for the single resource selected in the producer's table. It lists the
 * resource's Annotations (comment, owner, date) and adds or removes them. Any other selection takes
 * the panel out of the tab.
 */
public class CommentsPanel implements ISelectionChangedListener
{
    TabFolder folder;
    TabItem commentsItem;
    Composite panel;
    Table commentsTable;
    Composite menu;
    Button addComment;
    Button removeComment;
    /**
     * The resource whose comments are shown; null while the tab is detached. The Add dialog's text
     * and the new Annotation both use it.
     */
    Resource resource;

    /**
     * Headers and widths pair by index, and the INDEX_ constants below must match positions in
     * these arrays.
     */
    public final static String[] tableColumnNames = { "Comment", "Owner", "Date" };
    private final static int[] tableWidths = { 300, 180, 140 };

    public final static int INDEX_COMMENT = 0;
    public final static int INDEX_OWNER = 1;
    public final static int INDEX_DATE = 2;

    public CommentsPanel(TabFolder folder, ISelectionChangedProducer producer)
    {
        this.folder = folder;
        // The tab item is appended to the folder here, so its position follows the tabs created
        // before this panel.
        commentsItem = new TabItem(folder, SWT.NONE);
        commentsItem.setText("Comments");

        panel = new Composite(folder, SWT.NONE);
        panel.setLayout(new FormLayout());

        commentsTable = new Table(panel, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        commentsTable.setHeaderVisible(true);
        commentsTable.setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NONE));
        for (int i = 0; i < tableColumnNames.length; i++)
        {
            TableColumn column = new TableColumn(commentsTable, SWT.NONE);
            column.setText(tableColumnNames[i]);
            column.setWidth(tableWidths[i]);
        }
        commentsTable.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                // Remove is usable only while at least one comment row is selected.
                removeComment.setEnabled(commentsTable.getSelectionCount() > 0);
            }
        });

        menu = new Composite(panel, SWT.NONE);
        menu.setLayout(new GridLayout(1, true));

        addComment = new Button(menu, SWT.PUSH);
        addComment.setText("Add");
        addComment.setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NONE));
        addComment.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        addComment.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent se)
            {
                // The dialog opens with an empty initial value, and its message names the current
                // resource.
                MultilineInputDialog ml = new MultilineInputDialog(panel.getShell(), "Add Comment",
                        "Comment for " + resource.getResourceName(), "", null, false);
                ml.open();
                String comment = ml.getValue();
                // Cancel gives null; an empty entry is ignored.
                if (comment != null && comment.length() > 0)
                {
                    try
                    {
                        // A creation failure is only logged; the table is still rebuilt so it
                        // shows the comments that exist.
                        Annotation.createNew(resource, comment, Person.getCurrentPerson());
                    }
                    catch (CreateResourceException e)
                    {
                        Log.err("CommentsPanel:addComment", e);
                    }
                    updateDisplay();
                }
            }
        });

        removeComment = new Button(menu, SWT.PUSH);
        removeComment.setText("Remove");
        removeComment.setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NONE));
        removeComment.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        removeComment.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent se)
            {
                // Nothing is removed unless the user confirms.
                if (MessageDialog.openQuestion(panel.getShell(), "Remove comment", "Are you sure you want to remove the selected comment(s)?"))
                {
                    TableItem[] selection = commentsTable.getSelection();
                    for (int i = 0; i < selection.length; i++)
                        ((Annotation) selection[i].getData()).remove();
                    updateDisplay();
                }
            }
        });
        // Starts disabled, because nothing is selected yet.
        removeComment.setEnabled(false);

        FormData fd = new FormData();
        fd.top = new FormAttachment(0);
        fd.bottom = new FormAttachment(100);
        fd.left = new FormAttachment(0);
        // The table fills the full height and stops at the button column's left edge; that column
        // is 150 pixels wide against the right side.
        fd.right = new FormAttachment(menu);
        commentsTable.setLayoutData(fd);

        fd = new FormData();
        fd.top = new FormAttachment(0);
        fd.bottom = new FormAttachment(100);
        fd.right = new FormAttachment(100);
        fd.width = 150;
        menu.setLayoutData(fd);

        // The tab stays empty until exactly one resource is selected.
        commentsItem.setControl(null);
        // Registered last, so selection events arrive only after every widget exists.
        producer.addSelectionChangedListener(this);
    }

    /**
     * The channel is not used: switching groups simply drops the resource, and the tab stays
     * detached until a single resource is selected again.
     */
    public void setGroup(Channel channel)
    {
        setResource(null);
    }

    /**
     * Every change of resource, including to null, rebuilds the table at once.
     */
    public void setResource(Resource r)
    {
        resource = r;
        updateDisplay();
    }

    /**
     * Rebuilds the table from the current resource's Annotations.
     */
    void updateDisplay()
    {
        // Cleared first, so the table never mixes comments of two resources. Remove is disabled
        // because the old selection is gone.
        commentsTable.removeAll();
        removeComment.setEnabled(false);
        if (resource == null)
        {
            commentsItem.setControl(null);
            return;
        }
        // Reattached only when detached, so a rebuild for the same resource leaves the panel in
        // place.
        if (commentsItem.getControl() == null)
            commentsItem.setControl(panel);

        Resource[] annotations = resource.getChildResources(Annotation.class);
        for (int i = 0; i < annotations.length; i++)
        {
            Annotation annotation = (Annotation) annotations[i];
            TableItem item = new TableItem(commentsTable, SWT.NONE);
            item.setText(INDEX_COMMENT, annotation.getMessage());
            try
            {
                // The owner cell shows the author's email address.
                item.setText(INDEX_OWNER, annotation.getAuthor().getEmail());
            }
            catch (Exception e)
            {
                // An author that cannot be resolved leaves the owner cell empty.
            }
            // Dates use Crossweb's shared short date-and-time format.
            item.setText(INDEX_DATE, Crossweb.dateFormat.format(annotation.getResourceAddedDate()));
            item.setData(annotation);
        }
    }

    /**
     * Comments show only for a single selection. An empty or multiple selection clears the panel.
     */
    public void selectionChanged(SelectionChangedEvent ev)
    {
        // The selection is read from the provider rather than the event and must be structured, or
        // this cast fails.
        IStructuredSelection iss = (IStructuredSelection) ev.getSelectionProvider().getSelection();
        Iterator i = iss.iterator();
        // hasNext rules out an empty selection and size 1 rules out a multiple one. For example,
        // two selected files give setResource(null), which detaches the tab.
        if (i.hasNext() && iss.size() == 1)
            setResource((Resource) i.next());
        else
            setResource(null);
    }
}
