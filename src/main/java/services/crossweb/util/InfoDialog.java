/*
 * Stores a display property and a contents property given at construction, and does nothing else.
 */
package services.crossweb.util;

public class InfoDialog {

	String displayProperty;
	
	String contentsProperty;
	
	public InfoDialog(String displayProperty, String contentsProperty){
		this.displayProperty = displayProperty;
	
		this.contentsProperty = contentsProperty;	}
}
