/*
 * Shows the publish screen as one page of a StackLayout, and receives the chosen publisher's
 * progress, completion and error callbacks. createContent builds the widgets once, and display
 * resets them and replaces the publisher each time the page is shown, so createContent must run
 * first. The user picks a file, and the publish button is enabled only while that path exists.
 * Changing the target swaps in a new publisher from PublisherFactory. Publishing runs on a new
 * thread that passes every widget change through syncExec. The callbacks then show a progress bar
 * followed by a result link and a Done button, or go straight back to the form when the publisher
 * shows no progress.
 */
package services.crossweb;

import java.io.File;
import java.io.FileNotFoundException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import com.outhink.spin.api.common.Log;

import services.crossweb.publisher.BasePublisher;
import services.crossweb.publisher.PublishListener;
import services.crossweb.publisher.PublisherFactory;
import services.crossweb.util.FontProperty;
import services.spinTo.FileInfo;

public class PublishContentPanel implements ContentPanel, PublishListener {

	Composite parent;
	StackLayout mainPanelLayout;

	Label topic;
	Label description;

	Group selectFile;
	Text filename;
	Button browse;

	Combo target;
	Button publish;

	Label didyouknow;
	Label didyouknowfact;

	Button createChannel;

	Group optionalInformation;
	Text thumbnailPath;
	Button chooseThumbnail;
	Label nameLabel;
	Text nameField;
	Label descriptionLabel;
	Text descriptionField;
	Label tagsLabel;
	Text tagsField;
	Combo licenseSelection;

	Group destinationGroup;

	Group progressGroup;
	Label progressLabel;
	ProgressBar progress;
	Link results;
	Button completeButton;

	/**
	 * Holds the result message of the last upload that completed in progress mode, which is also
	 * the text of the results link.
	 */
	String currentURL;


	/**
	 * Replaced whenever the target changes and whenever the page is displayed; the old publisher
	 * is disposed before it is replaced.
	 */
	BasePublisher currentPublisher;

	FileInfo fileInfo;

	Composite panel;

	Table table;

	MainWindow window;


	/**
	 * Gives the anonymous classes a reference to the panel, because inside them `this` means the
	 * inner object; it is what gets registered as the publisher listener.
	 */
	PublishContentPanel instance = this;
	public PublishContentPanel(MainWindow window){
		this.window = window;
	}

