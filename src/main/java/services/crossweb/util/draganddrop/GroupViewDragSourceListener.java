/*
 * Lets users drag channel files and URL resources out of a table viewer, either as resource
 * objects or as real files. dragStart permits the drag only when the selection contains a
 * SpinToURL or an archived ChannelFile, and offers to archive a file that is not available
 * locally. dragSetData hands over the selection for ResourceTransfer. For FileTransfer it returns
 * placeholder names while the mouse is still down, then extracts archived files and writes .url
 * shortcuts once the mouse is released, caching their paths in fileNames. dragFinished deletes
 * those files and clears the cache, and SWTDragSet carries the mouse-up state through these calls.
 */
package services.crossweb.util.draganddrop;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Resource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;

import services.crossweb.util.ExtractResourceDialog;
import services.crossweb.util.Utils;
import services.dnd.pc.SWTDragSet;
import services.spinTo.ChannelFile;
import services.spinTo.SpinToURL;

/**
 * DragSourceListener for views where users should be able to drag channel files
 * to the desktop.
 */
public class GroupViewDragSourceListener implements DragSourceListener {
	
	/**
	 * Only copying out of the view is offered.
	 */
	public static final int operations = DND.DROP_COPY;
	public static final Transfer[] dragTypes = new Transfer[] {
			ResourceTransfer.getInstance(),
			FileTransfer.getInstance() };

	/**
	 * Null until real files are created for a drop. It then holds their absolute paths, which are
	 * reused by repeated dragSetData calls and deleted in dragFinished.
	 */
	ArrayList fileNames = null;
	private TableViewer viewer;
	
	/**
	 * Told when the drag starts and finishes; its isMouseUpFired result decides whether
	 * dragSetData creates real files.
	 */
	SWTDragSet dragSet;
	
	public GroupViewDragSourceListener(TableViewer viewer) {
		this.viewer = viewer;
		dragSet = new SWTDragSet();
	}

