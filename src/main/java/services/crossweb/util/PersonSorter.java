package services.crossweb.util;

import com.outhink.spin.api.coreapi.Person;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Table;

import services.crossweb.MembersLabelProvider;

/**
 * Sorts Person rows by the columns of the members table: 0 online, 1 e-mail, 2 name, 3 status.
 */
public class PersonSorter extends ResourceSorter {

	public PersonSorter(Table table) {
		super(table);
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = 0;
		Person p1 = (Person) e1;
		Person p2 = (Person) e2;
		// column and direction come from ResourceSorter; any column outside 0 to 3 leaves rows
		// equal.
		switch (column) {
		case 0:
			// Booleans count as 0 or 1, so ascending order puts offline persons before online
			// ones.
			rc = (p1.isOnline() ? 1 : 0) - (p2.isOnline() ? 1 : 0);
			break;
		case 1:
			rc = collator.compare(p1.getEmail(), p2.getEmail());
			break;
		case 2:
			rc = collator.compare(p1.getName(), p2.getName());
			break;
		case 3:
			// Compares the status text the table shows, so the order matches what the user sees.
			rc = collator.compare(MembersLabelProvider.getStatus(p1), MembersLabelProvider.getStatus(p2));
			break;
		default:
			rc = 0;
		}
		// If descending order, flip the direction
		if (direction == DESCENDING) {
			rc = -rc;
		}
		return rc;
	}
}
