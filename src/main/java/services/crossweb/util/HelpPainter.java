/*
 * Draws a fixed hint message onto a control each time it repaints, in bold 14-point Arial and a
 * fixed RGB colour. The font and colour are created once in the constructor and released by
 * dispose.
 */
package services.crossweb.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public class HelpPainter implements PaintListener{

	Control control = null;

	String message = null;
	
	Font font = null;
	
	Color color = null;
	
	
	public HelpPainter(Control control, String message){
		this.control = control;
		this.message = message;
		
		font = new Font(this.control.getDisplay(), "Arial", 14, SWT.BOLD);
		
		color = new Color(this.control.getDisplay(), 76,90,104);
	}
	
	public void paintControl(PaintEvent pe) {
		if(control==null || message==null)
			return;

		if(color!=null)
			pe.gc.setForeground(color);

		if(font!=null)
			pe.gc.setFont(font);
		
		Rectangle rect=control.getBounds();

		// The text starts 18 pixels from the left edge and its top sits 14 pixels above the
		// control's vertical middle; a control 100 pixels high puts it at y = 36.
		if(rect!=null)
			pe.gc.drawString(message, 18, rect.height/2-14);
	}

	/**
	 * The owner calls this when the painter is no longer needed, since SWT fonts and colours hold
	 * system resources until they are disposed.
	 */
	public void dispose(){
		if(color==null 
				|| color.isDisposed())
			;
		color.dispose();
		
		if(font==null 
				|| font.isDisposed())
			;
		font.dispose();
	}
}
