// Replacement for the peer platform's OS check (com.outhink.util.Platform).
package com.outhink.util;

public class Platform {
	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac");
	}
}
