// Stand-in for the peer platform's table helpers (com.outhink.util.swt.TableUtils).
package com.outhink.util.swt;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;

public class TableUtils {
	/**
	 * A click on the empty part of the table (below the rows) clears the selection, and the
	 * viewer's selection listeners hear of it.
	 */
	public static void enableDeselectAll(final TableViewer viewer) {
		viewer.getTable().addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if (viewer.getTable().getItem(new Point(e.x, e.y)) == null) {
					viewer.setSelection(StructuredSelection.EMPTY);
				}
			}
		});
	}
}
