/*
 * Keeps a Transfers tab showing who downloaded the selected shared file, its live download
 * progress and one row per person receiving an upload of it. Producer selection events drive
 * setResource, which detaches from the previous file, clears the upload rows, attaches listeners
 * to a new ChannelFile and refills the view. Upload callbacks post to the UI thread to create,
 * update or remove TransferProgress rows held in currentUploads and currentUploadDestinations;
 * download callbacks build the Downloading table on first progress, refresh it, and dispose it on
 * success, failure or deselection. The uploads group sits below the Downloading group while that
 * exists, otherwise below Downloaded By.
 */
package services.crossweb;

import com.outhink.spin.api.coreapi.CoreAPI;
import com.outhink.spin.api.coreapi.Peer;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceChangedListener;
import com.outhink.spin.api.coreapi.ResourceRemovedListener;
import com.outhink.spin.api.coreapi.Space;
import com.outhink.util.FileUtils;
import com.outhink.util.ProgressListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import services.crossweb.util.DownloadManager;
import services.crossweb.util.DownloadStatus;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import services.spinTo.UploadProgressListener;

public class TransferPanel implements ISelectionChangedListener, ResourceRemovedListener, ResourceChangedListener,
		UploadProgressListener, ProgressListener {
	
	TabFolder folder;
	Composite panel;
	Group downloadedByGroup;
	Combo downloadedByList;
	TabItem tab;
	Group currentUploadsGroup;
	/**
	 * Maps each Person to that person's upload row; an entry lives from the first progress call
	 * until setComplete or the next setResource.
	 */
	HashMap currentUploads = new HashMap();
	/**
	 * Holds the same persons as the map keys, in arrival order; setResource walks it back to front
	 * to remove and dispose every row.
	 */
	ArrayList currentUploadDestinations = new ArrayList();
	Group downloadingGroup;
	Table downloadingTable;
	
	/**
	 * Supplies the DownloadStatus whose average byte rate feeds the time and speed columns.
	 */
	static DownloadManager dm = DownloadManager.getInstance();
	
	ControlAdapter resizeListener;
	/**
	 * The selected file, whose listeners point at this panel; null until a ChannelFile has been
	 * selected.
	 */
	ChannelFile resource;
	/**
	 * The single row and bar of the Downloading table; they exist only while that table does and
	 * are rebuilt with it.
	 */
	TableItem download;
	ProgressBar bar;

	//durations in seconds
    private static final long     minute                  = 60;
    private static final long     hour                    = minute * 60;
    private static final long     day                     = hour * 24;

	private static final DecimalFormat numberFormat = new DecimalFormat("#,###,###.#");

	
	public TransferPanel(final TabFolder folder, ISelectionChangedProducer producer) {
		this.folder = folder;
		tab = new TabItem(this.folder, SWT.NONE);
		tab.setText("Transfers");
		panel = new Composite(tab.getParent(), SWT.NONE);
		panel.setLayout(new FormLayout());
		tab.setControl(panel);
		downloadedByGroup = new Group(panel, SWT.NONE);
		downloadedByGroup.setText("Downloaded By");
		downloadedByGroup.setLayout(new GridLayout(1, false));
		downloadedByList = new Combo(downloadedByGroup, SWT.READ_ONLY);
		downloadedByList.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		FormData formData1 = new FormData();
		formData1.top = new FormAttachment(0, 0);
		formData1.left = new FormAttachment(0, 10);
		// Offsets 10 and -10 against positions 0 and 100 keep a 10-pixel margin on each side; the
		// same pattern is used for every group.
		formData1.right = new FormAttachment(100, -10);
		downloadedByGroup.setLayoutData(formData1);
		currentUploadsGroup = new Group(panel, SWT.NONE);
		currentUploadsGroup.setText("Current Uploads");
		currentUploadsGroup.setLayout(new GridLayout(1, false));
		FormData formData3 = new FormData();
		formData3.top = new FormAttachment(downloadedByGroup, 5);
		formData3.left = new FormAttachment(0, 10);
		formData3.right = new FormAttachment(100, -10);
		// Pinning the bottom to the panel makes the uploads group take all the height left below
		// the Downloaded By group.
		formData3.bottom = new FormAttachment(100, -10);
		currentUploadsGroup.setLayoutData(formData3);
	
		folder.layout();
	
		// From here on, selection changes in the producer reach selectionChanged and so
		// setResource.
		producer.addSelectionChangedListener(this);
		panel.layout();
	}
	
	public TabItem getItem() {
		return tab;
	}

	public void setGroup(Channel channel) {
		// The channel is not used; any group change simply clears the panel.
		setResource(null);
	}

	public void setResource(Resource resource) {
										
		// Listeners are removed before the download view is torn down, so events for the old file
		// no longer reach this panel.
		if (this.resource != null) {
			
			this.resource.removeResourceChangedListener(this);
			this.resource.removeUploadProgressListener(this);
			this.resource.removeDownloadingListener(this);
			
			done();

		}
		tab.setText("Transfers");
		if (currentUploadDestinations.size() > 0) {
			// Walks back to front, removing each person from the list and the matching row from
			// the map and disposing it; a Throwable from one row is swallowed so the rest are
			// still cleared.
			for (int i = currentUploadDestinations.size() - 1; i >= 0; i--) {
				try {
					((TransferProgress)currentUploads.remove(currentUploadDestinations.remove(i))).dispose();
				} catch (Throwable t) {
				}
			}
		}
		// A null resource, or any resource that is not a ChannelFile, goes to the else branch,
		// which detaches the panel from the tab.
		if (resource instanceof ChannelFile) {
			
			System.out.println("Transfers Setting Resource: "+resource.getResourceName());
			
			CoreAPI.messageProcessor.remove((ChannelFile)resource);
			
			this.resource = (ChannelFile)resource;
			
			Enumeration uploads = Space.getCurrentUploadList();
			
			while (uploads.hasMoreElements()) {
				
				String uploadHashMapCheck = (String)uploads.nextElement();
				
				// Each entry has the form "fileID:personID", e.g. "f1:p7"; part 0 is compared
				// without case to this file's ID and part 1 names the receiving person.
				String[] uploadParts = uploadHashMapCheck.split(":");
				
				if (uploadParts[0].equalsIgnoreCase(resource.getID())) {
					
					try {
						// Seeds a row at 0 for each upload already running; since progress posts
						// with asyncExec, the rows appear later on the UI thread.
						progress(Person.getPerson(uploadParts[1]), 0);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					
				}
				
			}
									
			this.resource.addResourceChangedListener(this);
			this.resource.addUploadProgressListener(this);
			this.resource.addDownloadingListener(this, true);
			
			CoreAPI.messageProcessor.add(this.resource);
						
			// Restores the panel if an earlier non-ChannelFile selection cleared the tab's
			// control.
			if (tab.getControl() == null) {
				tab.setControl(panel);
			}
			// Cleared first so that, if reading the metadata below fails, the list stays empty
			// rather than showing the previous file's names.
			downloadedByList.setItems(new String[] {});
			try {

				String _downloadedBy = resource.getMetaData().getString("downloadedby");
				// The "downloadedby" value holds peer IDs separated by ";"; each peer is mapped to
				// its person's email and repeats are dropped, so two peers of one person, e.g.
				// "a;b", give one entry. Any Throwable along the way is swallowed before setItems,
				// leaving the list empty.
				String downloads[] = _downloadedBy.split(";");
				ArrayList downloadedBy = new ArrayList();
				for (int i = 0; i < downloads.length; i++) {
					Peer peer = Peer.getPeer(downloads[i]);
					Person person = peer.getPerson();
					if (!downloadedBy.contains(person.getEmail()))
						downloadedBy.add(person.getEmail());
					System.out.println("Adding: "+person.getEmail());
				}				
				downloadedByList.setEnabled(true);
				downloadedByList.setItems((String[])downloadedBy.toArray(new String[downloadedBy.size()]));
				if (downloadedBy.size() > 0)
					downloadedByList.select(0);
				downloadedByGroup.layout(true, true);
			} catch (Throwable t) {
				
			}
			panel.layout();
			folder.layout();
		} else {
			tab.setControl(null);
		}

	}
	
	public void selectionChanged(SelectionChangedEvent e) {
		
		System.out.println("Selection changed event....");
		
		IStructuredSelection sel = (IStructuredSelection) e.getSelectionProvider().getSelection();
		Iterator i = sel.iterator();

		if (i.hasNext()) {
			Resource r = (Resource) i.next();
						
			// Only a single selected element becomes the current file; an empty or multiple
			// selection clears the panel.
			if (sel.size() == 1) {
				setResource(r);
			} else {
				setResource(null);
			}
		} else {
			setResource(null);
		}
		
	}

	public void resourceChanged(Resource resource) {
		
		if ((resource != null) && (resource instanceof ChannelFile)) {
			
			// Events for any other file, or for an equal but different instance, are ignored.
			if (this.resource == resource) {
				
				System.out.println("Updating resource information transfer information.");
				
				try {
	
					// Same parsing as in setResource, but a failure here keeps whatever names the
					// list already shows.
					String _downloadedBy = resource.getMetaData().getString("downloadedby");
					String downloads[] = _downloadedBy.split(";");
					ArrayList downloadedBy = new ArrayList();
					for (int i = 0; i < downloads.length; i++) {
						Peer peer = Peer.getPeer(downloads[i]);
						Person person = peer.getPerson();
						if (!downloadedBy.contains(person.getEmail())) {
							downloadedBy.add(person.getEmail());
							System.out.println("Adding: "+person.getEmail());
						}
					}				
					downloadedByList.setEnabled(true);
					downloadedByList.setItems((String[])downloadedBy.toArray(new String[downloadedBy.size()]));
					if (downloadedBy.size() > 0)
						downloadedByList.select(0);
					
				} catch (Throwable t) {
					
				}
				
			}
			
		}
		
	}

	/**
	 * Runs on the caller's thread and reads resource first, so a file must be selected; widget
	 * work is posted with asyncExec. The first call for a person adds a row and raises the count
	 * in the tab title; later calls only move that row's bar.
	 */
	public void progress(final Person person, final double value) {
		
		System.out.println(resource.getDisplayName()+" Upload Progress for: "+person.getEmail()+" - "+value);
		
		panel.getDisplay().asyncExec(new Runnable() {
			public void run() {					
				if (currentUploads.containsKey(person)) {
					((TransferProgress)currentUploads.get(person)).progress(value);
				} else {
				
					TransferProgress progress = new TransferProgress(currentUploadsGroup, resource, person);
					progress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					
					currentUploads.put(person, progress);
					tab.setText("Transfers - "+currentUploads.size());
					currentUploadDestinations.add(person);
					currentUploadsGroup.layout();
				}
			}
		});
				
		
		
	}

	/**
	 * Removes the person's row, map entry and list entry together and updates the count in the
	 * title, e.g. "Transfers - 0" once the last row goes; a person with no row is ignored.
	 */
	public void setComplete(final Person person) {

		System.out.println(resource.getDisplayName()+" Complete Progress for: "+person.getEmail());
		
		// The membership check runs in the posted task, on the UI thread, after any earlier posted
		// creation or removal of the row.
		panel.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (currentUploads.containsKey(person)) {
					((TransferProgress)currentUploads.get(person)).dispose();
					currentUploads.remove(person);

					tab.setText("Transfers - "+currentUploads.size());
					currentUploadDestinations.remove(person);
					currentUploadsGroup.layout();
				}
			}
		});
		
	}

	public void resourceRemoved(Resource resource) {
		// Any observed removal clears the panel; the removed resource is not compared with the
		// selected one.
		setResource(null);
	}
	
	/**
	 * Download progress for the file: channel and value are not used, as the figures are read from
	 * resource. syncExec blocks the caller until the view exists, so updateDownloadProgress can
	 * rely on bar and download.
	 */
	public void progress(final Object channel, final double value) {
		
		panel.getDisplay().syncExec(new Runnable() {
			public void run() {
				// A group left disposed by disposeDownload is rebuilt the same way as a missing
				// one.
				if ((downloadingGroup == null) || (downloadingGroup.isDisposed())) {
					
					System.out.println("Setting up download view..........");

					downloadingGroup = new Group(panel, SWT.NONE);
					downloadingGroup.setText("Downloading");
					downloadingGroup.setLayout(new FillLayout());
					downloadingTable = new Table(downloadingGroup, SWT.NONE);
					downloadingTable.setHeaderVisible(true);
					downloadingTable.setFont(new Font(panel.getDisplay(), "Arial", 12, SWT.NORMAL));
					
					TableColumn progressColumn = new TableColumn(downloadingTable, SWT.NONE);
					progressColumn.setWidth(275);
					progressColumn.setText("Progress");

					TableColumn timeRemainingColumn = new TableColumn(downloadingTable, SWT.NONE);
					timeRemainingColumn.setWidth(140);
					timeRemainingColumn.setText("Time Remaining");
					
					TableColumn receivedColumn = new TableColumn(downloadingTable, SWT.NONE);
					receivedColumn.setWidth(175);
					receivedColumn.setText("Received");
	
					TableColumn speedColumn = new TableColumn(downloadingTable, SWT.NONE);
					speedColumn.setWidth(130);
					speedColumn.setText("Speed");

					// The TableEditor places this bar over cell 0 of the single row, filling it in
					// both directions.
					bar = new ProgressBar(downloadingTable, SWT.NONE);
					bar.setMaximum(100);
					bar.setMinimum(0);
					bar.setSelection(0);

					TableEditor editor = new TableEditor(downloadingTable);
				    editor.grabVertical = true;
				    editor.grabHorizontal = true;

					download = new TableItem(downloadingTable, SWT.NONE);

					editor.setEditor(bar, download, 0);

					FormData downloadingGroupFormData = new FormData();
					downloadingGroupFormData.top = new FormAttachment(downloadedByGroup, 5);
					downloadingGroupFormData.left = new FormAttachment(0, 10);
					downloadingGroupFormData.right = new FormAttachment(100, -10);
					downloadingGroup.setLayoutData(downloadingGroupFormData);
										
					FormData currentUploadsGroupFormData = new FormData();
					// Re-attaching the uploads group below the new Downloading group pushes it
					// down; disposeDownload reverses this.
					currentUploadsGroupFormData.top = new FormAttachment(downloadingGroup, 5);
					currentUploadsGroupFormData.left = new FormAttachment(0, 10);
					currentUploadsGroupFormData.right = new FormAttachment(100, -10);
					currentUploadsGroupFormData.bottom = new FormAttachment(100, -10);
					currentUploadsGroup.setLayoutData(currentUploadsGroupFormData);
					panel.layout(true, true);
				}
			}
		});

        // Refresh the download row with the current figures
        updateDownloadProgress();
		
	}
	
	public void succeeded(Object channel) {
		// Success and failure both just remove the download view.
		done();
	}
	
	public void failed(Object channel) {
		done();
	}

	public void done() {
		disposeDownload();   		
	}
	
    private void disposeDownload() {
	    // Does nothing when no view was built or it is already gone, so done may be called
	    // repeatedly.
	    if ((downloadingTable != null) && (!downloadingTable.isDisposed())) {
			panel.getDisplay().syncExec(new Runnable() {
				public void run() {
					
					System.out.println("Cleaning up download view............");

					// The uploads group is re-attached to Downloaded By before the Downloading
					// group is disposed, so its layout no longer refers to the control being
					// removed.
					FormData currentUploadsGroupFormData = new FormData();
					currentUploadsGroupFormData.top = new FormAttachment(downloadedByGroup, 5);
					currentUploadsGroupFormData.left = new FormAttachment(0, 10);
					currentUploadsGroupFormData.right = new FormAttachment(100, -10);
					currentUploadsGroupFormData.bottom = new FormAttachment(100, -10);
					currentUploadsGroup.setLayoutData(currentUploadsGroupFormData);

					// Disposed from the embedded bar outward to the group; the next download
					// progress call finds the disposed group and rebuilds everything.
					bar.dispose();
					download.dispose();
					downloadingTable.dispose();
					downloadingGroup.dispose();
					
					panel.layout(true,true);
				}
			});
	    }
    }

    private void updateDownloadProgress() {
	    if (resource != null) {
		    panel.getDisplay().syncExec(new Runnable() {
			    
				public void run() {
					long now = System.currentTimeMillis();
					long received = resource.getBytesRetrieved();
					long total = resource.getFileSizeInBytes();
	
					// Determine percent complete
					int percent = calculatePercentComplete(received, total);
					// The bar moves even without a DownloadStatus; the text columns change only
					// when the manager has one.
					bar.setSelection(percent);
	
					// Display time left
					DownloadStatus status = dm.getStatus(resource);
					if (status != null) {
						System.out.println("Updating Progress: "+resource.getDisplayName());
						// Columns 1 to 3 are Time Remaining, Received and Speed; column 0 holds
						// the bar.
						download.setText(1, calculateTimeRemaining(received, total, status.getAverageBytesPerSecond()));
						download.setText(2, FileUtils.toApproximateFileSize(received) + " / " + FileUtils.toApproximateFileSize(total));
						download.setText(3, FileUtils.toApproximateFileSize(status.getAverageBytesPerSecond()) + " / sec");
						downloadingTable.layout(true, true);
					}
					
				}
				
			});
	    }
    }

	/**
	 * Reports only the largest unit the count strictly exceeds, truncated: 7300 is above hour,
	 * 7300 / 3600 = 2.03, giving "2 Hours"; exactly 60 gives "60 Seconds", 61 gives "1 Minute",
	 * and 0 or less gives an empty string.
	 */
	private static String formatTimeString(int seconds) {
        // Express the duration in its largest whole unit
        int days = 0;
        int hours = 0;
        int minutes = 0;

		String time = "";
        if (seconds > day) {
            days = (int) ((float) seconds / (float) day);
            time = days + " Day";
            if (days > 1)
                time += "s";
            return time;
        } else if (seconds > hour) {
            if (days > 0)
                time += " ";
            hours = (int) ((float) seconds / (float) hour);
            time = hours + " Hour";
            if (hours > 1)
                time += "s";
            return time;
        } else if (seconds > minute) {
            if (days > 0 || hours > 0)
                time += " ";
            minutes = (int) ((float) seconds / (float) minute);
            time = minutes + " Minute";
            if (minutes > 1)
                time += "s";
            return time;
        } else if (seconds > 0) {
            if (days > 0 || hours > 0 || minutes > 0)
                time += " ";
            time = seconds + " Seconds";
            return time;
        }
        return time;
	}
	
	/**
	 * Calculate the percentage where currentProgress/total is.
	 * Returns a value between 0 and 100.
	 */
	private static int calculatePercentComplete(long currentProgress, long total) {
		// Truncates rather than rounds: 999 of 1000 bytes is 99.9 and shows as 99.
		Double d = new Double(((double)currentProgress * (double)100 / (double)total));
		return d.intValue();
	}

	/**
	 * Calculates the seconds remaining at the given bytes per second and formats them.
	 */
	private static String calculateTimeRemaining(long currentProgress, long total, long bps) {
		double amountLeft = (double)(total - currentProgress);
		double rate = (double)bps;
		// Example: 10,000,000 bytes left at 50,000 per second is 200 seconds, shown as "3
		// Minutes". A zero rate divides to infinity, which the int cast turns into
		// Integer.MAX_VALUE and so into a large count of days.
		double amountTime = amountLeft/rate;
		int secondsLeft = (int)amountTime;
		return formatTimeString(secondsLeft);   
	}


}
