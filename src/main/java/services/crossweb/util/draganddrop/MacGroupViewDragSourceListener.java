/*
 * Lets a user drag resources out of a JFace table viewer, offering them both as the program's own
 * ResourceTransfer data and as plain files. dragStart takes the viewer's selection and keeps
 * SpinToURL items and archived ChannelFile items. It starts the drag only when no selected
 * ChannelFile is still unarchived; otherwise it offers to archive those files and leaves the drag
 * cancelled. dragSetData answers each format request from the stored selection, building temporary
 * files on the first file request of a drag and caching their paths in files. dragFinished clears
 * that state and, while no choice is stored, asks whether future zips should be unpacked, saving
 * the answer in the UNZIP_DIALOG user property.
 */
package services.crossweb.util.draganddrop;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.TDProperties;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.util.FileUtils;
import com.outhink.util.swt.DisplayUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipFile;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;

import services.crossweb.util.Utils;
import services.spinTo.ChannelFile;
import services.spinTo.SpinToURL;

/**
 * MacGroupViewDragSourceListener.
 *
 * Handles drag requests from the GroupView.
 *
 */
public class MacGroupViewDragSourceListener implements DragSourceListener
{
	//PUBLIC STATIC VARS...
	public static final int operations = DND.DROP_COPY;
	/**
	 * The formats offered, in this order: dragSetData answers the first with the Resource array
	 * and the second with file paths.
	 */
	public static final Transfer[] dragTypes = new Transfer[]{ResourceTransfer.getInstance(),
															  FileTransfer.getInstance()
															  };
															  
	//INSTANCE VARS...
	ArrayList files = null;
	/**
	 * Set when a dragged archived file has the zip extension; dragFinished reads it to decide
	 * whether to ask about unzipping, then clears it.
	 */
	boolean containsZip = false;
	TableViewer viewer;
	/**
	 * The resources of the current drag, set only when dragStart lets the drag begin and cleared
	 * in dragFinished; dragSetData refuses data while it is null or empty.
	 */
	Resource[] selection = null;	
	boolean dragging = false;
	boolean ignoredFirstSetData = false;
	
	/**
	 * MacGroupViewDragSourceListener
	 */
	public MacGroupViewDragSourceListener(TableViewer iviewer)
	{
		this.viewer = iviewer;
	}
	
	/**
	 * dragStart
	 * 
	 * A drag has begun.
	 */
	public void dragStart(DragSourceEvent event) 
	{
		System.out.println("Mac Drag STart");
		// The drag stays cancelled unless the branch that hands over resources sets doit back to
		// true.
		event.doit = false;
		dragging = true; 
		ignoredFirstSetData = false;
	
		// A local array that hides the field; the field is assigned only when the drag is really
		// started.
		Resource[] selection = getSelection();
		
		//Separates files that are not available locally from the draggable resources.
		ArrayList unarchivedFiles = new ArrayList();
		ArrayList resources = new ArrayList(selection.length);
		
		Resource resource;
		// Items that are neither SpinToURL nor ChannelFile fall through both branches and are left
		// out of the drag.
		for (int i=0; i<selection.length; i++)
		{
			resource = selection[i];
			
			//Files that are not archived locally have to be requested first.
			if (resource instanceof SpinToURL)
			{
				System.out.println("Adding Resource: "+resource.getResourceName());
				resources.add(resource);
			}
			else if (resource instanceof ChannelFile)
			{
				if (((ChannelFile)resource).isArchived())
				{
					System.out.println("Adding Resource: "+resource.getResourceName());
					resources.add(resource);
				}
				else
				{
					unarchivedFiles.add(resource);
				}
			}
		}
		
		// Any unarchived file blocks the whole drag, even when archived files are selected too:
		// for two archived files and one unarchived file only the dialog appears and no drag
		// starts.
		if (unarchivedFiles.size() > 0)
		{
			System.out.println("Open confirm request dialog....");
			
			MessageDialog request = new MessageDialog((viewer.getTable().getShell()), 
													 Brand.getName() + " - Request File.", 
													 null, 
													 "You are attempting to drag file(s) that is not available locally.\r\n",
													 MessageDialog.QUESTION,
													 new String[] {"Request Now", "Cancel"}, 
													 0);
	
			request.setBlockOnOpen(true);
			request.create();
				
			// open blocks until the dialog closes and returns the index of the pressed button;
			// Request Now is index 0, the same value as OK. Either way doit stays false, so the
			// user has to start a new drag.
			if (request.open() == MessageDialog.OK)
			{
				ChannelFile f;
				for (Iterator it = unarchivedFiles.iterator(); it.hasNext();)
				{
					f = (ChannelFile)it.next();
					f.archive();
				}
			}	
		}
		else if (resources.size() > 0)
		{
			// Copies the list into a typed array so it can go in event.data and be served later by
			// dragSetData.
			Resource[] draggedResources = new Resource[resources.size()];
			for (int i=0; i<resources.size(); i++)
			{
				draggedResources[i] = (Resource)resources.get(i);
			}
			
			this.selection = draggedResources;
			event.data = this.selection;
			event.detail = operations;
			event.doit = true; //starts the drag...
		}
		
		// Discards file paths from an earlier drag so the next FileTransfer request builds them
		// for this selection.
		files = null;
	}
	
