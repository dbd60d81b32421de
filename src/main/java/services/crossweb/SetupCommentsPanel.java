/*
 * Builds the "Comments" tab for the file selected in a given resource table: a comment table on
 * the left and a column of Add and Remove buttons fixed at 150 pixels on the right. Selection in
 * the resource table calls updateDisplay. With one row selected, it loads the comments of the
 * FileInfo stored under that row's "file" key into the table and currentFile; otherwise it empties
 * the table and detaches the tab content. Add and Remove change both the table rows and
 * currentFile, which keeps the two in step.
 */
package services.crossweb;

import com.outhink.spin.api.coreapi.Person;
import com.outhink.util.swt.MultilineInputDialog;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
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
import org.eclipse.swt.widgets.TableItem;

import services.spinTo.FileInfo;

public class SetupCommentsPanel
{
    TabFolder folder;
    TabItem commentsItem;
    Composite panel;

    Table resourceTable;
    Table commentsTable;

    Composite commentsPanel;
    Composite menu;
    Button addComment;
    Button removeComment;

    /**
     * The file whose comments are shown, null when none is. The buttons live in panel, which is
     * the tab's control only while a single resource row is selected.
     */
    FileInfo currentFile;

    public final static String COMMENT_COLUMN = "Comment";
    public final static String OWNER_COLUMN = "Owner";

    public final static String[] tableColumnNames = { COMMENT_COLUMN, OWNER_COLUMN };

    /**
     * These indexes match the order in which createColumns adds the columns; addComment and the
     * remove handler address cells by them.
     */
    public final static int INDEX_COMMENT = 0;
    public final static int INDEX_OWNER = 1;

    public SetupCommentsPanel(TabFolder folder, Table table)
    {
        this.folder = folder;
        this.resourceTable = table;

        commentsItem = new TabItem(folder, SWT.NONE);
        commentsItem.setText("Comments");

        panel = new Composite(commentsItem.getParent(), SWT.NONE);
        panel.setLayout(new FormLayout());

        commentsPanel = new Composite(panel,SWT.NONE);
        commentsPanel.setLayout(new FillLayout());

        createTable(commentsPanel);

        resourceTable.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                System.out.println("Selection count: "+resourceTable.getSelectionCount() );
                updateDisplay();
            }

