/*
 * Builds the Channels page once inside the main window's stacked content area and raises it on
 * request. createContent must run before display, because display uses the parent and StackLayout
 * it stores. FormLayout stacks a bold title, a wrapping hint line and a container that stretches
 * the ChannelList over the remaining space with a 15-pixel margin.
 */
package services.crossweb;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The Channels page: a title and the table of every channel (ChannelList), which fills itself
 * through its content provider. Double-click opens a channel, Delete removes the selected ones.
 */
public class ChannelListPanel implements ContentPanel
{
	Composite parent;
	StackLayout mainPanelLayout;
	Composite panel;
	ChannelList channelList;
	MainWindow window;

	public ChannelListPanel(MainWindow window)
	{
		this.window = window;
	}

	public void createContent(Composite parent)
	{
		this.parent = parent;
		// The parent must already use a StackLayout, or this cast fails; display swaps pages by
		// setting that layout's topControl.
		mainPanelLayout = (StackLayout) parent.getLayout();
		panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new FormLayout());

		Label topic = new Label(panel, SWT.NONE);
		topic.setFont(new Font(panel.getDisplay(), "Arial", 16, SWT.BOLD));
		topic.setText(Crossweb.getProperty("menu.channels.text"));
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 10);
		fd.left = new FormAttachment(0, 15);
		topic.setLayoutData(fd);

		Label description = new Label(panel, SWT.WRAP);
		description.setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NORMAL));
		description.setText("Double-click a group to open it. Select groups and press Delete to remove them.");
		fd = new FormData();
		fd.top = new FormAttachment(topic, 5);
		fd.left = new FormAttachment(0, 15);
		// Attaching both sides with 15-pixel insets lets the wrapping hint reflow to the page
		// width.
		fd.right = new FormAttachment(100, -15);
		description.setLayoutData(fd);

		Composite tableContainer = new Composite(panel, SWT.NONE);
		tableContainer.setLayout(new FillLayout());
		fd = new FormData();
		fd.top = new FormAttachment(description, 10);
		fd.left = new FormAttachment(0, 15);
		fd.right = new FormAttachment(100, -15);
		fd.bottom = new FormAttachment(100, -15);
		tableContainer.setLayoutData(fd);

		// Built last, so it is the only child of the FillLayout container, which stretches it
		// below the hint.
		channelList = new ChannelList(tableContainer, window);
	}

	public void display(Object object)
	{
		// The object argument is ignored, because the page always shows the whole list. The parent
		// must be laid out again for the new top control to appear.
		mainPanelLayout.topControl = panel;
		parent.layout();
	}

	/**
	 * Nothing to release when another page is raised.
	 */
	public void hide()
	{
	}
}
