/*
 * A dynamic menu contribution that rebuilds its items from the current download list on every
 * fill. It adds one item per resource, which opens that resource's download progress dialog, or a
 * single None item when nothing resolves.
 */
package services.crossweb.util;

import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.Space;

import java.util.Enumeration;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Class that dynamically creates the current downloads menu
 * 
 */
public class CurrentDownloadsItem extends ContributionItem
{

	@Override
	public void fill(Menu menu, int index)
	{
		Enumeration enumer = Space.getCurrentDownloadList();
		int numItems = 0;
		if (enumer.hasMoreElements())
		{
			while (enumer.hasMoreElements())
			{
				try
				{
					// Each entry is a resource ID; any exception while resolving or labelling it
					// skips the entry without counting it.
					final Resource resource = Resource.getResource((String) enumer.nextElement());
					// index++ keeps later items below earlier ones in the order the list gives
					// them.
					final MenuItem item = new MenuItem(menu, SWT.NONE, index++);
					item.setText(resource.getResourceName());
					
					item.addSelectionListener (new SelectionListener ()	{
						public void widgetDefaultSelected (SelectionEvent e) { }
						public void widgetSelected (SelectionEvent event)
						{
							ProgressDialog dialog = ProgressDialog.getDownloadDialog(menu.getShell(), resource);
							dialog.open();
						}
					});
					numItems++;
				}
				catch (Exception e)
				{
					// skip entries that can no longer be resolved
				}
			}
		}
		if (numItems == 0)
		{
			MenuItem item = new MenuItem(menu, SWT.NONE, index++);
			item.setText("None");
		}
	}

	/**
	 * Returning true from isDirty and isDynamic makes the menu manager call fill again each time
	 * rather than reuse old items.
	 */
	@Override
	public boolean isDirty()
	{
		return true;
	}

	@Override
	public boolean isDynamic()
	{
		return true;
	}

	@Override
	public boolean isVisible()
	{
		return true;
	}
}
