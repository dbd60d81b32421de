// Stand-in for the peer platform's column sorting (com.outhink.util.swt.SortByColumnSelectionListener):
// added to each TableColumn, a header click sorts the table by that column and a second click
// reverses the order; subclasses compare two rows for a column.
package com.outhink.util.swt;

import java.text.Collator;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableColumn;

public abstract class SortByColumnSelectionListener extends SelectionAdapter {
	private TableColumn sortColumn;
	private boolean ascending;

	protected abstract Image getDescendingImage();

	protected abstract Image getAscendingImage();

	protected abstract TableViewer getTableViewer();

	protected abstract int compare(TableColumn column, Collator collator, Object object1, Object object2);

	public void widgetSelected(SelectionEvent e) {
		TableColumn column = (TableColumn) e.widget;
		sortBy(column, column == sortColumn ? !ascending : true);
	}

	public void sortBy(final TableColumn column, final boolean ascending) {
		if (sortColumn != null && sortColumn != column && !sortColumn.isDisposed()) {
			sortColumn.setImage(null);
		}
		sortColumn = column;
		this.ascending = ascending;
		column.setImage(ascending ? getAscendingImage() : getDescendingImage());
		column.getParent().setSortColumn(column);
		column.getParent().setSortDirection(ascending ? SWT.UP : SWT.DOWN);
		final Collator collator = Collator.getInstance();
		getTableViewer().setComparator(new ViewerComparator() {
			public int compare(Viewer viewer, Object e1, Object e2) {
				int rc = SortByColumnSelectionListener.this.compare(column, collator, e1, e2);
				return ascending ? rc : -rc;
			}
		});
	}
}
