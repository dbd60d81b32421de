package services.crossweb;

import static org.junit.Assert.*;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.SecurityDialogHelper;
import com.outhink.util.swt.DisplayUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Starts the desktop client in the test JVM as the start (CoreAPI.main) does, on the test thread as
 * the display thread, and drives its widgets the way a user's clicks and keys reach them.
 */
public class Gui {
	/**
	 * Shared by every test in the JVM; set by display() and read by window(), pump() and the
	 * dialog helpers.
	 */
	static Display display;
	static Crossweb crossweb;

	/** The start's display, on this thread, with its hidden root shell. */
	public static Display display() throws Exception {
		display = DisplayUtils.checkoutGlobalDisplay();
		// The root shell is created only when the display has none, so repeated calls never add a
		// second one.
		if (display.getShells().length == 0) {
			new Shell(display);
		}
		return display;
	}

	/** The main window (see open) where no stand-in site runs. */
	public static MainWindow start() throws Exception {
		display();
		if (window() == null) {
			// the window's pages and pollers ask the stand-in site: none runs here, on a port of our own
			ServerSocket socket = new ServerSocket(0);
			TDProperties.getInstance().updateUserProperty("site.port", String.valueOf(socket.getLocalPort()));
			socket.close();
		}
		return open();
	}

	/**
	 * The main window, opened by the Crossweb service's startup as the start does it after the login
	 * (again after an Exit).
	 */
	public static MainWindow open() throws Exception {
		display();
		// The login happens once; later calls reuse the current person.
		if (Person.getCurrentPerson() == null) {
			new SecurityDialogHelper().loginHostedAccount("alice@localhost", "alice-pw", false);
		}
		// A new service starts only when no shell holds a MainWindow, so calling open twice
		// returns the same window.
		if (window() == null) {
			crossweb = new Crossweb();
			crossweb.startup();
		}
		// Lets the startup's queued work run before the window is looked up.
		pump(200);
		return window();
	}

	/**
	 * Shuts the service down as Session.shutdownSpin does before it ends the program: the window
	 * closes and its panels stop answering events (other tests block this thread on requests to the
	 * web server, whose servlets change groups).
	 */
	public static void stop() throws Exception {
		if (crossweb != null) {
			crossweb.shutdown();
			// Cleared so a second stop does nothing.
			crossweb = null;
			try {
				pump(100);
			} catch (SWTException e) {
				// the status line's last update, queued before the window closed, finds it gone
			}
		}
	}

	static MainWindow window() {
		Shell[] shells = display.getShells();
		for (int i = 0; i < shells.length; i++) {
			// The main window is found by its shell's data; the first such shell wins.
			if (shells[i].getData() instanceof MainWindow) {
				return (MainWindow) shells[i].getData();
			}
		}
		return null;
	}

