// Replacement for the peer platform's e-mail address check (com.outhink.util.Mail).
package com.outhink.util;

public class Mail {
	/** name@host.domain, no spaces, one @. */
	public static boolean isValidEmail(String address) {
		return address.trim().matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
	}
}
