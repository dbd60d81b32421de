/*
 * Builds the "Publish" tab for the one selected channel file: a read-only name field, a target
 * combo, a Publish button, a hidden progress bar and a group of published-link rows. Viewer
 * selections reach selectionChanged, which calls setResource to rebuild the link rows from the
 * file's metadata paths and to restore the progress bar if that file is still publishing. The
 * Publish button runs a publisher from PublisherFactory on a new thread, and that publisher calls
 * back publishProgress, publishComplete or publishError off the UI thread; these hand their UI
 * work to it with syncExec. currentPublishers is shared by the button thread and those callbacks
 * and stops a second publish of a file that is already in progress.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceChangedListener;
import com.outhink.spin.api.coreapi.UnknownResourceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import services.crossweb.publisher.BasePublisher;
import services.crossweb.publisher.PublishListener;
import services.crossweb.publisher.PublisherFactory;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;

public class PublishPanel implements ISelectionChangedListener, ResourceChangedListener, PublishListener
{
	TabFolder folder;
	TabItem publishItem;
	Composite panel;
	Composite publishPanel;
	Text filename;
	Combo destination;
	Button publishButton;
	ProgressBar progress;

	/**
	 * Record which metadata link rows are shown, so resourceChanged adds only the missing ones and
	 * isEmptyLinkDisplayed can tell the placeholder row apart from real links.
	 */
	boolean ourmediaLinkDisplayed = false;
	boolean blipLinkDisplayed = false;
	boolean outhinkLinkDisplayed = false;
	boolean myxLinkDisplayed = false;
	boolean archiveLinkDisplayed = true;

	// publishers still running, keyed by the file they publish
	HashMap currentPublishers = new HashMap();

	Group publishURLs;
	/**
	 * PublishedURLPanel rows in the links group, in display order; clearPublishedList disposes and
	 * clears them together.
	 */
	ArrayList publishedList = new ArrayList();
	Link blipURLLink;
	Button blipCopyButton;

	String blipURLString;

	Channel space;
	ChannelFile resource;

	/**
	 * Holds this so the anonymous publish thread can register the panel as a publisher listener.
	 */
	PublishPanel instance = null;

	public PublishPanel(TabFolder folder, ISelectionChangedProducer selProdiver) {
		this.folder = folder;

		publishItem = new TabItem(folder, SWT.NONE);
		publishItem.setText("Publish");
		instance = this;

		// The panel is created on the folder itself and attached as the tab's control at the end;
		// setResource later detaches and reattaches it.
		panel = new Composite(publishItem.getParent(), SWT.NONE);
		panel.setLayout( new FormLayout() );
		
		publishPanel = new Composite(panel, SWT.NONE);
		publishPanel.setLayout(new GridLayout(3, false));
		
		filename = new Text(publishPanel, SWT.READ_ONLY | SWT.BORDER);
		filename.setFont( new Font( panel.getDisplay(), "Arial", 14,SWT.NORMAL ));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		filename.setLayoutData(gd);

		destination = new Combo(publishPanel, SWT.PUSH );
		destination.setFont( new Font( panel.getDisplay(), "Arial", 14,SWT.NORMAL ));
		destination.setItems( Crossweb.getStringArrayProperty( 
			"publish.target.list") );
		destination.select(0);

		publishButton = new Button(publishPanel, SWT.PUSH );
		publishButton.setFont( new Font( panel.getDisplay(), "Arial", 14,SWT.NORMAL ));
		publishButton.setText("Publish");
		publishButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				final String selectedTarget = destination.getText();
				try
				{
					// The combo's current text chooses the publisher; any exception from the
					// factory or from starting the thread is caught below and only logged.
					final BasePublisher currentPublisher = PublisherFactory.getInstance().getPublisher( panel, selectedTarget );

					// A file that already has a running publisher is skipped, so a second click
					// during an upload starts nothing.
					if ( !currentPublishers.containsKey( resource ))
					{
						if ( currentPublisher.displayProgress() )
							displayProgress();

						// publishChannelFile runs off the UI thread so the window stays
						// responsive; the listener is added just before it so its progress
						// callbacks reach this panel, and it is removed once the call returns.
						Thread caller = new Thread()
						{
							public void run()
							{
								currentPublishers.put( resource, currentPublisher );
								currentPublisher.addListener( instance );
								currentPublisher.publishChannelFile( resource );
								currentPublisher.removeListener( instance );
							}
						};
						caller.start();
					}

				}
				catch (Exception ex)
				{
					Log.err( "PublishPanel:publishButton", ex );
				}
			}
		});

		// The bar is attached below the publish row, as publishURLs normally is; displayProgress
		// and hideProgress move the group below the bar or back over it.
		progress = new ProgressBar(panel, SWT.NONE);
		progress.setVisible( false );
		FormData progressLayoutData = new FormData();
		progressLayoutData.top = new FormAttachment(publishPanel, 5 );
		progressLayoutData.left = new FormAttachment( 0, 5 );
		progressLayoutData.right = new FormAttachment( 100, -5 );
		progress.setLayoutData( progressLayoutData );

		publishURLs = new Group(panel, SWT.NONE );
		publishURLs.setText("Published Links");
		publishURLs.setLayout( new GridLayout(1, true) );
		// A placeholder row reading "None." fills the group until a file is selected.
		PublishedURLPanel pupPanel = new PublishedURLPanel(publishURLs);
		publishedList.add( pupPanel );
		pupPanel.setLayoutData( new GridData(GridData.FILL_HORIZONTAL ) );

		FormData fd = new FormData();
		fd.top = new FormAttachment( publishPanel, 5 );
		fd.left = new FormAttachment( 0, 5 );
		fd.right = new FormAttachment( 100, -5 );
		fd.bottom = new FormAttachment( 100, -5 );
		publishURLs.setLayoutData( fd );

		FormData outterlayout = new FormData();
		outterlayout.top = new FormAttachment( 0, 5 );
		outterlayout.left = new FormAttachment( 0, 5 );
		outterlayout.right = new FormAttachment( 100, -5 );
		publishPanel.setLayoutData( outterlayout );

		publishItem.setControl(panel);
		selProdiver.addSelectionChangedListener(this);
	}

	public TabItem getItem()
	{
		return publishItem;
	}

	/**
	 * The group's top is reattached to the bar before the bar becomes visible, so there is room
	 * for it; panel.layout applies the changed FormData.
	 */
	public void displayProgress()
	{
		((FormData)publishURLs.getLayoutData()).top = new FormAttachment( progress, 5 );
		progress.setVisible( true );
		panel.layout();
	}

	public void hideProgress()
	{
		((FormData)publishURLs.getLayoutData()).top = new FormAttachment( publishPanel, 5 );
		progress.setVisible( false );
		panel.layout();
	}

	/**
	 * setResource(null) only detaches the tab content; the resource field and its change-listener
	 * registration stay on the previous file.
	 */
	public void setGroup( Channel sg )
	{
		space = sg;
		setResource( null );
	}

	public void setResource( ChannelFile t )
	{
		if ( t != null )
		{
			// The change listener moves from the old file to the new one, so resourceChanged hears
			// about the displayed file.
			if ( resource != null )
				resource.removeResourceChangedListener( this );

			// - Localy saved state should be erased here, because it relates to the old file:
			ourmediaLinkDisplayed = false;
			archiveLinkDisplayed = false;
			blipLinkDisplayed = false;
			myxLinkDisplayed = false;

			resource = t;

			// If this file is still publishing, the bar is restored from the publisher's byte
			// counts, for example 300 of 1000 bytes fills 30 percent; otherwise the bar is hidden.
			if ( !currentPublishers.containsKey( t ))
				hideProgress();
			else
			{
				BasePublisher currentPublisher = (BasePublisher)currentPublishers.get( t );
				progress.setMaximum( (int)currentPublisher.getTotalBytesToTransfer() );
				progress.setSelection( (int)currentPublisher.getTotalBytesTransfered() );
				if ( currentPublisher.displayProgress() )
					displayProgress();
			}

			if (publishItem.getControl() == null)
				publishItem.setControl(panel);

			// Rows are rebuilt from scratch. Each add method appends a row only when its metadata
			// path exists, and if none do, a placeholder row is added so the group is never empty.
			clearPublishedList();

			filename.setText(t.getResourceName());
			addOurmediaLink();
			addArchiveLink();
			addBlipLink();
			addMYXLink();
			if( publishedList.size() <= 0 )
				addEmptyLink();

			t.addResourceChangedListener( this );

			publishURLs.layout();
			panel.layout();
			folder.layout();
		}
		else
		{
			// With no single file selected, the tab keeps its heading but shows no content.
			publishItem.setControl( null );
		}
	}

	void clearPublishedList(){
		for ( Iterator i = publishedList.iterator(); i.hasNext();)
			((PublishedURLPanel)i.next()).dispose();

		publishedList.clear();
	}

	void addEmptyLink(){
		PublishedURLPanel pup = new PublishedURLPanel(publishURLs);
		pup.setLayoutData( new GridData(GridData.FILL_HORIZONTAL ) );
		publishedList.add( pup );
	}

	/**
	 * True when rows exist but none of the four link flags is set, so the only row is the
	 * placeholder. Example: a file with no paths gets one placeholder row; when publish.blip.path
	 * later appears, addBlipLink sees true here and clears the placeholder before adding its own
	 * row.
	 */
	boolean isEmptyLinkDisplayed(){
		return ( publishedList.size() > 0 && !ourmediaLinkDisplayed && !blipLinkDisplayed && !myxLinkDisplayed && !archiveLinkDisplayed );
	}

	/**
	 * getString runs first, so when the key is missing the exception skips the rest and neither a
	 * row nor a flag changes. This method and addArchiveLink swallow any exception; addBlipLink
	 * and addMYXLink catch only MissingMetaDataException.
	 */
	void addOurmediaLink(){
		try
		{
			if ( resource instanceof ChannelFile )
			{
				String url = resource.getMetaData().getString( "publish.ourmedia.path");

				if( isEmptyLinkDisplayed() )clearPublishedList();

				PublishedURLPanel pup = new PublishedURLPanel(publishURLs);
				pup.setURL( url );
				pup.setLayoutData( new GridData(GridData.FILL_HORIZONTAL ) );
				publishedList.add( pup );
				ourmediaLinkDisplayed = true;

				publishURLs.layout( true, true );
			}
		}
		catch (Exception mdfe)
		{}
	}

	void addArchiveLink(){
		System.out.println("Checking for Internet Archive Link...");
		try
		{
			if ( resource instanceof ChannelFile  )
			{
				String url = resource.getMetaData().getString( "publish.archive.path");

				if( isEmptyLinkDisplayed() )clearPublishedList();
				System.out.println("Adding Internet Archive Link...");

				PublishedURLPanel pup = new PublishedURLPanel(publishURLs);
				pup.setURL( url );
				pup.setLayoutData( new GridData(GridData.FILL_HORIZONTAL ) );
				publishedList.add( pup );
				archiveLinkDisplayed = true;

				publishURLs.layout( true, true );
			}
		}
		catch (Exception mdfe)
		{}
	}

	void addBlipLink(){
		try
		{
			if ( resource instanceof ChannelFile )
			{
				String url = resource.getMetaData().getString( "publish.blip.path" );

				if( isEmptyLinkDisplayed() )clearPublishedList();

				PublishedURLPanel pup = new PublishedURLPanel(publishURLs);
				pup.setURL( url );
				pup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL ));
				publishedList.add( pup );
				blipLinkDisplayed = true;

				publishURLs.layout( true, true );
			}
		}
		catch (MissingMetaDataException mdfe)
		{
			//Should log the no-property message here.
		}
	}

	void addMYXLink(){
		try
		{
			if ( resource instanceof ChannelFile )
			{
				String url = resource.getMetaData().getString( "publish.myx.path");

				if( isEmptyLinkDisplayed() )clearPublishedList();

				PublishedURLPanel pup = new PublishedURLPanel(publishURLs);
				pup.setURL( url );
				pup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL ));
				publishedList.add( pup );
				myxLinkDisplayed = true;

				publishURLs.layout( true, true );
			}
		}
		catch (MissingMetaDataException mdfe)
		{
			//Should log the no-property message here.
		}
	}
	/**
	 * Only a selection of exactly one item shows a file; an empty or multiple selection detaches
	 * the tab content. Any throwable, such as from a selected element that is not a ChannelFile,
	 * is swallowed and the panel stays as it was.
	 */
	public void selectionChanged(SelectionChangedEvent se) {
		try
		{
			final IStructuredSelection sel = (IStructuredSelection)se.getSelection();
			Iterator i = sel.iterator();
			if ( i.hasNext() ) {
					ChannelFile t = (ChannelFile)i.next();
					if( sel.size() == 1 )
						setResource( t );
					else setResource ( null );
				}
			else setResource( null );
			}
		catch ( Throwable e )
		{}
	}

	/**
	 * Only changes to the displayed file count. The work is posted to the UI thread with asyncExec
	 * because the caller may be on another thread, and links already shown are skipped, so new
	 * metadata paths appear without duplicating rows.
	 */
	public void resourceChanged(Resource res){
		System.out.println("Resource Changed in Publish Panel: "+res.getResourceName());
		if( resource == res ){
			panel.getDisplay().asyncExec( new Runnable(){
				public void run(){
					if( !ourmediaLinkDisplayed )addOurmediaLink();
					if( !archiveLinkDisplayed )addArchiveLink();
					if( !blipLinkDisplayed )addBlipLink();
					if( !myxLinkDisplayed )addMYXLink();
					}
				});
			}
	}

	/**
	 * Called on the publisher's thread; syncExec blocks that thread until the bar has been
	 * updated.
	 */
	public void publishProgress(final String id, final long bytesTransfered, final long totalBytes)
	{
		// The check is repeated inside the runnable because the selected file can change before
		// it runs.
		if ( resource.getID().equals( id ))
		panel.getDisplay().syncExec( new Runnable()
		{
			public void run()
			{
                                if ( resource.getID().equals( id ))
                                {
                                    System.out.println(resource.getDisplayName()+"Transferring: ("+bytesTransfered+"/"+totalBytes+")");
                                    progress.setMaximum( (int)totalBytes );
                                    progress.setSelection( (int)bytesTransfered );
                                }
                        }
		});
	}

	/**
	 * The bar is hidden only if the finished file is the one displayed, but the publisher entry is
	 * always looked up for removal, so the file can be published again. The entry goes only if the
	 * resource looked up by id equals the key the publish thread stored.
	 */
	public void publishComplete(final String id)
	{
		if ( resource.getID().equals( id ))
			panel.getDisplay().syncExec( new Runnable()
			{
				public void run()
				{
					hideProgress();
				}
			});

		try
		{
			currentPublishers.remove( Resource.getResource( id ));
		}
		catch ( UnknownResourceException ure )
		{
			Log.err( "", ure );
		}
	}

	/**
	 * Handled like publishComplete: the progress bar goes away and the file can be published
	 * again; the panel shows no error.
	 */
	public void publishError(final String id)
	{
		if ( resource.getID().equals( id ))
			panel.getDisplay().syncExec( new Runnable()
			{
				public void run()
				{
					hideProgress();
				}
			});

		try
		{
			currentPublishers.remove( Resource.getResource( id ));
		}
		catch ( UnknownResourceException ure )
		{
			Log.err( "", ure );
		}
	}

}
