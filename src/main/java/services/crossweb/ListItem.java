/*
 * A Composite that behaves as one selectable row in a hand-built list. A mouse press on the
 * composite becomes an SWT.Selection event handed to every registered SelectionListener.
 * setSelected paints the row and its direct children in the system list-selection colors, and
 * later restores the colors they had before the first call. A click does not change the item's own
 * selected state; listeners decide and call setSelected.
 */
package services.crossweb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public class ListItem extends Composite implements MouseListener {

	// notified when the item is clicked
	ArrayList listeners = new ArrayList();
	
	/**
	 * Both maps are filled once, on the first setSelected call, keyed by this composite and by
	 * each child control.
	 */
	HashMap originalBackgroundColors;
	HashMap originalForegroundColors;
	boolean isSelected = false;
	
	public ListItem(Composite parent, int style) {
		super(parent, style);
		
		// Registered only on the composite itself, so presses that SWT delivers to a child control
		// do not reach the selection listeners.
		this.addMouseListener(this);
		
		
	}

	public void addSelectionListener(SelectionListener listener) {
		this.listeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener) {
		this.listeners.remove(listener);
	}

	public void mouseDoubleClick(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
		
		System.out.println("ListItem - Mouse Down");
		Event event = new Event();
		event.type = SWT.Selection;
		event.widget = this;
		event.item = this;
		// Copying the state mask passes on the modifier keys held during the press.
		event.stateMask = e.stateMask;

		SelectionEvent selectEvent = new SelectionEvent(event);

		// Listeners run in the order they were added, and one added twice is called twice.
		for (Iterator iter = this.listeners.iterator(); iter.hasNext();) {
			SelectionListener listener = (SelectionListener) iter.next();
			listener.widgetSelected(selectEvent);
		}
	}

	public void mouseUp(MouseEvent e) {

	}
	
	public void setSelected(boolean selected) {
		
		// A child added after this first capture has no saved entry, so deselecting hands it a
		// null color.
		if(originalBackgroundColors == null) {
			originalBackgroundColors = new HashMap();
			originalForegroundColors = new HashMap();
			
			// save original colors of this item
			originalBackgroundColors.put(this, this.getBackground());
			originalForegroundColors.put(this, this.getForeground());
			
			
			// save original colors of the children
			Control[] children = this.getChildren();
			for (int i = 0; i < children.length; i++) {
				
				originalBackgroundColors.put(children[i], children[i].getBackground());
				originalForegroundColors.put(children[i], children[i].getForeground());
			}
		
		}
		
		if(selected) {
			System.out.println("Selected");
			// selected
			isSelected = true;
			this.setBackground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			this.setForeground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
		}
		else {
			// unselected,
			isSelected = false;
			this.setBackground((Color) originalBackgroundColors.get(this));
			this.setForeground((Color) originalForegroundColors.get(this));
		}
		
		Control[] children = this.getChildren();
		for (int i = 0; i < children.length; i++) {
			if(selected) {
				children[i].setBackground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
				children[i].setForeground(this.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
			}
			else {
				children[i].setBackground((Color) originalBackgroundColors.get(children[i]));
				children[i].setForeground((Color) originalForegroundColors.get(children[i]));
			}
		}
		
	}

	public boolean isSelected() {
		return isSelected;
	}

}
