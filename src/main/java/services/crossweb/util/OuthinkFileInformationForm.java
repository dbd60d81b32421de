/*
 * Builds a group of labelled fields for one local file and reads their values back for the
 * publisher. FormLayout places name and description from the top, and license, thumbnail and tags
 * from the bottom up, so the description field stretches between them. Text fields are read on the
 * display thread through getText, so the getters work from a worker thread, while a listener
 * copies the license choice into a plain field. The thumbnail is loaded from the chosen path only
 * when asked for and returned as a small Base64 JPEG.
 */
package services.crossweb.util;

import com.outhink.spin.api.common.Log;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The details of a local file published to Outhink: name, description, tags, a thumbnail image and
 * the license.
 */
public class OuthinkFileInformationForm implements FileInformationForm {

	/**
	 * Longest side, in pixels, of the image getThumbnailString returns; smaller images keep their
	 * size.
	 */
	static final int THUMBNAIL_SIZE = 100;

	Group form;
	Label nameLabel;
	Text nameField;
	Label descriptionLabel;
	Text descriptionField;
	Label tagsLabel;
	Text tagsField;
	Label thumbnailLabel;
	Text thumbnailField;
	Button thumbnailButton;
	Label licenseLabel;
	Combo licenseCombo;

	/**
	 * Index of the chosen license, kept in step with the combo by its selection listener.
	 */
	int license = 0;

