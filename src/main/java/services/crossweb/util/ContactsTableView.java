/*
 * Sets up the inherited table viewer with a contacts content provider, passing false for
 * allowRemote, and the members label provider.
 */
package services.crossweb.util;

import org.eclipse.swt.widgets.Composite;

public class ContactsTableView extends PersonTableView
{
	public ContactsTableView(Composite parent)
	{
		super (parent);
		tableViewer.setContentProvider (new ContactsContentProvider (false, tableViewer));
		tableViewer.setLabelProvider (new services.crossweb.MembersLabelProvider());
	}
}
