// Stand-in for the peer platform's branding (com.outhink.spin.api.common.Brand): product name and web
// host from the settings brand.name and brand.url.
package com.outhink.spin.api.common;

public class Brand {
	public static String getName() {
		return TDProperties.getInstance().getProperty("brand.name");
	}

	/** Host[:port] without scheme; used in "http://"+getURL()+"/" and as a replaceAll replacement. */
	public static String getURL() {
		return TDProperties.getInstance().getProperty("brand.url");
	}
}
