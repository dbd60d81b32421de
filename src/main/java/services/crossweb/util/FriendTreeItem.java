/*
 * A tree node that shows a person's email address with a fixed icon and keeps the Person as its
 * data.
 */
package services.crossweb.util;

import com.outhink.spin.api.coreapi.Person;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeItem;

public class FriendTreeItem  extends TreeItem{

	public FriendTreeItem (TreeItem pparent, Person record){
		super(pparent, SWT.NONE);
		setText(record.getEmail());
		setImage(CrosswebImageRegistry.get("mypage16x16d8"));
		setData(record);
	}

	/**
	 * An empty checkSubclass lets SWT accept this subclass of TreeItem.
	 */
	protected void checkSubclass (){};
}
