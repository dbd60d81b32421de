/*
 * Exercises the main window once Gui.start has logged in and started the service, driving its
 * tree, buttons, menus and fields through the Gui helpers, which fire SWT events directly on this
 * thread. Every test shares the one window opened before the class and closed after it, so the
 * shown page and the saved preferences carry over from test to test. Each test therefore first
 * opens the page it needs. Asynchronous results are awaited with Gui.waitFor, which keeps pumping
 * the event loop for up to 10 s. The Inbox test also runs the web server and always stops it in a
 * finally block.
 */
package services.crossweb;

import static org.junit.Assert.*;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.WebServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import unnamed.ServletClient;

/**
 * The main window as the start opens it after the login: its menu tree, status bar, tray icon and
 * menus, the page each tree entry opens, Preferences, About.
 */
public class MainWindowJobsTest {
	/**
	 * Shared by all tests. JUnit's test order is not fixed here, so no test may rely on the page
	 * another test left open.
	 */
	static MainWindow window;

	@BeforeClass
	public static void start() throws Exception {
		// When no main window exists yet, this binds a free port, stores it as site.port and
		// closes it before the service starts.
		window = Gui.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The window closes and its panels stop answering events before later test classes reuse
		// this display thread.
		Gui.stop();
	}

	/**
	 * Matches top-level entries by their shown text against the resolved property, not by field.
	 * The return after fail only satisfies the compiler.
	 */
	static TreeItem entry(String key) {
		TreeItem[] top = Gui.window().menuPanel.menu.getItems();
		for (int i = 0; i < top.length; i++) {
			if (top[i].getText().equals(Crossweb.getProperty(key))) {
				return top[i];
			}
		}
		fail("no tree entry " + key);
		return null;
	}

	static Control open(TreeItem item, Class page) {
		return Gui.open(window, item, page);
	}

	@Test
	public void mainWindowHasMenuTreeStatusBarAndTrayIcon() throws Exception {
		assertTrue(window.getShell().isVisible());
		assertEquals(Brand.getName(), window.getShell().getText());
		String[] entries = { "menu.getStarted.text", "menu.getMedia.text", "menu.share.text", "menu.contacts.text",
			"menu.profile.text", "menu.publish.text", "menu.preferences.text", "menu.help.text" };
		for (int i = 0; i < entries.length; i++) {
			entry(entries[i]);
		}
		// The Share entry must have exactly three child items.
		assertEquals(3, window.menuPanel.share.getItemCount());
		assertNotNull(Gui.menuItem(window, "File", "New Group"));
		assertNotNull(Gui.menuItem(window, "Help", "About"));
		final List labels = Gui.all(window.statusBar, Label.class);
		// The status line is the first Label in the status bar and is filled some time after
		// start, so it is awaited rather than asserted at once.
		Gui.waitFor("the status line", () -> ((Label) labels.get(0)).getText().contains(" | " + Person.getCurrentPerson().getEmail() + " | Disk Usage: "));
		Tray tray = window.getShell().getDisplay().getSystemTray();
		boolean found = false;
		for (int i = 0; i < tray.getItemCount(); i++) {
			// Checks every tray item. One counts only if its tooltip is the brand name and it has
			// an image.
			found |= Brand.getName().equals(tray.getItem(i).getToolTipText()) && tray.getItem(i).getImage() != null;
		}
		assertTrue("tray icon", found);
	}

	@Test
	public void eachTreeEntryOpensItsPage() throws Exception {
		MenuPanel menu = window.menuPanel;
		open(menu.content, MediaPanel.class);
		open(menu.share, ChannelListPanel.class);
		open(menu.inbox, InboxContentPanel.class);
		Control create = open(menu.createGroup, CreateChannelPanel.class);
		// While the create-group page is shown the tree is disabled. Cancel enables it again and
		// returns to Get Started.
		assertFalse("the tree waits while a group is made", menu.menu.isEnabled());
		Gui.click(Gui.button(create, "Cancel"));
		assertTrue(menu.menu.isEnabled());
		assertTrue(window.getContentPanel() instanceof GetStartedContentPanel);
		open(menu.mediaBoxes, ChannelListPanel.class);
		open(menu.contacts, ContactsPanel.class);
		open(entry("menu.profile.text"), BrowserContentPanel.class);
		open(menu.publish, PublishContentPanel.class);
		// the chosen file gone when Publish is pressed: an error, and Done gives the form back
		final PublishContentPanel publish = (PublishContentPanel) window.getContentPanel();
		publish.target.select(publish.target.indexOf("Outhink"));
		// Combo.select fires no Selection event, so the panel only reacts to the new target
		// because of this explicit notify.
		publish.target.notifyListeners(SWT.Selection, new Event());
		File gone = Gui.file("gone.mp3", "x".getBytes());
		publish.filename.setText(gone.getPath());
		// The path is set while the file exists and then deleted, so Publish meets a missing file.
		gone.delete();
		Gui.click(publish.publish);
		// Done appears only when publishing ends, even in error.
		Gui.waitFor("the Done button", () -> publish.completeButton.isVisible());
		assertTrue(publish.results.getText(), publish.results.getText().startsWith("Error: "));
		Gui.click(publish.completeButton);
		assertTrue(publish.target.isEnabled());
		// The first TabFolder on the Preferences page; its tabs must be Network, then System.
		TabFolder tabs = (TabFolder) Gui.all(open(entry("menu.preferences.text"), PreferencesPanel.class), TabFolder.class).get(0);
		assertEquals("Network", tabs.getItem(0).getText());
		assertEquals("System", tabs.getItem(1).getText());
		open(entry("menu.help.text"), BrowserContentPanel.class);
		Gui.choose(Gui.menuItem(window, "Help", "Help Contents"));
		assertTrue(window.getContentPanel() instanceof BrowserContentPanel);
		open(menu.getStarted, GetStartedContentPanel.class);
	}