            public void widgetDefaultSelected(SelectionEvent e)
            {
                System.out.println("Default Selection count: "+resourceTable.getSelectionCount() );
                updateDisplay();
            }

        });

        menu = new Composite(panel, SWT.NONE);
        menu.setLayout(new GridLayout(1, true) );

        addComment = new Button(menu, SWT.NONE );
        addComment.setText("Add");
        addComment.setAlignment(SWT.CENTER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
        addComment.setLayoutData(data);
        addComment.addSelectionListener( new SelectionAdapter()
        {
			public void widgetSelected( SelectionEvent se )
			{
				String prompt = "Comment for "+currentFile.getName();
				MultilineInputDialog ml = new MultilineInputDialog(
					panel.getShell(),
					"Add Comment",
					prompt,
					"", null, false );
				ml.open();
				String comment = ml.getValue();
				// A null or empty dialog result adds nothing; otherwise the text becomes a table
				// row and is stored on the file.
				if ( comment!= null ){
					if( comment.length()>0 ){
						addComment( comment );
						currentFile.addComment( comment );
						}
					}
			}
        });

        removeComment = new Button(menu, SWT.NONE );
        removeComment.setText("Remove");
        removeComment.setAlignment(SWT.CENTER);
        GridData data1 = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_CENTER);
        removeComment.setLayoutData(data1);
        removeComment.addSelectionListener( new SelectionAdapter()
        {
			public void widgetSelected( SelectionEvent se )
			{
				if( MessageDialog.openQuestion( panel.getShell(), "Remove comment", "Are you sure you want to remove the selected comment(s)?" )){
					// Each selected row's comment text is removed from the file, then the rows are
					// removed by index; Remove is disabled again until another row is selected.
					TableItem[] selection = commentsTable.getSelection();
					for( int i = 0; i < selection.length; i++ )
						currentFile.removeComment( selection[i].getText( INDEX_COMMENT ));
					commentsTable.remove( commentsTable.getSelectionIndices() );
					removeComment.setEnabled( false );
				}
			}
        });

        // Remove starts disabled; the comment table's selection listener enables it once any row
        // is selected.
        removeComment.setEnabled(false);

        FormData fdl = new FormData();
        fdl.top = new FormAttachment(0);
        fdl.bottom = new FormAttachment(100);
        fdl.left = new FormAttachment(0);
        fdl.right = new FormAttachment(menu);
        commentsPanel.setLayoutData(fdl);

        FormData fdr = new FormData();
        fdr.top = new FormAttachment(0);
        fdr.bottom = new FormAttachment(100);
        fdr.right = new FormAttachment(100);
        fdr.width = 150;
        menu.setLayoutData(fdr);

        // The tab shows nothing until updateDisplay sees exactly one selected resource row.
        commentsItem.setControl(null);
    }

    /**
     * The owner cell is always the current person's email, also for comments that updateDisplay
     * loads from a file.
     */
    private void addComment(  String comment  ){
		TableItem item = new TableItem(commentsTable, SWT.NONE);
        item.setText(INDEX_COMMENT, comment );
        item.setText(INDEX_OWNER, Person.getCurrentPerson().getEmail());
        }

    void createTable(Composite composite)
    {
        // Multi-selection lets Remove delete several comments at once.
        commentsTable = new Table(composite, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        commentsTable.setHeaderVisible(true);

        commentsTable.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                if (commentsTable.getSelectionCount() > 0)
                    removeComment.setEnabled(true);
            }
        });

        createColumns();

        commentsTable.addMouseListener(new MouseAdapter()
        {
            public void mouseUp(MouseEvent e)
            {
                // A plain click, with neither Shift nor Ctrl held, on a spot with no row clears
                // the comment selection and reloads the display from the resource table.
                if ((e.stateMask & (SWT.SHIFT | SWT.CTRL))==0 && commentsTable.getItem(new Point(e.x, e.y)) == null)
                {
                    commentsTable.deselectAll();
                    updateDisplay();
                }
            }
        });
    }

    public void updateDisplay()
    {
		if ( resourceTable.getSelectionCount() == 1 )
		{
            // currentFile is cleared while the rows are rebuilt and set only after every comment
            // has been loaded. Example: one selected row whose file has two comments gives two
            // rows, each showing the current person's email as owner.
            currentFile = null;

            commentsTable.removeAll();

            if (commentsItem.getControl() == null)
                commentsItem.setControl(panel);

			FileInfo resource = (FileInfo)resourceTable.getSelection()[0].getData( "file" );
            ArrayList comments = resource.getComments();
            Iterator i = comments.iterator();
            while ( i.hasNext() )
				addComment( (String)i.next() );
            System.out.println("Comment File Selected: "+resource.getFile().getName());
            currentFile = resource;
        } else
        {
            // No selected row, or several, leaves no current file and detaches the tab content.
            currentFile = null;
            commentsTable.removeAll();
            commentsItem.setControl(null);
        }
    }

    public TabItem getItem()
    {
        return commentsItem;
    }

    private void createColumns()
    {
        TableColumn column;

        column = new TableColumn(commentsTable, SWT.NONE );
        column.setText( COMMENT_COLUMN );
        column.setWidth(220);
        // Each column stores its index as data, matching INDEX_COMMENT and INDEX_OWNER.
        column.setData( new Integer(INDEX_COMMENT) );

        column = new TableColumn(commentsTable, SWT.NONE );
        column.setText( OWNER_COLUMN );
        column.setWidth(150);
        column.setData( new Integer(INDEX_OWNER) );
    }
}
