/*
 * Orders table rows of resources by the column and direction kept in ResourceSorter, negating the
 * result when the direction is descending.
 */
package services.crossweb.util;

import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.Resource;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Table;

import services.crossweb.GroupViewLabelProvider;

public class GroupViewResourceSorter extends ResourceSorter {
	
	public GroupViewResourceSorter(Table table) {
		super(table);
	}

	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = 0;
		Resource r1 = (Resource) e1;
		Resource r2 = (Resource) e2;

		switch (column) {
		case 0: // New flag
			// Column 0 puts unchanged resources before changed ones, since a changed one scores 1
			// - 0 = 1; when both are in the same state, the earlier added date comes first.
			boolean r1Changed = r1.hasChanged(false) ? true : false;
			boolean r2Changed = r2.hasChanged(false) ? true : false;
			
			if (r1Changed == r2Changed) { // both same state of changed, use date changes
				rc = r1.getResourceAddedDate().compareTo(r2.getResourceAddedDate());	
			}
			else { // use comparison on booleans
				rc = (r1Changed ? 1 : 0) - (r2Changed ? 1 : 0);
			}
			break;
			
		case 1: // Resource Name
			rc = collator.compare(r1.getResourceName(), r2.getResourceName());
			break;
			
		case 2: // Status
			rc = collator.compare(GroupViewLabelProvider.getResourceStatus(r1),GroupViewLabelProvider.getResourceStatus(r2));
			break;

		case 3: // Size
			// A non-binary resource counts as -1 bytes, so it sorts before every binary file in
			// ascending order; only the sign of the difference is kept, as -1, 0 or 1.
			long r1Length = (r1 instanceof BinaryResource)? ((BinaryResource)r1).getFileSizeInBytes() : -1;
			long r2Length = (r2 instanceof BinaryResource)? ((BinaryResource)r2).getFileSizeInBytes() : -1;

			if (r1Length - r2Length < 0) {
				rc = -1;
			}
			else if (r1Length - r2Length > 0) {
				rc = 1;
			}
			break;

		case 4: // Date Added
			rc = r1.getResourceAddedDate().compareTo(r2.getResourceAddedDate());
			break;

		case 5: // Author
			// Author is compared by the owner's email address.
			rc = collator.compare(r1.getOwner().getEmail(), r2.getOwner().getEmail());
			break;

		// Any other column makes all rows compare equal.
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
