/*
 * Handles drops onto a channel tree: dragOver remembers the channel under the cursor, and when
 * Media objects land on a channel item, each one is downloaded over HTTP into a new temporary
 * directory and added to that channel as a ChannelFile built from the media's name, description,
 * author, link and categories. Every other kind of data goes to the superclass drop, which gets
 * its target, container and dialog parent from getSpace, getResourceContainer and getShell. Each
 * download runs in its own progress dialog, scheduled on the display thread. The ChannelFile is
 * created in a second display-thread task, queued only after the stream has been fully written.
 */
package services.crossweb.util.draganddrop;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.ResourceContainer;
import com.sun.syndication.feed.synd.SyndCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import services.crossweb.Media;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;

/**
 * DropTargetListener for channel menu trees.
 * 
 * Media dropped on a channel is downloaded and added to that channel as a ChannelFile;
 * all other drops are handled by the superclass.
 */

public class ChannelMenuDropTargetListener extends SpinToDropTargetListener {
	
	/**
	 * Transfer types this listener accepts, for registering the tree as a drop target.
	 */
	public static final Transfer[] dropTypes = new Transfer[] {
		MediaTransfer.getInstance(),
		ResourceTransfer.getInstance(),
		FileTransfer.getInstance(),
		URLTransfer.getInstance()
	};
	
	/**
	 * Channel under the cursor at the last dragOver that hit a channel item; it is not cleared
	 * when the cursor moves off channels.
	 */
	Channel mouseOverChannel;
	Tree tree;
	
	public ChannelMenuDropTargetListener(Tree tree) {
		this.tree = tree;
	}
	
	public void dragOver(DropTargetEvent e) {
	
		// Scroll and expand feedback apply everywhere, but select feedback and the superclass's
		// handling apply only over channel items; elsewhere this method leaves event.detail as it
		// was.
		e.feedback = DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
		if (e.item != null && e.item.getData() instanceof services.spinTo.Channel) {
			mouseOverChannel = (Channel)e.item.getData();
			e.feedback |= DND.FEEDBACK_SELECT;
			super.dragOver(e);
		}
		
	}

	
	public void dragEnter(DropTargetEvent event)             {
		System.out.println("ChannelMenuDrop:dragEnter");
	}

	public void dragOperationChanged(DropTargetEvent event)  {
		System.out.println("ChannelMenuDrop:dragOperationChanged");
	}

	public void dropAccept(DropTargetEvent event)            {
		System.out.println("ChannelMenuDrop:dragAccept");
	}

	public void dragLeave(DropTargetEvent event) {

	}
	
	/**
	 * Checks run in order: no data, then no target item, then media data. Media dropped on an item
	 * whose data is not a Channel is neither downloaded nor passed on, and event.detail is left
	 * unchanged.
	 */
	public void drop(DropTargetEvent event) {
		Log.dev("ChannelMenuDropTargetListener:drop", "start");
		if (event.data == null) {	
			Log.dev("ChannelMenuDropTargetListener:drop", "No Data");
			event.detail = DND.DROP_NONE;
		} else if (event.item == null) {
			// Dropped on an empty area of the tree, where there is no channel to drop into.
			event.detail = DND.DROP_NONE;
		} else if (MediaTransfer.getInstance().isSupportedType(event.currentDataType)) {
			TreeItem item = (TreeItem)event.item;
			if (item.getData() instanceof Channel) {
				dropMedia(event);
			}
			
		} else {
			// The Data was something else.
			super.drop(event);
		}
		
	}
	
