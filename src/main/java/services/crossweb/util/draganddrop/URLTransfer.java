package services.crossweb.util.draganddrop;

import com.outhink.spin.api.common.Log;

import java.io.IOException;
import java.nio.ByteOrder;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * The <code>URLTransfer</code> class is used to transfer URLs dropped from
 * browsers or as text, split into the link URL and the link text.
 */
public class URLTransfer extends ByteArrayTransfer {
	private static URLTransfer _instance = new URLTransfer();
	/**
	 * The Mac browser URL flavours come first, followed by Windows text clipboard formats.
	 */
	private static String[] supportedTypes = new String[]{"OSX_MozillaURL", "OSX_InternetExplorerURL","OSX_SafariURL", 
														  "CF_UNICODETEXT", "CF_TEXT"};
	// Native ids in the same order as supportedTypes
	private static int[] supportedTypeIds = new int[] {
										1297743872, 
										1885890163, 
										1970433056,
										13,
										1};


	public class URLType {
		public String linkURL;
		public String linkText;
		
		public String toString() {
			// Newline-separated so that both parts are visible in the log line.
			return(linkURL + "\n" + linkText);
		}
	}
	
	/**
	 * Returns the singleton instance of the URLTransfer class.
	 *
	 * @return the singleton instance of the URLTransfer class
	 */
	public static URLTransfer getInstance (){
		return _instance;
	}

	/**
	 * This implementation of <code>javaToNative</code> converts a java String
	 * to a platform specific representation.  For additional information see
	 * <code>Transfer#javaToNative</code>.
	 *
	 * @param object a java String containing text
	 * @param transferData an empty TransferData object that will
	 *		be filled in on return with the platform specific format of the data
	 */
	protected void javaToNative(Object object, TransferData transferData) {
		// Only Strings are written; anything else leaves transferData unfilled.
		if (object == null || !(object instanceof String)) return;
		
		if (isSupportedType(transferData)) {
			String url = (String)object;
			
			try {
				// Encode the URL as a zero-terminated string in the type's text encoding
				byte[] ab = (url + "\0").getBytes(encoding(transferData));
	            
				super.javaToNative(ab, transferData);
				
			} catch (IOException e) {}
		}
	}

	/**
	 * This implementation of <code>nativeToJava</code> converts a platform
	 * specific representation of plain text to a java String.
	 * For additional information see <code>Transfer#nativeToJava</code>.
	 *
	 * @param transferData the platform specific representation of the data to be converted
	 *
	 * @return a java URLTransfer.URLType object containing text if the conversion was successful;
	 *		otherwise null
	 */
	protected Object nativeToJava(TransferData transferData) {
		if (!isSupportedType(transferData)) return null;
		
		byte[] buffer = (byte[]) super.nativeToJava(transferData);
		if (buffer == null) return null;
		Object data = null;
		try {
			// create new URLType which contains the URL data as well
			// as suggested text for it
			URLType url = new URLType();

			// Decode in the type's text encoding; the text ends at the first '\00' char
			String text = new String(buffer, encoding(transferData));
			if (text.indexOf('\0') >= 0) text = text.substring(0, text.indexOf('\0'));
			// The URL ends at the first whitespace, the rest is the link text
			int firstWs = -1;
			for (int ix = 0; ix < text.length(); ix++) {
				if (Character.isWhitespace(text.charAt(ix))) {
					firstWs = ix;
					break;
				}
			}
			if (firstWs >= 0) {
				url.linkURL = text.substring(0, firstWs++);
				url.linkText = firstWs==text.length()?"":text.substring(firstWs);
			} else {
				// With no whitespace the whole string is both the URL and its text.
				url.linkText = url.linkURL = text;
			}
			data = url;
			Log.dev("URLTRansfer", "Url is " + url.toString());
		} catch (Exception ex) {
			data = null;
		}
		return data;
	}

	/**
	 * Tests if the specific URLTransfer format is convertible to a java URLTransfer
	 * types
	 */
	public boolean isSupportedType(TransferData transferData) {
		// The check is by type id only, so any transfer whose id is one of the five listed values
		// is accepted, including plain text.
		boolean success = false;
		
		if (transferData != null) {
			for (int i = 0; i < supportedTypeIds.length; i++) {
				if (transferData.type == supportedTypeIds[i]) {
					success = true;
					break;
				}
			}
		}
		return success;
	}

	/**
	 * The Mozilla URL and Unicode text types hold UTF-16 in the platform's byte order, the others
	 * hold UTF-8.
	 */
	private static String encoding(TransferData transferData) {
		if (transferData.type == supportedTypeIds[0] || transferData.type == supportedTypeIds[3]) {
			return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? "UTF-16BE" : "UTF-16LE";
		}
		return "UTF-8";
	}

	protected int [] getTypeIds() {
		return supportedTypeIds;
	}

	protected String [] getTypeNames() {
		return supportedTypes;
	}
	private URLTransfer() {}
}
