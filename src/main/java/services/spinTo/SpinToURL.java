/*
 * Creates resources whose metadata holds one URL entry, and reads that URL back. createNew names
 * the resource after the URL when no name is given, strips ISO control characters from the name,
 * and passes both to createNewResource.
 */
package services.spinTo;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.coreapi.CreateResourceException;
import com.outhink.spin.api.coreapi.MetaDataWriter;
import com.outhink.spin.api.coreapi.MissingMetaDataException;
import com.outhink.spin.api.coreapi.Resource;
import com.outhink.spin.api.coreapi.ResourceContainer;

public class SpinToURL extends Resource {
	
	public static final String URL = "url";

	public static SpinToURL createNew(ResourceContainer container, String name, String url) 
		 throws CreateResourceException {
		MetaDataWriter metaData = new MetaDataWriter();
		
		metaData.put(URL, url);
		
		if (name == null || name.length() <= 0) {
			name = url;
		}
		
		//  Remove control characters from the name before the resource
		//  is named.
		boolean modified = false;
		char[] characters = name.toCharArray();
		int srcIdx = 0; int dstIdx=0;
		
		// Compacts in place: dstIdx trails srcIdx past each control character, so "a\tb" leaves
		// "ab" in the first two slots with dstIdx at 2.
		for (; srcIdx < characters.length; srcIdx ++) {
			if (Character.isISOControl(characters[srcIdx])) {
				modified = true;
				
				Log.dev("ReplacingURLNameCharacter@" + srcIdx, 
					"Char: " + characters[srcIdx]);
			}
			else {
				characters[dstIdx++] = characters[srcIdx];
			}
		}
		
		// The name string is rebuilt from the first dstIdx characters only when something was
		// dropped.
		if (modified) {
			name = new String(characters, 0, dstIdx);
		}
		
		Log.dev("SpinToURL:createNew", "Name: " + name);
		Log.dev("SpinToURL:createNew", "URL: " + url);
		
		return (SpinToURL) createNewResource
			(SpinToURL.class, container, name, metaData);
	}
	
	/**
	* Return the entire URL
	*/
	public String getURL() {
		String url = null;
		
		try {
			url = getMetaData().getString(URL);
		}
		catch (MissingMetaDataException e) {
			e.printStackTrace();
		}
		
		return url;
	}
}
