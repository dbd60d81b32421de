/*
 * Publishes files through each publisher PublisherFactory gives, against StandInSite, and checks
 * what the site stores and the links that come back. publish() calls the publisher on the test
 * thread while a second thread plays the user. That thread waits for wizard state and presses
 * buttons through ui(), which runs each step on the display thread with syncExec. startSite logs
 * in if needed, sets fresh ports before StandInSite.start and resets the addresses the publisher
 * classes keep in static fields.
 */
package services.crossweb.publisher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.SecurityDialogHelper;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import services.crossweb.Crossweb;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import site.StandInSite;

/**
 * Publishing to each target with the publisher that PublisherFactory gives, against the stand-in site
 * (started here on free ports): what the site keeps, and the addresses that come back to the program.
 * The wizards are worked from another thread, as a user clicking, while the display runs them.
 */
public class PublishTargetsTest {
	/**
	 * Folder where the site keeps what is published: archive items, the per-user links files and
	 * the upload request folders.
	 */
	static File site;
	static String address;
	Shell shell;

	/**
	 * Like Runnable, but may throw, so wizard steps can use assertions and the checked exceptions
	 * of ui().
	 */
	interface Steps {
		void run() throws Exception;
	}

	@BeforeClass
	public static void startSite() throws Exception {
		// Logs in only if no person is current yet, since an earlier test class in this JVM may
		// already have done so.
		if (Person.getCurrentPerson() == null) {
			new SecurityDialogHelper().loginHostedAccount("alice@localhost", "alice-pw", false);
		}
		TDProperties.getInstance().updateUserProperty("site.port", freePort());
		TDProperties.getInstance().updateUserProperty("site.ftp.port", freePort());
		TDProperties.getInstance().updateUserProperty("smtp.port", freePort());
		StandInSite.start();
		site = new File(System.getProperty("user.data"), "site" + File.separator + "publish");
		address = "http://localhost:" + TDProperties.getInstance().getProperty("site.port");
		// The publishers keep these addresses from their first use, maybe before the port was set here.
		OuthinkPublisher.destinationLocation = Crossweb.getProperty("publish.files.myx.url");
		MYXPublisher.location = null;
	}

	@AfterClass
	public static void stopSite() throws Exception {
		StandInSite.stop();
	}

	@Before
	public void openShell() {
		shell = new Shell(Display.getDefault());
	}

	@After
	public void closeShell() {
		shell.dispose();
	}

