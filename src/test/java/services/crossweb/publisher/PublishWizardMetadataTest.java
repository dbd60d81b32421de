package services.crossweb.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Entering a blip contribution in the wizard up to the confirm page fills the metadata and the
 * file list that the upload sends.
 */
public class PublishWizardMetadataTest {
	private Shell shell;

	static class Dialog extends PublishWizardDialog {
		Dialog(Shell shell, PublishWizard wizard) {
			super(shell, wizard);
		}

		void next() {
			nextPressed();
		}
	}

	@Before
	public void openShell() {
		shell = new Shell(Display.getDefault());
	}

	@After
	public void closeShell() {
		shell.dispose();
	}

	static void enter(CommonInfoPage page, String field, String value) {
		((Text) ((FormData) page.fields.get(field)).getControl()).setText(value);
	}

	@Test
	public void theMetadataAndFileListCarryTheValuesEntered() throws Exception {
		File data = Files.createTempDirectory("publish").toFile();
		if (System.getProperty("user.data") == null) {
			System.setProperty("user.data", data.getPath());
		}
		File clip = new File(data, "clip.mp4");
		FileOutputStream out = new FileOutputStream(clip);
		out.write(new byte[1000]);
		out.close();

		Contribution contribution = new Contribution(new Resource[] { new FileResource(clip) });
		BlipPublishWizard wizard = new BlipPublishWizard(contribution);
		Dialog dialog = new Dialog(shell, wizard);
		dialog.create();
		contribution.setCredentials("ann", "secret");
		CommonInfoPage common = (CommonInfoPage) wizard.getPage("common");
		dialog.showPage(common);
		enter(common, "title", "Sunset <1>");
		enter(common, "creator", "Ann Lee");
		enter(common, "subject", "sea,sky");
		dialog.next();
		assertEquals("mediaformat", dialog.getCurrentPage().getName());
		dialog.next();
		assertEquals("confirm", dialog.getCurrentPage().getName());

		String metadata = contribution.getMetadata().createMetadataXML(contribution.getMediaType());
		assertTrue(metadata, metadata.contains("<collection>blip</collection>"));
		assertTrue(metadata, metadata.contains("<uploader>ann</uploader>"));
		assertTrue(metadata, metadata.contains("<mediatype>movies</mediatype>"));
		assertTrue(metadata, metadata.contains("<title>Sunset &lt;1&gt;</title>"));
		assertTrue(metadata, metadata.contains("<subject>sea</subject>\n\t<subject>sky</subject>"));
		assertTrue(metadata, metadata.contains("<licenseurl>http://creativecommons.org/licenses/by/2.5/</licenseurl>"));
		assertEquals("AnnLeeSunset1", contribution.getContributionIdentifier().toString());

		String files = contribution.getMetafile().createFilesXML();
		assertTrue(files, files.contains("<file name=\"clip.mp4\" source=\"original\">"));
		assertTrue(files, files.contains("<format>MP4</format>"));
		assertTrue(files, files.contains("<creator>Ann Lee</creator>"));
	}
}