	private void dropMedia(DropTargetEvent event) {
		try {
			Log.dev("ChannelMenuDropTargetListener:dropMedia", "start");
			// MediaTransfer supplies an array of Media; a different type here raises
			// ClassCastException, which the outer catch prints.
			final Media[] feedData = (Media[]) event.data;
			System.out.println("Number of files dropped: " + feedData.length);
			try {
				// createTempFile reserves a unique name, which is then deleted and recreated as a
				// directory. All media from this drop share that directory.
				final File tmpDirectory = File.createTempFile("spin",null);
				if (tmpDirectory.delete() && tmpDirectory.mkdir()) {
					
					for (int ii = 0; ii < feedData.length; ii++) {
		
						final Media media = feedData[ii];
		
						// Scheduling with asyncExec makes drop return before any download starts;
						// each media item gets its own dialog.
						tree.getDisplay().asyncExec(new Runnable() {
		
							public void run() {
								try {
		
									ProgressMonitorDialog dialog = new ProgressMonitorDialog(null);
									// Fork and cancelable are both true, so the download runs off
									// the UI thread and the dialog shows a cancel button polled
									// through monitor.isCanceled.
									dialog.run(true,
										true,
										new IRunnableWithProgress() {
		
											public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		
												try {
		
													System.out.println("Dropped: " + media.getName());
		
													System.out.println("Connecting: " + media.getUrl());
		
													HttpURLConnection conn = (HttpURLConnection)new URL(media.getUrl()).openConnection();
													// Only one 301 redirect is followed; other redirect
													// codes, or a second 301, reach the else branch
													// below.
													if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
														System.out.println("Redirected: " + conn.getHeaderField("Location"));
														conn = (HttpURLConnection)new URL(conn.getHeaderField("Location")).openConnection();
													}
		
													if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		
														// getContentLength returns -1 when the length is
														// unknown, which beginTask treats as
														// IProgressMonitor.UNKNOWN.
														int totalByteCount = conn.getContentLength();
														String contentDisposition = conn.getHeaderField("content-disposition");
		
														String fileName = null;
		
														if (contentDisposition != null && contentDisposition.indexOf("filename=") >= 0) {
		
															System.out.println("ContentINFO: " + contentDisposition);
		
															// For a header such as attachment;
															// filename="clip.mp3"; the substring is "clip.mp3";
															// with its quotes; the trailing semicolon is removed
															// first, then the quotes, giving clip.mp3.
															fileName = contentDisposition.substring(contentDisposition.indexOf("filename=") + new String("filename=").length(),contentDisposition.length());
		
															if (fileName.endsWith(";")) fileName = fileName.substring(0,fileName.length()-1);
															if (fileName.startsWith("\"") && fileName.endsWith("\"")) fileName = fileName.substring(1,fileName.length()-1);
		
															System.out.println("New FIlename: " + fileName);
														} else {
															// Without a usable header, the last path segment of
															// the URL is used, so a URL ending in /a/b.mp3 gives
															// b.mp3; any query string stays part of the name.
															fileName = new File(media.getUrl()).getName();
														}
		
														monitor.beginTask("Streaming down media: " + media.getName(),totalByteCount);
														InputStream is = conn.getInputStream();
		
														// getName strips directory parts from the header
														// name. The canonical-parent check then rejects
														// names that do not resolve directly inside
														// tmpDirectory: for example, ".." resolves to the
														// directory's parent, whose own parent is not
														// tmpDirectory.
														final File saveToFile = new File(tmpDirectory.getPath() + File.separator + new File(fileName).getName());
														File saveToParent = saveToFile.getCanonicalFile().getParentFile();
														if (saveToParent == null || !saveToParent.equals(tmpDirectory.getCanonicalFile())) {
															throw new Exception("Invalid file name: " + fileName);
														}
														System.out.println("Writing File: " + saveToFile.getPath());
														FileOutputStream fos = new FileOutputStream(saveToFile);
														long byteCountRead = 0;
														int allByteMaxLoad = 2048;
														byte[] data = new byte[allByteMaxLoad];
														int oneLoad = 0;
														// Reads up to 2048 bytes at a time and reports each
														// chunk to the monitor. Cancellation is checked only
														// after a chunk has been written, and oneLoad stays
														// -1 only when the end of the stream was reached.
														do {
															oneLoad = is.read(data);
															if (oneLoad == -1) {
																is.close();
																fos.close();
																break;
															}
															fos.write(data,0,oneLoad);
															byteCountRead += oneLoad;
															monitor.worked(oneLoad);
														} while (!monitor.isCanceled());
		
														// The loop only ends without reaching the end of the stream when cancelled.
														if (oneLoad != -1) throw new Exception("User Cancelled Operation..");
		
														// Now add the downloaded file to the channel.
														tree.getDisplay().asyncExec(new Runnable() {
		
															public void run() {
																try {
																	// Runs later on the display thread and reads the
																	// item captured from the drop event. Tags are the
																	// category names joined by commas: categories news
																	// and audio give "news,audio".
																	ChannelFile file = ChannelFile.createNew(Channel.class.cast(event.item.getData()),Person.getCurrentPerson(),saveToFile);
																	file.setDisplayName(media.getName());
																	file.setDescription(media.getDescription() + " - Created By " + media.getAuthor() + " @ " + media.getLink());
																	StringBuffer buffer = new StringBuffer();
																	for (Iterator iter = media.getCategories().iterator();iter.hasNext();) {
																		buffer.append(((SyndCategory)iter.next()).getName());
																		if (iter.hasNext()) buffer.append(',');
																	}
																	file.setTags(buffer.toString());
																} catch (CreateResourceException e) {
																	Log.err("ChannelMenuDropTargetListener:AddingChannelFile",e);
																}
															}
						
														});
		
		
														// Marks the progress task complete once the
														// ChannelFile creation is queued; that creation has
														// not yet run at this point.
														monitor.done();
		
													} else {
		
														// A 301 here means the redirect target itself
														// redirected again; nothing is downloaded.
														if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
	
															System.out.println("Get Media forwarded....");
														} else {
															System.out.println("Get Media Response: " + conn.getResponseCode());
															System.out.println("Result: " + conn.getResponseMessage());
														}
													}
		
												} catch (Throwable t) {
		
													// Failures are only printed here, including
													// cancellation and rejected file names, so nothing
													// is added to the channel and the user gets no
													// message.
													t.printStackTrace();
												}
		
											}
		
										});
		
								} catch (Exception err) {
									Log.err("ChannelMenuDropTargetListener",err);
								}
							}
		
						});
		
					}
				} else {
					// The drop's detail is left unchanged in this case.
					Log.err("ChannelMenuDropTargetListener:dropMedia","Could not create temporary directory");
				}
			} catch (Exception err2) {
				Log.err("ChannelMenuTargetListener:dropResources", err2);
				// Covers failures before any download is scheduled, such as temp-directory
				// creation; later download failures cannot reach this handler.
				event.detail = DND.DROP_NONE;
			}
			
		} catch (Throwable t) {
			
			t.printStackTrace();
		}
	}
	
	/**
	 * Returns the Space which should be the target of drops for this Listener.
	 */
	protected Channel getSpace(DropTargetEvent event) {
		// Assumes event.item is non-null; drop and dragOver only reach the superclass after
		// checking that.
		if (event.item.getData() instanceof Channel)
			return (Channel)event.item.getData();
		else
			return null;
	}
	
	protected ResourceContainer getResourceContainer(DropTargetEvent event) {
		if (event.item.getData() instanceof Channel)
			return (Channel)event.item.getData();
		else
			return null;
	}
	
	/**
	 * The tree's shell serves as the parent for dialogs the superclass opens.
	 */
	protected Shell getShell() {
		return tree.getShell();
	}
}
