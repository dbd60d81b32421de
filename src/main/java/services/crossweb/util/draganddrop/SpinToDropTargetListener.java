/*
 * Accepts drag-and-drop of resources, files and URLs into a resource container that a subclass
 * supplies, along with the target space and a shell for dialogs. dragOver picks the operation for
 * the current data, and drop sends the data to one handler by its transfer type. Resources are
 * copied on a background thread together with their timestamp metadata and annotations. Files are
 * added under a cancellable progress dialog, with folders packed by zipDirectory into a temporary
 * zip first. URLs become link resources at once.
 */
package services.crossweb.util.draganddrop;

import com.outhink.spin.api.common.Brand;
import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.Person;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceContainer;
import com.outhink.spin.api.coreapi.UnknownPersonException;
import com.outhink.util.FileUtils;
import com.outhink.util.swt.DisplayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Shell;

import services.spinTo.Annotation;
import services.spinTo.Channel;
import services.spinTo.ChannelFile;
import services.spinTo.SpinToURL;

/**
 * A drop target for dropping resources, files and URLs into a resource
 * container. Resources and files are copied, URLs are linked.
 */
public abstract class SpinToDropTargetListener implements DropTargetListener {
		
	/**
	 * Bit mask of the DND operations this target accepts; 7 is DROP_COPY (1) | DROP_MOVE (2) |
	 * DROP_LINK (4).
	 */
	public static final int operations = 7;
	
	/**
	 * Transfer types this target registers; drop tests resources first, then files, then URLs.
	 */
	final public static Transfer[] dropTypes = new Transfer[] {
		ResourceTransfer.getInstance(),
		FileTransfer.getInstance(),
		URLTransfer.getInstance(),
	};	
	
	public static final String SUPPRESS_IN_ZIP_DIALOG = "ZIP_DIALOG";
	
	/**
	 * A null space makes dragOver refuse the drop.
	 */
	abstract protected Channel getSpace(DropTargetEvent e);
	
	/**
	 * Destination container for every kind of drop.
	 */
	abstract protected ResourceContainer getResourceContainer(DropTargetEvent e);

	/**
	 * Parent shell for the progress and error dialogs opened while files are dropped.
	 */
	abstract protected Shell getShell();
		
	public SpinToDropTargetListener() {}
	
	public void dragEnter(DropTargetEvent e) {
		Log.dev("SpinToDropTargetListener:dragEnter", "start");
	}

	public void dragLeave(DropTargetEvent e) {
	}

	public void dragOperationChanged(DropTargetEvent e) {
	}
	
	public void dragOver(DropTargetEvent e) {
		// Without a target space nothing can be dropped; URLs are linked,
		// everything else is copied.
		Channel c = getSpace(e);
		// Clearing FEEDBACK_SELECT stops the widget under the cursor from being highlighted while
		// DROP_NONE is set.
		if (c == null) {
			e.feedback &= ~DND.FEEDBACK_SELECT;
			e.detail = DND.DROP_NONE;
			Log.dev("SpinToDrop:dragOver", "Setting no drop");
		} else {
			if (URLTransfer.getInstance().isSupportedType(e.currentDataType)) {
				e.detail = DND.DROP_LINK;
			} else {
				e.detail = DND.DROP_COPY;
			}
		}
	}

	public void drop(DropTargetEvent e) {
		Log.dev("SpinToDropTargetListener:drop", "start");
		// Null data rejects the drop; data of an unlisted type matches no branch and leaves detail
		// as dragOver set it.
		if (e.data == null) {
			Log.dev("SpinToDropTargetListener:drop", "No Data");
			e.detail = DND.DROP_NONE;
			
		} else if (ResourceTransfer.getInstance().isSupportedType(e.currentDataType)) {
			dropResources(e);
		} else if (FileTransfer.getInstance().isSupportedType(e.currentDataType)) {
			dropFiles(e);
		} else if (URLTransfer.getInstance().isSupportedType(e.currentDataType)) {
			dropURL(e);
		}
	}
	
	public void dropAccept(DropTargetEvent e){
	}
	
