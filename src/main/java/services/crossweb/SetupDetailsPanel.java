/*
 * Shows and edits the metadata of the single file selected in a resource table, inside a "Details"
 * tab. A selection listener on the table calls updateDisplay. That method copies the row's
 * FileInfo into the name, tags, description, license and thumbnail widgets, then records it as
 * currentFileInfo. The field listeners write edits back to that same object when focus leaves a
 * field, when a license is picked or when a thumbnail is chosen. With zero or several rows
 * selected, the tab's control is removed and no FileInfo is bound.
 */
package services.crossweb;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import services.spinTo.Channel;
import services.spinTo.FileInfo;

public class SetupDetailsPanel {
	TabFolder folder;
	TabItem detailsItem;
	Label name;
	Text namefield;
	Label tags;
	Text tagsfield;
	Label description;
	Text descriptionfield;
	Label license;
	Combo licensefield;
	Link licenseinfo;
	/**
	 * The FileInfo the widgets currently show and edit. It is null while no single row is selected
	 * and while updateDisplay refills the fields, and the text and license listeners check for
	 * null before writing to it.
	 */
	FileInfo currentFileInfo;
	Composite panel;
	Label thumbnailImage;
	final static double MAX_WIDTH = 5.0d / 16.0d;
	Composite infoPanel;
	Composite buttonPanel;
	ControlAdapter resizeListener;
	ChooseMediaPage cmp;
	Channel space;
	Table table;

	public SetupDetailsPanel(final TabFolder folder,
			final Table resourceTable, ChooseMediaPage cmp) {
		this.folder = folder;
		this.table = resourceTable;
		this.cmp = cmp;
		// The tab starts without a control, so it shows nothing until updateDisplay attaches panel
		// for a single selected row.
		detailsItem = new TabItem(folder, SWT.NONE);
		detailsItem.setText("Details");
		// Both plain selection and default selection (double-click or Enter) refresh the panel, so
		// the shown details follow the table's current selection.
		resourceTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				System.out.println("Selection count: "
						+ resourceTable.getSelectionCount());
				updateDisplay();
			}

