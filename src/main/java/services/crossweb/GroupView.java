/*
 * Shows one channel: a header with its name, description and public/private flag, Add File and
 * Remove Files buttons, and a sortable six-column table of the channel's resources. setInput sets
 * the space field, which the header refresh, the Add File worker and the remove-button rule all
 * read when they run. setInput also registers this object on the channel and its metadata
 * resource, so later changes re-run updateInformation on the display thread. Adding runs in a
 * progress dialog: plain files are uploaded as they are, and folders are first zipped into a temp
 * file by zipDirectory, with getDirectorySize giving the progress total. Removal, from the button
 * or the Delete key, asks for confirmation and then hands the selection to deleteSelection.
 */
package services.crossweb;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.MetaDataReader;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceChangedListener;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.spin.api.coreapi.SpaceChangedListener;
import com.outhink.util.FileUtils;
import com.outhink.util.Platform;
import com.outhink.util.swt.DisplayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import services.crossweb.util.GroupViewResourceSorter;
import services.crossweb.util.ResourceSorter;
import services.crossweb.util.ViewFile;
import services.crossweb.util.draganddrop.GroupViewDragSourceListener;
import services.crossweb.util.draganddrop.GroupViewDropTargetListener;
import services.crossweb.util.draganddrop.MacGroupViewDragSourceListener;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import services.spinTo.SpinToURL;

/**
 * Channel information panel with a table of the channel's resources.
 */
public class GroupView implements ISelectionChangedProducer, ResourceChangedListener, SpaceChangedListener {
    /**
     * Viewer over the resource table; its selection drives the remove button,
     * window.removeFileAction and getSelection.
     */
    TableViewer tableViewer;

    /**
     * Channel currently shown; it stays null until setInput runs, and every listener reads it at
     * the moment it fires.
     */
    Channel space;

    Label channelLabel;

    Label channelField;

    Label accessField;

    Label descriptionLabel;

    Label descriptionField;

    /**
     * Kept as a field so the table's selection listener can enable or disable it; it starts
     * disabled.
     */
    Button removeFile;

    Composite panel;

    Composite descriptionPanel;

    /**
     * Owner window; its removeFileAction gates both delete paths and also listens to the table
     * selection.
     */
    MainWindow window;

    public static final String NEW_COLUMN = "New";

    public static final String NAME_COLUMN = "Name";

    public static final String STATUS_COLUMN = "Status";

    public static final String SIZE_COLUMN = "Size";

    public static final String DATE_COLUMN = "Date";

    public static final String OWNER_COLUMN = "Owner";

    /**
     * Column properties for the viewer; the order must match the INDEX_ constants and the order in
     * which createColumns adds columns.
     */
    private final String[] tableColumnNames =
        {NEW_COLUMN, NAME_COLUMN, STATUS_COLUMN, SIZE_COLUMN, DATE_COLUMN, OWNER_COLUMN};

    /**
     * Column positions; each equals the matching name's place in tableColumnNames and the column's
     * place in createColumns, and the Name to Owner values are also stored on the columns with
     * setData.
     */
    public static final int INDEX_NEW = 0;

    public static final int INDEX_NAME = 1;

    public static final int INDEX_STATUS = 2;

    public static final int INDEX_SIZE = 3;

    public static final int INDEX_DATE = 4;

    public static final int INDEX_OWNER = 5;

