package services.crossweb.util;

import static org.junit.Assert.assertEquals;

import com.outhink.spin.api.coreapi.Person;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.junit.Test;

/**
 * A header click on the members table (PersonSorter.doSort) orders the rows by that column, and a
 * second click on it reverses the order.
 */
public class PersonSorterTest {

	static Person person(final String name, final String email) {
		return new Person() {
			public String getName() {
				return name;
			}

			public String getEmail() {
				return email;
			}

			public String toString() {
				return name;
			}
		};
	}

	static String rows(TableViewer viewer) {
		String rows = "";
		for (int i = 0; i < viewer.getTable().getItemCount(); i++) {
			rows += viewer.getTable().getItem(i).getText() + " ";
		}
		return rows.trim();
	}

	@Test
	public void sortsByTheClickedColumnBothWays() {
		Shell shell = new Shell(Display.getDefault());
		try {
			TableViewer viewer = new TableViewer(shell);
			for (int i = 0; i < 4; i++) {
				new TableColumn(viewer.getTable(), 0);
			}
			viewer.setContentProvider(new ArrayContentProvider());
			viewer.setLabelProvider(new LabelProvider());
			PersonSorter sorter = new PersonSorter(viewer.getTable());
			viewer.setSorter(sorter);
			viewer.setInput(new Person[] {person("Bea", "c@localhost"), person("Al", "b@localhost"), person("Cy", "a@localhost")});

			// the first click on a column sorts descending, the next ascending
			sorter.doSort(2);
			viewer.refresh();
			assertEquals("Cy Bea Al", rows(viewer));
			sorter.doSort(2);
			viewer.refresh();
			assertEquals("Al Bea Cy", rows(viewer));

			sorter.doSort(1);
			viewer.refresh();
			assertEquals("Bea Al Cy", rows(viewer));
			sorter.doSort(1);
			viewer.refresh();
			assertEquals("Cy Al Bea", rows(viewer));
		} finally {
			shell.dispose();
		}
	}
}
