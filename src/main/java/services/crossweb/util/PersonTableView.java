package services.crossweb.util;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A table of persons with the members table's columns (online, e-mail, name, status), sorted by
 * e-mail at first and by any column whose header is clicked. Subclasses set the content and label
 * providers on tableViewer.
 */
public class PersonTableView extends Composite {
	private static final String[] COLUMN_NAMES = {"", "Email", "Name", "Status"};
	/**
	 * Same length as COLUMN_NAMES; index i is column i of PersonSorter.
	 */
	private static final int[] COLUMN_WIDTHS = {36, 200, 200, 230};

	protected TableViewer tableViewer;

	public PersonTableView(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		tableViewer = new TableViewer(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.getTable().setHeaderVisible(true);
		for (int i = 0; i < COLUMN_NAMES.length; i++) {
			// A copy per column is needed, because the listener cannot capture the changing loop
			// variable.
			final int index = i;
			TableColumn column = new TableColumn(tableViewer.getTable(), SWT.NONE);
			column.setText(COLUMN_NAMES[i]);
			column.setWidth(COLUMN_WIDTHS[i]);
			column.addSelectionListener(new SelectionAdapter() {
				// Needs a PersonSorter on tableViewer; if a subclass sets another sorter, this
				// cast fails. refresh applies the new order.
				public void widgetSelected(SelectionEvent e) {
					((PersonSorter) tableViewer.getSorter()).doSort(index);
					tableViewer.refresh();
				}
			});
		}
		PersonSorter sorter = new PersonSorter(tableViewer.getTable());
		tableViewer.setSorter(sorter);
		// Column 1 is e-mail.
		sorter.doSort(1);
	}
}
