package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.util.swt.SortByColumnSelectionListener;
import com.outhink.util.swt.TableUtils;

import java.text.Collator;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import services.spinTo.Channel;

public class ChannelList {
	
	static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);

	/**
	 * Indexed in step with tableTitles; both arrays must keep the same length and order.
	 */
	private static final int[] tableWidths = new int[]{
		220, // Name
		140, // Modified
		140, // Created
		175 // Owner
	};
	
	private static final String[] tableTitles = new String[] {
		"Name",
		"Modified",
		"Created",
		"Owner"
	};

	/**
	 * The colume index for the channel name/subject
	 */
	static final int INDEX_SUBJECT = 0;
	
	/**
	 * The colume index for the date last modified
	 */
	static final int INDEX_DATE_LAST_MODIFIED = 1;
	
	/**
	 * The colume index for the date created
	 */
	static final int INDEX_DATE_CREATED = 2;
	
	/**
	 * The colume index for the owner name
	 */
	static final int INDEX_OWNER = 3;
	
	/**
	 * The column to use for initial sorting
	 */
	static final int INDEX_INITIAL_SORT = INDEX_SUBJECT;

	/**
	 * True if ascending is the initial sort order, else false for descending
	 */
	static final boolean INDEX_INITIAL_SORT_ASCENDING = true;

	
	Table table;

	TableViewer tableViewer;

	/**
	 * Our context menu manager.
	 */
	MenuManager contextMenu = new MenuManager();

	private Channel currentSpace;
	
	private SortByColumnSelectionListener columnSelectionAdapter = new SortByColumnSelectionListener() {
		
		protected Image getDescendingImage() {
			return null;
		}

		protected Image getAscendingImage() {
			return null;
		}
		
		protected TableViewer getTableViewer() {
			return tableViewer;
		}
		
		protected int compare(final TableColumn column, Collator collator, Object object1, Object object2) {
			try {
				Channel aSpace1 = (Channel)object1;
				Channel aSpace2 = (Channel)object2;
				// The column index comes from the Integer stored by setupColumns().
				int aColumnIndex = ((Integer)column.getData()).intValue();
				return ChannelList.this.compare(aColumnIndex, aSpace1, aSpace2, collator);
			} catch (Exception e) {
				Log.err("SpinBox", e);
				// A failed comparison is logged and treated as equal, so one bad row does not
				// break sorting.
				return 0;
			}
		}
	};

	private static final ChannelListLabelProvider spinBoxLabelProvider = new ChannelListLabelProvider();

	ChannelList(Composite theParent, final MainWindow theWindow){

		int aStyle = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER;
		table = new Table(theParent, aStyle);
		table.setFont(new Font(theParent.getDisplay(),"Arial",12,SWT.NORMAL));

		setupColumns();

		tableViewer = new TableViewer(table);

		IContentProvider contentProvider = new ChannelListContentProvider(tableViewer);

		tableViewer.setContentProvider(contentProvider);
		tableViewer.setInput(this);

		tableViewer.setLabelProvider(spinBoxLabelProvider);
		tableViewer.setColumnProperties(tableTitles);
		
		// Initial sort
		columnSelectionAdapter.sortBy(table.getColumn(INDEX_INITIAL_SORT), INDEX_INITIAL_SORT_ASCENDING);

		table.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent event) {
				if (event.keyCode==SWT.DEL){	
					deleteSelectedSpaces();
				} 
				// Only Ctrl/Command pressed alone counts as select-all; extra modifiers such as
				// Shift do not match. Setting the viewer selection again makes the viewer report
				// the selectAll to its listeners.
				if (event.stateMask==SWT.MOD1 && Character.toUpperCase(getCharacter(event)) == 'A') {
					System.out.println("SelectAll");
					table.selectAll();
					tableViewer.setSelection(tableViewer.getSelection());
				}
			}
		});
		
		TableUtils.enableDeselectAll(tableViewer);


		tableViewer.addDoubleClickListener(new IDoubleClickListener(){
			public void doubleClick(DoubleClickEvent event) {
				if(event.getSelection() instanceof IStructuredSelection){
					IStructuredSelection aSelection = (IStructuredSelection)event.getSelection();
					Iterator anIter = aSelection.iterator();
					while(anIter.hasNext()){
						Channel channel = (Channel)anIter.next();			
						// Each selected channel is passed in turn, so with several selected the
						// last one wins.
						theWindow.setChannel(channel);
					}
				}
			}
		});
	}

	/**
	 * Returns the character of the key event; when Ctrl is held and the
	 * character is a control character, it is mapped back to its letter.
	 */
	private static char getCharacter(KeyEvent event) {
		char character = event.character;
		boolean ctrl = (event.stateMask & SWT.CTRL) != 0;
		// With Ctrl held, some platforms report a control character, e.g. Ctrl+A as 0x01; adding
		// 0x40 gives 'A' back (0x41).
		if ((ctrl && event.character != event.keyCode)
				&& (event.character < 0x20))
			character = (char) (event.character + 0x40);
		return character;
	}

	public Channel getCurrentSpace() {
		return currentSpace;
	}

	public void setCurrentSpace(Channel currentSpace) {
		this.currentSpace = currentSpace;
	}

	public void deleteSelectedSpaces() {
		if (MessageDialog.openQuestion(
				tableViewer.getTable().getShell(),
				Crossweb.getProperty("channel.removedialog.title.text"),
				Crossweb.getProperty("channel.removedialog.question.text"))) {
			TableItem[] aSelectedItems = table.getSelection();
			for(int i=0; i<aSelectedItems.length; i++){
				Space space = (Space)aSelectedItems[i].getData();
				// Rows leave the table through the removal listener in the content provider, not
				// here.
				space.remove();
			}
		}
	}
	
	private void setupColumns(){
		for(int i=0;i<tableTitles.length;i++){
			final TableColumn aColumn = new TableColumn(table, SWT.NONE);
			aColumn.setText(tableTitles[i]);
			aColumn.setWidth(tableWidths[i]);
			// The index stored here is what compare() switches on.
			aColumn.setData(new Integer(i));
			aColumn.addSelectionListener(columnSelectionAdapter);
			
		}

		table.setHeaderVisible(true);
	}

	public void addActions(MenuManager menuMgr) {
	}

	public Channel getSelectedSpace() {
		if(table==null){
			return null;
		}
		TableItem[] aSelection = table.getSelection();
		if(aSelection.length>0){
			return (Channel)aSelection[0].getData();
		}
		return null;
	}
	
	public void setSelectedSpace(final Channel theSpace) {
		if(tableViewer!=null&&!tableViewer.getTable().isDisposed()){
			// Runs later on the UI thread, so it may be called from any thread and returns before
			// the selection changes.
			tableViewer.getTable().getDisplay().asyncExec(new Runnable() {
				public void run() {
					try {
						if(theSpace != null){
							tableViewer.setSelection(new StructuredSelection(theSpace));
						}else{
							tableViewer.setSelection(null);
						}
					} catch (Throwable e) {
						Log.err("SpinBox", e);
					}
				}
			});
		}
	}

	/**
	 * Returns a value less than 0, 0 or a value greater than 0, depending on whether
	 * the first Space should be ranked less, same or greater when compared
	 * to the second Space.
	 * 
	 * Compares two Spaces based on the table column index.
	 *   
	 * @param columnIndex the table column index
	 * @param space1 the first space
	 * @param space2 the second space
	 * @param collator the collator to compare text values with
	 * 
	 * @return a value less than 0, 0 or a value greater than 0, depending on whether
	 * the first Space should be ranked less, same or greater when compared
	 * to the second Space.
	 */
	private int compare(int columnIndex, Channel space1, Channel space2, Collator collator) {
		switch (columnIndex) {
		case INDEX_DATE_LAST_MODIFIED:
			Date aDate1 = space1.getLastModifiedDate();
			Date aDate2 = space2.getLastModifiedDate();
			// Identity check: both null, or the same Date object, falls back to the name order.
			if (aDate1 == aDate2) return compare(0, space1, space2, collator);
			// Missing dates sort after present ones in ascending order.
			if (aDate1 == null) return 1;
			if (aDate2 == null) return -1;
			return aDate1.compareTo(aDate2);
		case INDEX_DATE_CREATED:
			Date aDate3 = space1.getCreationDate();
			Date aDate4 = space2.getCreationDate();
			if (aDate3 == aDate4) return compare(0, space1, space2, collator);
			if (aDate3 == null) return 1;
			if (aDate4 == null) return -1;
			return aDate3.compareTo(aDate4);
		case INDEX_OWNER:
			Person aPerson1 = space1.getOwner();
			Person aPerson2 = space2.getOwner();
			// Assumes both channels have an owner; a null owner ends in the catch that returns 0.
			int result = collator.compare(aPerson1.getName(), aPerson2.getName());
			if (result == 0) return compare(0, space1, space2, collator);
			return result;
		case INDEX_SUBJECT:
		default:
			String aTitle1 = space1.getName();
			String aTitle2 = space2.getName();
			return collator.compare(aTitle1, aTitle2);
		}
	}
	
}
