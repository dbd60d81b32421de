/*
 * Drives one main window, started before all tests and stopped after them, through the jobs a user
 * does with a group. Most tests build their group straight through the data layer with group, open
 * it by clicking its tree item, then act on the widgets and check both the widgets and the group's
 * stored files, comments and members. Dialogs are handled by registering an answer or a callback
 * before the click that raises them. Steps that update the display later are checked with waitFor
 * rather than at once.
 */
package services.crossweb;

import static org.junit.Assert.*;

import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.Space;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import services.spinTo.Annotation;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import services.spinTo.Invitee;

/**
 * A group, as a user makes and uses it in the main window: the create wizard, then the group's Files,
 * Comments, Members and Settings tabs, the Groups list and Remove Group.
 */
public class GroupJobsTest {
	/**
	 * Shared by every test, and groups made by one test stay in it, so each test uses its own
	 * group name.
	 */
	static MainWindow window;

	@BeforeClass
	public static void start() throws Exception {
		window = Gui.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		Gui.stop();
	}

	/**
	 * A 40x30 image of one colour; the palette masks put red in the high byte, so 0xFF0000 is pure
	 * red and 0xFF pure blue, as the file names used with them say.
	 */
	static File png(String name, int rgb) throws Exception {
		ImageData data = new ImageData(40, 30, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 30; y++) {
				data.setPixel(x, y, rgb);
			}
		}
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { data };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		loader.save(out, SWT.IMAGE_PNG);
		return Gui.file(name, out.toByteArray());
	}

	/** A group with one text file, made directly (the wizard has its own test). */
	static Channel group(String name) throws Exception {
		Channel channel = Channel.createNew(name, "", false, 0, false);
		// Every such group starts with notes.txt holding the 11 bytes "hello notes", which later
		// checks count on (the saved copy's length, three rows after two additions).
		ChannelFile.createNew(channel, Person.getCurrentPerson(), Gui.file("notes.txt", "hello notes".getBytes()));
		return channel;
	}

	/** Clicks the group in the menu tree and gives its page. */
	static SpaceContentPanel open(final Channel channel) throws Exception {
		// Waits for a tree item whose text starts with the group's name; a label such as "Renamed
		// (public)" still passes, because only the start is compared.
		Gui.waitFor("the group in the tree", () -> window.menuPanel.menuAvailable(channel)
			&& ((TreeItem) window.menuPanel.spaces.get(channel)).getText().startsWith(channel.getName()));
		Gui.click((TreeItem) window.menuPanel.spaces.get(channel));
		SpaceContentPanel page = (SpaceContentPanel) window.getContentPanel();
		// The click must have switched the content panel to this very channel object.
		assertSame(channel, page.getSpace());
		Gui.pump(100);
		return page;
	}

	/**
	 * Linear search by display name; gives null when absent, which the waits below use as their
	 * condition, and the first match if two files share a name.
	 */
	static ChannelFile named(Channel channel, String name) {
		Resource[] files = channel.getChildResources(ChannelFile.class);
		for (int i = 0; i < files.length; i++) {
			if (((ChannelFile) files[i]).getDisplayName().equals(name)) {
				return (ChannelFile) files[i];
			}
		}
		return null;
	}

	/** Clicks the file's row in the group's file table. */
	static Table select(SpaceContentPanel page, String name, boolean doubleClick) {
		Table table = page.groupView.tableViewer.getTable();
		// A negative row means no row shows that name, which fails the assert with the name in its
		// message.
		int row = Gui.row(table, GroupView.INDEX_NAME, name);
		assertTrue(name + " listed", row >= 0);
		Gui.click(table, row, doubleClick);
		return table;
	}

	@Test
	public void createGroupWithTwoFilesDetailsAndAComment() throws Exception {
		Gui.click(window.menuPanel.createGroup);
		CreateChannelPanel wizard = (CreateChannelPanel) window.getContentPanel();
		// Captured before typing, because entering a name replaces this button's font and the
		// replaced one must be disposed.
		Font plain = wizard.setup.continueButton.getFont();
		wizard.setup.namefield.setText("Holiday");
		assertTrue("the replaced font is disposed", plain.isDisposed());
		wizard.setup.descriptionfield.setText("Pictures from the trip");
		Gui.click(wizard.setup.publicCheckbox);
		Gui.click(wizard.setup.continueButton);
		ChooseMediaPage files = wizard.cmp;
		// Continue moves the wizard's folder to its second tab, index 1.
		assertEquals(1, wizard.folder.getSelectionIndex());
		// Each chooseFile comes before the Add Files click that needs a file, one file per click,
		// so the table ends with 2 rows.
		Gui.chooseFile(png("photo.png", 0xFF0000));
		Gui.click(Gui.button(files, "Add Files"));
		Gui.chooseFile(Gui.file("notes.txt", "hello notes".getBytes()));
		Gui.click(Gui.button(files, "Add Files"));
		assertEquals(2, files.table.getItemCount());
		// Selects the photo's row so the detail and comment edits apply to it.
		Gui.click(files.table, 0, false);
		Gui.type(files.details.tagsfield, "trip red");
		Gui.type(files.details.descriptionfield, "A red square");
		files.details.licensefield.select(1);
		// select does not fire a Selection event, so the listener is notified by hand, as a user's
		// choice would do.
		files.details.licensefield.notifyListeners(SWT.Selection, new Event());
		// Registered before the Add Comment click; it fills the dialog's first text field and
		// presses OK.
		Gui.onDialog(new Consumer<Shell>() {
			public void accept(Shell dialog) {
				((Text) Gui.all(dialog, Text.class).get(0)).setText("Nice colour");
				Gui.click(Gui.button(dialog, "OK"));
			}
		});
		Gui.click(files.comments.addComment);
		assertEquals("Nice colour", files.comments.commentsTable.getItem(0).getText(0));
		Gui.click(files.finishButton);
		// Finishing shows the group's page later, so the test waits for it.
		Gui.waitFor("the new group's page", () -> window.getContentPanel() instanceof SpaceContentPanel);
		Channel channel = ((SpaceContentPanel) window.getContentPanel()).getSpace();
		assertEquals("Holiday", channel.getName());
		assertEquals("Pictures from the trip", channel.getDescription());
		assertTrue(channel.isPublic());
		// The menu must be enabled again once the wizard is done.
		assertTrue(window.menuPanel.menu.isEnabled());
		final Table table = ((SpaceContentPanel) window.getContentPanel()).groupView.tableViewer.getTable();
		Gui.waitFor("both files in the table", () -> table.getItemCount() == 2);
		final ChannelFile photo = named(channel, "photo.png");
		assertEquals("trip red", photo.getTags());
		assertEquals("A red square", photo.getDescription());
		assertEquals(1, photo.getLicense());
		// The photo's thumbnail appears after the file is added, so it is waited for.
		Gui.waitFor("the photo's thumbnail", () -> photo.hasThumbnail());
		Resource[] comments = photo.getChildResources(Annotation.class);
		assertEquals("Nice colour", ((Annotation) comments[0]).getMessage());
		assertNotNull(named(channel, "notes.txt"));
	}

	@Test
	public void filesAddByButtonAndByFileMenu() throws Exception {
		final Channel channel = group("Adding");
		SpaceContentPanel page = open(channel);
		Gui.chooseFile(Gui.file("first.txt", "one".getBytes()));
		Gui.click(Gui.button(page.groupView.panel, "Add File"));
		Gui.waitFor("first.txt in the group", () -> named(channel, "first.txt") != null);
		Gui.chooseFile(Gui.file("second.txt", "two".getBytes()));
		Gui.choose(Gui.menuItem(window, "File", "Add File"));
		Gui.waitFor("second.txt in the group", () -> named(channel, "second.txt") != null);
		// 3 rows: notes.txt from group plus first.txt and second.txt.
		Gui.waitFor("both in the table", () -> page.groupView.tableViewer.getTable().getItemCount() == 3);
		// a file of another group, reported as the page's group changed, stays out of the table after a sort
		((GroupViewContentProvider) page.groupView.tableViewer.getContentProvider()).resourceAdded(named(group("Elsewhere"), "notes.txt"));
		page.groupView.tableViewer.refresh();
		assertEquals(3, page.groupView.tableViewer.getTable().getItemCount());
	}

	@Test
	public void filesRemoveOpenAndSaveAs() throws Exception {
		Channel channel = group("Files");
		ChannelFile.createNew(channel, Person.getCurrentPerson(), Gui.file("old.txt", "old".getBytes()));
		SpaceContentPanel page = open(channel);
		select(page, "old.txt", false);
		// The list grows by one for each question answered, so its size shows how often removal
		// asked.
		List asked = Gui.answer("Yes");
		Gui.click(page.groupView.removeFile);
		assertEquals(1, asked.size());
		// The file leaves the group at once, while its table row goes later.
		assertNull(named(channel, "old.txt"));
		Gui.waitFor("the row gone", () -> Gui.row(page.groupView.tableViewer.getTable(), GroupView.INDEX_NAME, "old.txt") < 0);

		long before = System.currentTimeMillis();
		select(page, "notes.txt", true);
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		// A folder in the temp directory starting with "spin" must hold a notes.txt modified no
		// more than a second before the double-click, so coarse file timestamps still pass.
		File[] opened = tmp.listFiles((dir, n) -> n.startsWith("spin") && new File(dir, n + "/notes.txt").lastModified() >= before - 1000);
		assertTrue("notes.txt given to its program", opened.length > 0);

		// A fresh temporary folder, so no earlier copy can satisfy the check.
		File target = new File(Files.createTempDirectory("saved").toFile(), "copy.txt");
		select(page, "notes.txt", false);
		Gui.chooseFile(target);
		Gui.click(Gui.button(page.details.panel, "Save As"));
		// 11 is the length of "hello notes".
		Gui.waitFor("the saved copy", () -> target.length() == 11);
		assertEquals("hello notes", new String(Files.readAllBytes(target.toPath())));

		// an upload of the file to bob, reported complete twice: its row goes, once
		Person bob = Person.getPersonByEmail("bob@localhost");
		page.transfers.progress(bob, 50);
		// The pump lets queued display work run before the tab label is read.
		Gui.pump(50);
		assertEquals("Transfers - 1", page.transfers.getItem().getText());
		page.transfers.setComplete(bob);
		page.transfers.setComplete(bob);
		Gui.pump(50);
		assertEquals("Transfers - 0", page.transfers.getItem().getText());

		ChannelFile.createNew(channel, Person.getCurrentPerson(), Gui.file("photos.zip", "PK".getBytes()));
		Gui.waitFor("photos.zip listed", () -> Gui.row(page.groupView.tableViewer.getTable(), GroupView.INDEX_NAME, "photos.zip") >= 0);
		select(page, "photos.zip", false);
		Gui.waitFor("its details", () -> page.details.namefield.getText().equals("photos.zip"));
		// Armed before the click so Escape reaches the Save As dialog while it is open; the test
		// only needs that click to end without an exception.
		Gui.display.timerExec(1000, () -> Gui.key(0, (char) SWT.ESC));
		Gui.click(Gui.button(page.details.panel, "Save As"));
	}

	@Test
	public void fileDetailsEditNameTagsDescriptionLicenseThumbnail() throws Exception {
		Channel channel = group("Details");
		SpaceContentPanel page = open(channel);
		select(page, "notes.txt", false);
		ChannelFile file = named(channel, "notes.txt");
		DetailsPanel details = page.details;
		Gui.type(details.namefield, "letter.txt");
		Gui.type(details.tagsfield, "mail");
		Gui.type(details.descriptionfield, "A letter");
		details.licensefield.select(7);
		details.licensefield.notifyListeners(SWT.Selection, new Event());
		// Checked first, so the later assert proves Choose added the thumbnail.
		assertFalse(file.hasThumbnail());
		Gui.chooseFile(png("blue.png", 0xFF));
		Gui.click(Gui.button(details.panel, "Choose"));
		// Each edit reaches the file right away, with no separate save step.
		assertEquals("letter.txt", file.getDisplayName());
		assertEquals("mail", file.getTags());
		assertEquals("A letter", file.getDescription());
		assertEquals(7, file.getLicense());
		assertTrue(file.hasThumbnail());
		assertNotNull(details.thumbnailImage.getImage());
		// The table shows the new name later.
		Gui.waitFor("the new name in the table", () -> Gui.row(page.groupView.tableViewer.getTable(), GroupView.INDEX_NAME, "letter.txt") >= 0);

		// the Publish tab follows a publisher that reports the file by an equal ID string
		page.publish.displayProgress();
		page.publish.publishProgress(new String(file.getID()), 5, 10);
		// With 5 of 10 done, the bar's selection is 5.
		assertEquals(5, page.publish.progress.getSelection());
		page.publish.publishComplete(new String(file.getID()));
		// Completion hides the bar.
		assertFalse(page.publish.progress.isVisible());
	}

	@Test
	public void commentsAddAndRemove() throws Exception {
		Channel channel = group("Comments");
		SpaceContentPanel page = open(channel);
		select(page, "notes.txt", false);
		ChannelFile file = named(channel, "notes.txt");
		CommentsPanel comments = page.comments;
		Gui.onDialog(new Consumer<Shell>() {
			public void accept(Shell dialog) {
				((Text) Gui.all(dialog, Text.class).get(0)).setText("Well written");
				Gui.click(Gui.button(dialog, "OK"));
			}
		});
		Gui.click(comments.addComment);
		assertEquals(1, comments.commentsTable.getItemCount());
		assertEquals("Well written", comments.commentsTable.getItem(0).getText(0));
		// The second column shows the commenter's e-mail.
		assertEquals(Person.getCurrentPerson().getEmail(), comments.commentsTable.getItem(0).getText(1));
		assertEquals(1, file.getChildResources(Annotation.class).length);
		Gui.click(comments.commentsTable, 0, false);
		// Yes is queued for the confirmation that Remove asks.
		Gui.answer("Yes");
		Gui.click(comments.removeComment);
		assertEquals(0, comments.commentsTable.getItemCount());
		// The comment leaves the file too, not only the table.
		assertEquals(0, file.getChildResources(Annotation.class).length);
	}

	@Test
	public void membersAddAKnownPersonRemoveAndAddAContact() throws Exception {
		final Channel channel = group("Members");
		SpaceContentPanel page = open(channel);
		final MembersPanel members = page.membersPanel;
		final Table table = members.tableViewer.getTable();
		final Person bob = Person.getPersonByEmail("bob@localhost");
		// A holder for the list made inside the callback, so it can be read after the click
		// returns.
		final List[] mailQuestion = new List[1];
		Gui.onDialog(new Consumer<Shell>() {
			public void accept(Shell picker) {
				((Text) Gui.all(picker, Text.class).get(0)).setText("bob");
				Table people = (Table) Gui.all(picker, Table.class).get(0);
				// Typing "bob" must narrow the picker to exactly one person.
				assertEquals(1, people.getItemCount());
				people.setSelection(0);
				// Queued inside the callback, just before OK, which raises the mail question.
				mailQuestion[0] = Gui.answer("No");
				Gui.click(Gui.button(picker, "OK"));
			}
		});
		Gui.click(members.addMember);
		Gui.waitFor("the mail question", () -> mailQuestion[0] != null && mailQuestion[0].size() == 1);
		int row = Gui.row(table, 1, "bob@localhost");
		// A row for bob as an invitee, found by the e-mail column.
		assertTrue("Invitee row", row >= 0);
		assertEquals("Bob Baker", table.getItem(row).getText(2));
		// Adding creates one Invitee in the group.
		assertEquals(1, channel.getChildResources(Invitee.class).length);

		Gui.click(table, row, false);
		Gui.answer("Yes");
		Gui.click(members.removeMember);
		Gui.waitFor("the row gone", () -> Gui.row(table, 1, "bob@localhost") < 0);
		assertEquals(0, channel.getChildResources(Invitee.class).length);

		Person carol = Person.getPersonByEmail("carol@localhost");
		carol.setToLocal(false);
		// sendInvite adds carol's row without the picker.
		channel.sendInvite(carol);
		Gui.waitFor("carol's row", () -> Gui.row(table, 1, "carol@localhost") >= 0);
		// a click on the Name header after one on E-mail sorts by name
		table.getColumn(MembersPanel.INDEX_EMAIL).notifyListeners(SWT.Selection, new Event());
		table.getColumn(MembersPanel.INDEX_USERNAME).notifyListeners(SWT.Selection, new Event());
		// The later click wins: Name becomes the sort column.
		assertSame(table.getColumn(MembersPanel.INDEX_USERNAME), table.getSortColumn());
		Gui.click(table, Gui.row(table, 1, "carol@localhost"), false);
		Gui.answer("Yes");
		Gui.click(members.addToAddressBook);
		assertTrue(carol.wasAddedLocally());
		// Opens the Contacts panel from the menu and takes its first table.
		Table contacts = (Table) Gui.all(Gui.open(window, window.menuPanel.contacts, ContactsPanel.class), Table.class).get(0);
		Gui.waitFor("carol in Contacts", () -> Gui.row(contacts, 1, "carol@localhost") >= 0);
	}

	@Test
	public void settingsRenameDescriptionPublicAutoSyncCopyLink() throws Exception {
		final Channel channel = group("Settings & Links");
		SpaceContentPanel page = open(channel);
		GroupViewSetup setup = page.setupPanel;
		// the name shows in the web link as it is (a single & would be taken for a mnemonic)
		assertEquals("<a href=\"" + Channel.getURL(channel) + "\"> Web link to - \"Settings && Links\"</a>", setup.groupURL.getText());
		Gui.type(setup.namefield, "Renamed");
		Gui.type(setup.descriptionfield, "New description");
		Gui.click(setup.publicCheckbox);
		Gui.click(setup.autosyncCheckbox);
		assertEquals("Renamed", channel.getName());
		assertEquals("New description", channel.getDescription());
		assertTrue(channel.isPublic());
		// The auto-sync checkbox sets the group as persistent.
		assertTrue(channel.isPersistent());
		Gui.waitFor("the new name in the tree", () -> window.menuPanel.menuAvailable(channel)
			&& ((TreeItem) window.menuPanel.spaces.get(channel)).getText().equals("Renamed (public)"));
		Gui.click(setup.copyGroupURL);
		Clipboard clipboard = new Clipboard(window.getShell().getDisplay());
		assertEquals(Channel.getURL(channel), clipboard.getContents(TextTransfer.getInstance()));
		// The clipboard holds a system resource, so it is released after the check.
		clipboard.dispose();
	}

	@Test
	public void groupsListOpensAndDeletes() throws Exception {
		final Channel kept = group("Listed");
		final Channel deleted = group("Unwanted");
		Gui.waitFor("both in the tree", () -> window.menuPanel.menuAvailable(kept) && window.menuPanel.menuAvailable(deleted));
		Gui.click(window.menuPanel.mediaBoxes);
		final Table table = ((ChannelListPanel) window.getContentPanel()).channelList.table;
		// A double-click opens the group's page.
		Gui.click(table, Gui.row(table, 0, "Listed"), true);
		assertSame(kept, ((SpaceContentPanel) window.getContentPanel()).getSpace());

		// The same table object is used again, so the list panel must keep its widgets between
		// visits.
		Gui.click(window.menuPanel.mediaBoxes);
		Gui.click(table, Gui.row(table, 0, "Unwanted"), false);
		Gui.answer("Yes");
		Event del = new Event();
		del.keyCode = SWT.DEL;
		// A DEL key event sent straight to the table deletes the selected group once the queued
		// Yes confirms.
		table.notifyListeners(SWT.KeyDown, del);
		Gui.waitFor("the row gone", () -> Gui.row(table, 0, "Unwanted") < 0);
		assertFalse(Arrays.asList(Space.getSpaces()).contains(deleted));
		// The group leaves the tree as well as the list of spaces.
		assertFalse(window.menuPanel.menuAvailable(deleted));
	}

	@Test
	public void removeGroupFromTheFileMenu() throws Exception {
		final Channel channel = group("Removed");
		open(channel);
		Gui.answer("Yes");
		Gui.choose(Gui.menuItem(window, "File", "Remove Group"));
		// Removal takes the group out of the spaces at once, while the tree item goes later.
		assertFalse(Arrays.asList(Space.getSpaces()).contains(channel));
		Gui.waitFor("the tree item gone", () -> !window.menuPanel.menuAvailable(channel));
	}
}
