package services.crossweb.publisher;

import com.outhink.spin.api.common.Log;
import com.outhink.uploader.ContributionFile;
import com.outhink.uploader.MetadataCollection;
import com.outhink.uploader.MetadataNodeException;
import com.outhink.uploader.MetafileCollection;
import com.outhink.uploader.UploadProvider;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class MediaFormatPage extends PublishWizardPage implements ModifyListener {

	HashMap fields = new HashMap();
	Composite panel;
	ScrolledComposite scroll;
	ArrayList mediaSelections = new ArrayList();
	boolean resourcesSet = false;

	HashMap fileMap = new HashMap();
	UploadProvider provider;

	protected MediaFormatPage(UploadProvider provider, Contribution contribution) {
		super("mediaformat");

		this.setTitle("Set Media Format"); //$NON-NLS-1$
		this.setDescription("Set the media format for each file uploaded."); //$NON-NLS-1$
		this.contribution = contribution;
		this.provider = provider;
	}

	public void createControl(Composite parent) {

		scroll = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);

		this.setControl(scroll);
	}

	public void onEnter() {
		try {
			// Entering the page again throws away the previous panel and its combos, so the list
			// holds only the combos now on screen.
			if (panel != null) {
				scroll.setContent(null);
				panel.dispose();
				mediaSelections.clear();
			}
			panel = new Composite(scroll, SWT.BORDER);
			panel.setLayout(new GridLayout(2, false));
			GridData d = new GridData(GridData.FILL_BOTH);
			panel.setLayoutData(d);
			/* Part I - Let's add the media objects */
			String mediaType = contribution.getMediaType();

			String mediaFormatOptions[] =
					contribution.metafile.getMediaFormatOptions(mediaType);

			MetafileCollection metafile =
					contribution.metafile;

			Resource files[] = contribution.getFiles();

			for (int i = 0; i < files.length; i++) {
				Resource source = files[i];
				ContributionFile file;

				/* Setup Metadata node Collection for each file */
				if (!resourcesSet) {
					file = metafile.addStream(
							source.getResourceName(),
							source.getInputStream(),
							source.getFileSizeInBytes());
					contribution.mapResourceToFile(source, file);
				} else {
					file = contribution.getFileFromResource(source);
				}
				/* Set the title based on the name of the file which was uploaded */
				Label titleLabel = new Label(panel, SWT.NONE);
				titleLabel.setText(source.getResourceName());

				/* Add a combo for the specific media format */
				final Combo mediaSelect = new Combo(panel, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
				// Slot 0 holds the ContributionFile and slot 1 the Resource; getNextPage reads
				// them back by these indexes.
				mediaSelect.setData(new Object[]{file, source});

				mediaSelect.addModifyListener(this);
				mediaSelect.setVisibleItemCount(mediaFormatOptions.length);
				mediaSelections.add(mediaSelect);
				mediaSelect.setItems(mediaFormatOptions);

				/* Set the width of the field to the width allotted */
				GridData availableFileGrid = new GridData(GridData.FILL_HORIZONTAL);
				availableFileGrid.grabExcessHorizontalSpace = true;
				mediaSelect.setLayoutData(availableFileGrid);

				/* Attempt to pick the correct dropdown option based on the name of the file */
				if (source.getFileName().indexOf(".") >= 0) {
					/* Get extension */
					String parts[] = source.getFileName().split("\\.");
					String extension = parts[parts.length - 1];

					/* Attempt to match it to the dropdown list */
					for (int o = 0; o < mediaFormatOptions.length; o++) {
						if (mediaFormatOptions[o].equalsIgnoreCase(extension)) {
							mediaSelect.select(o);
							break;
						}
					}

				}

			}
			// Set only after every file has been mapped; if an exception stops the loop first, the
			// next entry adds streams again.
			resourcesSet = true;
			panel.pack();
			panel.layout();
			// The minimum size comes from the packed panel, so the scrolled area shows a vertical
			// bar once the rows no longer fit.
			scroll.setMinSize(panel.getSize());
			scroll.setContent(panel);
			scroll.layout();
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * Returns true when there are no combos, for example before the page has first been entered.
	 */
	public boolean canFlipToNextPage() {
		/* Ensure that all the media selections have been made */
		for (int i = 0; i < mediaSelections.size(); i++) {
			Combo check = (Combo) mediaSelections.get(i);
			if (check.getText() != null && check.getText().length() > 0) {

			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each change to a combo re-checks canFlipToNextPage so the Next button follows the
	 * selections.
	 */
	public void modifyText(ModifyEvent e) {
		try {
			this.getWizard().getContainer().updateButtons();
		} catch (Throwable t) {
		}
	}

	/* Build Metadata and keep it in memory */
	public IWizardPage getNextPage() {
		// Metadata is written only when leaving this page by Next; otherwise the normal page order
		// is used.
		if (this.isCurrentPage()) {
			/* Write the metadata of each file; a failure on one file does not stop the others */
			for (int i = 0; i < mediaSelections.size(); i++) {
				try {
					Combo selection = (Combo) mediaSelections.get(i);
					ContributionFile mdContributionFile = ((ContributionFile) ((Object[]) selection.getData())[0]);
					mdContributionFile.setFileAttribute("source", "original");
					mdContributionFile.setNodeValue("format", selection.getText());
					/* Only the ourmedia provider gets the built license string */
					if (provider.getId().equalsIgnoreCase("ourmedia")) {
						mdContributionFile.setNodeValue("license", buildLicenseString());
					}

					/* Creator is taken from the contribution metadata */
					mdContributionFile.setNodeValue("creator", (String) contribution.getMetadata().getValue("creator"));

					/**************************************************************************************************************
					 * If the source is from SPinXpress then add the originating resource identifier and group name
					 ***************************************************************************************************************/
					if (contribution.isSpinXpressContribution()) {
						String resourceIdentifier = ((Resource) ((Object[]) selection.getData())[1]).getResource().getID();
						mdContributionFile.setNodeValue("spinxpress_identifier", resourceIdentifier);
						mdContributionFile.setNodeValue("spinxpress_groupName", contribution.getGroup().getName());
					}

				} catch (MetadataNodeException me) {
					Log.err("MediaFormatPage:getNextPage", me);
				}
			}

			// The confirm page is refreshed here so that it shows the metadata written just above.
			ConfirmPage confirm = (ConfirmPage) this.getWizard().getPage("confirm");
			confirm.onEnter();

			return confirm;
		} else {
			return super.getNextPage();
		}
	}

	private String buildLicenseString() {
		MetadataCollection collection = contribution.getMetadata();
		StringBuffer license = new StringBuffer();
		try {
			/* Construct the copyright information */
			license.append(collection.getValue("copyrightHolder") == null ? "" : collection.getValue("copyrightHolder"));
			license.append(" ");
			license.append(collection.getValue("copyrightYear") == null ? "" : collection.getValue("copyrightYear"));
			license.append(" . Licensed to the public under ");
			license.append(contribution.getLicenseURL());
			license.append(" verify at http://www.archive.org/details/");
			license.append(contribution.getContributionIdentifier().toString());
		} catch (Exception error) {
			Log.err("MediaFormatPage:buildLicenseString", error);
		}

		return license.toString();
	}

}