	/** Runs the event loop for that long. */
	public static void pump(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// readAndDispatch returns false when nothing is queued; the sleep keeps the idle loop
			// from spinning. The loop always runs the full time.
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	/** Runs the event loop until the condition holds (fails after 10 s). */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before any dispatch, so one that already holds returns at once.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	/** A click on the button (a check box changes its state first). */
	public static void click(Button button) {
		assertTrue(button.getText() + " is enabled", button.isEnabled());
		// The state flips before the Selection event, so listeners read the new state as after a
		// real click.
		if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
			button.setSelection(!button.getSelection());
		}
		// notifyListeners calls the listeners directly and bypasses the enabled check a real click
		// gets, hence the assert above.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** A click on the tree item. */
	public static void click(TreeItem item) {
		Tree tree = item.getParent();
		tree.setSelection(item);
		Event e = new Event();
		// Tree selection listeners read the item from the event, not from the tree.
		e.item = item;
		tree.notifyListeners(SWT.Selection, e);
	}

	/** A click on the table row; with doubleClick, a double-click. */
	public static void click(Table table, int row, boolean doubleClick) {
		table.setSelection(row);
		Event e = new Event();
		e.item = table.getItem(row);
		table.notifyListeners(SWT.Selection, e);
		if (doubleClick) {
			e = new Event();
			e.item = table.getItem(row);
			// A real double-click sends Selection first, then DefaultSelection.
			table.notifyListeners(SWT.DefaultSelection, e);
		}
	}

	/** Types the text into the field and leaves it (the fields save on focus lost). */
	public static void type(Text field, String text) {
		field.setText(text);
		field.notifyListeners(SWT.FocusOut, new Event());
	}

	/** The row of the table whose column shows the text, -1 if none. */
	public static int row(Table table, int column, String text) {
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText(column).equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/** The controls of that class under the root, in creation order. */
	public static List all(Control root, Class type) {
		// Depth-first with the root before its children, so list order follows getChildren order.
		List found = new ArrayList();
		if (type.isInstance(root)) {
			found.add(root);
		}
		if (root instanceof Composite) {
			Control[] children = ((Composite) root).getChildren();
			for (int i = 0; i < children.length; i++) {
				found.addAll(all(children[i], type));
			}
		}
		return found;
	}

	/** The button with that label (mnemonic left out) under the root. */
	public static Button button(Control root, String label) {
		List buttons = all(root, Button.class);
		for (int i = 0; i < buttons.size(); i++) {
			// "E&xit" matches "Exit"; the first match wins.
			if (((Button) buttons.get(i)).getText().replace("&", "").equals(label)) {
				return (Button) buttons.get(i);
			}
		}
		fail("no button " + label);
		// Never reached, because fail throws.
		return null;
	}

	/** Every label text under the root, one per line. */
	public static String texts(Control root) {
		StringBuffer b = new StringBuffer();
		List labels = all(root, Label.class);
		for (int i = 0; i < labels.size(); i++) {
			b.append(((Label) labels.get(i)).getText()).append('\n');
		}
		return b.toString();
	}

	/**
	 * Gives the next window that opens (a modal dialog the code under test waits on) to the answer,
	 * on the display thread while the dialog runs; the window's label texts are returned in the list.
	 */
	public static List onDialog(final Consumer<Shell> answer) {
		final List seen = new ArrayList();
		// Only a shell missing from this snapshot, and visible, counts as the dialog.
		final List before = Arrays.asList(display.getShells());
		final long end = System.currentTimeMillis() + 10000;
		// The timer runs on the display thread inside the dialog's own event loop. It polls every
		// 50 ms for up to 10 s and answers only the first new shell. If none appears, the list
		// stays empty.
		display.timerExec(50, new Runnable() {
			public void run() {
				Shell[] shells = display.getShells();
				for (int i = 0; i < shells.length; i++) {
					if (!before.contains(shells[i]) && shells[i].isVisible()) {
						seen.add(shells[i].getText() + "\n" + texts(shells[i]));
						answer.accept(shells[i]);
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					display.timerExec(50, this);
				}
			}
		});
		return seen;
	}

	/** Answers the next dialog with the button of that label. */
	public static List answer(final String label) {
		return onDialog(new Consumer<Shell>() {
			public void accept(Shell shell) {
				click(button(shell, label));
			}
		});
	}

	/**
	 * Picks the file in the next file dialog, as a user who pastes its path into the dialog's location
	 * field and presses Return.
	 */
	public static void chooseFile(File file) {
		// The path goes on the system clipboard so the paste below enters it.
		Clipboard clipboard = new Clipboard(display);
		clipboard.setContents(new Object[] { file.getPath() }, new Transfer[] { TextTransfer.getInstance() });
		clipboard.dispose();
		// Keys go through display.post, so they reach the native dialog as real input. The 1 s and
		// 300 ms gaps let the dialog open and react between steps.
		display.timerExec(1000, new Runnable() {
			public void run() {
				key(SWT.CTRL, 'l');
				key(SWT.CTRL, 'a');
				display.timerExec(300, new Runnable() {
					public void run() {
						key(SWT.CTRL, 'v');
						display.timerExec(300, new Runnable() {
							public void run() {
								key(0, '\r');
							}
						});
					}
				});
			}
		});
	}

	static void key(int modifier, char c) {
		Event e;
		// Order matches a real chord: modifier down, key down, key up, modifier up.
		if (modifier != 0) {
			e = new Event();
			e.type = SWT.KeyDown;
			e.keyCode = modifier;
			display.post(e);
		}
		e = new Event();
		e.type = SWT.KeyDown;
		e.character = c;
		// Return needs SWT.CR as its key code; other characters use their own value.
		e.keyCode = c == '\r' ? SWT.CR : c;
		display.post(e);
		e.type = SWT.KeyUp;
		display.post(e);
		if (modifier != 0) {
			e = new Event();
			e.type = SWT.KeyUp;
			e.keyCode = modifier;
			display.post(e);
		}
	}

	/** A new file of that name and content, in a folder of its own. */
	public static File file(String name, byte[] content) throws Exception {
		// A temporary folder per file keeps the name exactly as given, with no clash.
		File file = new File(Files.createTempDirectory("gui").toFile(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	/** The item of the window's File or Help menu with that label. */
	public static MenuItem menuItem(MainWindow window, String menu, String label) {
		MenuItem[] bar = window.getShell().getMenuBar().getItems();
		for (int i = 0; i < bar.length; i++) {
			if (bar[i].getText().replace("&", "").equals(menu)) {
				Menu m = bar[i].getMenu();
				m.notifyListeners(SWT.Show, new Event());
				for (int j = 0; j < m.getItemCount(); j++) {
					if (m.getItem(j).getText().replace("&", "").split("\t")[0].equals(label)) {
						return m.getItem(j);
					}
				}
			}
		}
		fail("no menu item " + menu + " > " + label);
		return null;
	}

	/** Chooses the menu item. */
	public static void choose(MenuItem item) {
		assertTrue(item.getText() + " is enabled", item.isEnabled());
		item.notifyListeners(SWT.Selection, new Event());
	}

	/** Clicks the tree entry; the page it shows must be of that class and on top. */
	public static Control open(MainWindow window, TreeItem item, Class page) {
		click(item);
		assertTrue(item.getText() + " opens " + page.getName(), page.isInstance(window.getContentPanel()));
		Control top = ((StackLayout) window.mainPanel.getLayout()).topControl;
		assertTrue(top.isVisible());
		return top;
	}
}
