/*
 * Drop handling for a GroupView. The drop target is the view's current space rather than the item
 * under the cursor, except that a Conversation item becomes the resource container. dragOver
 * chooses the operation from the offered data types, and refuses the drop when the view has no
 * current space.
 */
package services.crossweb.util.draganddrop;

import com.outhink.spin.api.coreapi.ResourceContainer;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Shell;

import services.crossweb.GroupView;
import services.crossweb.MainWindow;
import services.spinTo.Channel;
import services.spinTo.Conversation;

/**
 * DnDListener for a GroupView.
 * 
 */
public class GroupViewDropTargetListener extends SpinToDropTargetListener {

	GroupView groupView;
	MainWindow window;

	public GroupViewDropTargetListener(GroupView groupView, MainWindow window) {
		this.groupView = groupView;
		this.window = window;
	}

	public void dragOver(DropTargetEvent e) {
		if (getSpace(e) != null) {
			super.dragOver(e);
			// The first recognised type in offer order decides the operation: resources give none
			// and URLs give link. If neither is offered, the operation is copy.
			for (int ii = 0; ii < e.dataTypes.length; ii++) {
				if (ResourceTransfer.getInstance().isSupportedType(e.dataTypes[ii])) {
					e.detail = DND.DROP_NONE;
					return;
				} else if (URLTransfer.getInstance().isSupportedType(e.dataTypes[ii])) {
					e.detail = DND.DROP_LINK;
					return;
				}
			}
			e.detail = DND.DROP_COPY;
		} else {
			// With no current space, selection feedback is removed and the drop is refused.
			e.feedback = e.feedback & ~DND.FEEDBACK_SELECT;
			e.detail = DND.DROP_NONE;
		}
	}

	protected Channel getSpace(DropTargetEvent event) {
		return groupView.getCurrentSpace();
	}

	protected ResourceContainer getResourceContainer(DropTargetEvent event) {
		if (event.item != null && event.item.getData() instanceof Conversation)
			return (Conversation) event.item.getData();
		else
			return groupView.getCurrentSpace();
	}

	protected Shell getShell() {
		return window.getShell();
	}
}
