/*
 * Collects the files a new channel starts with. A multi-select file dialog adds rows, Remove drops
 * the selected rows, and each row keeps a FileInfo that getFiles hands to the wizard panel in row
 * order. The details and comments panels are given the same table and work on its selected row. A
 * background thread built on the details panel receives the image files. Cancel, Back and Finish
 * delegate to the wizard panel, and Finish is enabled only when the first page has a name.
 */
package services.crossweb;

import com.outhink.util.FileUtils;

import java.io.File;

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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import services.crossweb.util.CreateThumbnailThread;
import services.spinTo.FileInfo;

/**
 * Second page of the channel-creation wizard: the files the new channel starts with. Each row of
 * the file table carries its FileInfo under the data key "file"; the Details and Comments tabs
 * below edit the selected row. Image files get a thumbnail in the background. Call create() once
 * after construction.
 */
public class ChooseMediaPage extends Composite {
    TabFolder folder;
    CreateChannelPanel ccp;
    MainWindow window;
    Table table;
    TabFolder detailsFolder;
    SetupDetailsPanel details;
    SetupCommentsPanel comments;
    /**
     * Created in create() after the details panel it is given; addFile needs it set, so rows can
     * be added only after create().
     */
    CreateThumbnailThread thumbnailThread;
    Button removeButton;
    Button finishButton;

    /**
     * Only stores the collaborators and sets the FormLayout; no widgets exist until create() runs,
     * so the other methods must wait for it.
     */
    public ChooseMediaPage(Composite parent, TabFolder folder, MainWindow window, CreateChannelPanel ccp)
    {
        super(parent, SWT.NONE);
        this.folder = folder;
        this.window = window;
        this.ccp = ccp;
        this.setLayout(new FormLayout());
    }

