package services.crossweb.publisher;

import com.outhink.uploader.UploadProvider;

import java.util.Properties;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

/**
 * The last page: shows where the work was published and lets the wizard finish.
 */
public class ResultsPage extends WizardPage {

	UploadProvider provider;
	Properties textProperties;
	Contribution contribution;
	Link result;

	protected ResultsPage(UploadProvider provider, Properties textProperties, Contribution contribution) {
		super("results");
		// Properties.getProperty gives null for a key that textProperties does not hold.
		setTitle(textProperties.getProperty("results.title"));
		setDescription(textProperties.getProperty("results.description"));
		this.provider = provider;
		this.textProperties = textProperties;
		this.contribution = contribution;
	}

	public void createControl(Composite parent) {
		Composite panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(1, false));
		new Label(panel, SWT.NONE).setText(textProperties.getProperty("results.text"));
		// result exists only after createControl, so onEnter must not run before it.
		result = new Link(panel, SWT.NONE);
		result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		result.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// For a Link, event.text is the href of the clicked anchor, and Program.launch
				// hands it to the desktop's program.
				Program.launch(event.text);
			}
		});
		setControl(panel);
	}

	/**
	 * Runs each time the finished transfer page is asked for its next page, so it only shows the
	 * current result (blip's page, else the transfer page's result) and allows Finish.
	 */
	void onEnter() {
		String url = contribution.getResultUrl();
		// Needs a page named "transfer" that is a TransferProgressPage; otherwise this line
		// throws.
		if (url == null) url = ((TransferProgressPage) getWizard().getPage("transfer")).resultMessage;
		// The URL is both the target and the text, so the listener above gets it back as
		// event.text.
		result.setText("<a href=\"" + url + "\">" + url + "</a>");
		((PublishWizard) getWizard()).setProcessingComplete();
	}

	/**
	 * No way back: showing the transfer page again would start another upload.
	 */
	public IWizardPage getPreviousPage() {
		return null;
	}
}
