/*
 * Carries an array of Media objects through SWT drag and drop as one native byte array under the
 * registered type name spin.media. javaToNative writes each Media with Java serialization into a
 * single object stream, one after another; nativeToJava reads objects back from that stream
 * through a filter that admits only the listed classes. getInstance hands out one shared instance.
 */
package services.crossweb.util.draganddrop;

import com.outhink.spin.api.common.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

import services.crossweb.Media;

public class MediaTransfer extends ByteArrayTransfer
{
	private static final String MYTYPENAME = "spin.media";
	/**
	 * The id the platform assigns to the type name; getTypeNames and getTypeIds report this pair.
	 */
	private static final int MYTYPEID = Transfer.registerType(MYTYPENAME);

	private static MediaTransfer _instance = new MediaTransfer();
	
	public static MediaTransfer getInstance(){
		return _instance;
	}
	
	public void javaToNative(Object object, TransferData transferData){
		Log.dev("MediaTransfer:javatoNative", "start");
		// Anything but a Media array, including null, leaves the transfer data untouched.
		if (object == null || !(object instanceof Media[])){return;}

		if (isSupportedType(transferData))
		{
			Media[] items = (Media[])object;
			try
			{
				//write data to a byte array and return the byte array.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(out);
			
				int length = items.length;			
				for(int i = 0; i < length; i++){
					Log.dev("MediaTransfer:javatoNative", "Media: "+items[i].getUrl());
					// Objects are written back to back with no count, so the reader has to rely on
					// the end of the buffer to stop.
					oos.writeObject(items[i]);
				}
				
				byte[] buffer = out.toByteArray();
				
				oos.close();
				super.javaToNative(buffer, transferData);
			}
			catch (IOException e){
				e.printStackTrace();
			}
		}
		else
		{
			Log.dev("MediaTransfer:javatoNative", "Not supported.");
		} 
	}
	
	public Object nativeToJava(TransferData transferData){
		System.out.println("NativeToJava:MediaTransfer");
		if (isSupportedType(transferData)){
			
			byte[] buffer = (byte[])super.nativeToJava(transferData);
			if (buffer == null) return null;
		
			ArrayList media = new ArrayList();
			try
			{
				ByteArrayInputStream in = new ByteArrayInputStream(buffer);
				ObjectInputStream ois = new ObjectInputStream(in);
				// Only the classes that javaToNative writes for a Media and its feed categories are read.
				ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("services.crossweb.Media;java.lang.Object;java.util.ArrayList;java.util.Date;java.util.Collections$EmptySet;com.sun.syndication.feed.**;!*"));
				// Reads one object per pass while more than four bytes of the buffer remain.
				while(in.available() > 4){
					try
					{
						System.out.println("NativeToJava:MediaTransfer:Object Read");
						media.add(ois.readObject());
					}
					catch (Exception e)
					{
						//bad read of a media; the stream's place is then unknown, so reading stops
						Log.err("MediaTransfer", e);
						break;
					}
				}
				ois.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			// Objects read before a failed read are still returned; an IOException while opening
			// the stream returns null instead.
			return media.toArray(new Media[media.size()]);
		}
		return null;
	}   
	protected String[] getTypeNames(){
		return new String[]{MYTYPENAME};
	}

	protected int[] getTypeIds(){
		return new int[]{ MYTYPEID };
	}
}
