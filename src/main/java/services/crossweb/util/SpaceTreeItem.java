package services.crossweb.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeItem;

import services.spinTo.Channel;

/**
 * A tree item for a Channel. It stores the channel both in a field and as the item data.
 */
public class SpaceTreeItem extends TreeItem {

	Channel space;
	/**
	 * Constructor for SpaceTreeItem
	 */
	public SpaceTreeItem(TreeItem parent, Channel space) {
		super(parent, SWT.NONE);
		this.space = space;
		// Public channels get a " (public)" suffix. Local and remote channels get different icons.
		setText(space.getName()+(space.isPublic()? " (public)":""));
		if (space.isLocal())
			setImage(CrosswebImageRegistry.get("local16x16d8"));
		else
			setImage(CrosswebImageRegistry.get("remote16x16d8"));
		setData(space);
	}

	/**
	 * Constructor for SpaceTreeItem
	 * 
	 * @param parent
	 * @param space
	 * @param index
	 */
	public SpaceTreeItem(TreeItem parent,
			Channel space, int index) {
		super(parent, SWT.NONE, index);
		this.space = space;
		setText(space.getName()+(space.isPublic()? " (public)":""));
		if (space.isLocal())
			setImage(CrosswebImageRegistry.get("local16x16d8"));
		else
			setImage(CrosswebImageRegistry.get("remote16x16d8"));
		setData(space);
	}
    
	/**
	 * Refreshes only the label. The icon set at construction is not recomputed.
	 */
	public void updateInformation() {
        setText(space.getName()+(space.isPublic()? " (public)":""));
    }
    
    
    /**
	 * Method checkSubclass.  Overridden so we can extend TreeItem.
	 * 
	 * @see org.eclipse.swt.widgets.Widget#checkSubclass()
	 */
	protected void checkSubclass() {
	  // override so we can extend
	}
}
