package services.crossweb.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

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
		return (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(CommonInfoPageTest.class.getResourceAsStream("configuration/ourmediaContribution.xml"))
				.getElementsByTagName("common").item(0);
	}

	@Test
	public void buildsTheFieldsOfTheLayoutAndRefusesNextUntilTheRequiredAreFilled() throws Exception {
		CommonInfoPage page = new CommonInfoPage(null, null, common());
		page.createControl(shell);

		assertEquals(7, page.fields.size());
		assertTrue(page.fields.get("title") instanceof FormDataSingleText);
		assertTrue(page.fields.get("mediatype") instanceof FormDataSingleCombo);
		assertTrue(page.fields.get("subject") instanceof FormDataMultipleText);
		assertEquals("Video", ((FormData) page.fields.get("mediatype")).getData());

		assertFalse(page.canFlipToNextPage());
		((Text) ((FormData) page.fields.get("title")).getControl()).setText("Sunset");
		assertFalse(page.canFlipToNextPage());
		((Text) ((FormData) page.fields.get("creator")).getControl()).setText("Ann Lee");
		assertTrue(page.canFlipToNextPage());
	}
}
