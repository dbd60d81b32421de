/*
 * Checks how FontProperty parses a font setting made of semicolon-separated color, size, face and
 * style parts, and what it gives when there is no setting at all. The color is built on the
 * default SWT Display, so a display must be available to run these tests.
 */
package services.crossweb.util;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * The panels style their labels from font settings of crossweb.properties through FontProperty.
 */
public class FontPropertyTest {
	@Test
	public void parsesEveryPartOfAFontSetting() {
		FontProperty fp = new FontProperty("color:10,20,30;size:9;face:Courier;style:bold,italic");
		assertEquals("Courier", fp.getFace());
		assertEquals(9, fp.getSize());
		// The style parts are combined by bitwise OR, so "bold,italic" must equal SWT.BOLD |
		// SWT.ITALIC.
		assertEquals(SWT.BOLD | SWT.ITALIC, fp.getStyle());
		Color color = fp.getColor(Display.getDefault());
		assertEquals(10, color.getRed());
		assertEquals(20, color.getGreen());
		assertEquals(30, color.getBlue());
	}

	@Test
	public void missingSettingKeepsTheDefaultFont() {
		// A null setting must give face Arial, size 12 and SWT.NORMAL.
		FontProperty fp = new FontProperty(null);
		assertEquals("Arial", fp.getFace());
		assertEquals(12, fp.getSize());
		assertEquals(SWT.NORMAL, fp.getStyle());
	}
}
