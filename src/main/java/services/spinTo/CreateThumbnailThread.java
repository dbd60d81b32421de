package services.spinTo;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.BinaryResource;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.ModifyMetaDataException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

/**
 * Single daemon worker that turns queued image files into JPEG thumbnails stored as Base64 in the
 * resource's "thumbnail" metadata.
 */
public class CreateThumbnailThread extends Thread
{
    private ArrayList queuedImages;
    private Display display;
    
    private static CreateThumbnailThread instance;
    private static Object instanceLock = new Object();
    
    private static float MAX_SIZE = 100;
    
    /**
     * Double-checked creation; the field is not volatile, so another thread may see it before
     * construction finishes.
     */
    public static CreateThumbnailThread getInstance () {
        if ( instance == null )
        {
            synchronized( instanceLock ) {
                if ( instance == null )
                {
                     instance = new CreateThumbnailThread();
                }
            }
        }
        return instance;
    }
    
    private CreateThumbnailThread() {
        queuedImages = new ArrayList();
        // These arrays are filled here but not read anywhere in this class.
        for (int i = 0; i < (int)MAX_SIZE; i++) {
            lineData[i] = Integer.MAX_VALUE;
            fillData[i] = Integer.MAX_VALUE;
        }
        this.setName( "Thumbnail Creation" );
        this.setDaemon( true );
        this.setPriority( Thread.MIN_PRIORITY );
        // The thread starts inside the constructor, so run may begin before the instance is
        // published.
        this.start();
    }
    
    public void AddImageFile( BinaryResource resource ) {
        if ( display == null )
        {
            display = Display.getCurrent();
        }
        // The list is shared with the worker thread, so it is changed and checked under this lock.
        synchronized ( this )
        {
            queuedImages.add( resource );
            notifyAll();
        }
    }
    
    int[] lineData = new int[(int)MAX_SIZE];
    int[] fillData = new int[(int)MAX_SIZE];
    
    public void run() {
        ImageLoader saver = new ImageLoader();
        saver.data = new ImageData[1];
        for ( ;; )
        {
            if ( queuedImages.size() > 0 )
            {
                BinaryResource resource;
                synchronized ( this )
                {
                    resource = (BinaryResource) queuedImages.remove( 0 );
                }
                try
                {
                    String fileName = resource.getMetaData().getString("path");
                    if ( isValidImageFile( fileName ))
                    {
                    
                        ImageData image = new ImageData( fileName );
                        ImageData scaledImage;
                        ImageLoader imageLoader;

                        // fit the longer side into MAX_SIZE, never enlarge
                        double imageScale = 1;
                        // Example: 400x200 scales by 0.25 to 100x50; 80x60 keeps scale 1.
                        if ( image.width > image.height && image.width > MAX_SIZE)
                        {
                            imageScale = MAX_SIZE / (double) image.width; 
                        } 
                        else
                            if ( image.height > MAX_SIZE )
                            {
                                imageScale = MAX_SIZE / (double) image.height; 
                            }
                        imageLoader = new ImageLoader();
                        scaledImage = image.scaledTo( (int)(image.width * imageScale), (int)(image.height * imageScale) );
                        imageLoader.data = new ImageData[] { scaledImage };
                        System.out.println("Image scaled to: "+ (image.width * imageScale) +"," + (image.height * imageScale));
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        imageLoader.save( baos, SWT.IMAGE_JPEG );

                        try
                        {                                    
                            MetaDataWriter mdw = new MetaDataWriter();
                            String thumbnailString = new String( Base64.encode( baos.toByteArray() ) );
                            mdw.put( "thumbnail", thumbnailString);
                            resource.modifyMetaData( mdw );
                            Log.dev( "CreateThumbnailThread:run", "Update " + resource.getResourceName() + " thumbnail: " + thumbnailString );                                                            
                        }
                        catch (ModifyMetaDataException e)
                        {
                            Log.err("CreateThumbnailThread:run" , e);
                        }
                    }
                }      
                                    
                catch ( Throwable e )
                {
                    Log.dev( "CreateThumbnail", resource.getFileName() + " " + e.getMessage() );
                }
                
            }
            else
            {
                Runtime.getRuntime().gc();
                try
                {
                    synchronized ( this )
                    {
                        if ( queuedImages.size() <= 0 )
                            wait();
                    }
                }
                catch ( InterruptedException e )
                {
                    Log.err( "CreateThumbnailThread", e );
                }                
            }
        }
    }
    
    /**
     * Case-sensitive suffix match, so "photo.JPG" is rejected; a null name throws.
     */
    public static boolean isValidImageFile( String fileName )
    {
        return fileName.endsWith( "jpg" ) ||
                fileName.endsWith( "bmp" ) ||
                fileName.endsWith( "gif" ) ||
                fileName.endsWith( "png" ) ||
                fileName.endsWith( "ico" ) ||
                fileName.endsWith( "tiff" ) ||
                fileName.endsWith( "tif" );
    }
}
