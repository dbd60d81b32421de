/*
 * Builds the Contacts page once in the main window's stacked content area: a bold title from the
 * properties and, below it, a FillLayout container holding a ContactsTableView, stretched over the
 * remaining space with 15-pixel margins. display raises the page by setting the StackLayout's top
 * control, so createContent must run first.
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

import services.crossweb.util.ContactsTableView;

/**
 * The Contacts page: a title and the table of the people added to the local address book
 * (ContactsTableView), which fills itself as people are added.
 */
public class ContactsPanel implements ContentPanel
{
	Composite parent;
	StackLayout mainPanelLayout;
	Composite panel;
	ContactsTableView contacts;
	MainWindow window;

	public ContactsPanel(MainWindow window)
	{
		this.window = window;
	}

	public void createContent(Composite parent)
	{
		this.parent = parent;
		// The parent must use a StackLayout or this cast fails; display depends on it.
		mainPanelLayout = (StackLayout) parent.getLayout();
		panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new FormLayout());

		Label topic = new Label(panel, SWT.NONE);
		topic.setFont(new Font(panel.getDisplay(), "Arial", 16, SWT.BOLD));
		topic.setText(Crossweb.getProperty("menu.contacts.text"));
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 10);
		fd.left = new FormAttachment(0, 15);
		topic.setLayoutData(fd);

		Composite tableContainer = new Composite(panel, SWT.NONE);
		tableContainer.setLayout(new FillLayout());
		fd = new FormData();
		// No hint line here, so the table container attaches directly below the title.
		fd.top = new FormAttachment(topic, 10);
		fd.left = new FormAttachment(0, 15);
		fd.right = new FormAttachment(100, -15);
		fd.bottom = new FormAttachment(100, -15);
		tableContainer.setLayoutData(fd);

		// Built last as the container's only child, which FillLayout stretches over the whole
		// container.
		contacts = new ContactsTableView(tableContainer);
	}

	/**
	 * The object is ignored. The parent must be laid out again for the new top control to show.
	 */
	public void display(Object object)
	{
		mainPanelLayout.topControl = panel;
		parent.layout();
	}

	/**
	 * Nothing to release when another page takes over.
	 */
	public void hide()
	{
	}
}
