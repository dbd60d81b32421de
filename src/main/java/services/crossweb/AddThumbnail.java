/*
 * Lets the user pick an image file in a file dialog and turns it into a small JPEG thumbnail. Both
 * static methods run the same steps: the dialog result is checked for a file that exists and whose
 * name `CreateThumbnailThread.isValidImageFile` accepts, the image is loaded, scaled so its longer
 * side is at most 100 pixels, and encoded as JPEG in memory. `open` stores that JPEG as Base64
 * text in the resource's metadata under "thumbnail". `getThumbnail` instead returns it as an SWT
 * `Image`. No state is shared between calls.
 */
package services.crossweb;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.ModifyMetaDataException;
import com.outhink.spin.api.coreapi.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import services.spinTo.CreateThumbnailThread;

public class AddThumbnail {

	/**
	 * Does nothing when the dialog is cancelled, because `FileDialog.open` then returns null, or
	 * when the file is missing or its name is not accepted.
	 */
	public static void open(Shell theShell, Resource theResource){
		FileDialog aDialog = new FileDialog(theShell, SWT.NONE);
		String aPath = aDialog.open();

		if(aPath != null){
			File aSelectedFile = new File(aPath);
			if(aSelectedFile.exists() && CreateThumbnailThread.isValidImageFile(aSelectedFile.getName())){
	       		// Decoding happens here; an `SWTException` for a file SWT cannot read is not
	       		// caught in this method.
	       		ImageData aImageData = new ImageData(aSelectedFile.getPath());
	    
	       		//-----------------------------------------
	       		// find the width and height
	       		int aWidth = aImageData.width;
	       		int aHeight = aImageData.height;
	       		int iNewWidth = aImageData.width;
	       		int iNewHeight = aImageData.height;
	       		double aScale = 1;
	       		
	       		// Only the longer side is limited to 100 pixels, keeping the aspect ratio: 400x300
	       		// gives scale 0.25, so 100x75; 200x400 gives 0.25, so 50x100. An image whose sides
	       		// are both 100 or less keeps scale 1.
	       		if (aWidth > aHeight && aWidth > 100) {
	           		// If we are here, the width is larger then the height, and the width needs to be 
	           		// resized to a maximum valid size
	           		aScale = 100.00/aWidth;	           		
	           	} else if (aHeight > 100){
	           		// The height is larger then the width, so we resize the height
	           		aScale = 100.00/aHeight;	           		
	           	}

	       		ImageLoader aImageLoader = new ImageLoader();
	       		// The scaled sizes are truncated by the int cast, not rounded.
	       		aImageLoader.data = new ImageData[] {aImageData.scaledTo((int)(iNewWidth*aScale), (int)(iNewHeight*aScale))}; 
	       		System.out.println("Image scaled to: " + (iNewWidth * aScale)+","+ (iNewHeight*aScale));

	       		ByteArrayOutputStream imageOutputStream= new ByteArrayOutputStream();
	       		aImageLoader.save(imageOutputStream, SWT.IMAGE_JPEG);
				try {
					MetaDataWriter aMetaDataWriter = new MetaDataWriter();
					// The JPEG bytes are stored as Base64 text because the metadata value is a
					// String.
					String aString = new String(Base64.encode(imageOutputStream.toByteArray()));
					aMetaDataWriter.put("thumbnail", aString);
					// If the metadata update fails, the exception is only logged and the resource
					// keeps its previous thumbnail.
					theResource.modifyMetaData(aMetaDataWriter);
					Log.dev("AddThumbnail", "Update " + theResource.getResourceName() + " thumbnail: " + aString);
				} catch (ModifyMetaDataException e) {
					Log.err("AddThumbnail", e);
				}
			}
		}		
	}
	
	/**
	 * Returns null when the dialog is cancelled or the file is rejected. Otherwise it returns a
	 * new `Image` that the caller owns and must dispose. It must run on the UI thread, because it
	 * uses `Display.getCurrent()`.
	 */
	public static Image getThumbnail(Shell theShell){
		FileDialog aDialog = new FileDialog(theShell, SWT.NONE);
		String aPath = aDialog.open();
		System.out.println("Path: "+ aPath);
		if(aPath != null){
			File aSelectedFile = new File(aPath);
			if(aSelectedFile.exists()) {
				System.out.println("File exists...");
				if (CreateThumbnailThread.isValidImageFile(aSelectedFile.getName())) {
		       		ImageData aImageData = new ImageData(aSelectedFile.getPath());
		    
		       		//-----------------------------------------
		       		// find the width and height
		       		int aWidth = aImageData.width;
		       		int aHeight = aImageData.height;
		       		int iNewWidth = aImageData.width;
		       		int iNewHeight = aImageData.height;
		       		double aScale = 1;
		       		
		       		if (aWidth > aHeight && aWidth > 100) {
		           		// If we are here, the width is larger then the height, and the width needs to be 
		           		// resized to a maximum valid size
		           		aScale = 100.00/aWidth;	           		
		           	} else if (aHeight > 100){
		           		// The height is larger then the width, so we resize the height
		           		aScale = 100.00/aHeight;	           		
		           	}

		       		ImageLoader aImageLoader = new ImageLoader();
		       		aImageLoader.data = new ImageData[] {aImageData.scaledTo((int)(iNewWidth*aScale), (int)(iNewHeight*aScale))}; 
		       		System.out.println("Image scaled to: " + (iNewWidth * aScale)+","+ (iNewHeight*aScale));

		       		ByteArrayOutputStream imageOutputStream= new ByteArrayOutputStream();
		       		aImageLoader.save(imageOutputStream, SWT.IMAGE_JPEG);
		       		// Decoding the JPEG bytes again gives the caller the same compressed result
		       		// that `open` would store, not the raw scaled pixels.
		       		return new Image(Display.getCurrent(), new ByteArrayInputStream(imageOutputStream.toByteArray()));
				}
			}
		}		
		return null;
	}
	
}
