/*
 * Parses a semicolon-separated font description, such as
 * color:255,255,255;size:12;face:Arial;style:bold,italic, into RGB, size, face and SWT style
 * values, and builds SWT Color and Font objects from them. Any section left out keeps its default:
 * black, 12, Arial, normal.
 */
package services.crossweb.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

public class FontProperty {
	String properties;

	int r, g, b;
	
	int size=12;
	
	String face="Arial";
	
	int style=SWT.NORMAL;
	
	public FontProperty(String properties){
		// example properties
		// color:255,255,255;size:12;face:Arial;style:normal

		this.properties = properties;
		
		// A null string keeps every default.
		if(properties!=null)
			parseProperties();
	}
	
	private void parseProperties(){		
	    String[] sections = this.properties.split(";");
	    for(int i=0; i<sections.length; i++){
	    	String section = sections[i];
	    	// Sections are matched by prefix and read from the text after the first colon; a
	    	// number that does not parse makes parseInt throw out of the constructor.
	    	if(section.startsWith("color")){
	    		String rgb = section.split(":")[1];
	    		String r = rgb.split(",")[0];
	    		String g = rgb.split(",")[1];
	    		String b = rgb.split(",")[2];
	    		
		    	this.r = Integer.parseInt(r);
		    	this.g = Integer.parseInt(g);
		    	this.b = Integer.parseInt(b);
	    	}
	    	else if(section.startsWith("face")){
	    		String f = section.split(":")[1];

	    		face = f;
	    	}
	    	else if(section.startsWith("size")){
	    		String si = section.split(":")[1];

	    		size = Integer.parseInt(si);
	    	}
	    	else if(section.startsWith("style")){
	    		String st = section.split(":")[1];
	    		
	    		String[] sts = st.split(",");
	    		
	    		// The style restarts at normal and ORs in each listed flag, so bold,italic yields
	    		// SWT.BOLD | SWT.ITALIC; unknown names are skipped.
	    		style = SWT.NORMAL;
	    		
	    		for(int j=0; j<sts.length; j++){
	    			if(sts[j].equalsIgnoreCase("bold")){
	    				style |= SWT.BOLD;
	    			}
	    			else if(sts[j].equalsIgnoreCase("normal")){
	    				style |= SWT.NORMAL;
	    			}
	    			else if(sts[j].equalsIgnoreCase("italic")){
	    				style |= SWT.ITALIC;
	    			}
	    		}
	    	}
	    }
	}	
	
	/**
	 * Each call creates a new Color, and getFont a new Font, which the caller owns and must
	 * dispose.
	 */
	public Color getColor(Display display){		
		return new Color(display, this.r, this.g, this.b);
	}

	public int getSize(){
		return this.size;
	}

	public String getFace(){
		return this.face;
	}
	
	public int getStyle(){
		return this.style;
	}
	
	public Font getFont(Display display){
		return new Font(display, this.face, this.size, this.style);
	}	
}