	/**
	 * getLocalPort still returns the bound port after close, so the number is read after the
	 * socket is released.
	 */
	static String freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return String.valueOf(socket.getLocalPort());
	}

	static File file(String name, int size) throws Exception {
		// Random bytes, so a byte-for-byte comparison shows the whole file arrived unchanged.
		byte[] content = new byte[size];
		new Random().nextBytes(content);
		File file = new File(Files.createTempDirectory("clip").toFile(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	static ChannelFile groupFile(String name, int size) throws Exception {
		Channel channel = Channel.createNew("Sea", "", false, 1, false);
		return ChannelFile.createNew(channel, Person.getCurrentPerson(), file(name, size));
	}

	static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	static String links() throws Exception {
		return new String(bytes(new File(site, "links" + File.separator + "alice.txt")), "UTF-8");
	}

	BasePublisher publisher(String target) {
		return PublisherFactory.getInstance().getPublisher(shell, target);
	}

	/** Runs the task on the display thread. */
	static <T> T ui(final Callable<T> task) throws Exception {
		final Object[] result = new Object[2];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				result[1] = e;
			}
		});
		if (result[1] != null) throw (Exception) result[1];
		return (T) result[0];
	}

	/**
	 * Checks the condition on the display thread every 20 ms from the calling thread. The
	 * assertion fails once 30 s have passed.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!ui(condition)) {
			assertTrue("waited 30 s", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Finds the wizard by the shell whose data is a PublishWizardDialog; returns null while none
	 * is open.
	 */
	static PublishWizardDialog dialog() {
		Shell[] shells = Display.getDefault().getShells();
		for (int i = 0; i < shells.length; i++) {
			if (shells[i].getData() instanceof PublishWizardDialog) return (PublishWizardDialog) shells[i].getData();
		}
		return null;
	}

	/**
	 * Depth-first search for a Button whose data equals the id, which is how the dialog buttons
	 * are tagged with their ids. A subtree that holds the match is searched twice, once to test
	 * and once to return.
	 */
	static Button button(Composite parent, int id) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Button && Integer.valueOf(id).equals(children[i].getData())) return (Button) children[i];
			if (children[i] instanceof Composite && button((Composite) children[i], id) != null) return button((Composite) children[i], id);
		}
		return null;
	}

	/**
	 * Waits until the button is enabled, since the wizard may still be working, then fires its
	 * selection listeners on the display thread.
	 */
	static void press(final int id) throws Exception {
		waitFor(() -> button(dialog().getShell(), id).isEnabled());
		ui(() -> {
			button(dialog().getShell(), id).notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	static Shell question() {
		Shell[] shells = Display.getDefault().getShells();
		for (int i = 0; i < shells.length; i++) {
			if (shells[i].getData() instanceof MessageDialog) return shells[i];
		}
		return null;
	}

	static String page() throws Exception {
		return ui(() -> dialog().getCurrentPage().getName());
	}

	static Text field(String name) {
		// Casts the current page to CommonInfoPage, so it works only while the common page is
		// showing.
		return (Text) ((FormData) ((CommonInfoPage) dialog().getCurrentPage()).fields.get(name)).getControl();
	}

	/** Publishes with the publisher while a second thread works the wizard by its buttons. */
	static void publish(BasePublisher publisher, Object file, final Steps steps) throws Throwable {
		final Throwable[] failure = new Throwable[1];
		// On failure the thread stores the throwable and closes the dialog, so the publish call
		// below can return and join can end.
		Thread user = new Thread(() -> {
			try {
				steps.run();
			} catch (Throwable t) {
				failure[0] = t;
				try {
					ui(() -> dialog().close());
				} catch (Exception e) {
				}
			}
		});
		user.start();
		if (file instanceof ChannelFile) {
			publisher.publishChannelFile((ChannelFile) file);
		} else {
			publisher.publishSystemFile(((File) file).getPath());
		}
		user.join();
		// Rethrows the user thread's failure on the test thread, so JUnit reports the real cause.
		if (failure[0] != null) throw failure[0];
	}

	/**
	 * From the first page to the transfer page: the login, the licence, and the common information,
	 * where Next stays off until both required fields are filled. Returns the identifier.
	 */
	static String walk(final String user, final String password, final String title, final String creator) throws Exception {
		waitFor(() -> dialog() != null);
		// The about page is skipped when it comes first.
		if (page().equals("about")) press(IDialogConstants.NEXT_ID);
		ui(() -> {
			((LoginPage) dialog().getCurrentPage()).username.setText(user);
			((LoginPage) dialog().getCurrentPage()).password.setText(password);
			return null;
		});
		// The first Next leaves the login page and the second leaves the licence, which reaches
		// the common page.
		press(IDialogConstants.NEXT_ID);
		press(IDialogConstants.NEXT_ID);
		assertEquals("common", page());
		ui(() -> {
			field("title").setText(title);
			return null;
		});
		// With only the title filled, Next must still be off.
		assertFalse(ui(() -> button(dialog().getShell(), IDialogConstants.NEXT_ID).isEnabled()));
		ui(() -> {
			field("creator").setText(creator);
			return null;
		});
		while (!page().equals("transfer")) press(IDialogConstants.NEXT_ID);
		// Reads the contribution's identifier, which names the archive folder the site stores for
		// this item.
		return ui(() -> ((PublishWizard) dialog().getCurrentPage().getWizard()).getContribution().getContributionIdentifier().toString());
	}

	/** After the check-in: the results page, then Finish. */
	static void finish() throws Exception {
		press(IDialogConstants.NEXT_ID);
		assertEquals("results", page());
		press(IDialogConstants.FINISH_ID);
	}

	@Test
	public void ourmediaUploadsByFtpChecksInAndPostsTheLinks() throws Throwable {
		final File clip = file("sunset.mp4", 70000);
		final String[] id = new String[1];
		// A folder in place of the links file fails the first post of the link; the user answers Yes, try again.
		final File links = new File(site, "links" + File.separator + "alice.txt");
		// Keeps the links file's current content, or nothing if it does not exist, so it can be
		// restored.
		final byte[] kept = links.exists() ? bytes(links) : new byte[0];
		links.delete();
		// A folder stands where the links file was, so the first post of the link fails and a
		// question dialog opens. The steps restore the file before answering.
		links.mkdirs();
		publish(publisher("Ourmedia"), clip, () -> {
			id[0] = walk("alice", "alice-pw", "Sunset", "Ann Lee");
			waitFor(() -> question() != null);
			links.delete();
			Files.write(links.toPath(), kept);
			ui(() -> {
				// Button 0 of the question dialog is its first button, the answer to try again.
				button(question(), 0).notifyListeners(SWT.Selection, new Event());
				return null;
			});
			finish();
		});
		File item = new File(site, "files" + File.separator + "archive" + File.separator + id[0]);
		assertArrayEquals(bytes(clip), bytes(new File(item, "sunset.mp4")));
		assertTrue(new String(bytes(new File(item, id[0] + "_meta.xml")), "UTF-8").contains("<title>Sunset</title>"));
		// The links file gets a tab-separated line with the source, the title and the item's
		// details page.
		assertTrue(links(), links().contains("source=ourmedia\ttitle=Sunset\tlinkURL=http://www.ourmedia.org/ia/details/" + id[0]));
	}

	@Test
	public void blipPublishesAGroupFileAndKeepsItsPageOnTheFile() throws Throwable {
		ChannelFile wave = groupFile("wave.mp4", 30000);
		final String[] id = new String[1];
		publish(publisher("Blip"), wave, () -> {
			id[0] = walk("bob", "bob-pw", "Wave", "Bob Baker");
			finish();
		});
		// The publisher keeps the item's page address in the group file's metadata; it must point
		// at the archive folder for the identifier.
		String page = wave.getMetaData().getString("publish.blip.path");
		assertEquals(address + "/publish/files/archive/" + id[0] + "/", page);
		assertTrue(new String(new URL(page).openStream().readAllBytes(), "UTF-8").contains("wave.mp4"));
		assertTrue(links(), links().contains("source=blip\ttitle=Wave\tlinkURL=" + page));
	}

	@Test
	public void aWrongLoginAtTheTransferGoesBackToTheLoginPage() throws Throwable {
		final String[] id = new String[1];
		publish(publisher("Ourmedia"), file("dawn.mp4", 1000), () -> {
			// The title is 120 characters long, and the identifier built from it must come out at
			// no more than 97 characters.
			id[0] = walk("alice", "not-her-password", "Dawn".repeat(30), "Ann Lee");
			assertTrue(id[0], id[0].length() <= 97);
			// After the refused login, Back leads to the login page, and the transfer page's
			// status shows the site's error.
			press(IDialogConstants.BACK_ID);
			assertEquals("login", page());
			assertTrue(ui(() -> ((TransferProgressPage) dialog().getCurrentPage().getWizard().getPage("transfer")).status.getText())
					.contains("ERROR: no such user"));
			press(IDialogConstants.CANCEL_ID);
		});
		// A cancelled publish leaves no archive folder for the identifier.
		assertFalse(new File(site, "files" + File.separator + "archive" + File.separator + id[0]).exists());
	}

	@Test
	public void myxInitiatesUploadsByFtpAndFinishes() throws Exception {
		File clip = file("clip.mov", 50000);
		BasePublisher publisher = publisher("MYX");
		publisher.publishSystemFile(clip.getPath());
		assertEquals("File upload Successfull.", publisher.getResultMessage());
		File[] requests = new File(site, "myx").listFiles();
		File request = null;
		// The request folder is the one holding the uploaded file; it must also hold a Finished
		// status and the request naming the user.
		for (int i = 0; i < requests.length; i++) {
			if (new File(requests[i], "clip.mov").exists()) request = requests[i];
		}
		assertArrayEquals(bytes(clip), bytes(new File(request, "clip.mov")));
		assertEquals("Finished", new String(bytes(new File(request, "status.txt")), "UTF-8"));
		assertTrue(new String(bytes(new File(request, "request.xml")), "UTF-8").contains("<UserName>alice@localhost</UserName>"));
	}

	@Test
	public void outhinkUploadsAGroupFileAndKeepsTheReturnedLinkOnIt() throws Exception {
		ChannelFile talk = groupFile("talk.mp3", 40000);
		BasePublisher publisher = publisher("Outhink");
		publisher.publishChannelFile(talk);
		// The returned link is kept in the group file's metadata and must serve the same bytes as
		// the file.
		String link = talk.getMetaData().getString("publish.myx.path");
		assertTrue(link, link.startsWith(address + "/publish/files/outhink/") && link.endsWith("/talk.mp3"));
		assertArrayEquals(talk.getInputStream().readAllBytes(), new URL(link).openStream().readAllBytes());
		assertTrue(publisher.getResultMessage().contains(link));
		assertTrue(links(), links().contains("source=MYX\ttitle=talk.mp3\tlinkURL=\tmediaURL=" + link));

		// Points the publisher at a missing page to get a 404. The address is restored before the
		// assertion, so a failure does not leave later uses pointed there.
		OuthinkPublisher.destinationLocation = address + "/nowhere";
		publisher = publisher("Outhink");
		publisher.publishSystemFile(file("lost.mp3", 100).getPath());
		OuthinkPublisher.destinationLocation = Crossweb.getProperty("publish.files.myx.url");
		assertEquals("Problems publishing the file: 404", publisher.getResultMessage());
	}
}