	/**
	 * Notification that a drag has started.
	 */
	public void dragStart(DragSourceEvent event) {
		// Only start the drag if there is actually an archived channel file or a URL in the selection.
		
		try {
			System.out.println("Drag Start......");
			dragSet.dragStart();
			
			// The drag is rejected unless the loop finds a qualifying resource.
			event.detail = DND.DROP_NONE;
			event.doit = false; // default to false

			Resource[] selection = getSelection();
			
			//Check to see if there is any archived channelFiles or Url in the Selection.
			
			for (int n = 0; n < selection.length; n++) {
				Resource res = selection[n];
				// The first qualifying resource enables the drag and ends the loop, so any
				// unarchived files after it get no prompt.
				if (( res instanceof SpinToURL ) || (res instanceof ChannelFile && ((ChannelFile)res).isArchived())) {
					System.out.println("Setting drag start - COPY");
					event.doit = true;
					event.detail = DND.DROP_COPY;
					return;
				} else if (res instanceof ChannelFile && ! ((ChannelFile)res).isArchived()) {
					//Give user the option to download the channel file now.....
					System.out.println("Open confirm request dialog....");
					// Blocks until answered; button 0 archives the file, but doit stays false, so
					// this drag still does not start.
					MessageDialog box = new MessageDialog(viewer.getTable().getShell(),Brand.getName() + " - Request File.",null,"You are attempting to drag a file that is not available locally.\r\n",MessageDialog.QUESTION,new String[] { "Request Now", "Cancel" },0);
					box.setBlockOnOpen(true);
					box.create();
					if (box.open() == 0) {
						((ChannelFile)res).archive();
					}
				}
			}
			// Clears cached paths so the next drop builds its files anew.
			fileNames = null;
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Implementation of DragSourceListener interface This method retrieves the
	 * data to be transfered.
	 */
	public void dragSetData(DragSourceEvent event) {

		
		System.out.println("DragSetData.....");
		try
		{
			Resource[] selection = getSelection();
			if (selection != null && selection.length > 0) {
		
				if (ResourceTransfer.getInstance().isSupportedType(event.dataType)) {
					
					System.out.println("Setting event data for resource transfer....");
					event.data = selection;
				} else if (FileTransfer.getInstance().isSupportedType(
						event.dataType)) {
		
					// Three cases: mouse released with nothing built yet creates the files, mouse
					// still down returns placeholders, and mouse released with files built reuses
					// them.
					if (fileNames == null && dragSet.isMouseUpFired() ) {
						Log.dev("ContextViewDragSourceListener:dragSetData", "Finally dropped files.");
						// The data is being dropped
		
						// Create all the files necessary for the transfer.
						fileNames = new ArrayList();
						// The same set is passed to Utils.validateFilename for every URL in this
						// selection.
						HashSet fileNamesSet = new HashSet();
						for (int n = 0; n < selection.length; n++) {
		
							Resource res = selection[n];
							if (res instanceof ChannelFile) {
								ChannelFile current = ((ChannelFile) res);
		
								try {
		
									// Channel files that are not archived are skipped without any
									// message.
									if ( current.isArchived() == true ) {

										// The extracted file is also marked deleteOnExit, since
										// dragFinished skips deletion on some platforms.
										File aFile = new ExtractResourceDialog(viewer.getTable().getShell(), current).open(); 
										if (aFile != null && aFile.exists()) { 
											fileNames.add(aFile.getAbsolutePath());
											event.doit = true;
											aFile.deleteOnExit();
										} else {
											Log.err("ContextDrag","No file found!");
										}

									}
									
		
								} catch (IOException error) {
									Log.err("GroupViewDragSourceListener:dropResources", error);
									event.detail = DND.DROP_NONE;
									// An IOException aborts the whole transfer without setting
									// event.data, so files already extracted are not handed over.
									return;
								} catch (Exception err2) {
									Log.err("GroupViewDragSourceListener:dropResources",err2);
								}
							} else if ( res instanceof SpinToURL ) { 
								try{
									String tmpdir = System.getProperty("java.io.tmpdir");
									// Writes an Internet Shortcut file into the system temp
									// directory, named after the resource with a .url suffix, that
									// contains the resource's URL.
									File f = new File(tmpdir+File.separator+Utils.validateFilename(res.getResourceName(),fileNamesSet)+".url");
									FileWriter fWriter = new FileWriter(f);
									fWriter.write("[InternetShortcut]\r\nURL="+((SpinToURL)res).getURL()+"\r\n");
									fWriter.close();
									fileNames.add(f.getAbsolutePath());
								} catch (IOException e) {
									Log.err("",e);
								}
							}
						}
		
						String[] fileNameArray = new String[fileNames.size()];
						fileNames.toArray(fileNameArray);
						event.data = fileNameArray;
					} 
					else if ( !dragSet.isMouseUpFired() )
					{
						// Just return something so that this is incredibly fast.
						Log.dev("ContextViewDragSourceListener:dragSetData", "Mouse dragging...returning dummy data.");
						// Placeholders are bare resource names, not paths, which keeps dragSetData
						// fast while the mouse is still moving.
						String[] fileNameArray = new String[selection.length];
						for (int n = 0; n < selection.length; n++) 
						{
							fileNameArray[n] = selection[n].getResourceName(); 
						}
						event.data = fileNameArray;
					} 
					else 
					{
						Log.dev("ContextViewDragSourceListener:dragSetData", "Data has been dropped already...just give it the data again.");
						// If mouse is up and filenames isn't null, just set the event data.
						String[] fileNameArray = new String[fileNames.size()];
						fileNames.toArray(fileNameArray);
						event.data = fileNameArray;
					}
				} else if (TextTransfer.getInstance().isSupportedType(
						event.dataType)) {
					// Text transfer gets a fixed placeholder string.
					event.data = "drag text";
				}
			}
		} catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	private String validateFilename(String filename)
	{
		return filename.replaceAll("[/\\:*?\"<>|]", "_");
	}
	
	/**
	 * Notification that the drag has completed.
	 */
	public void dragFinished(DragSourceEvent event) {

		if (fileNames != null) {

			try {
				//remove the temp files that were made for the drag
				if (!System.getProperty("os.name").equalsIgnoreCase(
						"Windows 98")
						&& System.getProperty("mrj.version") == null) //not on Mac
				{
					for (int n = 0; n < fileNames.size(); n++) {
						Log.dev("ContextViewDragSourceListener", "deleting drag file: " + fileNames.get(n));
						File currentFile = new File((String) fileNames.get(n));
						currentFile.delete();
					}
				}
			} catch (Exception err2) {
				Log.err("ContextViewDragSourceListener",err2);
			} finally {
				fileNames = null;
			}
		}
		
		// Resets the mouse-up state so the next drag starts fresh.
		dragSet.dragFinished();
	}

	/**
	 * Copies the viewer's selection into an array in iteration order; an empty selection gives an
	 * empty array, and any element that is not a Resource raises ClassCastException.
	 */
	private Resource[] getSelection() {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		Iterator it = selection.iterator();
		Resource[] returnArray = new Resource[selection.size()];
		int count = 0;
		while (it.hasNext()) {
			returnArray[count++] = (Resource) it.next();
		}
		return returnArray;
	}
}
