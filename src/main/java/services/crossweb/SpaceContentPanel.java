/*
 * Builds and fills the tabbed view of one channel. The Files tab holds a vertical sash with the
 * group view above and a folder of details, comments, transfers and publish panels below. Two
 * browser tabs show discussion and wiki pages, and members and setup panels are built on the same
 * tab folder. createContent must run first, on a parent that uses StackLayout. display then pushes
 * the channel to every sub-panel, brings this panel to the top of the stack and reloads whichever
 * browser tab is open.
 */
package services.crossweb;

import com.outhink.spin.api.coreapi.Account;
import com.outhink.spin.api.coreapi.Person;

import java.util.Iterator;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TableColumn;

import services.spinTo.Channel;

public class SpaceContentPanel implements ContentPanel,
		ISelectionChangedListener {
	Composite parent;
	StackLayout mainPanelLayout;
	SashForm sash;
	GroupView groupView;
	MembersPanel membersPanel;
	GroupViewSetup setupPanel;
	TableColumn currentSortedColumn;
	TabFolder detailsFolder;
	TabItem discussFolder;
	SpaceBrowserContentPanel discussPanel;
	TabItem wikiFolder;
	SpaceBrowserContentPanel wikiPanel;
	DetailsPanel details;
	CommentsPanel comments;
	TransferPanel transfers;
	PublishPanel publish;
	Composite panel;
	TabFolder tabs;
	MainWindow window;
	Channel space;

	public SpaceContentPanel(MainWindow window) {
		this.window = window;
	}

	public void createContent(Composite parent) {
		this.parent = parent;
		// The cast requires the parent's layout to be a StackLayout; display later makes panel its
		// top control.
		this.mainPanelLayout = (StackLayout) this.parent.getLayout();
		panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new FormLayout());

		tabs = new TabFolder(panel, SWT.TOP);
		tabs.setFont(new Font(panel.getDisplay(), "Arial", 16, SWT.NONE));
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 5);
		fd.left = new FormAttachment(0, 5);
		fd.right = new FormAttachment(100, -5);
		fd.bottom = new FormAttachment(100, -5);
		tabs.setLayoutData(fd);

		TabItem item = new TabItem(tabs, SWT.NONE);
		item.setText("Files");
		discussFolder = new TabItem(tabs, SWT.NONE);
		discussFolder.setText("Discuss");
		Composite discussPanelContainer = new Composite(tabs, SWT.NONE);
		discussFolder.setControl(discussPanelContainer);
		discussPanel = new SpaceBrowserContentPanel(discussPanelContainer, window);
		wikiFolder = new TabItem(tabs, SWT.NONE);
		wikiFolder.setText("Wiki");
		Composite wikiPanelContainer = new Composite(tabs, SWT.NONE);
		wikiFolder.setControl(wikiPanelContainer);
		wikiPanel = new SpaceBrowserContentPanel(wikiPanelContainer, window);
		membersPanel = new MembersPanel(tabs, window);
		setupPanel = new GroupViewSetup(tabs, window);
		// The sash, not panel, is what the Files tab shows; it is attached to that tab at the end
		// of createContent.
		sash = new SashForm(tabs, SWT.VERTICAL);
		groupView = new GroupView(sash, window);
		detailsFolder = new TabFolder(sash, SWT.NULL);
		details = new DetailsPanel(detailsFolder, groupView);
		comments = new CommentsPanel(detailsFolder, groupView);
		transfers = new TransferPanel(detailsFolder, groupView);
		publish = new PublishPanel(detailsFolder, groupView);
		// Splits the Files tab vertically: 55 parts go to the group view above and 45 to the
		// detail tabs below.
		sash.setWeights(new int[] { 55, 45 });
		tabs.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Switching to a browser tab loads the page for the channel last passed to
				// display. The URL is built from the configured prefix, the channel ID,
				// "_session=" and the Base64 of the current person's ID and account password
				// joined by a colon.
				if (event.item == discussFolder) {
					discussPanel.display(Crossweb.getProperty ( "channel.discussion.url")
							+ space.getID()
							+ "_session="
							+ new String(Base64
									.encode((Person.getCurrentPerson().getID() + ":" + Account
											.getInstance().getPassword())
											.getBytes())));
				} else if (event.item == wikiFolder) {
					wikiPanel.display(Crossweb.getProperty ( "channel.wiki.url")
							+ space.getID()
							+ "_session="
							+ new String(Base64
									.encode((Person.getCurrentPerson().getID() + ":" + Account
											.getInstance().getPassword())
											.getBytes())));
				}
			}
		});
		item.setControl(sash);

	}

	/**
	 * Expects a Channel; any other object fails the cast.
	 */
	public void display(Object o) {
		space = (Channel) o;
		mainPanelLayout.topControl = panel;
		// Every sub-panel receives the same channel before layout, so all tabs describe the same
		// channel.
		details.setGroup(space);
		comments.setGroup(space);
		publish.setGroup(space);
		transfers.setGroup(space);
		groupView.setInput(space);
		membersPanel.setGroup(space);
		setupPanel.setChannel(space);
		// Showing a different channel fires no tab event, so a Discuss or Wiki tab that is already
		// open is reloaded here with the new channel's URL.
		if (tabs.getSelection().length > 0) {
			if (tabs.getSelection()[0] == discussFolder) {
				discussPanel.display(Crossweb.getProperty ( "channel.discussion.url")
						+ space.getID()
						+ "_session="
						+ new String(Base64
								.encode((Person.getCurrentPerson().getID() + ":" + Account
										.getInstance().getPassword())
										.getBytes())));
			} else if (tabs.getSelection()[0] == wikiFolder) {
				wikiPanel.display(Crossweb.getProperty ( "channel.wiki.url")
						+ space.getID()
						+ "_session="
						+ new String(Base64
								.encode((Person.getCurrentPerson().getID() + ":" + Account.getInstance().getPassword()).getBytes())));
			}
		}
		detailsFolder.layout();
		parent.layout();
		// Deferred with asyncExec so the initial selection is made after the current event and the
		// layout above have been processed.
		panel.getDisplay().asyncExec(new Runnable() {
			public void run() {
				groupView.setInitialSelection();
			}
		});
	}

	/**
	 * Puts the discussion browser on its placeholder page and stops its navigation handling.
	 */
	public void hide() {
		discussPanel.hide();
	}

	public void selectionChanged(SelectionChangedEvent event) {
		Iterator iterator = ((IStructuredSelection) event.getSelection()).iterator();
		while (iterator.hasNext()) {
			iterator.next();
		}
	}

	/**
	 * Returns the channel last passed to display, or null before the first call.
	 */
	public Channel getSpace() {
		return space;
	}

}