	/**
	 * Widgets are created so that every FormAttachment refers to a control made earlier: the top
	 * rows first, then the bottom rows upward from the license, and the description field last
	 * because it attaches to both its label and the tags field.
	 */
	public OuthinkFileInformationForm(Composite parent, String label) {
		Font font = new Font(parent.getDisplay(), "Arial", 12, SWT.NORMAL);

		// Form
		form = new Group(parent, SWT.NONE);
		form.setFont(font);
		form.setText(label);
		form.setLayout(new FormLayout());

		// Name
		nameLabel = new Label(form, SWT.NONE);
		nameLabel.setFont(font);
		nameLabel.setText("Name:");
		FormData nameLabelData = new FormData();
		nameLabelData.top = new FormAttachment(0, 5);
		nameLabelData.left = new FormAttachment(0, 5);
		nameLabel.setLayoutData(nameLabelData);

		nameField = new Text(form, SWT.BORDER);
		nameField.setFont(font);
		FormData nameFieldData = new FormData();
		nameFieldData.top = new FormAttachment(0, 5);
		nameFieldData.left = new FormAttachment(nameLabel, 3);
		nameFieldData.right = new FormAttachment(100, -5);
		nameField.setLayoutData(nameFieldData);

		// Description Label
		descriptionLabel = new Label(form, SWT.NONE);
		descriptionLabel.setFont(font);
		descriptionLabel.setText("Description:");
		FormData descriptionLabelData = new FormData();
		descriptionLabelData.top = new FormAttachment(nameField, 5);
		descriptionLabelData.left = new FormAttachment(0, 5);
		descriptionLabel.setLayoutData(descriptionLabelData);

		// License, at the bottom
		licenseLabel = new Label(form, SWT.NONE);
		licenseLabel.setFont(font);
		licenseLabel.setText("License:");
		FormData licenseLabelData = new FormData();
		licenseLabelData.left = new FormAttachment(0, 5);
		// Anchored to the bottom edge, where the stack of license, thumbnail and tags begins.
		licenseLabelData.bottom = new FormAttachment(100, -5);
		licenseLabel.setLayoutData(licenseLabelData);

		// READ_ONLY keeps typed text out, so only the eight listed entries can be chosen.
		licenseCombo = new Combo(form, SWT.DROP_DOWN | SWT.READ_ONLY);
		licenseCombo.setFont(font);
		// The position of each entry is the number getLicense returns.
		licenseCombo.add("Traditional Copyright", 0);
		licenseCombo.add("Creative Commons Attribution", 1);
		licenseCombo.add("Creative Commons Attribution - No Derivative Works", 2);
		licenseCombo.add("Creative Commons Attribution - Noncommerical", 3);
		licenseCombo.add("Creative Commons Attribution - Noncommercial/No Derivative Works", 4);
		licenseCombo.add("Creative Commons Attribution - Noncommercial/Share Alike", 5);
		licenseCombo.add("Creative Commons Attribution - Share Alike", 6);
		licenseCombo.add("Public Domain", 7);
		// Starts on entry 0 to match the initial license value, because select does not notify the
		// selection listener.
		licenseCombo.select(0);
		licenseCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				// Keeps the index outside the widget so getLicense can answer on any thread; for
				// example, choosing Public Domain stores 7.
				license = licenseCombo.getSelectionIndex();
			}
		});
		FormData licenseComboData = new FormData();
		licenseComboData.left = new FormAttachment(licenseLabel, 3);
		licenseComboData.right = new FormAttachment(100, -5);
		licenseComboData.bottom = new FormAttachment(100, -5);
		licenseCombo.setLayoutData(licenseComboData);

		// Thumbnail, above the license: the chosen image file and a Browse button
		thumbnailLabel = new Label(form, SWT.NONE);
		thumbnailLabel.setFont(font);
		thumbnailLabel.setText("Thumbnail:");
		FormData thumbnailLabelData = new FormData();
		thumbnailLabelData.left = new FormAttachment(0, 5);
		// The label, button and field of this row all sit 5 pixels above the license combo, so the
		// row lines up.
		thumbnailLabelData.bottom = new FormAttachment(licenseCombo, -5);
		thumbnailLabel.setLayoutData(thumbnailLabelData);

		thumbnailButton = new Button(form, SWT.PUSH);
		thumbnailButton.setFont(font);
		thumbnailButton.setText("Browse...");
		thumbnailButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				FileDialog dialog = new FileDialog(form.getShell(), SWT.OPEN);
				dialog.setFilterExtensions(new String[] { "*.jpg;*.jpeg;*.png;*.gif;*.bmp" });
				String path = dialog.open();
				// open returns null when the dialog is cancelled, which leaves any earlier path in
				// place.
				if (path != null) {
					thumbnailField.setText(path);
				}
			}
		});
		FormData thumbnailButtonData = new FormData();
		thumbnailButtonData.right = new FormAttachment(100, -5);
		thumbnailButtonData.bottom = new FormAttachment(licenseCombo, -5);
		thumbnailButton.setLayoutData(thumbnailButtonData);

		// Read-only, so the path only comes from Browse; getThumbnailString reads it from here.
		thumbnailField = new Text(form, SWT.BORDER | SWT.READ_ONLY);
		thumbnailField.setFont(font);
		FormData thumbnailFieldData = new FormData();
		thumbnailFieldData.left = new FormAttachment(thumbnailLabel, 3);
		thumbnailFieldData.right = new FormAttachment(thumbnailButton, -3);
		thumbnailFieldData.bottom = new FormAttachment(licenseCombo, -5);
		thumbnailField.setLayoutData(thumbnailFieldData);

		// Tags, above the thumbnail
		tagsLabel = new Label(form, SWT.NONE);
		tagsLabel.setFont(font);
		tagsLabel.setText("Tags:");
		FormData tagsLabelData = new FormData();
		tagsLabelData.left = new FormAttachment(0, 5);
		tagsLabelData.bottom = new FormAttachment(thumbnailButton, -5);
		tagsLabel.setLayoutData(tagsLabelData);

		tagsField = new Text(form, SWT.BORDER);
		tagsField.setFont(font);
		FormData tagsFieldData = new FormData();
		tagsFieldData.left = new FormAttachment(tagsLabel, 3);
		tagsFieldData.right = new FormAttachment(100, -5);
		tagsFieldData.bottom = new FormAttachment(thumbnailButton, -5);
		tagsField.setLayoutData(tagsFieldData);

		// Description Text Field, taking the space left between its label and the tags
		descriptionField = new Text(form, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		descriptionField.setFont(font);
		FormData descriptionFieldData = new FormData();
		descriptionFieldData.top = new FormAttachment(descriptionLabel, 3);
		descriptionFieldData.left = new FormAttachment(0, 5);
		descriptionFieldData.right = new FormAttachment(100, -5);
		// Attached at both the top (its label) and the bottom (the tags field), this is the only
		// widget that grows with the group's height.
		descriptionFieldData.bottom = new FormAttachment(tagsField, -5);
		descriptionField.setLayoutData(descriptionFieldData);
	}

	/**
	 * The resets run on the display thread and the caller waits for them, so a worker thread may
	 * call this. The license field is reset by hand because select(0) does not notify the
	 * listener.
	 */
	public void clearInformation() {
		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				nameField.setText("");
				descriptionField.setText("");
				tagsField.setText("");
				thumbnailField.setText("");
				licenseCombo.select(0);
				license = 0;
			}
		});
	}

	/* Reads a text field on the UI thread, so any thread may call the getters */
	String getText(final Text field) {
		// A one-slot array lets the Runnable hand the text back; syncExec returns only after the
		// Runnable has run, so text[0] is set by then.
		final String[] text = { "" };
		form.getDisplay().syncExec(new Runnable() {
			public void run() {
				text[0] = field.getText();
			}
		});
		return text[0];
	}

	public String getName() {
		return getText(nameField);
	}

	public String getDescription() {
		return getText(descriptionField);
	}

	public String getTags() {
		return getText(tagsField);
	}

	/**
	 * The chosen image scaled to fit THUMBNAIL_SIZE pixels, as Base64 JPEG like a channel file's
	 * thumbnail; "" when no image was chosen or it cannot be read.
	 */
	public String getThumbnailString() {
		String path = getText(thumbnailField);
		if (path.length() == 0) return "";
		try {
			ImageData data = new ImageData(path);
			// Scale for the longer side, never above 1: a 400x200 image gives min(1, 100/400) =
			// 0.25 and becomes 100x50, while a 60x40 image gives min(1, 1.67) = 1 and keeps its
			// size.
			double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(data.width, data.height));
			ImageLoader loader = new ImageLoader();
			// Each side is truncated and kept at least 1 pixel: a 1000x5 image scaled by 0.1 would
			// be 100 by 0, so it becomes 100x1.
			loader.data = new ImageData[] { data.scaledTo(Math.max(1, (int) (data.width * scale)), Math.max(1, (int) (data.height * scale))) };
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			loader.save(out, SWT.IMAGE_JPEG);
			return new String(Base64.encode(out.toByteArray()));
		} catch (Exception e) {
			// A missing file or one SWT cannot load is logged and treated as no thumbnail.
			Log.err("OuthinkFileInformationForm:getThumbnailString", e);
			return "";
		}
	}

	/**
	 * Returns the copied index, not the combo's, so no display-thread access is needed.
	 */
	public int getLicense() {
		return license;
	}

	public Composite getForm() {
		return form;
	}
}
