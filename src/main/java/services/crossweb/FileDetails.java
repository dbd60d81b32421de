/*
 * Shows actions and details for one resource in a two-column panel: an actions group of buttons on
 * the left and, stacked on the right, who downloaded it, its timestamp link and its published URL
 * with a Copy button. setResource is the driver: it resets every detail widget, fills them from
 * the resource's metadata, and hides the whole panel when the resource is null. The button and
 * link handlers all read the shared resource, currentTimestampId and currentPublishURL fields that
 * setResource sets, so they act on whatever resource was last set. setGroup stores the channel and
 * clears the resource.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.Peer;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;

import java.util.ArrayList;
import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Link;

import services.crossweb.util.SaveResource;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;

public class FileDetails
{
	/**
	 * Stored by setGroup.
	 */
	Channel space;
	Resource resource;
	
	Composite panel;
	Group actions;
	Composite details;
	Group downloadedBy;
	Group timestamp;
	Group publishURLs;
	
	Button deleteButton;
	Button saveButton;
	Button thumbnailButton;
	Button timestampButton;
	Button publishButton;
	
	Combo downloadedByList;
	Link timestampLink;
	Link publishedURLLinks;
	Button publishedURLCopyButton;

	/**
	 * Set only when setResource finds a publish path; the link and Copy handlers read it.
	 */
	String currentPublishURL;
	/**
	 * Non-null only after setResource has read a timestamp from the metadata; the timestamp link
	 * opens a viewer only then.
	 */
	String currentTimestampId;
	
	SelectionAdapter timestampLinkListener;
	
	Composite groupAccessPanel;
	Composite displayAccess;
	
	public FileDetails(Composite parent)
	{
		this.panel = parent;
	
		//Layout
		GridLayout parentlayout = new GridLayout(2,false);
		this.panel.setLayout(parentlayout);
		
		//Actions panel
		actions = new Group(this.panel,SWT.NONE);
		actions.setText("Actions");
		GridData actionsLayoutData = new GridData(SWT.BEGINNING,SWT.FILL,false,true);
		actions.setLayoutData(actionsLayoutData);
		GridLayout actionsLayout = new GridLayout(1,false);
		actions.setLayout(actionsLayout);
		
		deleteButton = new Button(actions,SWT.PUSH);
		deleteButton.setText("Delete");
		deleteButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.HORIZONTAL_ALIGN_CENTER|GridData.VERTICAL_ALIGN_CENTER));
		deleteButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				// The handler reads resource without a null check, so it relies on the panel being
				// hidden while resource is null.
				if(MessageDialog.openQuestion(deleteButton.getShell(),"Remove file","Are you sure you want to remove " + resource.getResourceName() + "?"))
				{
					// When the current person owns neither the resource nor its space, only the
					// archived data is removed; owners of either get a full remove. IDs are
					// compared case-insensitively.
					if(!resource.getOwner().getID().equalsIgnoreCase(Person.getCurrentPerson().getID()) && !resource.getSpace().getOwner().getID().equalsIgnoreCase(Person.getCurrentPerson().getID()))
					{
						resource.removeArchivedData();
					}
					else
					{
						resource.remove();
					}
				}
			}	
		});
		
		saveButton = new Button(actions,SWT.PUSH);
		saveButton.setText("Save As");
		saveButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.HORIZONTAL_ALIGN_CENTER|GridData.VERTICAL_ALIGN_CENTER));
		saveButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				SaveResource.open(saveButton.getShell(),resource);
			}	
		});
		
		thumbnailButton = new Button(actions,SWT.PUSH);
		thumbnailButton.setText("Thumbnail");
		thumbnailButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.HORIZONTAL_ALIGN_CENTER|GridData.VERTICAL_ALIGN_CENTER));
		thumbnailButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				AddThumbnail.open(thumbnailButton.getShell(),resource);
			}	
		});
		
		timestampButton = new Button(actions,SWT.PUSH);
		timestampButton.setText("Timestamp");
		timestampButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.HORIZONTAL_ALIGN_CENTER|GridData.VERTICAL_ALIGN_CENTER));
		timestampButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				try
				{
					Timestamp.getInstance().register(timestampButton.getShell(),new Resource[]{resource});
				}
				catch(Exception t)
				{
					Log.err("FileDetails:Timestamp",t);
				}
			}	
		});
		
		publishButton = new Button(actions,SWT.PUSH);
		publishButton.setText("Publish");
		publishButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL|GridData.HORIZONTAL_ALIGN_CENTER|GridData.VERTICAL_ALIGN_CENTER));
		publishButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				
			}	
		});
		
		//Details panel
		details = new Composite(this.panel,SWT.NONE);
		GridData detailsLayoutData = new GridData(SWT.FILL,SWT.FILL,true,true);
		details.setLayoutData(detailsLayoutData);
		
		FillLayout detailsLayout = new FillLayout();
		detailsLayout.type = SWT.VERTICAL;
		details.setLayout(detailsLayout);
		
		//Downloaded By
		downloadedBy = new Group(details,SWT.NONE);
		downloadedBy.setText("Downloaded By");
		GridLayout downloadedByLayout = new GridLayout(1,false);
		downloadedBy.setLayout(downloadedByLayout);
		
		downloadedByList = new Combo(downloadedBy,SWT.READ_ONLY);
		// Kept disabled until setResource fills it with names.
		downloadedByList.setEnabled(false);
		downloadedByList.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));

		//Timestamp panel
		timestamp = new Group(details,SWT.NONE);
		timestamp.setText("Timestamp");
		GridLayout timestampLayout = new GridLayout(1,false);
		timestamp.setLayout(timestampLayout);
		
		timestampLink = new Link(timestamp,SWT.NONE);
		timestampLink.setText("None.");
		timestampLink.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		timestampLink.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e) 
			{
				try
				{
					// A click before a timestamp has been found does nothing.
					if(currentTimestampId!=null)
					{
						Timestamp.getInstance().view(timestampLink.getShell(),currentTimestampId);
					}
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
			}
		});
		
		//Published URLs
		publishURLs = new Group(details,SWT.NONE);
		publishURLs.setText("Published URLs");
		GridLayout publishURLsLayout = new GridLayout(2,false);
		publishURLs.setLayout(publishURLsLayout);
		
		publishedURLLinks = new Link(publishURLs,SWT.NONE);
		publishedURLLinks.setText("None.");
		publishedURLLinks.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		publishedURLLinks.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Only http and https URLs are opened in the system's default program.
				if(currentPublishURL!=null && isWebLink(currentPublishURL))
				{
					Program.launch(currentPublishURL);
				}
			}
		});
		
		publishedURLCopyButton = new Button(publishURLs,SWT.PUSH);
		publishedURLCopyButton.setText("Copy");
		publishedURLCopyButton.setLayoutData(new GridData(SWT.END,SWT.BEGINNING,false,false));
		// Shown by setResource only once a published URL is known.
		publishedURLCopyButton.setVisible(false);
		publishedURLCopyButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				Clipboard clipboard = new Clipboard(publishedURLCopyButton.getDisplay());
				// Places currentPublishURL on the clipboard as plain text.
				clipboard.setContents(new Object [] {currentPublishURL},new Transfer [] {TextTransfer.getInstance()});
			}
		});
		
		details.layout(true);
		this.panel.layout(true);
	}
	
	public void setGroup(Channel space)
	{
		this.space = space;
		// Clearing the resource also hides the panel until a file from the new channel is chosen.
		setResource(null);
	}
	
	public void setResource(Resource resource)
	{
		this.resource=resource;
				
		//Clear panels
		timestampLink.setText("None.");
		downloadedByList.removeAll();
		downloadedByList.setEnabled(false);
		publishedURLLinks.setText("None.");
		publishedURLCopyButton.setVisible(false);
		currentPublishURL=null;
		currentTimestampId = null;
		
		if(resource!=null)
		{
			//Check for timestamp
			if(resource.getMetaData().containsKey("timestamp.time"))
			{
				try
				{
					String time = resource.getMetaData().getString("timestamp.time");
					String timestampId = resource.getMetaData().getString("timestamp.id");
					
					// The stored time is parsed as epoch milliseconds, e.g. "0" is formatted by
					// Crossweb.dateFormat as the start of 1970 UTC.
					timestampLink.setText("<a href=\"timestamp:" + timestampId + "\"> View timestamp created on " + Crossweb.dateFormat.format(new Date(Long.parseLong(time))) + "</a>");
					
					currentTimestampId = timestampId;
					
					timestamp.layout(true,true);
					
					// A file that already has a timestamp cannot be timestamped again from here.
					timestampButton.setEnabled(false);
				}
				catch(Throwable t){}
			}
			else
			{
				timestampButton.setEnabled(true);
			}
			
			//Check service for downloaded by
			try
			{
				// Downloaded-by and publish details are read only for ChannelFile resources; other
				// resources keep the reset state.
				if(resource!=null && resource instanceof ChannelFile)
				{
					// IDs are ';'-separated, e.g. "a;b;a" gives three lookups; names are
					// de-duplicated, so the combo lists each distinct name once in first-seen
					// order.
					String [] peopleIds = resource.getMetaData().getString("downloadedby").split(";");
					
					ArrayList personList = new ArrayList();
					for(int i=0;i<peopleIds.length;i++)
					{
						Person person = Peer.getPeer(peopleIds[i]).getPerson();
						
						if(!personList.contains(person.getName()))
						{
							personList.add(person.getName());
						}
						
						System.out.println("Adding: " + person.getName());
					}
					
					// Enabled only after the whole loop finishes; any failure, such as a missing
					// key or an unknown peer, skips to the empty catch and leaves the combo empty
					// and disabled.
					downloadedByList.setEnabled(true);
					downloadedByList.setItems((String [])personList.toArray(new String [personList.size()]));
					
					if(personList.size()>0)
					{
						downloadedByList.select(0);
					}
					
					downloadedBy.layout(true,true);
				}
			}
			catch(Throwable t)
			{
			}
			
			//Check for OurMedia publish URL
			try
			{
				if(resource!=null && resource instanceof ChannelFile)
				{
					// A missing key raises MissingMetaDataException, which is logged and leaves
					// the link at "None." with Copy hidden; other exceptions are not caught here.
					String url = resource.getMetaData().getString("publish.ourmedia.path");
					
					publishedURLLinks.setText("<a href=\"" +url + "\">" + url + "</a>");
					
					currentPublishURL = url;
					
					publishedURLCopyButton.setVisible(true);
				}
			}
			catch(MissingMetaDataException e)
			{
				Log.err("FileDetails:setResource",resource.getResourceName() + "No ourmedia publish path.");
			}
			
			panel.setVisible(true);
		}
		else
		{
			panel.setVisible(false);
		}
		
		panel.layout(true);
		panel.layout(true);
	}
	private static boolean isWebLink(String location)
	{
		return location!=null && (location.regionMatches(true,0,"http://",0,7) || location.regionMatches(true,0,"https://",0,8));
	}
	
	private void addActions()
	{
		
	}
}
