/*
 * Base for table sorters that remember a column and direction and mirror them in the table
 * header's sort indicator; subclasses supply compare using the protected fields.
 */
package services.crossweb.util;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;

public abstract class ResourceSorter extends ViewerSorter {
	public static final int ASCENDING = 0;

	public static final int DESCENDING = 1;

	protected int column;

	protected int direction;
	
	Table table;
	
	/**
	 * Remembers the last direction for each column; a column index of 50 or more throws.
	 */
	int[] lastSortDirection = new int[50];

	public ResourceSorter(Table table) {
		this.table = table;
	}
	
	public void doSort() {
		table.setSortColumn(table.getColumn(column));
		if (direction == ASCENDING) {
			table.setSortDirection(SWT.DOWN);
		} else {
			table.setSortDirection(SWT.UP);
		}		
	}
	
	public void doSort(int column) {
		this.column = column;
		
		// toggle the direction last used for this column
		direction = 1 - lastSortDirection[column];
		// A column last sorted ASCENDING (0) now gets 1 and the next call gives 0 again; untouched
		// columns start at 0, so their first call sorts DESCENDING.
		lastSortDirection[column] = direction;
		
		table.setSortColumn(table.getColumn(column));
		if (direction == ASCENDING) {
			table.setSortDirection(SWT.DOWN);
		} else {
			table.setSortDirection(SWT.UP);
		}
	}
	
	
	/**
	 * Stores the given direction, so a later doSort(column) toggles from this value.
	 */
	public void doSort(int column, int direction) {
		this.column = column;
		this.lastSortDirection[column] = direction;
		this.direction = direction;
		
		table.setSortColumn(table.getColumn(column));
		
		if (direction == DESCENDING) {
			table.setSortDirection(SWT.DOWN);
		} else {
			table.setSortDirection(SWT.UP);
		}
		
	}	

	public abstract int compare(Viewer viewer, Object e1, Object e2);
}