	/**
	 * Called when the user drops a resource (or more than one) onto the widget.
	 * @param e
	 */
	private void dropResources(DropTargetEvent e) {
		Log.dev("SpinToDropTargetListener:dropResources", "start");
		
		// Both values are final because the worker thread below reads them after drop has
		// returned.
		final ResourceContainer container = getResourceContainer(e);
		final Resource[] resources = (Resource[])e.data;
		
		// Copying runs on its own thread so drop returns at once; it shows no progress and reports
		// failures only to the log.
		Thread t = new Thread("ContextView resource drop") {
			public void run() {
		
		// Copy the resources into this container
		for (int i = 0; i < resources.length; i++) {
			Resource r = resources[i];
			// Only drag resources that aren't already in the folder
			if (r.getParent() == container) {
				continue;
			}
			try {
				Log.dev("SpinToDropTargetListener:dropResources", "Dropping resource into " + ((Channel)container.getSpace()).getName());
				// Only binary resources and URL resources are copied; any other resource type is
				// passed over silently.
				if (r instanceof BinaryResource) {
					BinaryResource br = (BinaryResource)r;
					// The binary content is written to a temporary file, and a new file resource
					// is made from it for the current person; the source resource is left in
					// place.
					File tempFile = br.extractTempFile(null);
					Resource newRes = ChannelFile.createNew(container, Person.getCurrentPerson(), tempFile);
					
					// The presence of timestamp.id decides the copy, and timestamp.time is copied
					// with it; a failure here is logged and the new resource is kept.
					if (br.getMetaData().containsKey("timestamp.id")) {
						try {
							MetaDataWriter metaDataWriter = new MetaDataWriter();
							metaDataWriter.put("timestamp.id",br.getMetaData().getString("timestamp.id"));
							metaDataWriter.put("timestamp.time",br.getMetaData().getString("timestamp.time"));
							newRes.modifyMetaData(metaDataWriter);
						} catch (Exception e) {
							Log.err("SpinToDropTargetListener:drop", e);
						}
						
					}
					// Each annotation is recreated on the copy with its original message, author
					// and date; one that fails is printed and the rest still proceed.
					Resource[] annotations = br.getChildResources(Annotation.class);
					
					if (annotations != null && annotations.length > 0) {
						for (int ai = 0; ai < annotations.length; ai++) {
							try {
								Annotation.createNew(newRes, ((Annotation)annotations[ai]).getMessage(), ((Annotation)annotations[ai]).getAuthor(), annotations[ai].getResourceAddedDate());
							} catch (CreateResourceException e1) {
								e1.printStackTrace();
							} catch (MissingMetaDataException e1) {
								e1.printStackTrace();
							} catch (UnknownPersonException e1) {
								e1.printStackTrace();
							}
						}
					}
					
					
				} else if (r instanceof SpinToURL) {
					SpinToURL sURL = ((SpinToURL)r);
					// A URL resource is copied as a new link with the same name and address.
					SpinToURL newRes =  SpinToURL.createNew(container, sURL.getResourceName(), sURL.getURL());
					
					if (sURL.getMetaData().containsKey("timestamp.id")) {
						try {
							MetaDataWriter metaDataWriter = new MetaDataWriter();
							metaDataWriter.put("timestamp.id",sURL.getMetaData().getString("timestamp.id"));
							metaDataWriter.put("timestamp.time",sURL.getMetaData().getString("timestamp.time"));
							newRes.modifyMetaData(metaDataWriter);
						} catch (Exception e2) {
							Log.err("SpinToDropTargetListener:drop", e2);
						}
					}
					
					Resource[] annotations = sURL.getChildResources(Annotation.class);
					
					if (annotations != null && annotations.length > 0) {
						for (int ai = 0; ai < annotations.length; ai++) {
							try {
								Annotation.createNew(newRes, ((Annotation)annotations[ai]).getMessage(), ((Annotation)annotations[ai]).getAuthor(), annotations[ai].getResourceAddedDate());
							} catch (CreateResourceException e1) {
								e1.printStackTrace();
							} catch (MissingMetaDataException e1) {
								e1.printStackTrace();
							} catch (UnknownPersonException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			} catch (Exception ex) {
				// Any other failure ends the whole loop, so later resources are not copied while
				// earlier copies remain.
				Log.err("SpinToDropTargetListener:dropResources", ex);
				e.detail = DND.DROP_NONE;
				return;
			}
		}
			}
		};
		t.start();
	}
	
	/**
	 * Called when files are dragged and dropped onto the widget; folders
	 * are zipped before they are added.
	 * @param e
	 */
	private void dropFiles(DropTargetEvent e) {
		Log.dev("Got file drop", "begin");
		final ResourceContainer resourceContainer = getResourceContainer(e);

		// File transfer data is an array of absolute path strings.
		final String[] data = (String[])e.data;
		Thread t = new Thread("ContextView file drop") {
			MessageDialogWithToggle md = null;
			
		public void run() {
			// The dialog has to be built on the UI thread; run(true, true, ...) then does the work
			// on a separate thread and allows cancelling.
			DisplayUtils.getOneShotUseOfDisplay().syncExec(new Runnable() {
				public void run() {
					ProgressMonitorDialog monDialog = new ProgressMonitorDialog(getShell());
					
				try {
					monDialog.run(true, true, new IRunnableWithProgress() {
				    	public void run(IProgressMonitor monitor) {
		try {
			
			// One work unit per dropped path, whether it is a file or a folder.
			monitor.beginTask("File Drop", data.length);
			for (int i = 0; i < data.length; i++) {
				// After cancelling, the remaining paths are skipped, though the loop still runs to
				// the end and done is called.
				if (!monitor.isCanceled()) {
					try {
						File f = new File(data[i]);
						// A path that is neither a file nor a directory, for example one removed
						// since the drag, is skipped and not counted as worked.
						if (f.isFile()) {
							monitor.subTask("Adding: " + f.getName());
							ChannelFile.createNew(resourceContainer, Person.getCurrentPerson(), f);
							monitor.worked(1);
						} else if (f.isDirectory()){
							try {
								monitor.subTask("Compressing: " + f.getName());
								// Each folder gets a fresh temporary directory, so a folder named
								// photos becomes photos.zip there without clashing with other
								// zips.
								File zipFile = new File(FileUtils.createTempDirectory("ChannelFile", "").getAbsolutePath()+File.separator+f.getName()+".zip");
								zipFile.deleteOnExit();
								ZipOutputStream zos = null;
								zos = new ZipOutputStream(new FileOutputStream(zipFile));
								// An empty prefix makes the entry names relative to the dropped
								// folder itself.
								zos = zipDirectory(zos, f, "",monitor);
								zos.close();
								monitor.subTask("Adding: " + zipFile.getName());
								// If compression was cancelled, the partial zip is not added, but
								// its work unit is still counted.
								if (!monitor.isCanceled()) {
									ChannelFile.createNew(resourceContainer, Person.getCurrentPerson(), zipFile);
								}
								monitor.worked(1);
							} catch (IOException e1) {
								// A zipping failure is reported in an error dialog on the UI
								// thread, and the loop goes on to the next path.
								Log.err("SpinToDropTargetListener:Zipping Directory", e1);
								// Display Error
								final IOException exception=e1;
								final File dir = f;
								DisplayUtils.getOneShotUseOfDisplay().syncExec(new Runnable() {
									public void run() {
										MessageDialog.openError(getShell(), Brand.getName() + " Error", "Problems adding folder " + dir.getName() + " - " + exception.getMessage());
									}
								});
							}
						}
					
					} catch (CreateResourceException e1) {
						// A failed resource creation stops the remaining paths and returns before
						// monitor.done is reached.
						Log.err("SpinToDropTargetListener:dropFiles", e1);
						e.detail = DND.DROP_NONE;
						return;
					}
				}
			}
			monitor.done();
		}  catch (Throwable e) {
			e.printStackTrace();
		}
				    	}
			        });
				} catch (InvocationTargetException e2) {
					Log.err("", e2);
				} catch (InterruptedException e3) {
					Log.err("", e3);
				}
				}
				});
			

		}
		};
		t.start();
	}
	
	/**
	 * Recursively writes every readable file below top into the caller's open stream and returns
	 * that same stream, which the caller must close. The parent prefix ends with a separator; for
	 * example, top/a/b.txt becomes the entry a/b.txt. Empty subfolders produce no entries, and a
	 * cancelled monitor stops further files from being added.
	 */
	public static ZipOutputStream zipDirectory(ZipOutputStream zip_stream, File top, String parent, IProgressMonitor monitor) throws IOException
	{
		if(!top.isDirectory() || (monitor != null && monitor.isCanceled())) {
			return zip_stream;
		}
		File[] f = top.listFiles();
		// An unreadable folder lists as null and, like an unreadable file, adds nothing.
		if (f == null) {
			return zip_stream;
		}
		for (int i = 0; i < f.length; i++)
		{
			if(f[i].isFile() && f[i].canRead() && (monitor == null || !monitor.isCanceled()))
			{
			// Replacing backslashes keeps entry names '/'-separated when File.separator is a
			// backslash.
			zip_stream.putNextEntry(new ZipEntry((parent + f[i].getName()).toString().replace('\\', '/')));
			if(monitor != null) {
			    monitor.subTask("Compressing: " + (parent + f[i].getName()));	
			}
			int count;
			byte[] b = new byte[2048];
			FileInputStream fis = null; 
			try {
				fis = new FileInputStream(f[i]);
				// read returns -1 only at end of file, so each chunk of up to 2048 bytes is
				// written in full.
				while ((count=fis.read(b)) >=0) {
					zip_stream.write(b, 0, count);
				}
			} finally {
				fis.close();
			}
			zip_stream.closeEntry();
			}
			else if (f[i].isDirectory())
			{
				// The subfolder's name and a separator are appended to the prefix, so nested
				// entries keep their relative paths.
				zip_stream = zipDirectory(zip_stream, f[i], parent + f[i].getName() + File.separator,monitor); 
			}
		}

		return zip_stream;

	}
	
	/**
	 * createLinkResource
	 * @param e
	 */
	private void dropURL(DropTargetEvent e) {
		// The URL data is parsed by URLTransfer; its link text is used as the new resource's name.
		URLTransfer.URLType url = (URLTransfer.URLType)e.data;
			ResourceContainer rc = getResourceContainer(e);
			try {
				// A failure is only printed; the drop's detail is left unchanged.
				SpinToURL.createNew(rc, url.linkText, url.linkURL);
			} catch (CreateResourceException e1) {
				e1.printStackTrace();
			}
	}
}