    /**
     * Builds the widgets in a fixed order: the header panel, then the table viewer with its
     * providers, listeners and drag and drop, then the sorter and columns, and finally an initial
     * sort by date. No channel is shown until setInput is called.
     */
    public GroupView(Composite parent, MainWindow w) {
        window = w;

        Crossweb.getFontProperty(getClass(), ".topic.font");
        Crossweb.getFontProperty(getClass(), ".description.font");
        Crossweb.getFontProperty(getClass(), ".form.field.font");
        Crossweb.getFontProperty(getClass(), ".form.button.font");

        // The outer panel uses a FormLayout: the header sits 10 px from the top with 20 px side
        // margins, and the table fills everything beneath it with 5 px margins.
        panel = new Composite(parent, SWT.NONE);
        FormLayout formLayout = new FormLayout();
        panel.setLayout(formLayout);

        descriptionPanel = new Composite(panel, SWT.NONE);
        FormLayout descriptionPanelLayout = new FormLayout();
        descriptionPanel.setLayout(descriptionPanelLayout);

        // Channel Access label
        accessField = new Label(descriptionPanel, SWT.WRAP);
        // Placeholder text only; updateInformation replaces it with the channel's real access once
        // a channel is set.
        accessField.setText("(Private)");
        accessField.setFont(new Font(panel.getDisplay(), "Arial", 14, SWT.NORMAL));
        FormData labelData = new FormData();
        // Pinned to the top-right corner of the header; the button panel hangs below it.
        labelData.top = new FormAttachment(0, 0);
        labelData.right = new FormAttachment(100, 0);
        accessField.setLayoutData(labelData);

        // Channel Panel = Area for ADD/REMOVE buttons
        Composite channelPanel = new Composite(descriptionPanel, SWT.NONE);
        // Two equal-width columns with no margins hold the Add File and Remove Files buttons side
        // by side.
        GridLayout channelPanelLayout = new GridLayout(2, true);
        channelPanelLayout.marginWidth = 0;
        channelPanelLayout.marginHeight = 0;
        channelPanel.setLayout(channelPanelLayout);

        Button addFile = new Button(channelPanel, SWT.PUSH);
        addFile.setText("Add File");
        addFile.setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NORMAL));
        addFile.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // SWT.MULTI lets the user pick several entries from one folder; the names come
                // back relative to getFilterPath, which is joined to each name below.
                final FileDialog fileDialog = new FileDialog(panel.getShell(), SWT.OPEN | SWT.MULTI);
                fileDialog.open();
                // An empty filter path is treated as no choice, and nothing is added.
                if (fileDialog.getFileNames() == null || "".equals(fileDialog.getFilterPath()))
                    return;
                final String[] fileNames = fileDialog.getFileNames();
                // The upload starts on a new thread, which hands the progress dialog back to the
                // display thread with syncExec. Because run is called with fork true, the dialog's
                // work runs off the display thread, and the dialog can be cancelled.
                new Thread("ContextView file drop") {
                    MessageDialogWithToggle md = null;

                    public void run() {
                        DisplayUtils.getOneShotUseOfDisplay().syncExec(new Runnable() {
                            public void run() {
                                ProgressMonitorDialog progress = new ProgressMonitorDialog(panel.getShell());
                                try {
                                    progress.run(true, true, new IRunnableWithProgress() {
                                        public void run(IProgressMonitor monitor) {
                                            try {
                                                // The first total is the number of chosen names;
                                                // each file or folder then restarts the task below
                                                // with its own total.
                                                monitor.beginTask("Adding Files", fileNames.length);
                                                for (int i = 0; i < fileNames.length; i++) {
                                                    // Cancel is checked once per chosen entry, so an
                                                    // entry that is already being uploaded finishes
                                                    // first.
                                                    if (monitor.isCanceled())
                                                        break;
                                                    try {
                                                        final File currentFile =
                                                            new File(
                                                                fileDialog.getFilterPath()
                                                                    + File.separator
                                                                    + fileNames[i]);
                                                        // Plain files are uploaded as they are and folders
                                                        // are zipped first; a name that is neither is
                                                        // skipped without a message.
                                                        if (currentFile.isFile()) {
                                                            monitor.beginTask("Adding: " + currentFile.getName(), 1);
                                                            ChannelFile.createNew(
                                                                space,
                                                                Person.getCurrentPerson(),
                                                                currentFile);
                                                            monitor.worked(1);
                                                        } else if (currentFile.isDirectory()) {
                                                            // The folder's total is its count of readable files,
                                                            // so zipDirectory's one unit per file fills the bar;
                                                            // a folder holding 4 readable files gives a total of
                                                            // 4.
                                                            monitor.beginTask(
                                                                "Compressing: " + currentFile.getName(),
                                                                GroupView.getDirectorySize(currentFile, monitor));
                                                            try {
                                                                monitor.subTask("Compressing: " + currentFile.getName());
                                                                // The archive goes in a fresh temp folder and is
                                                                // named after the chosen folder, so choosing folder
                                                                // docs uploads docs.zip; deleteOnExit removes it
                                                                // when the JVM exits.
                                                                File zipFile =
                                                                    new File(
                                                                        FileUtils
                                                                            .createTempDirectory("ChannelFile", "")
                                                                            .getAbsolutePath()
                                                                            + File.separator
                                                                            + currentFile.getName()
                                                                            + ".zip");
                                                                zipFile.deleteOnExit();
                                                                ZipOutputStream zos =
                                                                    new ZipOutputStream(new FileOutputStream(zipFile));
                                                                // An empty prefix is passed, so entries are relative
                                                                // to the chosen folder and the folder's own name is
                                                                // not part of any entry path.
                                                                zos =
                                                                    GroupView.zipDirectory(
                                                                        zos,
                                                                        currentFile,
                                                                        "",
                                                                        monitor);
                                                                // The stream is closed even after a cancel, but the
                                                                // upload below is skipped when the monitor is
                                                                // cancelled.
                                                                zos.close();
                                                                monitor.beginTask("Adding: " + zipFile.getName(), 1);
                                                                if (!monitor.isCanceled()) {
                                                                    ChannelFile.createNew(
                                                                        space,
                                                                        Person.getCurrentPerson(),
                                                                        zipFile);
                                                                }
                                                                monitor.worked(1);
                                                            } catch (final IOException e) {
                                                                // A zip failure is logged and shown in an error
                                                                // dialog on the display thread, and the loop then
                                                                // goes on with the next chosen entry.
                                                                Log.err(
                                                                    "SpinToDropTargetListener:Zipping Directory",
                                                                    e);
                                                                DisplayUtils
                                                                    .getOneShotUseOfDisplay()
                                                                    .syncExec(new Runnable() {
                                                                    public void run() {
                                                                        MessageDialog
                                                                            .openError(
                                                                                panel.getShell(),
                                                                                Brand.getName() + " Error",
                                                                                "Problems adding folder "
                                                                                    + currentFile.getName()
                                                                                    + " - "
                                                                                    + e.getMessage());
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    } catch (CreateResourceException e) {
                                                        // A failed upload is logged and ends the whole
                                                        // batch: the remaining entries are not tried and
                                                        // monitor.done is not reached.
                                                        Log.err("GroupView:addFiles", e);
                                                        return;
                                                    }
                                                }
                                                monitor.done();
                                            } catch (Throwable t) {
                                                // Any other error in the worker is printed instead
                                                // of thrown, so the runnable returns normally and
                                                // the dialog closes.
                                                t.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (InvocationTargetException e) {
                                    // These catch failures reported by the progress dialog's run
                                    // call itself; they are logged with an empty context.
                                    Log.err("", e);
                                } catch (InterruptedException e) {
                                    Log.err("", e);
                                }
                            }
                        });
                    }
                }.start();
            }
        });
        addFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        removeFile = new Button(channelPanel, SWT.PUSH);
        removeFile.setText("Remove Files");
        removeFile.setEnabled(false);
        removeFile.setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NORMAL));
        removeFile.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Deletion goes ahead only when the window's remove action is enabled and the user
                // confirms the question; the Delete key below uses the same check.
                if (window.removeFileAction.isEnabled()) {
                    if (MessageDialog.openQuestion(
                        tableViewer.getTable().getShell(),
                        Crossweb.getProperty("resource.removedialog.title.text"),
                        Crossweb.getProperty("resource.removedialog.question.text"))) {
                        deleteSelection();
                    }
                }
            }
        });
        removeFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        FormData channelPanelData = new FormData();
        // The button panel sits 5 px below the access label and is right-aligned.
        channelPanelData.top = new FormAttachment(accessField, 5);
        channelPanelData.right = new FormAttachment(100, 0);
        channelPanel.setLayoutData(channelPanelData);

        // Header - Name label
        channelLabel = new Label(descriptionPanel, SWT.NONE);
        channelLabel.setText(Crossweb.getProperty("channel.view.name.text"));
        channelLabel.setFont(new Font(panel.getDisplay(), "Arial", 14, SWT.NORMAL));
        FormData channelLabelData = new FormData();
        // Name and description rows stack on the left; the description row sits 5 px below the
        // name label.
        channelLabelData.top = new FormAttachment(0, 0);
        channelLabelData.left = new FormAttachment(0, 0);
        channelLabel.setLayoutData(channelLabelData);

        // Header - Name field
        channelField = new Label(descriptionPanel, SWT.NONE);
        channelField.setFont(new Font(panel.getDisplay(), "Arial", 14, SWT.NORMAL));
        FormData channelFieldData = new FormData();
        channelFieldData.top = new FormAttachment(0, 0);
        channelFieldData.left = new FormAttachment(channelLabel, 5);
        channelField.setLayoutData(channelFieldData);

        // Header - Description label
        descriptionLabel = new Label(descriptionPanel, SWT.NONE);
        descriptionLabel.setText("Description:");
        descriptionLabel.setFont(new Font(panel.getDisplay(), "Arial", 14, SWT.NORMAL));
        FormData descriptionLabelData = new FormData();
        descriptionLabelData.top = new FormAttachment(channelLabel, 5);
        descriptionLabelData.left = new FormAttachment(0, 0);
        descriptionLabel.setLayoutData(descriptionLabelData);

        // Header - Description field
        descriptionField = new Label(descriptionPanel, SWT.NONE);
        descriptionField.setFont(new Font(panel.getDisplay(), "Arial", 14, SWT.NORMAL));
        FormData descriptionFieldData = new FormData();
        descriptionFieldData.top = new FormAttachment(channelLabel, 5);
        descriptionFieldData.left = new FormAttachment(descriptionLabel, 5);
        descriptionField.setLayoutData(descriptionFieldData);

        // Header Panel layout data
        FormData cspaceHeaderPanelData = new FormData();
        cspaceHeaderPanelData.top = new FormAttachment(0, 10);
        cspaceHeaderPanelData.left = new FormAttachment(0, 20);
        cspaceHeaderPanelData.right = new FormAttachment(100, -20);
        descriptionPanel.setLayoutData(cspaceHeaderPanelData);

        // SWT.MULTI allows several selected rows, which getSelection and deleteSelection handle as
        // an array; FULL_SELECTION highlights the whole row.
        tableViewer = new TableViewer(new Table(panel,
            SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION));
        tableViewer.getTable().setHeaderVisible(true);
        FormData tableData = new FormData();
        tableData.top = new FormAttachment(descriptionPanel, 5);
        tableData.left = new FormAttachment(0, 5);
        tableData.right = new FormAttachment(100, -5);
        tableData.bottom = new FormAttachment(100, -5);
        tableViewer.getTable().setLayoutData(tableData);

        // The content provider gets a reference to this view; its input is the channel passed to
        // setInput.
        tableViewer.setContentProvider(new GroupViewContentProvider(this));
        tableViewer.setLabelProvider(new GroupViewLabelProvider());
        tableViewer.setColumnProperties(tableColumnNames);

        tableViewer.getTable().setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NORMAL));

        tableViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
                // If only one item is selected, try to open it.
                if (selection.size() == 1) {
                    // Rows are Resources: a ChannelFile opens through ViewFile, a SpinToURL opens
                    // in the system handler only when isWebLocation accepts its URL, and any other
                    // type does nothing.
                    Resource resource = (Resource) selection.getFirstElement();
                    if (resource instanceof ChannelFile) {
                        ViewFile.viewFile((ChannelFile) resource, tableViewer.getTable().getShell());
                    } else if (resource instanceof SpinToURL) {
                        String url = ((SpinToURL) resource).getURL();
                        if (BrowserContentPanel.isWebLocation(url)) {
                            Program.launch(url);
                        }
                    }
                }
            }
        });

        tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent e) {
                try {
                    IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
                    // Removable starts true for a non-empty selection and is cleared by any item
                    // the current person does not own, unless that item is an archived
                    // BinaryResource; an empty selection stays false.
                    boolean selectionRemovable = false;
                    Iterator i = selection.iterator();
                    if (i.hasNext()) {
                        selectionRemovable = true;
                    }
                    while (i.hasNext()) {
                        Resource resource = (Resource) i.next();
                        // Ownership here is an identity comparison of Person objects with the
                        // current person.
                        if (resource.getOwner() != Person.getCurrentPerson()
                            && (!(resource instanceof BinaryResource)
                                || !((BinaryResource) resource).isArchived())) {
                            selectionRemovable = false;
                        }
                        // Selecting a row also calls clearUpdatesForResourceAndChildren on every
                        // selected resource, whether it is removable or not.
                        resource.clearUpdatesForResourceAndChildren();
                    }
                    // The button is only touched while it exists and the channel is alive; the
                    // channel owner gets it enabled for any selection, even an empty one. Any
                    // error in this listener is logged, not thrown.
                    if (removeFile != null && !removeFile.isDisposed() && space.isAlive()) {
                        removeFile.setEnabled(
                            selectionRemovable || (space.getOwner() == Person.getCurrentPerson()));
                    }
                } catch (Throwable t) {
                    Log.err("GroupView:tableViewer:selectionChanged", t);
                }
            }
        });
        // Registered after the listener above, so the window's action also follows the table
        // selection and decides whether the delete paths may run.
        tableViewer.addSelectionChangedListener(window.removeFileAction);

        DragSourceListener dragSourceListener;
        // Mac gets its own drag source listener; both kinds are built on the same viewer.
        if (Platform.isMac()) {
            dragSourceListener = new MacGroupViewDragSourceListener(tableViewer);
        } else {
            dragSourceListener = new GroupViewDragSourceListener(tableViewer);
        }
        // Drops onto the table may copy, move or link, but dragging out of it only offers a copy.
        tableViewer.addDropSupport(
            DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_TARGET_MOVE,
            GroupViewDropTargetListener.dropTypes,
            new GroupViewDropTargetListener(this, window));
        tableViewer.addDragSupport(
            DND.DROP_COPY,
            GroupViewDragSourceListener.dragTypes,
            dragSourceListener);

        // Column header clicks later reach this same sorter through getSorter.
        ResourceSorter sorter = new GroupViewResourceSorter(tableViewer.getTable());
        tableViewer.setSorter(sorter);
        createColumns();

        tableViewer.getTable().addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Delete uses the same gate and confirmation as the Remove Files button.
                if (e.keyCode == SWT.DEL) {
                    if (window.removeFileAction.isEnabled()) {
                        if (MessageDialog.openQuestion(
                            tableViewer.getTable().getShell(),
                            Crossweb.getProperty("resource.removedialog.title.text"),
                            Crossweb.getProperty("resource.removedialog.question.text"))) {
                            deleteSelection();
                        }
                    }
                }
                // Select all fires only when the primary modifier alone is held, since stateMask
                // must equal SWT.MOD1 exactly. setSelection is applied again so the selection
                // listeners, including the remove-button rule, see the new rows.
                if (e.stateMask == SWT.MOD1) {
                    if (Character.toUpperCase(getCharacter(e)) == 'A') {
                        tableViewer.getTable().selectAll();
                        tableViewer.setSelection(tableViewer.getSelection());
                    }
                }
            }
        });

        // Once created, sort by Date
        sorter.doSort(INDEX_DATE);

    }

    /**
     * Deletes the selection. For resources owned neither by the current user nor by
     * the space owner, only the archived data is removed.
     */
    void deleteSelection() {
        // The selection is copied to an array before anything is removed, so the loop works on a
        // fixed list while the table changes.
        Resource[] resources = getSelection();
        for (int i = 0; i < resources.length; i++) {
            Resource resource = resources[i];

            // IDs are compared ignoring case; a match on either the resource owner or the channel
            // owner removes the whole resource.
            if (resource.getOwner().getID().equalsIgnoreCase(Person.getCurrentPerson().getID())
                || resource.getSpace().getOwner().getID().equalsIgnoreCase(
                    Person.getCurrentPerson().getID())) {
                resource.remove();
            } else {
                resource.removeArchivedData();
            }
        }
    }

    /**
     * Returns the selected rows as Resources in selection order; the array is empty when nothing
     * is selected or the viewer does not exist yet.
     */
    public Resource[] getSelection() {
        if (tableViewer == null)
            return new Resource[0];

        IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
        Resource[] resources = new Resource[selection.size()];

        int i = 0;
        for (Iterator e = selection.iterator(); e.hasNext();) {
            Resource resource = (Resource) e.next();
            resources[i++] = resource;
        }
        return resources;
    }

    /**
     * Recovers the letter from a Ctrl chord. When Ctrl turns the character into a control code
     * below space, adding 0x40 maps it back, so Ctrl+A's 0x01 becomes 0x41, 'A'. Other characters
     * come back unchanged.
     */
    private static char getCharacter(KeyEvent e) {
        char c = e.character;
        boolean ctrl = (e.stateMask & SWT.CTRL) != 0;
        if (ctrl && e.character != e.keyCode && e.character < ' ')
            c = (char) (c + 0x40);
        return c;
    }

    /**
     * Sets the selected Channel upon which resources will be listed within the current table.
     * @param input Current channel
     */
    public void setInput(Object input) {
        // Set Channel 
        space = (Channel) input;
        // Update Channel Information
        updateInformation();
        // Display resources
        tableViewer.setInput(input);

        // Print the space's meta data
        MetaDataReader metadata = space.findMetaDataResource().getMetaData();
        // Each metadata key of the channel is printed to standard output; a key whose string value
        // is missing is logged, and the remaining keys still print.
        Enumeration possibleKeys = metadata.getKeys();
        while (possibleKeys.hasMoreElements()) {
            String key = (String) possibleKeys.nextElement();
            try {
                System.out.println("Space Meta: " + key + " = " + metadata.getString(key));
            } catch (MissingMetaDataException mmdx) {
                Log.err("GroupView:SetInput", mmdx);
            }
        }

        // The listener is removed before it is added, so calling setInput again with the same
        // channel does not register it twice. spaceChanged checks the channel itself, so events
        // from other channels this view has listened to are ignored.
        Resource space_meta_data = space.findMetaDataResource();
        space_meta_data.removeResourceChangedListener(this);
        space_meta_data.addResourceChangedListener(this);
        space.addSpaceChangedListener(this);

        // Lays out again after the new input; the header text arrives later, because
        // updateInformation only queues its work.
        panel.layout();
    }

    /**
     * Selects the first row in displayed order, which after the constructor's sort is by date.
     * setSelection fires the selection listeners, which update the remove button and clear that
     * row's updates. With no rows it only prints a message.
     */
    public void setInitialSelection() {
        if (tableViewer.getTable().getItemCount() > 0) {
            System.out.println("Selecting resource...");
            TableItem item = tableViewer.getTable().getItem(0);
            tableViewer.setSelection(new StructuredSelection(item.getData()));
        } else {
            System.out.println("Nothing to select...");
        }
    }

    /**
     * A metadata change can alter the name, description or access, so the whole header is
     * refreshed.
     */
    public void resourceChanged(Resource resource) {
        updateInformation();
    }

    public void spaceChanged(Space spc) {
        if (space == spc) {
            updateInformation();
        }
    }

    /**
     * Queued with asyncExec so listener callbacks can call it from any thread. The runnable reads
     * the space field when it runs, so it shows whichever channel is current at that moment. The
     * layout calls resize the header to fit the new text.
     */
    private void updateInformation() {
        panel.getDisplay().asyncExec(new Runnable() {
            public void run() {
                channelField.setText(space.getName());
                channelField.setToolTipText(space.getName());
                if (space.isPublic()) {
                    accessField.setText("(Public)");
                } else {
                    accessField.setText("(Private)");
                }
                descriptionField.setText(space.getDescription());
                descriptionField.setToolTipText(space.getDescription());
                descriptionPanel.layout();
                descriptionPanel.update();
                panel.layout();
            }
        });
    }

    public Channel getCurrentSpace() {
        return space;
    }

    /**
     * Lets other components follow this view's selection; listeners go straight onto the table
     * viewer.
     */
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        tableViewer.addSelectionChangedListener(listener);
    }

    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        tableViewer.removeSelectionChangedListener(listener);
    }

    /**
     * Creates the columns in INDEX_ order. Each header but the first stores its index with setData
     * and re-sorts by that index when clicked. The first column has no title and no click handler.
     */
    private void createColumns() {
        //New Column
        TableColumn newColumn = new TableColumn(tableViewer.getTable(), SWT.NONE);
        newColumn.setWidth(36);

        //Name
        TableColumn nameColumn = new TableColumn(tableViewer.getTable(), SWT.NONE);
        nameColumn.setText(NAME_COLUMN);
        nameColumn.setWidth(200);
        nameColumn.setData(new Integer(INDEX_NAME));
        nameColumn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ((ResourceSorter) tableViewer.getSorter()).doSort(INDEX_NAME);
                tableViewer.refresh(true);
            }
        });

        //Status
        TableColumn statusColumn = new TableColumn(tableViewer.getTable(), SWT.NONE);
        statusColumn.setText(STATUS_COLUMN);
        statusColumn.setWidth(160);
        statusColumn.setData(new Integer(INDEX_STATUS));
        statusColumn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ((ResourceSorter) tableViewer.getSorter()).doSort(INDEX_STATUS);
                tableViewer.refresh();
            }
        });

        //Size 
        TableColumn sizeColumn = new TableColumn(tableViewer.getTable(), SWT.NONE);
        sizeColumn.setText(SIZE_COLUMN);
        sizeColumn.setWidth(85);
        sizeColumn.setData(new Integer(INDEX_SIZE));
        sizeColumn.setAlignment(SWT.RIGHT);
        sizeColumn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ((ResourceSorter) tableViewer.getSorter()).doSort(INDEX_SIZE);
                tableViewer.refresh();
            }
        });

        //Date
        TableColumn dateColumn = new TableColumn(tableViewer.getTable(), SWT.NONE);
        dateColumn.setText(DATE_COLUMN);
        dateColumn.setWidth(140);
        dateColumn.setData(new Integer(INDEX_DATE));
        dateColumn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ((ResourceSorter) tableViewer.getSorter()).doSort(INDEX_DATE);
                tableViewer.refresh();
            }
        });

        //Owner
        TableColumn ownerColumn = new TableColumn(tableViewer.getTable(), SWT.NONE);
        ownerColumn.setText(OWNER_COLUMN);
        ownerColumn.setWidth(150);
        ownerColumn.setData(new Integer(INDEX_OWNER));
        ownerColumn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                ((ResourceSorter) tableViewer.getSorter()).doSort(INDEX_OWNER);
                tableViewer.refresh();
            }
        });

    }

    /**
     * Writes each readable file under dir into zos, recursing into subfolders, and returns the
     * same stream; empty folders add no entry. Entry names are dirName plus the file name, with
     * backslashes turned into slashes, so folder trip holding raw\a.jpg with dirName "" gives
     * entry raw/a.jpg. A dir that is not a folder, or a cancelled monitor, returns at once and
     * keeps what was already written; the caller closes the stream. monitor may be null.
     */
    public static ZipOutputStream zipDirectory(
        ZipOutputStream zos,
        File dir,
        final String dirName,
        IProgressMonitor monitor)
        throws IOException {

        if (!dir.isDirectory()) {
            return zos;
        } else if (monitor != null) {
            if (monitor.isCanceled()) {
                return zos;
            }
        }

        File[] subFiles = dir.listFiles();
        // An unreadable folder lists as null and, like an unreadable file, adds nothing.
        if (subFiles == null) {
            return zos;
        }
        for (int i = 0; i < subFiles.length; i++) {
            // Unreadable files are skipped, as in getDirectorySize, so the progress total matches
            // the work reported.
            if (subFiles[i].isFile() && subFiles[i].canRead()) {
                if (monitor != null) {
                    if (monitor.isCanceled()) {
                        return zos;
                    }
                }
                ZipEntry ze =
                    new ZipEntry(
                        (dirName + subFiles[i].getName()).replace('\\', '/'));
                // Any IOException from here on propagates to the caller, which reports the whole
                // folder as failed.
                zos.putNextEntry(ze);
                // Show sub-task of compression progress
                if (monitor != null) {
                    monitor.subTask("Compressing: " + dirName + subFiles[i].getName());
                }
                // Copies in 2048-byte chunks until read returns -1; a zero-length file still gets
                // an empty entry.
                byte[] buf = new byte[2048];
                int readLen = 0;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(subFiles[i]);
                    while ((readLen = fis.read(buf)) >= 0) {
                        zos.write(buf, 0, readLen);
                    }
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
                if (monitor != null) {
                    // One unit of work per file, matching one count per file in getDirectorySize.
                    monitor.worked(1);
                }
                zos.closeEntry();
            } else if (subFiles[i].isDirectory()) {

                // The subfolder's name and File.separator are added to the prefix, so each level
                // of nesting shows in the entry paths.
                zos =
                    GroupView.zipDirectory(
                        zos,
                        subFiles[i],
                        dirName + subFiles[i].getName() + File.separator,
                        monitor);
            }
        }
        return zos;
    }

    /**
     * Counts readable regular files under dir, recursively; folders themselves add nothing. It
     * returns 0 for a non-folder or an already cancelled monitor, and a cancel seen part way
     * returns the partial count.
     */
    public static int getDirectorySize(File dir, IProgressMonitor monitor) throws IOException {
        int size = 0;
        if (!dir.isDirectory()) {
            return size;
        } else if (monitor != null) {
            if (monitor.isCanceled()) {
                return size;
            }
        }

        File[] subFiles = dir.listFiles();
        // An unreadable folder lists as null and, like an unreadable file, counts nothing.
        if (subFiles == null) {
            return size;
        }
        for (int i = 0; i < subFiles.length; i++) {
            if (subFiles[i].isFile() && subFiles[i].canRead()) {
                if (monitor != null) {
                    if (monitor.isCanceled()) {
                        return size;
                    }
                }
                size++;
            } else if (subFiles[i].isDirectory()) {
                // Subfolder counts are added in, so a folder with 2 files and a subfolder of 3
                // returns 5.
                size = size + GroupView.getDirectorySize(subFiles[i], monitor);
            }
        }
        return size;
    }

}
