/*
 * Exercises three utilities: Utils.validateFilename, the MYX publish form, and ProgressDialog.
 * Utils.validateFilename takes a set of names already used and returns a name with no path
 * separators that is not yet in the set. The MYX publish form is checked for its license combo and
 * for disposing of its font. ProgressDialog is checked for registering with the core message
 * processor. The dialog test needs a signed-in person and an SWT display from Gui.
 */
package services.crossweb.util;

import static org.junit.Assert.*;

import com.outhink.spin.api.coreapi.CoreAPI;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.SecurityDialogHelper;

import java.util.Arrays;
import java.util.HashSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import services.crossweb.Gui;
import services.spinTo.Channel;

/**
 * Files dragged out together get distinct names (Utils.validateFilename); the MYX publish form and
 * a transfer's progress dialog.
 */
public class UtilsTest {

	@Test
	public void clashingNamesAreMadeUnique() {
		// The same set is passed to each call, so each returned name is recorded and the next
		// clash takes the following counter: "a/b.txt" gives "a_b.txt", then "a:b.txt" also maps
		// to "a_b.txt", which is taken, so it gives "a_b-1.txt".
		HashSet used = new HashSet();
		assertEquals("a_b.txt", Utils.validateFilename("a/b.txt", used));
		assertEquals("a_b-1.txt", Utils.validateFilename("a:b.txt", used));
		assertEquals("a_b-2.txt", Utils.validateFilename("a/b.txt", used));
		assertEquals("a_b-3.txt", Utils.validateFilename("a\\b.txt", used));
		// The counter goes before the last dot only, so "x.y.mp3" becomes "x.y-1.mp3" rather than
		// "x-1.y.mp3".
		assertEquals("x.y-1.mp3", Utils.validateFilename("x.y.mp3", new HashSet(Arrays.asList(new String[] {"x.y.mp3"}))));
	}

	@Test
	public void myxFormClearsTheLicenseAndDisposesItsFont() throws Exception {
		Shell shell = new Shell(Gui.display());
		MYXFileInformationForm form = new MYXFileInformationForm(shell, "MYX");
		form.licenseCombo.select(3);
		// Calling select on an SWT combo fires no Selection event, so the listeners are notified
		// by hand for the form to record license 3.
		form.licenseCombo.notifyListeners(SWT.Selection, new Event());
		assertEquals(3, form.getLicense());
		form.clearInformation();
		assertEquals(0, form.getLicense());
		// The font is fetched before the shell is disposed, because the form's control is disposed
		// along with the shell.
		Font font = form.getForm().getFont();
		shell.dispose();
		assertTrue(font.isDisposed());
	}

	@Test
	public void progressDialogClosedByOkStopsListeningAndIsMadeAnew() throws Exception {
		Shell shell = new Shell(Gui.display());
		// The login is skipped when a person is already current, so running after another
		// signed-in test in the same JVM does not sign in twice.
		if (Person.getCurrentPerson() == null) {
			new SecurityDialogHelper().loginHostedAccount("alice@localhost", "alice-pw", false);
		}
		Resource resource = Channel.createNew("Transfers", "", false, 0, false).findMetaDataResource();
		ProgressDialog dialog = ProgressDialog.getDownloadDialog(shell, resource);
		dialog.open();
		// Opening registers the dialog with the message processor, and pressing OK must unregister
		// it. After that, getDownloadDialog must build a new dialog instead of returning the
		// closed one.
		assertTrue(CoreAPI.messageProcessor.contains(dialog));
		Gui.click(Gui.button(dialog.getShell(), "OK"));
		assertFalse(CoreAPI.messageProcessor.contains(dialog));
		assertNotSame(dialog, ProgressDialog.getDownloadDialog(shell, resource));
		shell.dispose();
	}
}