			public void widgetDefaultSelected(SelectionEvent event) {
				System.out.println("Default Selection count: "
						+ resourceTable.getSelectionCount());
				updateDisplay();
			}
		});
		panel = new Composite(folder, SWT.NONE);
		
		panel.setLayout(new FormLayout());

		// Left column: a caption, a fixed 100 by 100 pixel thumbnail area and a Choose button
		// stacked top to bottom, each attached to the one above it.
		Composite composite = new Composite(panel, SWT.NONE);
		composite.setLayout(new FormLayout());
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 5);
		fd.left = new FormAttachment(0, 10);
		composite.setLayoutData(fd);

		Label label = new Label(composite, SWT.CENTER);
		label.setFont(new Font(composite.getDisplay(), "Arial", 12, SWT.NONE));
		label.setText("Thumbnail");
		fd = new FormData();
		fd.top = new FormAttachment(0, 0);
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		label.setLayoutData(fd);

		thumbnailImage = new Label(composite, SWT.NONE);
		thumbnailImage.setAlignment(SWT.CENTER);
		
		thumbnailImage.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		fd = new FormData();
		fd.top = new FormAttachment(label, 3);
		fd.left = new FormAttachment(0, 0);
		fd.width = 100;
		fd.height = 100;
		thumbnailImage.setLayoutData(fd);

		Button button = new Button(composite, SWT.PUSH);
		button.setFont(new Font(composite.getDisplay(), "Arial", 12, SWT.NONE));
		button.setText("Choose");
		button.addSelectionListener(new SelectionAdapter() {
			// Asks AddThumbnail for an image, passing the panel's shell, and stores it on the
			// bound FileInfo. If an image came back, it is shown and the folder is laid out again.
			public void widgetSelected(SelectionEvent event) {
				if ( currentFileInfo != null ) {
					currentFileInfo.setThumbnail(AddThumbnail.getThumbnail(panel.getShell()));
				}
				if( currentFileInfo.getThumbnail() != null) {
					thumbnailImage.setImage(currentFileInfo.getThumbnail());
					folder.layout();
				}
			}
		});
		fd = new FormData();
		fd.top = new FormAttachment(thumbnailImage, 3);
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		button.setLayoutData(fd);

		// Right column: labelled fields for name, tags and description, with the license combo and
		// help link pinned to the bottom edge.
		infoPanel = new Composite(panel, SWT.NONE);
		infoPanel.setLayout(new FormLayout());
	
		name = new Label(infoPanel, SWT.NONE);
		name.setFont(new Font(composite.getDisplay(), "Arial", 12, SWT.NONE));
		name.setText("Name");
		fd = new FormData();
		fd.top = new FormAttachment(0, 1);
		fd.left = new FormAttachment(0, 0);
		name.setLayoutData(fd);
		
		namefield = new Text(infoPanel, SWT.BORDER | SWT.SINGLE);
		namefield.setFont(new Font(composite.getDisplay(), "Arial", 12,
				SWT.NONE));
		// Edits reach the FileInfo only when the field loses focus, not on each keystroke; the
		// tags and description fields follow the same pattern.
		namefield.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				System.out.println("Name Field lost focus...");
				if(currentFileInfo != null) {
					currentFileInfo.setName(namefield.getText());
				}
			}
		});
		fd = new FormData();
		fd.top = new FormAttachment(0, 0);
		fd.left = new FormAttachment(name, 3);
		fd.right = new FormAttachment(100, 0);
		namefield.setLayoutData(fd);

		tags = new Label(infoPanel, SWT.NONE);
		tags.setText("Tags");
		tags.setFont(new Font(composite.getDisplay(), "Arial", 12, SWT.NONE));
		fd = new FormData();
		fd.top = new FormAttachment(namefield, 4);
		fd.left = new FormAttachment(0, 0);
		tags.setLayoutData(fd);

		tagsfield = new Text(infoPanel, SWT.BORDER | SWT.SINGLE);
		tagsfield.setFont(new Font(composite.getDisplay(), "Arial", 12,
				SWT.NONE));
		tagsfield.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				System.out.println("Tags Field lost focus...");
				if(currentFileInfo != null) {
					currentFileInfo.setTags(tagsfield.getText());
				}
			}
		});

		fd = new FormData();
		fd.top = new FormAttachment(namefield, 3);
		fd.left = new FormAttachment(tags, 3);
		fd.right = new FormAttachment(100, 0);
		tagsfield.setLayoutData(fd);

		description = new Label(infoPanel, SWT.NONE);
		description.setText("Description");
		description.setFont(new Font(composite.getDisplay(), "Arial", 12,
				SWT.NONE));
		fd = new FormData();
		fd.top = new FormAttachment(tagsfield, 3);
		fd.left = new FormAttachment(0, 0);
		description.setLayoutData(fd);

		descriptionfield = new Text(infoPanel, SWT.BORDER | SWT.MULTI
				| SWT.WRAP);
		descriptionfield.setFont(new Font(composite.getDisplay(), "Arial", 12,
				SWT.NONE));
		descriptionfield.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				System.out.println("Description Field lost focus...");
				if(currentFileInfo != null) {
					currentFileInfo.setDescription(descriptionfield.getText());
				}
			}
		});

		licensefield = new Combo(infoPanel, SWT.READ_ONLY | SWT.DROP_DOWN);
		licensefield.setFont(new Font(composite.getDisplay(), "Arial", 12,
				SWT.NONE));
		// The combo position is the stored license value: setLicense receives getSelectionIndex
		// and updateDisplay selects fi.getLicense(). So "Public Domain" round-trips as 7, and
		// inserting or reordering entries changes what the stored numbers mean.
		licensefield.add("Traditional Copyright", 0);
		licensefield.add("Creative Commons Attribution", 1);
		licensefield.add("Creative Commons Attribution - No Derivative Works",
				2);
		licensefield.add("Creative Commons Attribution - Noncommerical", 3);
		licensefield.add(
				"Creative Commons Attribution - Noncommercial/No Derivative Works",
				4);
		licensefield.add(
				"Creative Commons Attribution - Noncommercial/Share Alike", 5);
		licensefield.add("Creative Commons Attribution - Share Alike", 6);
		licensefield.add("Public Domain", 7);
		// Index 0 is shown as the default before any file is bound.
		licensefield.select(0);
		licensefield.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				System.out.println("License Selected");
				if( currentFileInfo != null ) {
					currentFileInfo.setLicense(licensefield
							.getSelectionIndex());
				}
			}
		});

		fd = new FormData();
		fd.left = new FormAttachment(0, 0);
		fd.bottom = new FormAttachment(100, -5);
		licensefield.setLayoutData(fd);

		licenseinfo = new Link(infoPanel, SWT.NONE);
		licenseinfo.setFont(new Font(composite.getDisplay(), "Arial", 12,
				SWT.NONE));
		licenseinfo
				.setText("<a href=\"http://www.vendor.example/help\">What\'s this?</a>");
		// For a Link, event.text is the href of the clicked anchor, and Program.launch hands it to
		// the operating system's associated program.
		licenseinfo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				Program.launch(event.text);
			}
		});

		fd = new FormData();
		fd.bottom = new FormAttachment(100, -5);
		fd.left = new FormAttachment(licensefield, 3);
		licenseinfo.setLayoutData(fd);

		// Set last because it attaches to both the description label above and the license combo
		// below, so the description box stretches to fill whatever height the panel has left.
		fd = new FormData();
		fd.top = new FormAttachment(description, 3);
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		fd.bottom = new FormAttachment(licensefield, -3);
		descriptionfield.setLayoutData(fd);

		// infoPanel sits 10 pixels right of the thumbnail column and stretches to the right edge,
		// so widening the tab widens the text fields.
		fd = new FormData();
		fd.top = new FormAttachment(0, 5);
		fd.left = new FormAttachment(composite, 10);
		fd.right = new FormAttachment(100, -10);
		fd.bottom = new FormAttachment(100, 5);
		infoPanel.setLayoutData(fd);

		panel.layout();
		folder.layout();

	}

	/**
	 * Rebinds the panel to the table's selection. Example: with one row selected, that row's
	 * FileInfo is bound; selecting three rows gives a count of 3, which takes the else branch,
	 * unbinds and blanks the tab.
	 */
	public void updateDisplay() {
		if (table.getSelectionCount() == 1) {
			// Unbinding first means any write-back listener that fires while the fields are
			// refilled finds null, so it cannot copy a half-updated field into either file.
			currentFileInfo = null;
			// The panel is attached only when the tab has no control, so repeated single
			// selections do not reattach it.
			if (detailsItem.getControl() == null) {
				detailsItem.setControl(panel);
			}
			// Each table row must carry its FileInfo under the data key "file"; the cast and the
			// getFile call rely on it being there.
			FileInfo fi = (FileInfo) table.getSelection()[0]
					.getData("file");
			System.out.println("File Selected: " + fi.getFile().getName());
			namefield.setText(fi.getName());
			tagsfield.setText(fi.getTags());
			descriptionfield.setText(fi.getDescription());	
			thumbnailImage.setImage(fi.getThumbnail());
			// Combo.select ignores an index outside the eight entries, which leaves the previous
			// choice shown.
			licensefield.select(fi.getLicense());
			// Bound only after every widget already shows the new file's values.
			currentFileInfo = fi;
		}else {
			currentFileInfo = null;
			// Removing the control leaves the Details tab blank for zero or multiple selections.
			detailsItem.setControl(null);
		}
	}
	
	/**
	 * Refreshes the view when a thumbnail changes, but only if fi is the very object currently
	 * bound (identity, not equals). The refresh is queued with asyncExec so it runs on the
	 * display's UI thread whatever thread calls this. updateDisplay re-reads the table selection
	 * when it runs.
	 */
	public void updateThumbnail(FileInfo fi) {
		if ( currentFileInfo == fi ) {
			panel.getDisplay().asyncExec(new Runnable() {
				public void run() {
					updateDisplay();
				}
			});
		}
	}
	
	public TabItem getItem() {
		return detailsItem;
	}
	
	/**
	 * Records the channel and lays out the folder and all its descendants again, discarding cached
	 * sizes through layout(true, true).
	 */
	public void setGroup(Channel space) {
		this.space = space;
		folder.layout(true,true);
	}
}
