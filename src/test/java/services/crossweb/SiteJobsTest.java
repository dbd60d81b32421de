/*
 * Runs the client's site-facing jobs against StandInSite on ports picked when the class starts:
 * media search, feed printing, drag-and-drop download, the ad, the community notice, browser
 * pages, problem reports and invitation mail. startSite must run before any test, because it
 * writes the chosen ports into the user properties before the site starts and builds the two
 * windows the tests share: a never-opened MainWindow whose tray messages are collected, and the
 * main window from Gui.open. Tests drive the UI by sending SWT events straight to widgets. They
 * then spin the event loop in waitFor until a condition holds or 20 seconds pass.
 */
package services.crossweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Account;
import com.outhink.spin.api.coreapi.Person;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import services.crossweb.actions.ReportAction;
import services.crossweb.util.CommunityNotification;
import services.crossweb.util.CrosswebImageRegistry;
import services.crossweb.util.Email;
import services.crossweb.util.draganddrop.ChannelMenuDropTargetListener;
import services.crossweb.util.draganddrop.MediaTransfer;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import site.StandInSite;
import unnamed.ServletClient;

/**
 * The jobs that need the outside servers, through the client's own code against the stand-in site
 * (and its SMTP server) on free ports.
 */
public class SiteJobsTest {
	static Display display;
	static String site;
	/**
	 * Filled by the overriding window below instead of the system tray;
	 * aCommunityNoticeShowsTheCounts reads its first entry, so it expects no earlier message in
	 * this JVM.
	 */
	static List trayMessages = new ArrayList();
	/**
	 * A MainWindow that is never opened, used as the owner of panels, actions and notices that
	 * need a window; its only UI is the bare Shell set as mainPanel in startSite.
	 */
	static MainWindow window;
	/** The main window as the start opens it, on the stand-in site. */
	static MainWindow main;

	@BeforeClass
	public static void startSite() throws Exception {
		// ServletClient is started first; the tests later read site pages through it, including
		// the mail in theInvitationMailReachesTheMailServerWithTheGroupsWebLink.
		ServletClient.start();
		display = Display.getDefault();
		// The site port is picked before support.url is built from it, so the stored URL and the
		// site's listening port agree.
		site = "http://localhost:" + freePort("site.port");
		TDProperties.getInstance().updateUserProperty("support.url", site + "/support");
		// These two ports are only recorded in the user properties here, ahead of
		// StandInSite.start on the next lines.
		freePort("smtp.port");
		freePort("site.ftp.port");
		StandInSite.start();
		CrosswebImageRegistry.init(display);
		// Overrides addTrayNotificationMessage so notices land in trayMessages and can be read
		// back by the test.
		window = new MainWindow() {
			public void addTrayNotificationMessage(String message) {
				trayMessages.add(message);
			}
		};
		// Gives the unopened window a Shell on the shared display as its mainPanel.
		window.mainPanel = new Shell(display);
		main = Gui.open();
		// the browser panels read the site's address when their classes load, maybe before the port was set here
		BrowserContentPanel.baseURL = SpaceBrowserContentPanel.baseURL = Crossweb.getProperty("browser.base.url");
	}

	@AfterClass
	public static void stopSite() throws Exception {
		// The GUI is stopped before the site, in the reverse order of startSite.
		Gui.stop();
		StandInSite.stop();
		// the browser's helper processes keep the mail server's socket: the next start takes another port
		freePort("smtp.port");
	}

	/**
	 * Binds to port 0 so the operating system picks an unused port, keeps its number, closes the
	 * socket and stores the number under the key. Returns the number as a string, which startSite
	 * uses to build the site's address.
	 */
	static String freePort(String key) throws Exception {
		ServerSocket socket = new ServerSocket(0);
		String port = String.valueOf(socket.getLocalPort());
		socket.close();
		TDProperties.getInstance().updateUserProperty(key, port);
		return port;
	}

