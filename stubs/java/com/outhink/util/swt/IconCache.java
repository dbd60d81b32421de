// Stand-in for the peer platform's person status icons (com.outhink.util.swt.IconCache): a 16x16 dot
// whose colour shows a Person's connection state, made once per colour.
package com.outhink.util.swt;

import com.outhink.spin.api.coreapi.ConnectionStatus;
import com.outhink.spin.api.coreapi.Person;

import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class IconCache {
	private static HashMap icons = new HashMap();

	/**
	 * Grey: no account, or offline; yellow: connecting; green: online. Call on the UI thread.
	 */
	public static synchronized Image get(Person person) {
		RGB rgb = new RGB(160, 160, 160);
		if (person.hasAccount()) {
			ConnectionStatus status = person.getConnectionStatus();
			if (status == ConnectionStatus.CONNECTING) {
				rgb = new RGB(230, 200, 0);
			} else if (status == ConnectionStatus.DIRECT || status == ConnectionStatus.RELAYED || person.isOnline()) {
				rgb = new RGB(0, 180, 0);
			}
		}
		Image image = (Image) icons.get(rgb);
		if (image == null) {
			ImageData data = new ImageData(16, 16, 24, new PaletteData(0xff0000, 0xff00, 0xff));
			// pixel 0 (black, the initial value) is transparent: only the dot shows
			data.transparentPixel = 0;
			int pixel = data.palette.getPixel(rgb);
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 16; x++) {
					if ((x - 7.5) * (x - 7.5) + (y - 7.5) * (y - 7.5) <= 25) {
						data.setPixel(x, y, pixel);
					}
				}
			}
			image = new Image(Display.getCurrent(), data);
			icons.put(rgb, image);
		}
		return image;
	}
}
