/*
 * Keeps a tree of people under a root item, one child item per person other than the current one.
 * It registers for person-added events when constructed; each added person gets an item created on
 * the UI thread, recorded in the people map and paired with a removal listener. A removal event
 * drops the map entry and disposes the item.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.PersonAddedListener;
import com.outhink.spin.api.coreapi.PersonRemovedListener;

import java.util.HashMap;

import org.eclipse.swt.widgets.TreeItem;

import services.crossweb.util.FriendTreeItem;

public class FriendsTree implements PersonAddedListener,PersonRemovedListener
{
	TreeItem root;
	/**
	 * Holds this instance so the Runnable in addPerson can register it as a removal listener;
	 * inside the anonymous class, "this" means the Runnable.
	 */
	FriendsTree current;
	/**
	 * Maps each Person to its tree item; the entry decides whether an item already exists and
	 * which item to dispose on removal.
	 */
	HashMap people=new HashMap();
	
	public FriendsTree(TreeItem root) 
	{

		this.root = root;
		
		this.current = this;
		
		Person.addPersonAddedListener(this,true);
	}

	public void personAdded(Person person) 
	{
		addPerson(person);
	}
	
	public void personRemoved(Person person) 
	{
		TreeItem item = (TreeItem)people.remove(person);
		
		// A person without an entry, or whose item was already disposed with the tree, is ignored.
		if(item!=null && !item.isDisposed()) item.dispose();
	}
	
	private void addPerson(final Person person)
	{
		Log.dev("FriendsTree:addPerson","New Person: " + person.getEmail());
		
		// The current person is compared by identity and skipped; nothing is added once the root
		// is disposed.
		if(person!=Person.getCurrentPerson() && !root.isDisposed())
		{
			// syncExec runs the item creation on the display thread and blocks the caller until it
			// is done.
			root.getDisplay().syncExec(new Runnable()
			{
				public void run()
				{
					try
					{
						if(!people.containsKey(person))
						{
							synchronized(people)
							{
								// Checked again under the lock so two calls for the same person
								// create only one item and register only one removal listener.
								if(!people.containsKey(person))
								{
									FriendTreeItem item = new FriendTreeItem(root,person);
									
									people.put(person,item);
									
									person.addPersonRemovedListener(current);
								}
							}
						}
					}
					catch(Exception t)
					{
						Log.err("FriendsTree:addPerson",t);
					}
				}
			});	
		}
	}
}
