package services.dnd.pc;

import com.outhink.spin.api.common.Log;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Tracks whether the left mouse button was released during a drag, through a filter on the mouse
 * buttons of the Display of the thread that built this object. Under GTK the drag holds the
 * pointer, so no MouseUp arrives before the drop; there the drop target only asks for the data
 * once the button is released, so the release counts as done for the whole drag.
 */
public class SWTDragSet implements Listener {
	boolean mouseUpFired;

	public SWTDragSet() {
		Log.dev("SWTDragSet","Adding mouse listener hooks");
		Display.getCurrent().addFilter(SWT.MouseUp, this);
		Display.getCurrent().addFilter(SWT.MouseDown, this);
	}
	
	public void handleEvent(Event event) {
		if (event.button == 1) {
			mouseUpFired = (event.type == SWT.MouseUp);
		}
	}

	public void setMouseUpFired(boolean mouseUpFired) {
		this.mouseUpFired = mouseUpFired;
	}

	public void dragStart() {
		// Resets the flag, so an earlier release is not taken as the end of this drag (under GTK the
		// data is only asked for after the release, see above).
		mouseUpFired = "gtk".equals(SWT.getPlatform());
	}

	public void dragFinished() {
		// Clears the flag again after the drag, so the next reader starts from false.
		mouseUpFired = false;
	}

	public boolean isMouseUpFired() { return mouseUpFired; }

}