	/**
	 * Called when a drop target asks for data in one of the dragTypes formats. ResourceTransfer
	 * gets the stored Resource array; FileTransfer gets the paths of temporary copies. Any
	 * Throwable is printed and not passed on to the caller.
	 */
	public void dragSetData(DragSourceEvent event) 
	{		
		try
		{
			Log.dev("MacContextViewDragSourceListner:dragSetData", "start: " + event.dataType.type);
		
			if (selection != null && selection.length > 0)
			{
				Log.dev("ContextViewDragSourceListner:dragSetData","Selection: "+selection.length);
				
				if ( ResourceTransfer.getInstance().isSupportedType(event.dataType) ){
					
					ignoredFirstSetData = true;
					Log.dev("ContextViewDragSourceListener:dragSetData","Resource Transfer");
					
					event.data = selection;
				}
				else if ( FileTransfer.getInstance().isSupportedType(event.dataType) ){
					Log.dev("ContextViewDragSourceListner:dragSetData","File Transfer");
					
					// Built once per drag; a later FileTransfer request returns the same paths
					// without extracting again.
					if (files == null)
					{
						files = new ArrayList();
						
						File tmp;
						String fileName;
						// One set for the whole loop, handed to Utils.validateFilename with every
						// name of this drag.
						HashSet duplicateSet = new HashSet();
						for (int i=0; i < selection.length; i++)
						{
							Resource res = selection[i];
							if (res instanceof ChannelFile)
							{
								ChannelFile archivedFile = (ChannelFile)res;
								try
								{
									//Don't extract or un-archive if no file exists...
									if (archivedFile.isArchived())
									{
										// Each archived file is extracted under its validated name
										// into a new temporary directory of its own.
										String dirPath = FileUtils.createTempDirectory("SpinToFile", "").getPath();
										fileName = Utils.validateFilename(archivedFile.getResourceName(), duplicateSet);
										
										String path = dirPath + File.separator  + fileName;
										tmp = archivedFile.extractFileAs(new File(path), null);
										
										if (archivedFile.getFileExtension().equalsIgnoreCase("zip"))
										{
											containsZip = true;
											String iSuppressZipDialog = TDProperties.getInstance().getProperty("UNZIP_DIALOG");
											Log.dev("ContextViewDragSourceListener:dragSetData","supress:"+iSuppressZipDialog);
											
											// Only the value always, in any case, unpacks; a
											// missing, empty or never value hands over the zip
											// itself.
											if ("always".equalsIgnoreCase(iSuppressZipDialog))
											{
												File inputFileAbsPath = tmp.getParentFile();
												
												Log.dev("ContextViewDragSourceListener:dragSetData","extract folder dir: "+inputFileAbsPath.getAbsolutePath());
												// Drops the last four characters, the .zip
												// extension: photos.zip is unpacked into a folder
												// photos beside it, and that folder is what gets
												// offered.
												File outputPath = new File(inputFileAbsPath, tmp.getName().substring(0, tmp.getName().length() - 4));
												
												ZipFile zip = new ZipFile(tmp);
												FileUtils.extractZipFile(outputPath, zip, null);
													
												tmp = outputPath;
											}
										}
										
											
										// Only paths that exist are offered; deleteOnExit marks
										// the copy for removal when the JVM exits.
										if (tmp != null && tmp.exists())
										{
											files.add(tmp.getPath());
											event.doit = true;
											tmp.deleteOnExit();
										}
										else
										{
											Log.err("ContextDrag", "No file found!");
										}
									}
								}
								catch (IOException ioResourceException)
								{
									Log.err("ContextViewDragSourceListener", ioResourceException);
									// An IOException ends the request with no drop allowed and
									// without setting event.data; other exceptions only skip the
									// item that caused them.
									event.detail = DND.DROP_NONE;
									return;
								}
								catch (Exception e)
								{
									Log.err("ContextViewDragSourceListener", e);
								}
							}
							else if (res instanceof SpinToURL)
							{
								try
								{
									// A URL resource becomes an internet shortcut text file whose
									// URL line holds the address, written straight into the system
									// temp directory.
									String tmpdir = System.getProperty("java.io.tmpdir");
									String sep = File.separator;
									File f = new File(tmpdir+sep + Utils.validateFilename(res.getResourceName(), duplicateSet)+".url");
								
									FileWriter fw = new FileWriter(f);
									fw.write("[InternetShortcut]\r\nURL=" + ((SpinToURL)res).getURL()+"\r\n");
									fw.close();
								
									files.add(f.getAbsolutePath());
								}
								catch (IOException e)
								{
									Log.err("", e);	
								}
							}
						}
					}
					// Every FileTransfer request, first or later, hands over the cached paths;
					// items that failed are simply absent from the array.
					String[] sfiles = new String[files.size()];
					files.toArray(sfiles);
					event.data = sfiles;
				}
				else
				{
					Log.dev("ContextViewDragSourceListner:dragSetData","Other Transfer");					
				}
			}
			else
			{
				// With no stored selection, as after a cancelled dragStart, the request is
				// refused.
				event.doit = false;
				Log.dev("ContextViewDragSourceListner:dragSetData","Nothing selected.");
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Resets the per-drag state; the unzip question is only considered when file data was built
	 * during this drag.
	 */
	public void dragFinished(DragSourceEvent event) 
	{
		selection = null;
		dragging = false;
		ignoredFirstSetData = false;
		
		if (files != null)
		{
			try
			{
				String iSuppressZipDialog = TDProperties.getInstance().getProperty("UNZIP_DIALOG");
				// Asked only while the property is unset or empty; once answered it holds always
				// or never, so the question does not come back.
				if (iSuppressZipDialog == null || iSuppressZipDialog.equalsIgnoreCase(""))
				{
					if (containsZip)
					{
						// syncExec runs the dialog on the display's UI thread and waits for the
						// answer before the finally block clears the state.
						DisplayUtils.getOneShotUseOfDisplay().syncExec(
								new Runnable()
								{
									public void run()
									{	
										if (MessageDialog.openQuestion(viewer.getControl().getShell(), 
     									       "Unzip File",
     									      	Brand.getName() + " can unzip files automatically, would you like all future zip files to be extracted into their destination directory?\n\r\n\r" +
     									      	"NOTE: Holding down the Apple Key while dragging will also force files to be unzipped into their destination location."))
 										{ 
 											// Yes stores always, which makes dragSetData unpack
 											// later zips; no stores never.
 											TDProperties.getInstance().updateUserProperty("UNZIP_DIALOG", "always");
 										}
 								    	else
 								    	{
 											TDProperties.getInstance().updateUserProperty("UNZIP_DIALOG", "never");
 								    	}
									}
								}
							);
					}
				}
			}
			catch (Exception e)
			{
				Log.err("ContextViewDragSourceListener", e);
			}
			finally
			{
				files = null;
				containsZip = false;
			}
		}
	}
	
	/**
	 * getSelection()
	 * @return the resources selected in the viewer
	 */
	private Resource[] getSelection()
	{
		// Each element of the viewer's selection must be a Resource, or the cast below fails.
		IStructuredSelection sel = (IStructuredSelection)viewer.getSelection();

		Resource[] selectedResources = new Resource[sel.size()];
		
		Iterator it = sel.iterator();
		int counter = 0;
		while (it.hasNext())
		{
			selectedResources[counter++] = (Resource)it.next();
		}
		
		return selectedResources;
	}
}
