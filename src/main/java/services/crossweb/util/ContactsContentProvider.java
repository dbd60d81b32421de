/*
 * Extends the person content provider so that people added locally are added to the table viewer
 * as they appear, by listening from construction until dispose().
 */
package services.crossweb.util;

import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.PersonAddedListener;

import org.eclipse.jface.viewers.TableViewer;

public class ContactsContentProvider extends com.outhink.util.swt.PersonContentProvider
{

	public ContactsContentProvider(boolean allowRemote, TableViewer viewer)
	{
		super(allowRemote, viewer);
		// Field initializers run after super() returns, so personAddedListener is already set when
		// it is registered here.
		Person.addPersonAddedListener (personAddedListener, true);
	}

	private PersonAddedListener personAddedListener = new PersonAddedListener ()
	{
		public void personAdded(Person person)
		{
			if (person.wasAddedLocally())
			{
				// do things to the viewer				
				addPerson (person);
			}
		}
	};
	
	public void dispose()
	{
		super.dispose();
		Person.removePersonAddedListener (personAddedListener);
	}
}
