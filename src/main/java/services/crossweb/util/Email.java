/*
 * Asks the user whether to send a web-link e-mail to the people invited to a channel, and opens
 * the custom message dialog if they agree. The question's wording depends on how many invitees
 * have no account. Both dialogs run through syncExec, so the method can be called off the UI
 * thread and blocks until each dialog returns.
 */
package services.crossweb.util;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.coreapi.Person;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import services.spinTo.Channel;

public class Email
{
	public static void sendThinClientEmails (final Shell shell, final Person[] people, final Channel channel)
	{
        // An empty array returns at once, with no dialog shown.
        if (people.length == 0)
            return;
    
        final Display display = shell.getDisplay();
        
        // People without an account
        ArrayList lessers = new ArrayList();
        for (int i = 0; i < people.length; i++)
        {
            Person person = people[i];
            if (person.hasAccount() == false)
                lessers.add (person);
        }
        
        String message = null;
        
        // Wording by count: none without an account, exactly one, all of several, or some. For
        // example, 3 invitees with 1 lacking an account gets the one-of-the-people message.
        if (lessers.size() == 0)
        {
            if (people.length == 1)
                message = "The person you are inviting has " + Brand.getName() + ".";
            else
                message = "All of the people you are inviting have " + Brand.getName() + ".";
        }
        else if (lessers.size() == 1)
        {
            if (people.length == 1)
                message = "The person you are inviting may not have " + Brand.getName() + ".";
            else
                message = "One of the people you are inviting may not have " + Brand.getName() + ".";
                
        }
        else if (lessers.size() == people.length)
        {
            message = "The people you are inviting may not have " + Brand.getName() + ".";
        }
        else
        {
            message = "Some of the people you are inviting may not have " + Brand.getName() + ".";
        }
                        
        final String question = message + " Would you like to send an e-mail with a web link?";
        
        // A one-element array lets the anonymous Runnable pass the answer back, since it can only
        // capture final locals.
        final boolean sendEmail[] = new boolean[1];
        
        display.syncExec (new Runnable() {
        	public void run()
        	{
        		sendEmail[0] = MessageDialog.openQuestion (shell, Brand.getName(), question);
        	}
        });
        
        if (sendEmail[0])
        {
            final EmailCustomMessageDialog emailMessageDialog = new EmailCustomMessageDialog(shell, people, channel);
            
            display.syncExec (new Runnable() {
            	public void run()
            	{
            		emailMessageDialog.open();
            	}
            });
        }
	}
}
