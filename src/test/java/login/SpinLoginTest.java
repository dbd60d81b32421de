package login;

import static org.junit.Assert.*;

import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Person;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import services.crossweb.Gui;

/**
 * The login as the start shows it (SpinLogin.startup on the start's display): a saved password logs in
 * without the window; otherwise the window refuses a wrong password with a message and accepts the
 * right one; Tab in the password field does not log in, Return does. Run in this order: once the window was
 * built, startup shows no other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpinLoginTest {
	static Display display;
	static TDProperties settings;

	@BeforeClass
	public static void display() throws Exception {
		display = Gui.display();
		settings = TDProperties.getInstance();
	}

	static Shell loginWindow() {
		Shell[] shells = display.getShells();
		for (int i = 0; i < shells.length; i++) {
			List fields = Gui.all(shells[i], Text.class);
			// The login window is the shell with exactly two text fields, the second of them a
			// password field.
			if (fields.size() == 2 && (((Text) fields.get(1)).getStyle() & SWT.PASSWORD) != 0) {
				return shells[i];
			}
		}
		return null;
	}

	@Test
	public void a_savedPasswordLogsInWithoutTheWindow() throws Exception {
		// With both values saved, startup must log in by itself; the wait covers a login that
		// finishes later.
		settings.updateUserProperty("login.email", "bob@localhost");
		settings.updateUserProperty("login.password", "bob-pw");
		SpinLogin.startup();
		Gui.waitFor("bob signed in", () -> Person.getCurrentPerson() != null && Person.getCurrentPerson().getEmail().equals("bob@localhost"));
		assertNull(loginWindow());
	}

	@Test
	public void b_windowRefusesAWrongPasswordAndAcceptsTheRightOne() throws Exception {
		// Clearing the saved login makes startup show the window.
		settings.updateUserProperty("login.email", "");
		settings.updateUserProperty("login.password", "");
		SpinLogin.startup();
		Gui.waitFor("the login window", () -> loginWindow() != null);
		Shell window = loginWindow();
		Text email = (Text) Gui.all(window, Text.class).get(0);
		Text password = (Text) Gui.all(window, Text.class).get(1);
		email.setText("alice@localhost");
		password.setText("alice-pw");
		password.traverse(SWT.TRAVERSE_TAB_NEXT); // Tab does not log in
		assertFalse(window.isDisposed());
		password.setText("wrong");
		// shown collects the texts of message boxes, each answered with OK.
		final List shown = Gui.answer("OK");
		Gui.click(window.getDefaultButton()); // the Login button
		Gui.waitFor("the refusal", () -> shown.size() == 1);
		assertTrue((String) shown.get(0), ((String) shown.get(0)).startsWith("Login Error\n"));
		assertFalse(window.isDisposed());
		password.setText("alice-pw");
		// Save Password is ticked so the right password gets saved, as the last assertion checks.
		Gui.click(Gui.button(window, "Save Password?"));
		password.traverse(SWT.TRAVERSE_RETURN); // Return in the password field
		Gui.waitFor("the window closed", () -> window.isDisposed());
		assertEquals("alice@localhost", Person.getCurrentPerson().getEmail());
		assertEquals("alice-pw", settings.getProperty("login.password"));
	}
}