	/**
	 * Pumps SWT events on the calling thread, so it must be the display thread; work the jobs post
	 * to the display can then finish. When nothing is waiting it yields instead of sleeping. After
	 * 20000 ms it stops, and the last assertTrue fails the test if the condition still does not
	 * hold.
	 */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.yield();
			}
		}
		assertTrue(done.getAsBoolean());
	}

	/** When it shows, fills the dialog's text (unless null) and presses its button of that label. */
	static void answerLater(final String button, final String text) {
		// The dialog opens only after the caller goes on, so this timer looks for it every 200 ms
		// on the display thread and re-arms itself until a matching button exists. Each call
		// answers one dialog, because the chain ends at the return.
		display.timerExec(200, new Runnable() {
			public void run() {
				Shell[] shells = display.getShells();
				// Scans the shells from the last one listed backwards, so a dialog listed later is
				// answered before one listed earlier.
				for (int i = shells.length - 1; i >= 0; i--) {
					Button b = (Button) find(shells[i], Button.class, button);
					if (b != null) {
						if (text != null) {
							((Text) find(shells[i], Text.class, null)).setText(text);
						}
						// Fires the button's selection listeners directly, as a click would,
						// without any mouse event.
						b.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				display.timerExec(200, this);
			}
		});
	}

	/**
	 * Depth-first, pre-order search that returns the first control of the type. With a label it
	 * casts the control to Button, so a label works only when type is Button or a subclass.
	 * Mnemonic marks are removed before comparing, so the label "Send" matches the text "&Send".
	 */
	static Control find(Control control, Class type, String label) {
		if (type.isInstance(control) && (label == null || ((Button) control).getText().replace("&", "").equals(label))) {
			return control;
		}
		Control[] children = control instanceof Composite ? ((Composite) control).getChildren() : new Control[0];
		for (int i = 0; i < children.length; i++) {
			Control found = find(children[i], type, label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The Get Media panel after a search of that source (1: Ourmedia, 2: this program's, 3: other sources) and type. */
	static MediaPanel search(int source, int type, String query) {
		// Each search gets its own Shell and a new MediaPanel, so later searches do not change a
		// panel an earlier call returned.
		Shell shell = new Shell(display);
		shell.setLayout(new StackLayout());
		final MediaPanel panel = new MediaPanel(window);
		panel.createContent(shell);
		panel.display(null);
		panel.source.select(source);
		panel.type.select(type);
		panel.searchField.setText(query);
		// Starts the search as a button press would. waitFor then pumps events until the status
		// line begins with "Found", and fails after 20 seconds if the search ends any other way.
		panel.searchButton.notifyListeners(SWT.Selection, new Event());
		waitFor(() -> panel.status.getText().startsWith("Found"));
		return panel;
	}

	static String session(String id) {
		// Builds "<id>_session=" followed by the Base64 of "<personID>:<password>" taken from the
		// current person and account. For example, with person ID p and password pw, the text
		// encoded is "p:pw".
		return id + "_session=" + new String(Base64.encode((Person.getCurrentPerson().getID() + ":" + Account.getInstance().getPassword()).getBytes()));
	}

	@Test
	public void getMediaFindsSortsAndOpensItems() throws Exception {
		// Source 2 with type 0; the site is expected to return exactly two results for this term.
		MediaPanel panel = search(2, 0, "sea");
		assertEquals(2, panel.table.getItemCount());
		// Two clicks on the name header; after the second click the rows are expected in ascending
		// name order.
		panel.table.getColumn(MediaPanel.NAME).notifyListeners(SWT.Selection, new Event());
		panel.table.getColumn(MediaPanel.NAME).notifyListeners(SWT.Selection, new Event());
		assertEquals("Harbour at dusk", panel.table.getItem(0).getText(MediaPanel.NAME));
		assertEquals("Waves on the shore", panel.table.getItem(1).getText(MediaPanel.NAME));

		// A double-click is sent as DefaultSelection with the row as the event item; the status
		// line must still show the count afterwards.
		Event doubleClick = new Event();
		doubleClick.item = panel.table.getItem(1);
		panel.table.notifyListeners(SWT.DefaultSelection, doubleClick);
		assertEquals("Found: 2 Results.", panel.status.getText());

		panel = search(3, 0, "sound birds");
		assertEquals(1, panel.table.getItemCount());
		assertEquals("Public Domain", panel.table.getItem(0).getText(MediaPanel.LICENSE));
		assertEquals("Field Recordings", panel.table.getItem(0).getText(MediaPanel.SOURCE));

		panel = search(1, 1, "sea");
		assertEquals(1, panel.table.getItemCount());
		assertEquals("Sea shanty", panel.table.getItem(0).getText(MediaPanel.NAME));
		assertEquals("Ourmedia", panel.table.getItem(0).getText(MediaPanel.SOURCE));

		// an item without a date: an empty date, sorted after the dated one (descending)
		panel = search(3, 0, "lake");
		panel.table.getColumn(MediaPanel.DATE).notifyListeners(SWT.Selection, new Event());
		assertEquals("Mountain lake", panel.table.getItem(0).getText(MediaPanel.NAME));
		assertEquals("", panel.table.getItem(1).getText(MediaPanel.DATE));

		// the progress window closed during a search of all sources
		final MediaPanel all = panel;
		// The shells open before the search are recorded, so only the windows this search opens
		// are closed.
		List before = Arrays.asList(display.getShells());
		// Index 0 searches all sources, which opens a progress window.
		all.source.select(0);
		all.searchButton.notifyListeners(SWT.Selection, new Event());
		Shell[] shells = display.getShells();
		for (int i = 0; i < shells.length; i++) {
			// Closing the new shell is expected to cancel the search, and the waitFor below checks
			// this through the status text.
			if (!before.contains(shells[i])) shells[i].close();
		}
		waitFor(() -> all.status.getText().equals("Search Cancelled."));
	}

	@Test
	public void testRomePrintsEveryEntryOfAFeed() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped while TestRome.main runs and restored in finally, so a failure
		// inside main still leaves console output working for the later tests.
		System.setOut(new PrintStream(printed));
		try {
			TestRome.main(new String[] { site + "/media/search?q=site:ourmedia.org" });
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// Output must begin with the first entry's title and contain the audio item's URL; the
		// next assertion requires no ERROR anywhere in it.
		assertTrue(text, text.startsWith("Title: Notes from the coast") && text.indexOf("URL: " + site + "/media/birds.wav") > 0);
		assertEquals(text, -1, text.indexOf("ERROR"));
	}

	@Test
	public void mediaDroppedOnAGroupIsDownloadedIntoIt() throws Exception {
		final Channel channel = Channel.createNew("Sounds", "Field recordings", false, 0, false);
		Tree tree = new Tree(new Shell(display), SWT.NONE);
		TreeItem item = new TreeItem(tree, SWT.NONE);
		item.setData(channel);
		// DNDEvent is not public, so it is built through its declared no-argument constructor made
		// accessible. It is then passed to DropTargetEvent's public constructor that takes it,
		// found with getConstructor.
		Class eventClass = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		Constructor constructor = eventClass.getDeclaredConstructor();
		constructor.setAccessible(true);
		Event dnd = (Event) constructor.newInstance();
		dnd.widget = tree;
		DropTargetEvent drop = (DropTargetEvent) DropTargetEvent.class.getConstructor(eventClass).newInstance(dnd);
		drop.item = item;
		// The dropped data is the Media object kept as data on the first row of a search for
		// "traffic" in source 3.
		drop.data = new Media[] { (Media) search(3, 0, "traffic").table.getItem(0).getData() };
		// The current data type is the first type MediaTransfer supports, so the listener treats
		// the data as media.
		drop.currentDataType = MediaTransfer.getInstance().getSupportedTypes()[0];
		new ChannelMenuDropTargetListener(tree).drop(drop);

		// The download runs in the background; events are pumped until the group holds exactly one
		// child resource.
		waitFor(() -> channel.getChildResources().length == 1);
		ChannelFile file = (ChannelFile) channel.getChildResources()[0];
		assertEquals("City traffic", file.getDisplayName());
		// The description is made of the media text, " - Created By ", the creator, " @ " and the
		// media URL on this run's site.
		assertEquals("Cars and buses at a busy crossing. - Created By Dan Dale @ " + site + "/media/traffic.wav", file.getDescription());
		assertEquals("city,sound", file.getTags());
		assertEquals(1644, file.getFileSizeInBytes());
		// dropped on an empty area of the tree, where no group is under the pointer: refused
		drop.item = null;
		// detail is set to DROP_COPY first, so the assertion shows that the listener itself
		// changed it to DROP_NONE.
		drop.detail = DND.DROP_COPY;
		new ChannelMenuDropTargetListener(tree).drop(drop);
		assertEquals(DND.DROP_NONE, drop.detail);
	}

	@Test
	public void theAdShowsItsPictureAndLink() throws Exception {
		final MenuPanel menu = main.menuPanel;
		// Waits until the ad shows an image other than the registry's built-in one, meaning the
		// site's picture has been loaded; the picture must then measure 180 by 120.
		waitFor(() -> menu.ad.getImage() != CrosswebImageRegistry.get("macmini180x120d7"));
		assertEquals(180, menu.ad.getImage().getBounds().width);
		assertEquals(120, menu.ad.getImage().getBounds().height);
		assertTrue(menu.link, menu.link.startsWith(site + "/help/#"));
	}

	@Test
	public void aCommunityNoticeShowsTheCounts() throws Exception {
		// the poll reads its address once, when its class loads (an earlier main window in this JVM may have loaded it)
		java.lang.reflect.Field url = CommunityNotification.class.getDeclaredField("destinationLocation");
		url.setAccessible(true);
		// Writes the private static field by reflection with this run's property value, so the
		// poll reaches this run's port.
		url.set(null, Crossweb.getProperty("community.notify.url"));
		new CommunityNotification(window).start();
		// The notice comes in the background; events are pumped until the overriding window has
		// recorded a message.
		waitFor(() -> !trayMessages.isEmpty());
		String message = (String) trayMessages.get(0);
		// The message is a link to the profile URL with the session parameter appended, followed
		// by the counts, each ending in CRLF.
		assertTrue(message, message.startsWith("<a href=\"" + Crossweb.getProperty("preferences.profile.url") + session("alice") + "\">"));
		assertTrue(message, message.indexOf("2 Comments\r\n1 Messages\r\n1 Invites\r\n") > 0);
	}

	/** Waits until the browser shows a page that holds the text. */
	static void shows(final Browser browser, final String text) {
		// Reads the browser's HTML again at each check, so the page can load while waitFor pumps
		// events.
		waitFor(() -> browser.getText().indexOf(text) > 0);
	}

	@Test
	public void profileHelpDiscussAndWikiPagesShow() throws Exception {
		// Opens the profile content through its menu entry and waits for a message shown on the
		// profile page.
		Gui.open(main, MainWindowJobsTest.entry("menu.profile.text"), BrowserContentPanel.class);
		shows(((BrowserContentPanel) main.getContentPanel()).browser, "message from Bob Baker: Are you coming on Saturday?");
		Gui.choose(Gui.menuItem(main, "Help", "Help Contents"));
		shows(((BrowserContentPanel) main.getContentPanel()).browser, "<h1>Help Contents</h1>");

		final Channel channel = Channel.createNew("Holiday", "Pictures", false, 0, false);
		// The group's menu entry is added in the background; the click below needs its tree item
		// to exist.
		waitFor(() -> main.menuPanel.menuAvailable(channel));
		Gui.click((TreeItem) main.menuPanel.spaces.get(channel));
		SpaceContentPanel page = (SpaceContentPanel) main.getContentPanel();
		TabItem[] tabs = { page.discussFolder, page.wikiFolder };
		Browser[] browsers = { page.discussPanel.browser, page.wikiPanel.browser };
		String[] texts = { "Discussion of the group Holiday", "Wiki of the group Holiday" };
		// For each tab, selects it and sends Selection with the tab as item, as a user's click
		// would, then waits for the text that tab's browser must show.
		for (int i = 0; i < tabs.length; i++) {
			Event click = new Event();
			click.item = tabs[i];
			page.tabs.setSelection(tabs[i]);
			page.tabs.notifyListeners(SWT.Selection, click);
			shows(browsers[i], texts[i]);
		}
		// a message from the discussion form reaches the site's discussion post address
		DiscussionContentPanel discussion = new DiscussionContentPanel(new Shell(display), main);
		discussion.display(channel, Crossweb.getProperty("channel.discussion.url") + session(channel.getID()));
		discussion.subjectText.setText("Saturday");
		discussion.messageText.setText("Who brings the camera?");
		Gui.click(Gui.button(discussion.form, "Submit"));
		// After Submit the message box must be cleared, and the posted subject and text must come
		// back in the page.
		assertEquals("", discussion.messageText.getText());
		shows(discussion.browser, "<h2>Saturday</h2><p>Who brings the camera?</p>");
	}

	@Test
	public void reportProblemStoresTheTextAndTheLogAtTheSite() throws Exception {
		// Reports are stored as files under user.data/site/reports; the names already there are
		// kept so that only the new file is read.
		final File reports = new File(System.getProperty("user.data"), "site" + File.separator + "reports");
		reports.mkdirs();
		final List before = Arrays.asList(reports.list());
		// Queued before the action runs, so the timer can fill the dialog's text and press Send
		// once the dialog appears.
		answerLater("Send", "The search finds no video.");
		new ReportAction(window).run();
		final File[] added = new File[1];
		// Waits for a new, non-empty file. The lambda stores it in added[0], because a local
		// variable used in a lambda must be effectively final.
		waitFor(() -> {
			File[] files = reports.listFiles((dir, name) -> !before.contains(name));
			return files.length > 0 && (added[0] = files[0]).length() > 0;
		});
		String report = new String(Files.readAllBytes(added[0].toPath()), "UTF-8");
		// The report starts with the user's text, a blank line and the operating-system line, and
		// later holds the log section.
		assertTrue(report, report.startsWith("The search finds no video.\r\n\r\nOperating System: "));
		assertTrue(report, report.indexOf("----- log -----") > 0);
	}

	@Test
	public void theInvitationMailReachesTheMailServerWithTheGroupsWebLink() throws Exception {
		Channel channel = Channel.createNew("Party", "Photos", false, 0, false);
		Person dave = Person.getPerson("dave"); // known, without an account
		// Two answers are queued: Yes for the first dialog, then OK with the personal message for
		// the dialog with the text field. Both timers keep polling until their own button shows.
		answerLater("Yes", null);
		answerLater("OK", "Come and see the photos.");
		Email.sendThinClientEmails(new Shell(display), new Person[] { dave }, channel);
		// The mail is read back from the site's /mail page after sendThinClientEmails returns.
		String mail = ServletClient.get(site + "/mail");
		assertTrue(mail, mail.indexOf("To: dave@localhost") > 0 && mail.indexOf("Subject: Party") > 0);
		assertTrue(mail, mail.indexOf("Come and see the photos.") > 0);
		// The group's URL appears HTML-escaped in the mail, with the recipient parameter appended,
		// so each & is compared as &amp;.
		assertTrue(mail, mail.indexOf(Channel.getURL(channel).replace("&", "&amp;") + "&amp;recipient=dave") > 0);
	}
}
