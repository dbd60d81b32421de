package services.crossweb;

import java.util.Comparator;
import java.util.Date;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Table;

import services.crossweb.util.ResourceSorter;

/**
 * Sorts Media rows by the clicked column and direction from ResourceSorter.
 */
public class MediaSorter extends ResourceSorter {

	/**
	 * The constructor
	 *
	 * @param table
	 */
	public MediaSorter(Table table) {
		super(table);
	}

	/**
	 * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = 0;
		Media media1 = (Media) e1;
		Media media2 = (Media) e2;
		// Determine which column and do the appropriate sort
		switch (column) {
		    case 0:
		        // Name and date use natural ordering, which is case sensitive; the text columns
		        // use the locale collator.
		        rc = media1.getName().compareTo(media2.getName());
		        break;
		    case 1:
		        rc = collator.compare(media1.getAuthor(), media2.getAuthor());
		        break;
		    case 2:
		        // An entry without a date sorts before the dated ones.
		        rc = Comparator.nullsFirst(Comparator.<Date>naturalOrder()).compare(media1.getDate(), media2.getDate());
		        break;
		    case 3:
		        rc = collator.compare(media1.getType(), media2.getType());
		        break;
		    case 4:
		        rc = collator.compare(media1.getLicense(), media2.getLicense());
		        break;
		    case 5:
		        rc = collator.compare(media1.getSource(), media2.getSource());
		        break;
		    default:
		        rc = 0;
		    }
		// Flip the result for the reversed direction
		if (direction == 1) {
			rc = -rc;
		}
		return rc;
	}
}
