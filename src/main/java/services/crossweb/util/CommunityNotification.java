/*
 * Polls a community notification service on a background daemon thread every fifteen minutes and
 * turns the returned counts of comments, messages and friend invites into a clickable tray message
 * on the main window. The service address is read once into a static field when the class loads,
 * while the profile link is built per instance in the constructor. The constructor does not start
 * the thread, so the caller must call start(). Each poll parses plain-text lines of the form key:
 * number and posts a message only when a count is above zero.
 */
package services.crossweb.util;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Account;
import com.outhink.spin.api.coreapi.Person;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

import services.crossweb.Crossweb;
import services.crossweb.MainWindow;

public class CommunityNotification extends Thread
{
	MainWindow window;
	String profileURL;
	static String destinationLocation;
	
	Date lastSuccess;
	int comments = 0;
	int messages = 0;
	int invites = 0;

	public CommunityNotification (MainWindow window)
	{
		// The link ends with a session value made of the current person's ID and account password
		// joined by a colon, then Base64 encoded.
		profileURL = Crossweb.getProperty("preferences.profile.url") + 
				Person.getCurrentPerson().getID() + 
				"_session=" +
				new String (Base64.encode ((Person.getCurrentPerson().getID() + ":" + Account.getInstance().getPassword()).getBytes()));

		this.window = window;
		setName("CommunityNotification");
		// Set before start(), since Thread rejects setDaemon on a running thread.
		setDaemon(true);
	}
	
	public void run()
	{
		while (true)
		{
			try
			{
				// With no '/' in the address, lastIndexOf gives -1 and the substring below throws;
				// the catch logs it and the loop still sleeps.
				int last = destinationLocation.lastIndexOf ('/');
				URL localURL = new URL (destinationLocation + Person.getCurrentPerson().getID());
				System.out.println ("Connecting to: " + destinationLocation.substring (0,last));
		
				HttpURLConnection connection = (HttpURLConnection)localURL.openConnection();
				connection.setRequestMethod("GET");
				
				int response = connection.getResponseCode();
				
				if (response == HttpURLConnection.HTTP_OK)
				{
					System.out.println ("Post published link seems to have worked!");
				
					InputStreamReader in = new InputStreamReader (connection.getInputStream());
					
					StringBuffer result = new StringBuffer();
					int read;
					while ((read = in.read()) != -1)
						result.append ((char)read);

					String tokens[] = result.toString().split ("\r\n");
					for (int i = 0; i < tokens.length; i++)
					{
						// Keys are matched by prefix, so "comments: 3" sets comments to 3; a
						// matching line with no colon throws on parts[1] and ends this poll.
						String parts[] = tokens[i].split (":");
						
						if (parts[0].startsWith ("comments"))
							comments = Integer.parseInt (parts[1].trim());
						else if (parts[0].startsWith ("messages"))
							messages = Integer.parseInt (parts[1].trim());
						else if (parts[0].startsWith ("friends"))
							invites = Integer.parseInt (parts[1].trim());	
					}
					
					if (comments > 0 || messages > 0 || invites > 0)
					{
						StringBuffer fullHtml = new StringBuffer ("<a href=\"" + profileURL + "\">");
						if (comments > 0)
							fullHtml.append (comments + " Comments\r\n");
						if (messages > 0)
							fullHtml.append (messages + " Messages\r\n");
						if (invites > 0)
							fullHtml.append (invites + " Invites\r\n");
						fullHtml.append ("</a>");
						
						window.addTrayNotificationMessage (fullHtml.toString());
					}
				}
				else
				{
					System.out.println ("Post Publish Link Response: " + connection.getResponseCode());
					System.out.println ("Result: " + connection.getResponseMessage());
				}			
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
	
			try
			{
				// 15 * 60 * 1000 = 900000 ms, a fifteen-minute gap; an interrupt is only logged
				// and polling goes on.
				Thread.sleep (15 * 60 * 1000);
			}
			catch (InterruptedException e)
			{
				Log.err ("", e);
			}
		}
	}
	
	static
	{
		destinationLocation = Crossweb.getProperty("community.notify.url");
	}
}
