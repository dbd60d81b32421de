/*
 * Rebuilds the current uploads menu on every fill. Each upload becomes one push item showing the
 * resource name and the recipient's e-mail, which opens the upload progress dialog for that pair.
 * A None item is added when no entry resolves.
 */
package services.crossweb.util;

import com.outhink.spin.api.coreapi.Person;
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
 * Class that dynamically creates the current Uploads menu
 * 
 */
public class CurrentUploadsItem extends ContributionItem
{
	
	@Override
	public void fill(Menu menu, int index)
	{
		Enumeration enumer = Space.getCurrentUploadList();
		int numItems = 0;
		if (enumer.hasMoreElements())
		{
			while (enumer.hasMoreElements())
			{
				try
				{
					// Each entry is "resourceID:personID"; an entry with no colon fails on
					// records[1] and, like any exception while resolving or labelling, is skipped
					// and not counted.
					String records[] = ((String) enumer.nextElement()).split (":");
					final Resource resource = Resource.getResource(records[0]);
					final Person person = Person.getPerson (records[1]);

					final MenuItem item = new MenuItem(menu, SWT.PUSH, index++);
					item.setText(resource.getResourceName() + " ---> " + person.getEmail());
					item.addSelectionListener (new SelectionListener () {
						public void widgetDefaultSelected (SelectionEvent e) { }
						public void widgetSelected (SelectionEvent event)
						{
							ProgressDialog dialog = ProgressDialog.getUploadDialog (menu.getShell(), resource, person);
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
			final MenuItem item = new MenuItem(menu, SWT.NONE, index++);
			item.setText("None");
		}
	}

	/**
	 * Returning true from isDirty and isDynamic makes the menu manager refill these items each
	 * time rather than keep old ones.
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