	public void createContent(Composite parent) {
		// The parent must use a StackLayout, or this cast throws ClassCastException; display later
		// sets its topControl.
		this.mainPanelLayout = (StackLayout)parent.getLayout();
		this.parent = parent;
		this.panel = new Composite(parent,SWT.NONE);
		FormLayout layout = new FormLayout();
		this.panel.setLayout(layout);

		//setup font properties
		FontProperty topicFont = Crossweb.getFontProperty(this.getClass(),".topic.font");
		FontProperty descriptionFont = Crossweb.getFontProperty(this.getClass(),".description.font");
		FontProperty fieldFont = Crossweb.getFontProperty(this.getClass(),".form.field.font");
		FontProperty baseFont = Crossweb.getFontProperty(this.getClass(),".form.button.font");


		final Image icon = new Image(this.panel.getDisplay(),this.getClass().getResourceAsStream("images/publishMedia/topicIcon.gif"));

		Canvas canvas = new Canvas(this.panel,SWT.NONE);

		canvas.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.drawImage(icon,0,0);
			}
		});
		FormData canvasData = new FormData();
		canvasData.top = new FormAttachment(0,20);
		canvasData.left = new FormAttachment(0,35);
		// The canvas is sized to the image so that the icon, drawn at 0,0, fits exactly.
		canvasData.width = icon.getImageData().width;
		canvasData.height = icon.getImageData().height;
		canvas.setLayoutData(canvasData);

		final Image sep = new Image(this.panel.getDisplay(),this.getClass().getResourceAsStream("images/topicSeparator.gif"));

		Canvas sepCanvas = new Canvas(this.panel,SWT.NONE);

		sepCanvas.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.drawImage(sep,0,0);
			}
		});
		FormData sepData = new FormData();
		sepData.top = new FormAttachment(0,40);
		sepData.left = new FormAttachment(canvas,0);
		sepData.width = sep.getImageData().width;
		sepData.height = sep.getImageData().height;
		sepCanvas.setLayoutData(sepData);



		String topicText = Crossweb.getProperty("publishMedia.topic.text");
		this.topic = new Label(this.panel,SWT.SHADOW_OUT);
		this.topic.setFont(topicFont.getFont(this.panel.getDisplay()));
		this.topic.setForeground(topicFont.getColor(this.panel.getDisplay()));
		this.topic.setText(topicText);
		FormData topicData = new FormData();
		// The title's bottom is tied 1 px above the separator, so the text sits on the separator
		// line to the right of the icon.
		topicData.bottom = new FormAttachment(sepCanvas,-1);
		topicData.left = new FormAttachment(canvas,25);
		this.topic.setLayoutData(topicData);

		String description = Crossweb.getProperty("publishMedia.description.text");
		this.description = new Label(this.panel,SWT.WRAP);
		this.description.setFont(descriptionFont.getFont(this.panel.getDisplay()));
		this.description.setForeground(descriptionFont.getColor(this.panel.getDisplay()));
		this.description.setText(description);
		FormData descData = new FormData();
		descData.top = new FormAttachment(sepCanvas,10);
		descData.left = new FormAttachment(canvas,25);
		// A wrapping SWT label needs a width to wrap against, so it gets a fixed 453 px width.
		descData.width = 453;
		this.description.setLayoutData(descData);

		this.selectFile = new Group(this.panel,SWT.SHADOW_ETCHED_IN);
		this.selectFile.setText(Crossweb.getProperty("publishMedia.chooseFileGroupName.text"));
		this.selectFile.setFont(fieldFont.getFont(this.panel.getDisplay()));
		FormLayout fileLayout = new FormLayout();
		fileLayout.marginHeight = 3;
		fileLayout.marginWidth = 3;
		fileLayout.spacing = 5;
		this.selectFile.setLayout(fileLayout);
		FormData selectFileData = new FormData();
		selectFileData.top = new FormAttachment(canvas,20);
		selectFileData.left = new FormAttachment(0,35);
		selectFileData.right = new FormAttachment(100,-35);
		this.selectFile.setLayoutData(selectFileData);

		this.browse = new Button(selectFile,SWT.PUSH);
		this.browse.setText(Crossweb.getProperty("publishMedia.browse.button.text"));
		this.browse.setFont(baseFont.getFont(this.panel.getDisplay()));

		this.browse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// FileDialog returns null when it is cancelled, so the field keeps its current
				// text.
				String path = new FileDialog(panel.getShell(),SWT.SINGLE).open();
				if(path != null){
					filename.setText(path);
				}
			}
		});
		FormData browseData = new FormData();
		browseData.right = new FormAttachment(100);
		this.browse.setLayoutData(browseData);

		this.filename = new Text(this.selectFile,SWT.BORDER);
		this.filename.setFont(fieldFont.getFont(this.panel.getDisplay()));
		this.filename.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Runs on every edit, including setText from code. For example, while a path is
				// typed the button stays disabled until the text names an existing file, and
				// resetting the text to "" disables it again.
				if(filename.getText().length() > 0 && new File(filename.getText()).exists()){
					publish.setEnabled(true);
				}else{
					publish.setEnabled(false);
				}
			}
		});
		FormData filenameData = new FormData();
		filenameData.left = new FormAttachment(0);
		// The text field stretches from the group's left edge to the browse button, which is
		// pinned to the right edge.
		filenameData.right = new FormAttachment(this.browse);
		this.filename.setLayoutData(filenameData);

		this.destinationGroup = new Group(this.panel,SWT.SHADOW_ETCHED_IN);
		this.destinationGroup.setText(Crossweb.getProperty("publishMedia.chooseDestinationGroup.text"));
		this.destinationGroup.setFont(fieldFont.getFont(panel.getDisplay()));
		// Three equal columns hold the target combo, the info link and the publish button, in that
		// order.
		GridLayout groupLayout = new GridLayout(3,true);
		groupLayout.marginHeight = 3;
		fileLayout.marginWidth = 3;
		fileLayout.spacing = 5;
		this.destinationGroup.setLayout(groupLayout);
		FormData selectDestinationData = new FormData();
		selectDestinationData.top = new FormAttachment(this.selectFile,15);
		selectDestinationData.left = new FormAttachment(0,35);
		selectDestinationData.right = new FormAttachment(100,-35);
		this.destinationGroup.setLayoutData(selectDestinationData);

		this.target = new Combo(this.destinationGroup,SWT.DROP_DOWN | SWT.READ_ONLY );
		this.target.setItems( Crossweb.getStringArrayProperty("publish.target.list"));
		this.target.setFont(fieldFont.getFont(this.panel.getDisplay()));
		// The first entry from the publish.target.list property is selected, and its text is the
		// name handed to the factory.
		this.target.select(0);
		this.currentPublisher = PublisherFactory.getInstance().getPublisher(this.panel,this.target.getText());
		if(this.currentPublisher.detailsFormAvailable()){
			FormData publisherFormData = new FormData();
			// The publisher's form and progressGroup are both attached 15 px below
			// destinationGroup, so they share one spot and their visibility decides which one
			// shows.
			publisherFormData.top = new FormAttachment(this.destinationGroup,15);
			publisherFormData.left = new FormAttachment(0,35);
			publisherFormData.right = new FormAttachment(100,-35);
			this.currentPublisher.getForm().setLayoutData(publisherFormData);
		}
		this.target.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e){
					// The old publisher is disposed before the factory builds the new one on the
					// same panel.
					if(currentPublisher != null){
						currentPublisher.dispose();
					}
					currentPublisher = PublisherFactory.getInstance().getPublisher(panel,target.getText());
					if(currentPublisher.detailsFormAvailable()){
						FormData publisherFormData = new FormData();
						publisherFormData.top = new FormAttachment(destinationGroup,15);
						publisherFormData.left = new FormAttachment(0,35);
						publisherFormData.right = new FormAttachment(100,-35);
						currentPublisher.getForm().setLayoutData(publisherFormData);
					}
					// The new publisher's form is shown or hidden depending on whether the
					// publisher provides one.
					if(currentPublisher.detailsFormAvailable()){
						displayDetailsForm();
					}else{
						hideDetailsForm();
					}
				}
			});
		GridData targetData = new GridData(GridData.FILL_HORIZONTAL);
		this.target.setLayoutData(targetData);
		

		Link destinationInfo = new Link(destinationGroup,SWT.NONE);
		destinationInfo.setText(Crossweb.getProperty("publishMedia.destinationInfo.text"));
		GridData destinationInfoData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		destinationInfo.setLayoutData(destinationInfoData);
		destinationInfo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e){
					// e.text is the href of the clicked anchor in the link's markup.
					Program.launch(e.text);
				}
			});



		this.publish = new Button(this.destinationGroup,SWT.PUSH);
		this.publish.setText(Crossweb.getProperty("publishMedia.publish.button.text"));
		this.publish.setEnabled(false);
		this.publish.setFont(baseFont.getFont(this.panel.getDisplay()));
		this.publish.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The target and file name are read here on the UI thread, because the worker
					// thread cannot read widgets directly.
					final String selectedTarget = target.getText();
					final String file = filename.getText();
					try{
						// publish on a worker thread so the UI stays responsive
						Thread runner = new Thread()
							{
								public void run() {
									try {
										// syncExec blocks the worker until the form is disabled
										// and the progress view is shown, so the upload never
										// starts before the UI has changed.
										panel.getDisplay().syncExec(new Runnable(){
												public void run(){
													disablePublishForm();
													results.setText("");
													completeButton.setVisible(false);
													displayProgress();
												}
										});

										// This panel is registered only for the length of this
										// upload, so its progress, completion and error callbacks
										// reach it only for this file.
										currentPublisher.addListener(instance);
										currentPublisher.publishSystemFile(file);
										currentPublisher.removeListener(instance);
									} catch (final FileNotFoundException fnfe) {
										Log.err("PublishContentPanel:publish",fnfe);
										// The file is gone: the error and Done are shown as for a
										// failed upload.
										currentPublisher.removeListener(instance);
										panel.getDisplay().syncExec(new Runnable(){
												public void run(){
													completeButton.setVisible(true);
													results.setText("Error: " + fnfe.getMessage());
													progressGroup.layout(true);
												}
										});
									}
								}
							};
						runner.start();
					}catch(Exception exc){
						Log.err("FileDetails:publishButton:Pressed",exc);
					}
				}
		});
		GridData publishData = new GridData(GridData.FILL_HORIZONTAL);
		this.publish.setLayoutData(publishData);



		this.progressGroup = new Group(this.panel,SWT.SHADOW_ETCHED_IN);
		this.progressGroup.setLayout(new FormLayout());
		FormData progressGroupData = new FormData();
		progressGroupData.top = new FormAttachment(this.destinationGroup,15);
		progressGroupData.left = new FormAttachment(0,35);
		progressGroupData.right = new FormAttachment(100,-35);
		this.progressGroup.setLayoutData(progressGroupData);

		this.progressLabel = new Label(this.progressGroup,SWT.NONE);
		this.progressLabel.setFont(fieldFont.getFont(this.panel.getDisplay()));
		this.progressLabel.setText("Progress:");
		FormData progressLabelData = new FormData();
		progressLabelData.top = new FormAttachment(0,5);
		progressLabelData.left = new FormAttachment(0,5);
		this.progressLabel.setLayoutData(progressLabelData);

		this.progress = new ProgressBar(this.progressGroup,SWT.NULL);
		FormData progressData = new FormData();
		progressData.top = new FormAttachment(0,5);
		progressData.left = new FormAttachment(this.progressLabel,2);
		progressData.right = new FormAttachment(100,-5);
		this.progress.setLayoutData(progressData);

		this.completeButton = new Button(this.progressGroup,SWT.PUSH);
		this.completeButton.setVisible(false);
		this.completeButton.setFont(fieldFont.getFont(this.panel.getDisplay()));
		this.completeButton.setText("Done");
		FormData completeButtonData = new FormData();
		completeButtonData.top = new FormAttachment(this.progress,10);
		completeButtonData.right = new FormAttachment(100,-5);
		this.completeButton.setLayoutData(completeButtonData);
		this.completeButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e){
					// Returns to the entry form. Calling setText("") last fires the modify
					// listener, which disables publish again after enablePublishForm enabled it.
					displayDetailsForm();
					results.setText("");
					progress.setSelection(0);
					completeButton.setVisible(false);
					enablePublishForm();
					filename.setText("");
				}
			});

		this.results = new Link(this.progressGroup,SWT.NONE);
		this.results.setFont(fieldFont.getFont(this.panel.getDisplay()));
		this.results.setText("");
		FormData resultsData = new FormData();
		resultsData.top = new FormAttachment(this.progress,10);
		resultsData.left = new FormAttachment(0,5);
		resultsData.right = new FormAttachment(this.completeButton,-5);
		this.results.setLayoutData(resultsData);
		this.results.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e){
					// The href is trimmed before launching, so surrounding whitespace in the
					// result message does not reach Program.launch.
					System.out.println("Launching: " + e.text.trim());
					Program.launch(e.text.trim());
				}
			});
	}

	/**
	 * Does nothing when there is no publisher. Otherwise it clears the publisher's fields, hides
	 * progress (which also shows the form) and forces a full re-layout.
	 */
	private void displayDetailsForm(){
		if(this.currentPublisher != null){
			this.currentPublisher.clearInformation();
			hideProgress();
			this.currentPublisher.displayDetailsForm(true);
			this.panel.layout(true);
		}
	}
	/**
	 * There is no null check here, so currentPublisher must already be set.
	 */
	private void hideDetailsForm(){
		this.currentPublisher.displayDetailsForm(false);
	}

	/**
	 * The details form is always hidden, but the progress group is shown only if the publisher
	 * asks for it; otherwise neither is visible while the upload runs.
	 */
	final void displayProgress(){
		hideDetailsForm();
		if(this.currentPublisher.displayProgress()){
			this.progressGroup.setVisible(true);
			this.panel.layout();
		}
	}
	/**
	 * Hides the progress area and brings back the publisher's details form in the same shared
	 * spot.
	 */
	private void hideProgress(){
		this.progressGroup.setVisible(false);
		this.currentPublisher.displayDetailsForm(true);
		this.panel.layout();
	}

	final void disablePublishForm(){
		this.filename.setEnabled(false);
		this.browse.setEnabled(false);
		this.target.setEnabled(false);
		this.publish.setEnabled(false);
	}
	private void enablePublishForm(){
		this.filename.setEnabled(true);
		this.browse.setEnabled(true);
		this.target.setEnabled(true);
		this.publish.setEnabled(true);
	}

	public void display(Object callingObject) {
		// Makes this page the top of the stack. The parent.layout call at the end applies the
		// change.
		this.mainPanelLayout.topControl = this.panel;

		// Each display resets the target to the first entry and builds a new publisher, so the
		// previous choice and any typed details are lost.
		this.target.select(0);
		if(this.currentPublisher != null){
			this.currentPublisher.dispose();
		}
		this.currentPublisher = PublisherFactory.getInstance().getPublisher(this.panel,this.target.getText());
		if(this.currentPublisher.detailsFormAvailable()){
			FormData publisherFormData = new FormData();
			publisherFormData.top = new FormAttachment(this.destinationGroup,15);
			publisherFormData.left = new FormAttachment(0,35);
			publisherFormData.right = new FormAttachment(100,-35);
			this.currentPublisher.getForm().setLayoutData(publisherFormData);
		}
		this.filename.setText("");
		this.results.setText("");
		enablePublishForm();
		// enablePublishForm turns the publish button on, so it is turned off again here; the
		// cleared file name above leaves nothing to publish.
		this.publish.setEnabled(false);
		this.completeButton.setVisible(false);
		hideProgress();

		this.parent.layout();
	}
	public void hide(){
		// This only hides the composite and leaves the StackLayout's topControl unchanged.
		this.panel.setVisible(false);
	}


	public void publishProgress(String target,final long bytesTransfered,final long totalBytes){
		// syncExec blocks the publishing thread until the bar is updated. For example, 250 of 1000
		// bytes fills a quarter of the bar.
		this.panel.getDisplay().syncExec(new Runnable() { 
			public void run(){
				System.out.println("Transferring: (" + bytesTransfered + "/" + totalBytes + ")");
				// The int casts keep only the low 32 bits, so sizes above 2147483647 bytes wrap.
				progress.setMaximum((int)totalBytes);
				progress.setSelection((int)bytesTransfered);
			}
		});
	}
	public void publishComplete(String target){
		// In progress mode, the publisher's result message becomes the link text and Done is
		// shown; otherwise the form is reset directly, with the same steps as the Done button.
		if(this.currentPublisher.displayProgress()){
			this.panel.getDisplay().syncExec(new Runnable() { 
				public void run(){
					completeButton.setVisible(true);
					currentURL = currentPublisher.getResultMessage();
					results.setText(currentURL);
					progressGroup.layout(true);
				}
			});
		}else{
			displayDetailsForm();
			results.setText("");
			progress.setSelection(0);
			completeButton.setVisible(false);
			enablePublishForm();
			filename.setText("");
		}
	}
	public void publishError(String error){
		// The same split as publishComplete: an "Error: " prefix on the publisher's message in
		// progress mode, or a straight reset to the empty form otherwise.
		if(this.currentPublisher.displayProgress()){
			this.panel.getDisplay().syncExec(new Runnable() { 
				public void run(){
					completeButton.setVisible(true);
					results.setText("Error: " + currentPublisher.getResultMessage());
					progressGroup.layout(true);
				}
			});
		}else{
			displayDetailsForm();
			results.setText("");
			progress.setSelection(0);
			completeButton.setVisible(false);
			enablePublishForm();
			filename.setText("");
		}
	}
}
