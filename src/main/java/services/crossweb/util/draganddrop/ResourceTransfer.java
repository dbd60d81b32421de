/*
 * Carries an array of Resource objects through SWT drag and drop as their ID strings only, packed
 * into one native byte array under the registered type name spin.resource. javaToNative writes
 * each ID as a four-byte length followed by its bytes; nativeToJava reads those pairs back and
 * looks each ID up with Resource.getResource. MacGroupViewDragSourceListener offers this type
 * first in its dragTypes.
 */
package services.crossweb.util.draganddrop;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.UnknownResourceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class ResourceTransfer extends ByteArrayTransfer
{
	private static final String MYTYPENAME = "spin.resource";
	private static final int MYTYPEID = Transfer.registerType(MYTYPENAME);

	private static ResourceTransfer _instance = new ResourceTransfer();
	
	public static ResourceTransfer getInstance(){
		return _instance;
	}
	
	public void javaToNative(Object object, TransferData transferData){
		Log.dev("ResourceTransfer:javatoNative", "start");
		if (object == null || !(object instanceof Resource[])){return;}

		if (isSupportedType(transferData))
		{
			Resource[] items = (Resource[])object;
			Log.dev("ResourceTransfer:javatoNative", "Resource: "+items[0].getResourceName());
			try
			{
				//write data to a byte array and return the byte array.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(out);
			
				byte[] bytes;
				for (Resource resource : items)
				{
					// Layout per resource: a big-endian int with the byte count, then the ID bytes
					// in the platform default charset; the IDs ab and xyz give 4+2 plus 4+3, 13
					// bytes in all.
					bytes = resource.getID().getBytes();
					dos.writeInt(bytes.length);
					dos.write(bytes);
				}
				
				byte[] buffer = out.toByteArray();
				dos.close();
			
				super.javaToNative(buffer, transferData);
			}
			catch (IOException e)
			{
			}
		}
		else
		{
			Log.dev("ResourceTransfer:javatoNative", "Not supported.");
		} 
	}
	
	public Object nativeToJava(TransferData transferData){
		Log.dev("ResourceTransfer:NativeToJava", "start");
		if (isSupportedType(transferData)){
			
			byte[] buffer = (byte[])super.nativeToJava(transferData);
			if (buffer == null) return null;
		
			ArrayList resources = new ArrayList();
			try
			{
				ByteArrayInputStream in = new ByteArrayInputStream(buffer);
				DataInputStream dstream = new DataInputStream(in);
				byte[] bytes;
				// A pass needs more than four bytes left: the length prefix plus at least one ID
				// byte.
				while(dstream.available() > 4){
					bytes = new byte[dstream.readInt()];
					dstream.read(bytes);
					try
					{
						// Decoded with the default charset, matching getBytes in javaToNative.
						resources.add(Resource.getResource(new String(bytes)));
					}
					catch (UnknownResourceException e)
					{
						// An ID the lookup does not know is logged and skipped, so the result can
						// hold fewer resources than were dragged.
						Log.err("ResourceTransfer", e);
						//no such resource
					}
				}
				dstream.close();
			}
			catch (IOException e)
			{
				// A failed read drops everything read so far and returns null.
				return null;
			}
			return resources.toArray(new Resource[resources.size()]);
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
