/*
 * Tests the publisher's form fields and pages built from XML layout elements. common() loads the
 * bundled contribution layout and returns its first common element, and element() parses a snippet
 * into an element. Each test gets a new Shell from openShell as the parent of its fields and
 * pages, and closeShell disposes it.
 */
package services.crossweb.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The common-information page built from the ourmedia form layout.
 */
public class CommonInfoPageTest {
	private Shell shell;

	@Before
	public void openShell() {
		shell = new Shell(Display.getDefault());
	}

	@After
	public void closeShell() {
		shell.dispose();
	}

	static Element common() throws Exception {
		// The resource path is relative to this class's package; item(0) is the first common
		// element in document order.
		return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(CommonInfoPageTest.class.getResourceAsStream("configuration/ourmediaContribution.xml"))
				.getElementsByTagName("common").item(0);
	}

	static Element element(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	@Test
	public void aRequiredListReportsItsSelectionAndASeparatorIsTakenAsItIs() throws Exception {
		// An array, so the listener lambda can count notifications into it.
		final int[] modified = new int[1];
		FormDataMultipleList genre = new FormDataMultipleList(shell, element("<genre type=\"list\" required=\"true\"><option>Music</option><option>Speech</option></genre>"), e -> modified[0]++);
		genre.list.select(1);
		genre.list.notifyListeners(SWT.Selection, new Event());
		// One selection on the required list must notify the listener exactly once.
		assertEquals(1, modified[0]);

		FormDataMultipleText producers = new FormDataMultipleText(shell, element("<producer type=\"text\" multiple=\"true\" separator=\"|\"/>"), null);
		producers.text.setText("Ann|Bob Lee");
		// The separator attribute is taken as plain text: "Ann|Bob Lee" gives exactly two entries,
		// not one per character.
		assertEquals(Arrays.asList("Ann", "Bob Lee"), producers.getData());
	}

	@Test
	public void theDetailsPageHoldsTheFieldsOfTheChosenTypeOnly() throws Exception {
		HashMap types = new HashMap();
		// Maps each mediatype element of the bundled layout by its displayName, which the page
		// looks up through the contribution's media type.
		NodeList nodes = common().getOwnerDocument().getElementsByTagName("mediatype");
		for (int i = 0; i < nodes.getLength(); i++) {
			types.put(((Element) nodes.item(i)).getAttribute("displayName"), nodes.item(i));
		}
		// A required field of a type the form does not know is left out, and does not hold Next.
		types.put("Dated", element("<mediatype displayName=\"Dated\"><group name=\"Details\"><date type=\"calendar\" required=\"true\"/></group></mediatype>"));
		Contribution contribution = new Contribution(new Resource[0]);
		MediaDetailsPage page = new MediaDetailsPage(contribution, types);
		page.createControl(shell);

		// Entering Video and then Audio shows that fields of the earlier type are removed, not
		// kept beside the new ones.
		contribution.setMediaType("Video");
		page.onEnter();
		contribution.setMediaType("Audio");
		page.onEnter();
		assertEquals(new HashSet(Arrays.asList("runtime", "genre", "performer")), page.fields.keySet());
		contribution.setMediaType("Dated");
		page.onEnter();
		assertTrue(page.canFlipToNextPage());
		while (Display.getDefault().readAndDispatch());
	}

	@Test
	public void buildsTheFieldsOfTheLayoutAndRefusesNextUntilTheRequiredAreFilled() throws Exception {
		CommonInfoPage page = new CommonInfoPage(null, null, common());
		page.createControl(shell);

		// The bundled layout gives seven fields, and mediatype starts on Video.
		assertEquals(7, page.fields.size());
		assertTrue(page.fields.get("title") instanceof FormDataSingleText);
		assertTrue(page.fields.get("mediatype") instanceof FormDataSingleCombo);
		assertTrue(page.fields.get("subject") instanceof FormDataMultipleText);
		assertEquals("Video", ((FormData) page.fields.get("mediatype")).getData());

		// Next stays off until both title and creator hold text; title alone is not enough.
		assertFalse(page.canFlipToNextPage());
		((Text) ((FormData) page.fields.get("title")).getControl()).setText("Sunset");
		assertFalse(page.canFlipToNextPage());
		((Text) ((FormData) page.fields.get("creator")).getControl()).setText("Ann Lee");
		assertTrue(page.canFlipToNextPage());
	}
}
