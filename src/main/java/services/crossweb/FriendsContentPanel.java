/*
 * Content panel that only keeps its parent and the parent's StackLayout; display, hide and
 * personAdded do nothing.
 */
package services.crossweb;

import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.PersonAddedListener;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

public class FriendsContentPanel implements ContentPanel,PersonAddedListener
{
	Composite parent;
	
	StackLayout mainPanelLayout;
	
	public void createContent(Composite parent)
	{
		this.parent = parent;

		// The parent's layout must already be a StackLayout, or this cast throws
		// ClassCastException.
		this.mainPanelLayout = (StackLayout) this.parent.getLayout();
	}
	
	public void display(Object argument)
	{
	}
	
	public void personAdded(Person person) 
	{
		
	}
	
	public void hide()
	{
		
	}
}
