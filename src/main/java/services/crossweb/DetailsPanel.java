/*
 * Builds and drives a "Details" tab that shows and edits one selected resource's name, tags,
 * description, license and thumbnail, and offers delete, save-as and archive-request actions.
 * Selection events from the producer go through selectionChanged to setResource, which posts the
 * widget updates to the UI thread and subscribes to the shown resource so its change notifications
 * redraw the tab. Edits flow the other way: text fields save when they lose focus and the license
 * combo saves on selection, each only when the value differs. The shown resource is kept in a
 * shared field that the button handlers and the background thumbnail thread all read, and
 * calculateScaleFactor sizes scaled thumbnails against the panel.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceChangedListener;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import services.crossweb.util.CreateThumbnail;
import services.crossweb.util.DocumentIcons;
import services.crossweb.util.ResourceThumbnailCache;
import services.crossweb.util.SaveResource;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;

public class DetailsPanel implements ISelectionChangedListener, ResourceChangedListener {
	TabFolder folder;
	TabItem detailsItem;
	Group groupProperties;
	GroupDetails groupDetails;
	Label name, tags, description, license;
	Text namefield, tagsfield, descriptionfield;
	Combo licensefield;
	Link licenseinfo;
	Label thumbnailImage;
	/**
	 * Fraction of the panel width a scaled thumbnail may take, used in calculateScaleFactor; a
	 * 640-pixel-wide panel allows 640 * 0.3125 = 200 pixels.
	 */
	final static double MAX_WIDTH = .3125;
	Composite panel;
	Button retrieveButton, saveAsButton;
	Composite infoPanel;
	ControlAdapter resizeListener;
	/**
	 * The one resource the tab shows; setResource sets it only on the UI thread, and only to a
	 * ChannelFile.
	 */
	ChannelFile resource;
	/**
	 * Holds this panel so anonymous Runnables, where "this" is the Runnable, can register the
	 * panel as a listener.
	 */
	DetailsPanel instance;
	ImageProcessingThread imageProcessingThread;
	ResourceThumbnailCache rtc = ResourceThumbnailCache.getInstance();
	
	/**
	 * Builds the widget tree inside a new tab and registers with the producer only at the end, so
	 * no selection event reaches setResource before every widget it touches exists.
	 */
	public DetailsPanel(TabFolder folder, ISelectionChangedProducer producer) {
		this.folder = folder;
		detailsItem = new TabItem(folder, SWT.NONE);
		detailsItem.setText("Details");
		instance = this;
		panel = new Composite(detailsItem.getParent(), SWT.NONE);
		detailsItem.setControl(panel);
		
		panel.setLayout(new FormLayout());
		FormData formData;
		
		Group group = new Group(panel, SWT.NONE);
		group.setText("Thumbnail");
		group.setLayout(new FormLayout());
		formData = new FormData();
		formData.top = new FormAttachment(0, 0);
		formData.left = new FormAttachment(0, 10);
		group.setLayoutData(formData);
		
		thumbnailImage = new Label(group, SWT.NONE);
		thumbnailImage.setAlignment(SWT.CENTER);
		formData = new FormData();
		formData.top = new FormAttachment(0, 3);
		formData.left = new FormAttachment(0, 0);
		// Fixed 100x100 box for the thumbnail label; ImageProcessingThread later rewrites the
		// width from the scaled image.
		formData.width = 100;
		formData.height = 100;
		
		thumbnailImage.setLayoutData(formData);
		
		
		Button chooseImage = new Button(group, SWT.PUSH);
		chooseImage.setFont(new Font(group.getDisplay(), "Arial", 12, SWT.NONE));
		chooseImage.setText("Choose");
		// Acts only when a resource is shown; the image is redisplayed only if the resource
		// reports a thumbnail after the dialog.
		chooseImage.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				//only do it if we already have a result
				if (resource != null) {
					resource.setThumbnail(AddThumbnail.getThumbnail(panel.getShell()));				
				}
				
				//Show the resource's thumbnail, if it has one
				if (resource != null && resource.hasThumbnail()) {
					thumbnailImage.setImage(resource.getThumbnail(panel.getDisplay()));
					folder.layout();					
				} 
			}
		});
		formData = new FormData();
		formData.top = new FormAttachment(thumbnailImage, 3);
		formData.left = new FormAttachment(0, 0);
		formData.right = new FormAttachment(100, 0);
		chooseImage.setLayoutData(formData);
		
		
		//Panel holding all the info fields
		infoPanel = new Composite(panel, SWT.NONE);
		infoPanel.setLayout(new FormLayout());
		
		/**
		 * start laying out info panel fields
		 *
		 */
		name = new Label(infoPanel, SWT.NONE);
		name.setFont(new Font(group.getDisplay(), "Arial", 12, SWT.NONE));
		name.setText("Name");
		formData = new FormData();
		formData.top = new FormAttachment(0, 1);
		formData.left = new FormAttachment(0, 0);
		name.setLayoutData(formData);
		namefield = new Text(infoPanel, SWT.BORDER | SWT.SINGLE);
		namefield.setFont(new Font(group.getDisplay(), "Arial", 12, SWT.NONE));
		// Saves on focus loss, not per keystroke. The comparison ignores case, so changing
		// "Report" to "report" is not saved.
		namefield.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				System.out.println("Name Field lost focus...");
				if (resource != null && !resource.getDisplayName().equalsIgnoreCase(namefield.getText())) {
					System.out.println("Name change...saving data");
					resource.setDisplayName(namefield.getText());
				}
			}			
		});		
		formData = new FormData();
		formData.top = new FormAttachment(0, 0);
		formData.left = new FormAttachment(name, 3);
		formData.right = new FormAttachment(100, 0);
		namefield.setLayoutData(formData);

		tags = new Label(infoPanel, SWT.NONE);
		tags.setText("Tags");
		tags.setFont(new Font(group.getDisplay(), "Arial", 12, SWT.NONE));
		formData = new FormData();
		formData.top = new FormAttachment(namefield, 4);
		formData.left = new FormAttachment(0, 0);
		tags.setLayoutData(formData);
		tagsfield = new Text(infoPanel, SWT.BORDER | SWT.SINGLE);
		tagsfield.setFont(new Font(group.getDisplay(), "Arial", 12, SWT.NONE));
		// Same focus-loss rule as the name field: a case-only edit of the tags is not written
		// back.
		tagsfield.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				System.out.println("Tags Field lost focus...");
				if (resource != null && !resource.getTags().equalsIgnoreCase(tagsfield.getText())) {
					System.out.println("Tags change...saving data");
					resource.setTags(tagsfield.getText());
				}
			}
		});
		formData = new FormData();
		formData.top = new FormAttachment(namefield, 3);
		formData.left = new FormAttachment(tags, 3);
		formData.right = new FormAttachment(100, 0);
		tagsfield.setLayoutData(formData);

		description = new Label(infoPanel, SWT.NONE);
		description.setText("Description");
		description.setFont(new Font(group.getDisplay(), "Arial", 12, SWT.NONE));
		formData = new FormData();
		formData.top = new FormAttachment(tagsfield, 3);
		formData.left = new FormAttachment(0, 0);
		description.setLayoutData(formData);
		descriptionfield = new Text(infoPanel, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		descriptionfield.setFont(new Font(group.getDisplay(), "Arial", 12, SWT.NONE));
		// Same focus-loss, case-insensitive save rule for the multi-line description.
		descriptionfield.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				System.out.println("Description Field lost focus...");
				if (resource != null && !resource.getDescription().equalsIgnoreCase(descriptionfield.getText())) {
					System.out.println("Description change...saving data");
					resource.setDescription(descriptionfield.getText());
				}
			}
		});

		licensefield = new Combo(infoPanel, SWT.DROP_DOWN | SWT.READ_ONLY);
		licensefield.setFont(new Font(group.getDisplay(), "Arial", 12, SWT.NONE));
		// Item positions 0 to 7 are the license values stored on the resource: setResource selects
		// by getLicense() and the listener saves getSelectionIndex().
		licensefield.add("Traditional Copyright", 0);
		licensefield.add("Creative Commons Attribution", 1);
		licensefield.add("Creative Commons Attribution - No Derivative Works", 2);
		licensefield.add("Creative Commons Attribution - Noncommerical", 3);
		licensefield.add("Creative Commons Attribution - Noncommercial/No Derivative Works", 4);
		licensefield.add("Creative Commons Attribution - Noncommercial/Share Alike", 5);
		licensefield.add("Creative Commons Attribution - Share Alike", 6);
		licensefield.add("Public Domain", 7);
		// Default shown before any resource is set; setResource replaces it.
		licensefield.select(0);
		licensefield.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				System.out.println("License Selected");
				// The new index is read before checkUpdateFields runs, so the value saved by
				// setLicense is the one chosen, and any text field that still differs is written
				// first.
				if (resource != null && resource.getLicense() != licensefield.getSelectionIndex()) {
					System.out.println("License Updated....saving data");
					int l = licensefield.getSelectionIndex();
					checkUpdateFields();
					resource.setLicense(l);
				}
			}			
		});
		formData = new FormData();
		formData.left = new FormAttachment(0, 0);
		// The combo is pinned to the bottom edge, and the description field stretches down to it.
		formData.bottom = new FormAttachment(100, -5);
		licensefield.setLayoutData(formData);

		licenseinfo = new Link(infoPanel, SWT.NONE);
		licenseinfo.setFont(new Font(group.getDisplay(), "Arial", 12, SWT.NONE));
		licenseinfo.setText(Crossweb.getProperty("channel.details.publish.whatis"));
		licenseinfo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// e.text is the link target from the property text; Program.launch hands it to the
				// operating system's default handler.
				Program.launch(e.text);
			}
		});
		formData = new FormData();
		formData.bottom = new FormAttachment(100, -5);
		formData.left = new FormAttachment(licensefield, 3);
		licenseinfo.setLayoutData(formData);

		formData = new FormData();
		formData.top = new FormAttachment(description, 3);
		formData.left = new FormAttachment(0, 0);
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(licensefield, -3);
		descriptionfield.setLayoutData(formData);


		/*****************
		 * Laying out files panel
		 ***************************/
		Composite filePanel = new Composite(panel, SWT.NONE);
		filePanel.setLayout(new FormLayout());
		formData = new FormData();
		formData.top = new FormAttachment(0, 0);
		// The file panel is pinned to the right and bottom edges; the info panel fills the space
		// between the thumbnail group and it.
		formData.right = new FormAttachment(100, -10);
		formData.bottom = new FormAttachment(100, -10);
		filePanel.setLayoutData(formData);
		
		//Layout the info panel
		formData = new FormData();
		formData.top = new FormAttachment(0, 0);
		formData.left = new FormAttachment(group, 5);
		formData.right = new FormAttachment(filePanel, -10);
		formData.bottom = new FormAttachment(100, 0);
		infoPanel.setLayoutData(formData);
		
		//BUTTON for removing resource
		final Button removeButton = new Button(filePanel, SWT.PUSH);
		removeButton.setText("Delete");
		removeButton.setFont(new Font(group.getDisplay(), "Arial", 12, SWT.NONE));
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// Runs the removal only after the user confirms the dialog.
				boolean yes = MessageDialog.openQuestion(infoPanel.getShell(),
						Crossweb.getProperty("resource.removedialog.title.text"),
						Crossweb.getProperty("resource.removedialog.question.text"));
				if (yes) {
					// The owner of the resource, or the owner of the space holding it, removes the
					// resource itself; anyone else only drops the locally archived data. IDs are
					// compared ignoring case.
					if (resource.getOwner().getID().equalsIgnoreCase(Person.getCurrentPerson().getID())
							|| resource.getSpace().getOwner().getID().equalsIgnoreCase(Person.getCurrentPerson().getID())) {
						resource.remove();
					} else {
						//Just remove archived data
						resource.removeArchivedData();
					}
				}
			}
		});
		formData = new FormData();
		// Centres the Delete button vertically; Save As is attached above it and Request below it.
		formData.top = new FormAttachment(50, -10);
		formData.left = new FormAttachment(0, 0);
		formData.right = new FormAttachment(100, 0);
		removeButton.setLayoutData(formData);
		
		saveAsButton = new Button(filePanel, SWT.PUSH);
		saveAsButton.setText("Save As");
		saveAsButton.setFont(new Font(group.getDisplay(), "Arial", 12, SWT.NONE));
		saveAsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				SaveResource.open(saveAsButton.getShell(), resource);
			}
		});
		formData = new FormData();
		formData.bottom = new FormAttachment(removeButton, -5);
		formData.left = new FormAttachment(0, 0);
		formData.right = new FormAttachment(100, 0);
		saveAsButton.setLayoutData(formData);
		
		retrieveButton = new Button(filePanel, SWT.PUSH);
		retrieveButton.setText("Request");
		retrieveButton.setFont(new Font(group.getDisplay(), "Arial", 12, SWT.NONE));
		retrieveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt) {
				// Request the resource's archive in the background
				Thread t = new Thread() {
					public void run() {
						resource.archive();
					}
				};
				t.setName("SpinToUI ARchive Request: " + resource.getDisplayName());
				t.setDaemon(true);
				t.start();
			}
		});
		formData = new FormData();
		formData.top = new FormAttachment(removeButton, 5);
		formData.left = new FormAttachment(0, 0);
		formData.right = new FormAttachment(100, 0);
		retrieveButton.setLayoutData(formData);

		panel.layout();
		folder.layout();
		
		// Registering last means the first selection arrives at a fully built panel.
		producer.addSelectionChangedListener(this);
		panel.layout(true, true);
		folder.pack(true);
		folder.layout(true,true);
	}
	
	/**
	 * Writes back at most one text field per call: the first that differs, checked in the order
	 * description, tags, name. Comparisons ignore case as in the focus listeners.
	 */
	private void checkUpdateFields() {
		if (!resource.getDescription().equalsIgnoreCase(descriptionfield.getText())) {
			System.out.println("Description change...saving data");
			resource.setDescription(descriptionfield.getText());			
		} else if (!resource.getTags().equalsIgnoreCase(tagsfield.getText())) {
			System.out.println("Tags change...saving data");
			resource.setTags(tagsfield.getText());
		} else if (!resource.getDisplayName().equalsIgnoreCase(namefield.getText())) {
			System.out.println("Name change...saving data");
			resource.setDisplayName(namefield.getText());
		}
	}
	
	public TabItem getItem() {
		return detailsItem;
	}
	
	/**
	 * Any channel change just clears the tab by passing null to setResource.
	 */
	public void setGroup(Channel g) {
		//ignore for now
		setResource(null);
	}
	
	/**
	 * Unsubscribes from the old resource at once, but every widget change and the new subscription
	 * happen later on the UI thread through asyncExec, so callers on other threads can use it.
	 * Passing null or a non-ChannelFile clears the old thumbnail and detaches the panel from the
	 * tab. Any failure is logged, not thrown.
	 */
	public void setResource(final Resource r) {
		if (resource != null)
			resource.removeResourceChangedListener(this);
		panel.getDisplay().asyncExec(new Runnable() {
			public void run() {
				try {					
					//Kill any live thumbnails if they exist prior to new selection
					if (thumbnailImage != null && !thumbnailImage.isDisposed()) {
						Image i = thumbnailImage.getImage();
						thumbnailImage.setImage(null);
						if (i != null && !i.isDisposed()) {
							i.dispose();
						}					
					}
					if (r instanceof ChannelFile) {
						// Subscribing here means a later change to this resource comes back
						// through resourceChanged and redraws the tab.
						r.addResourceChangedListener(instance);
						System.out.println("Details Setting Resource: " + r.getResourceName());
						ChannelFile rs = (ChannelFile) r;
						resource = rs;
						
						// The panel may have been detached by an earlier empty selection, so it is
						// reattached before the fields are filled.
						if (detailsItem.getControl() == null) {
							detailsItem.setControl(panel);	
						}
						
						namefield.setText(rs.getDisplayName());
						tagsfield.setText(rs.getTags());
						descriptionfield.setText(rs.getDescription());
						
						if (r instanceof ChannelFile) {
							Image newImage = null;
							ChannelFile manf = (ChannelFile) r;
							
							try {
								// The "thumbnail" metadata is a Base64 string of encoded image
								// bytes; an empty or missing value, or a MissingMetaDataException,
								// falls back to the icon for the file extension scaled to 64x64.
								String image = manf.getMetaData().getString("thumbnail");
								if (image != null && image.length() > 0) {
									byte[] buf = Base64.decode(image);
									newImage = new Image(Display.getCurrent(), new ByteArrayInputStream(buf));
									thumbnailImage.setImage(newImage);
								} else {
									//No stored thumbnail, fall back to the document icon
									newImage = new Image(panel.getDisplay(), DocumentIcons.getImage(manf.getFileExtension())
												.getImageData().scaledTo(64, 64));
									thumbnailImage.setImage(newImage);
								}
								
							} catch (MissingMetaDataException mmde) {
								newImage = new Image(panel.getDisplay(), DocumentIcons.getImage(manf.getFileExtension())
										.getImageData().scaledTo(64, 64));
								thumbnailImage.setImage(newImage);
							}
						}
						
						
						//if the resource is not archived, we want to enable
						//the ability to retrieve the data
						if (r instanceof BinaryResource) {
							if (!((BinaryResource) r).isArchived()) {
								retrieveButton.setEnabled(true);
								saveAsButton.setEnabled(false);
							} else {
								retrieveButton.setEnabled(false);
								saveAsButton.setEnabled(true);
							}
						} else {
							//Otherwise just leave the save as button for saving
							retrieveButton.setEnabled(false);
							saveAsButton.setEnabled(true);
						}
						
						// SWT ignores an out-of-range index here, so an unknown license value
						// leaves the previous selection.
						licensefield.select(rs.getLicense());
						
						if (detailsItem.getControl() == null) {
							detailsItem.setControl(panel);	
						}
						panel.layout();						
						folder.layout();
					} else if (!detailsItem.isDisposed()) {
						detailsItem.setControl(null);
					}
				} catch (Throwable e) {
					Log.err("DetailsPanel:setResource", e);
				}
			}
		});
	}

	/**
	 * Returns the factor that makes a width-by-height image fit the panel: first scaled to
	 * MAX_WIDTH of the panel width, then shrunk to the panel height if it would be taller. For a
	 * 640x300 panel and a 400x800 image: 200 / 400 = 0.5, giving height 400 > 300, so the result
	 * is 300 / 800 = 0.375. A zero width or height divides by zero.
	 */
	final double calculateScaleFactor(double width, double height) {
		// Lays the panel out first so getSize reflects the current window.
		panel.layout(true, true);
		double newHeight = 0;
		double widthScale = 0;
		double maxImageWidth = panel.getSize().x * MAX_WIDTH;
		System.out.println("MaxImageWidth: " + maxImageWidth);
		widthScale = maxImageWidth / width;
		System.out.println("WidthScale: " + widthScale);
		
		//Test for good height
		newHeight = height * widthScale;
		if (newHeight > panel.getSize().y) {
			widthScale = panel.getSize().y / height;
		}
		return widthScale;
	}
	
	/**
	 * Identity check: notifications for any other resource are ignored. Redisplaying goes through
	 * setResource, which unsubscribes and subscribes again.
	 */
	public void resourceChanged(Resource r) {
		if (r == resource) {
			setResource(r);
		}
	}

	/**
	 * Reads the selection from the provider, not the event. Exactly one selected item is shown; an
	 * empty or multiple selection clears the tab. Each element must be a Resource or the cast
	 * fails.
	 */
	public void selectionChanged(SelectionChangedEvent ev) {
		System.out.println("Selection changed event....");
		IStructuredSelection iss = (IStructuredSelection) ev.getSelectionProvider().getSelection();
		Iterator i = iss.iterator();
		if (i.hasNext()) {
			Resource r = (Resource) i.next();
			if (iss.size() == 1)				
				setResource(r);
			else
				setResource(null);
		} else {
			setResource(null);
		}
	}
	
	/**
	 * Builds a CreateThumbnail for the current resource off the UI thread, then posts scaling and
	 * display to the UI thread. The interrupt flag is checked before posting and again inside the
	 * posted task, so a cancelled run shows nothing.
	 */
	class ImageProcessingThread extends Thread {
		boolean interrupt = false;
		public void run() {
			final CreateThumbnail thumbNail = new CreateThumbnail(resource);			
			if (!interrupt) {
				thumbnailImage.getDisplay().asyncExec(new Runnable() {
					public void run() {
						thumbNail.setScale(calculateScaleFactor(thumbNail.getWidth(), thumbNail.getHeight()));
						if (!interrupt) {
							thumbnailImage.setImage(thumbNail.scale());
							
							//Keep track of the component's resize listener
							resizeListener = new ControlAdapter() {
								//Capture component resize events
								public void controlResized(ControlEvent e) {
									//kill old image;
									Image i = thumbnailImage.getImage();
									thumbnailImage.setImage(null);
									if (i != null && !i.isDisposed()) {
										i.dispose();
									}
									thumbNail.setScale(calculateScaleFactor(thumbNail.getWidth(), thumbNail.getHeight()));
									((FormData) thumbnailImage.getLayoutData()).width = (int) (thumbNail.getWidth() * thumbNail.getScale());
									thumbnailImage.setImage(thumbNail.scale());
									panel.layout(true, true);
								}
							};
							thumbnailImage.addControlListener(resizeListener);							
							((FormData) thumbnailImage.getLayoutData()).width = (int) (thumbNail.getWidth() * thumbNail.getScale());
							thumbnailImage.pack(true);
							panel.layout(true, true);
						}
					}
				});
			}
		}
		/**
		 * Overrides Thread.interrupt to set only the flag that run checks; the thread's own
		 * interrupt status is left unchanged.
		 */
		public void interrupt() {
			interrupt = true;
		}
	};
	
}
