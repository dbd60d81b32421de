/*
 * Checks that the program survives a restart and that Exit ends it. The restart test starts the
 * GUI and creates a group with two files. It copies the store and archive folders and the user
 * properties into a temporary user.data, giving every port key a fresh port and adding saved login
 * settings, then runs CoreAPI in a child JVM and reads its output. The exit test installs a
 * SecurityManager that records and refuses System.exit, chooses File > Exit and pumps events until
 * an exit code is seen.
 */
package services.crossweb;

import static org.junit.Assert.*;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Test;

import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import unnamed.ServletClient;

/**
 * Quitting and starting again, and Exit from the File menu.
 */
public class StartAndExitTest {
	@AfterClass
	public static void stop() throws Exception {
		Gui.stop();
	}

	/**
	 * Copies only the top-level entries of from into to, creating to first. Files.copy copies a
	 * folder as an empty one, and a name that already exists in to throws. A missing from makes
	 * listFiles return null, which the loop guard treats as empty.
	 */
	static void copy(File from, File to) throws Exception {
		to.mkdirs();
		File[] files = from.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath());
		}
	}

	/**
	 * The start command, run again on this user's data (a copy, with ports of its own): the saved
	 * password logs in without the window, the group is in the menu tree and its files are served.
	 */
	@Test
	public void startingAgainKeepsTheGroupAndItsFiles() throws Exception {
		Gui.start();
		String name = "Kept " + System.nanoTime();
		Channel group = Channel.createNew(name, "", false, 0, false);
		// Two files with known contents, so the restarted program's file page can be checked for
		// both names and the second one's bytes.
		ChannelFile.createNew(group, Person.getCurrentPerson(), Gui.file("first.txt", "first bytes".getBytes()));
		ChannelFile.createNew(group, Person.getCurrentPerson(), Gui.file("second.txt", "second bytes".getBytes()));
		Session.getInstance().getLocalPeerID();

		File data = Files.createTempDirectory("restart").toFile();
		copy(new File(System.getProperty("user.data"), "store"), new File(data, "store"));
		copy(new File(System.getProperty("user.data"), "archive"), new File(data, "archive"));
		Properties settings = TDProperties.getInstance().getProperties();
		List sockets = new ArrayList();
		for (Iterator i = settings.stringPropertyNames().iterator(); i.hasNext();) {
			String key = (String) i.next();
			// A key counts as a port when one of its dot-separated parts is exactly "port". So
			// site.port and spin.port.internal match, while support.url does not.
			if (Arrays.asList(key.split("\\.")).contains("port")) {
				// All new sockets stay open until every key has a port, so two keys cannot get the
				// same number. They are closed next, so the child can bind them.
				ServerSocket socket = new ServerSocket(0);
				settings.setProperty(key, String.valueOf(socket.getLocalPort()));
				sockets.add(socket);
			}
		}
		for (int i = 0; i < sockets.size(); i++) {
			((ServerSocket) sockets.get(i)).close();
		}
		// Saved login settings let the child sign in without showing the login window.
		settings.setProperty("login.email", "alice@localhost");
		settings.setProperty("login.password", "alice-pw");
		OutputStream out = new FileOutputStream(new File(data, "user.properties"));
		settings.store(out, null);
		out.close();

		// A child JVM with the same java binary and class path, and user.data pointed at the copy.
		// Error output is merged into standard output so one reader sees everything.
		Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), "-Duser.data=" + data, "com.outhink.spin.api.coreapi.CoreAPI").redirectErrorStream(true).start();
		final StringBuffer output = new StringBuffer();
		final InputStream in = program.getInputStream();
		// Drains the child's output on its own thread, so the child does not block on a full pipe.
		// StringBuffer is synchronized, so the test thread can search it while this thread
		// appends.
		new Thread() {
			public void run() {
				try {
					for (int c; (c = in.read()) >= 0;) {
						output.append((char) c);
					}
				} catch (Exception e) {
				}
			}
		}.start();
		try {
			// Polls every 100 ms for up to 60 s. It stops early once the window-open line appears,
			// the child's main thread throws, or the child exits.
			long end = System.currentTimeMillis() + 60000;
			while (output.indexOf("Main window open") < 0 && output.indexOf("Exception in thread \"main\"") < 0 && program.isAlive()
				&& System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue(output.toString(), output.indexOf("Main window open") >= 0);
			// A sign-in line with no regular-login line shows the saved password was used.
			assertTrue(output.indexOf("signed in alice@localhost") >= 0 && output.indexOf("SpinLogin: Regular Login") < 0);
			assertTrue(output.indexOf("Adding Channel: " + name) >= 0);
			String page = ServletClient.get("http://localhost:" + settings.getProperty("spin.port.internal") + "/servlet/wc?PID="
				+ settings.getProperty("spin.peer.id") + "&space=" + group.getID());
			assertTrue(page, page.contains("first.txt") && page.contains("second.txt"));
			// Extracts the query part of the link to the second file from the page's HTML;
			// fetching it must return that file's bytes.
			String link = ServletClient.find("href =\"(\\?[^\"]*)\"> second.txt", page);
			assertEquals("second bytes", ServletClient.get("http://localhost:" + settings.getProperty("spin.port.internal") + "/servlet/wc" + link));
		} finally {
			// Kills the child and waits for it in finally, so a failed assertion still frees its
			// ports.
			program.destroyForcibly().waitFor();
		}
	}

	/**
	 * Exit ends the program through Session.shutdownSpin, which calls System.exit: a security manager
	 * turns that call into an exception here, so the test JVM goes on.
	 */
	@Test
	public void exitFromTheFileMenuShutsDownAndEndsTheProgram() throws Exception {
		MainWindow window = Gui.start();
		// -1 means no exit was seen; checkExit stores the code it refuses.
		final int[] status = { -1 };
		try {
			// All permissions are granted; only checkExit refuses, storing the code before
			// throwing.
			System.setSecurityManager(new SecurityManager() {
				public void checkPermission(Permission perm) {
				}

				public void checkPermission(Permission perm, Object context) {
				}

				public void checkExit(int code) {
					status[0] = code;
					throw new SecurityException("exit " + code);
				}
			});
		} catch (UnsupportedOperationException e) {
			// JVMs that refuse setSecurityManager throw UnsupportedOperationException; the test is
			// then skipped instead of failing.
			Assume.assumeNoException("this JVM takes no security manager", e);
		}
		try {
			Gui.choose(Gui.menuItem(window, "File", "Exit"));
			assertNull("the main window is closed", window.getShell());
			long end = System.currentTimeMillis() + 10000;
			// Pumps events for up to 10 s until the refused exit has stored a code.
			while (status[0] < 0 && System.currentTimeMillis() < end) {
				try {
					Gui.pump(50);
				} catch (RuntimeException e) {
					// the refused System.exit, thrown out of the event loop
				}
			}
		} finally {
			// Removed in finally, so later code in this JVM can exit normally.
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		// Exit must have used code 0 and removed every tray item.
		assertEquals(0, Gui.display.getSystemTray().getItemCount());
	}
}