	@Test
	public void inboxListsAFileAnotherPersonAddsAndRaisesTheTrayNotice() throws Exception {
		ServletClient.start();
		try {
			final Channel group = Channel.createNew("Shared", "", false, 0, false);
			// Invites the other member, whose upload below goes through the group's URL with that
			// member's ID as requestor.
			group.sendInvite(ServletClient.member()); // the other person is invited to the group
			Control inbox = open(window.menuPanel.inbox, InboxContentPanel.class);
			final Table table = (Table) Gui.all(inbox, Table.class).get(0);
			final File file = Gui.file("from-bob.txt", "hello".getBytes());
			// sent through the group's web page by the other person's browser, while this thread runs the window
			new Thread(() -> {
				try {
					ServletClient.upload(Channel.getURL(group) + "&requestor=" + ServletClient.member().getID(), "referrer", Channel.getURL(group), file);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}).start();
			// Column 1 of the Inbox table holds the file name.
			Gui.waitFor("the file in the Inbox", () -> Gui.row(table, 1, "from-bob.txt") >= 0);
			Gui.waitFor("the tray notice", () -> {
				Shell[] popups = window.getShell().getShells();
				for (int i = 0; i < popups.length; i++) {
					List links = Gui.all(popups[i], Link.class);
					// The notice is a visible child shell of the main window whose first Link has
					// exactly this markup, counting one new file.
					if (popups[i].isVisible() && !links.isEmpty() && ((Link) links.get(0)).getText().equals("<a href=\"inbox\">1 - New Files.</a>")) {
						return true;
					}
				}
				return false;
			});
			// removed from its group, the file leaves the Inbox's list too
			Resource sent = group.getChildResources(ChannelFile.class)[0];
			sent.remove();
			Gui.waitFor("the row gone", () -> Gui.row(table, 1, "from-bob.txt") < 0);
			// Checks the panel's resource list as well as the table rows.
			assertFalse(((InboxContentPanel) window.getContentPanel()).groupView.icp.resourceList.contains(sent));
		} finally {
			WebServer.stop();
		}
	}

	@Test
	public void getStartedButtonsOpenTheirPages() throws Exception {
		String[] buttons = { "getStarted.getMedia.button.text", "getStarted.shareMedia.button.text", "getStarted.publishMedia.button.text" };
		Class[] pages = { MediaPanel.class, ChannelListPanel.class, PublishContentPanel.class };
		for (int i = 0; i < buttons.length; i++) {
			// Get Started is reopened each round because each button moves the content panel to
			// another page.
			Control page = open(window.menuPanel.getStarted, GetStartedContentPanel.class);
			Gui.click(Gui.button(page, Crossweb.getProperty(buttons[i])));
			assertTrue(pages[i].isInstance(window.getContentPanel()));
		}
	}

	@Test
	public void preferencesAreKeptAfterARestart() throws Exception {
		Control page = open(entry("menu.preferences.text"), PreferencesPanel.class);
		// The downloads field is the third Text on the page. Gui.type fires FocusOut, which is
		// what makes the field save.
		Text downloads = (Text) Gui.all(page, Text.class).get(2);
		Gui.type(downloads, "3");
		Button unzip = Gui.button(page, Crossweb.getProperty("preferences.system.extract.text"));
		boolean before = unzip.getSelection();
		// Gui.click flips the check box before notifying, so the saved value must be the opposite
		// of before.
		Gui.click(unzip);
		// the settings file a new start reads
		Field field = TDProperties.class.getDeclaredField("userFile");
		field.setAccessible(true);
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream((File) field.get(TDProperties.getInstance()));
		saved.load(in);
		in.close();
		assertEquals("3", saved.getProperty("spin.download.slots"));
		assertEquals(String.valueOf(!before), saved.getProperty("UNZIP_DIALOG"));
		Gui.waitFor("the limit in the status line", () -> ((Label) Gui.all(window.statusBar, Label.class).get(0)).getText().contains("Downloads (0/3)"));
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		// Registered before the menu is chosen because the About dialog is modal and choose
		// returns only after the timer's OK click closes it.
		List seen = Gui.answer("OK");
		Gui.choose(Gui.menuItem(window, "Help", "About"));
		// Exactly one new window was seen. Its entry is the title plus all label texts, which must
		// include the brand name and version.
		assertEquals(1, seen.size());
		assertTrue((String) seen.get(0), ((String) seen.get(0)).contains(Brand.getName() + " " + TDProperties.getInstance().getProperty("version.spin")));
	}
}
