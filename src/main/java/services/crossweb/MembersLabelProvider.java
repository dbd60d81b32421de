/*
 * Supplies the cells of a people table. Column 0 shows a cached thumbnail or a default contact
 * icon, columns 1 and 2 show the email and name, and column 3 shows a status icon beside a status
 * word from getStatus.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.ConnectionStatus;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.util.swt.IconCache;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import services.crossweb.util.PersonThumbnailCache;

public class MembersLabelProvider extends LabelProvider implements ITableLabelProvider {

	PersonThumbnailCache thumbnailCache = PersonThumbnailCache.getInstance();
	
	/**
	 * Built once when the class loads, on Display.getCurrent(), so the class must first be touched
	 * on the SWT display thread; the GIF is scaled to 32 by 32 pixels.
	 */
	public static Image contactIcon = 
		new Image (Display.getCurrent(), ImageDescriptor.createFromFile(Crossweb.class, "images/contacts/contactsIcon32.gif").getImageData().scaledTo(
				32, 32));
		
	public Image getColumnImage(Object element, int columnIndex) {
		
			
		if(columnIndex == 3) {
			// Unlike getColumnText, the image lookups cast without a catch, so the element must be
			// a Person.
			return IconCache.get((Person) element);
		}
		
		if(columnIndex == 0) {

			Person person = (Person) element;	
			// attempt to pull from thumbnail cache
			Image thumbnail = thumbnailCache.getThumbnail(person);
			
			if(thumbnail != null)
				return thumbnail;
			
			System.out.println(person.getEmail() + " - No thumbnail available.");	
			// if no thumbnail available then use default icon
			return contactIcon;
			
		}
		
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		try {
			Person person = (Person) element;

			switch (columnIndex) {

			case 0:
				return "";

			case 1: {
				return person.getEmail();
			}

			case 2: {
				return person.getName();
			}

			case 3: {
				return getStatus(person);
			}

			default:
				return "";
			}
		} catch (Throwable t) {
			Log.err("PersonTableLableProvider", t);
		}

		return "";
	}

	public static String getStatus(Person person)
	{
		// The account check comes first, so a person without an account reads "unverified"
		// whatever their connection state. A person with an account who is not connecting, direct
		// or relayed but is online reads "online".
		if (!person.hasAccount()) {
			return "unverified";
		}
		
		ConnectionStatus connStatus = person.getConnectionStatus();
		if (connStatus == ConnectionStatus.CONNECTING) {
			return "connecting...";
		} else if (connStatus == ConnectionStatus.DIRECT) {
			return "connected";
		} else if (connStatus == ConnectionStatus.RELAYED) {
			return "connected through relay";
		} else if (person.isOnline()) {
			return "online";
		}
			
		return "offline";
		
	}
}