    public void create()
    {
        Label description = new Label(this, SWT.WRAP);
        description.setFont(new Font(this.getDisplay(), "Arial", 12, SWT.NORMAL));
        description.setText("Add the files to share in this group. Select a file to give it a name, tags, a description, a license, a thumbnail and comments.");
        FormData fd = new FormData();
        fd.top = new FormAttachment(0, 15);
        fd.left = new FormAttachment(0, 35);
        fd.right = new FormAttachment(100, -35);
        description.setLayoutData(fd);

        Composite fileButtons = new Composite(this, SWT.NONE);
        fileButtons.setLayout(new GridLayout(1, true));
        fd = new FormData();
        fd.top = new FormAttachment(description, 10);
        fd.right = new FormAttachment(100, -35);
        // A fixed 120-pixel button column on the right; the table attaches to its left edge.
        fd.width = 120;
        fileButtons.setLayoutData(fd);

        Button addButton = new Button(fileButtons, SWT.PUSH);
        addButton.setFont(new Font(this.getDisplay(), "Arial", 12, SWT.NORMAL));
        addButton.setText("Add Files");
        addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        addButton.addSelectionListener(new SelectionAdapter()
                {
            public void widgetSelected(SelectionEvent e)
            {
                // SWT.MULTI allows several files at once; a null from open() means the dialog was
                // cancelled, and nothing is added.
                FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
                if (dialog.open() == null)
                    return;
                // getFileNames gives bare names only, so each is joined to the dialog's filter
                // path, the folder the files were picked in.
                String[] names = dialog.getFileNames();
                for (int i = 0; i < names.length; i++)
                    addFile(new File(dialog.getFilterPath(), names[i]));
            }
                });

        removeButton = new Button(fileButtons, SWT.PUSH);
        removeButton.setFont(new Font(this.getDisplay(), "Arial", 12, SWT.NORMAL));
        removeButton.setText("Remove");
        removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        removeButton.setEnabled(false);
        removeButton.addSelectionListener(new SelectionAdapter()
                {
            public void widgetSelected(SelectionEvent e)
            {
                // Removing by index drops each row together with its FileInfo, so getFiles no
                // longer returns it.
                table.remove(table.getSelectionIndices());
                tableSelectionChanged();
            }
                });

        table = new Table(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        table.setFont(new Font(this.getDisplay(), "Arial", 12, SWT.NORMAL));
        // Titles and widths pair by index, and addFile fills the cells in this same order: name,
        // size, parent folder.
        String[] titles = { "File", "Size", "Location" };
        int[] widths = { 200, 80, 300 };
        for (int i = 0; i < titles.length; i++)
        {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(titles[i]);
            column.setWidth(widths[i]);
        }
        table.addSelectionListener(new SelectionAdapter()
                {
            public void widgetSelected(SelectionEvent e)
            {
                // Only the Remove button depends on this listener: it is usable while at least one
                // row is selected.
                removeButton.setEnabled(table.getSelectionCount() > 0);
            }
                });
        fd = new FormData();
        fd.top = new FormAttachment(description, 10);
        fd.left = new FormAttachment(0, 35);
        fd.right = new FormAttachment(fileButtons, -5);
        // The fixed 120-pixel height leaves the rest of the page to the details tabs below.
        fd.height = 120;
        table.setLayoutData(fd);

        // Must run before the details folder's FormData is built, since that folder's bottom edge
        // attaches to finishButton's parent row.
        createButtonRow();

        // The Details and Comments tabs listen to the table themselves.
        detailsFolder = new TabFolder(this, SWT.NONE);
        details = new SetupDetailsPanel(detailsFolder, table, this);
        comments = new SetupCommentsPanel(detailsFolder, table);
        fd = new FormData();
        fd.top = new FormAttachment(table, 10);
        fd.left = new FormAttachment(0, 35);
        fd.right = new FormAttachment(100, -35);
        // Attaching to the button row stretches the tabs between the table and the bottom buttons
        // as the page resizes.
        fd.bottom = new FormAttachment(finishButton.getParent(), -10);
        detailsFolder.setLayoutData(fd);

        // Built after details exists, because it is handed that panel.
        thumbnailThread = new CreateThumbnailThread(details);

        layout();
    }

    /**
     * Cancel, Back and Finish, anchored to the bottom-right corner like the first page's row.
     */
    void createButtonRow()
    {
        Composite buttonRow = new Composite(this, SWT.NONE);
        // Three equal columns keep the buttons the same width; zero margins let the row sit
        // exactly at the 20- and 35-pixel insets.
        GridLayout gl = new GridLayout(3, true);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        buttonRow.setLayout(gl);
        FormData rowData = new FormData();
        rowData.bottom = new FormAttachment(100, -20);
        rowData.right = new FormAttachment(100, -35);
        buttonRow.setLayoutData(rowData);

        Button cancelButton = new Button(buttonRow, SWT.PUSH);
        cancelButton.setFont(new Font(buttonRow.getDisplay(), "Arial", 12, SWT.NORMAL));
        cancelButton.setText("Cancel");
        cancelButton.setLayoutData(new GridData(GridData.FILL_BOTH));
        cancelButton.addSelectionListener(new SelectionAdapter()
                {
            public void widgetSelected(SelectionEvent e)
            {
                ccp.cancel();
            }
                });

        Button backButton = new Button(buttonRow, SWT.PUSH);
        backButton.setFont(new Font(buttonRow.getDisplay(), "Arial", 12, SWT.NORMAL));
        backButton.setText("Back");
        backButton.setLayoutData(new GridData(GridData.FILL_BOTH));
        backButton.addSelectionListener(new SelectionAdapter()
                {
            public void widgetSelected(SelectionEvent e)
            {
                // Setting the selection from code sends no selection event, so the setup page is
                // refreshed here. The files entered on this page stay in the table.
                folder.setSelection(0);
                ccp.setup.updateDisplay();
            }
                });

        finishButton = new Button(buttonRow, SWT.PUSH);
        finishButton.setFont(new Font(buttonRow.getDisplay(), "Arial", 12, SWT.BOLD));
        finishButton.setText("Finish");
        finishButton.setLayoutData(new GridData(GridData.FILL_BOTH));
        finishButton.addSelectionListener(new SelectionAdapter()
                {
            public void widgetSelected(SelectionEvent e)
            {
                // The wizard panel reads this page's rows through getFiles when it creates the
                // channel.
                ccp.finish();
            }
                });
    }

    /**
     * Adds a row for the file; image files are queued for a thumbnail.
     */
    public void addFile(File file)
    {
        // The same FileInfo object goes into the row data and, for images, into the thumbnail
        // queue.
        FileInfo fi = new FileInfo(file);
        TableItem item = new TableItem(table, SWT.NONE);
        // File.length() is 0 for a file that no longer exists, so such a row shows a zero size;
        // the third cell is the containing folder.
        item.setText(new String[] { file.getName(), FileUtils.toApproximateFileSize(file.length()), file.getParent() });
        item.setData("file", fi);
        // Lower-casing means an upper-case name such as PHOTO.JPG is tested the same way as
        // photo.jpg.
        if (CreateThumbnailThread.isValidImageFile(file.getName().toLowerCase()))
            thumbnailThread.AddImageFile(fi);
    }

    /**
     * @return the FileInfo of every row, in table order
     */
    public FileInfo[] getFiles()
    {
        TableItem[] items = table.getItems();
        // The array length equals the row count, so an empty table gives an empty array, not null;
        // each entry is the object addFile stored under "file".
        FileInfo[] files = new FileInfo[items.length];
        for (int i = 0; i < items.length; i++)
            files[i] = (FileInfo) items[i].getData("file");
        return files;
    }

    /**
     * Empties the file table.
     */
    public void clear()
    {
        // The wizard panel calls this when it is shown, finished or cancelled; refreshing
        // afterwards keeps the tabs from showing a row that is gone.
        table.removeAll();
        tableSelectionChanged();
    }

    /**
     * Called when this tab becomes active. Finish needs the name from the first page.
     */
    void updateDisplay()
    {
        // Reads the setup page's current name each time this tab is shown; a name of length zero
        // disables Finish.
        finishButton.setEnabled(ccp.setup.getName().length() > 0);
        // Enter triggers Finish only while it is enabled; otherwise the shell has no default
        // button.
        getShell().setDefaultButton(finishButton.isEnabled() ? finishButton : null);
        table.setFocus();
    }

    /**
     * Removing rows does not fire selection events, so the tabs are told here.
     */
    private void tableSelectionChanged()
    {
        // The panels re-read the table's current selection, which is empty after a remove or a
        // clear.
        removeButton.setEnabled(table.getSelectionCount() > 0);
        details.updateDisplay();
        comments.updateDisplay();
    }
}
