// Replacement for the peer platform's HTML helper (com.outhink.util.HTMLUtils).
package com.outhink.util;

public class HTMLUtils {
	/** Escapes the characters that are special in HTML text and attribute values. */
	public static String encode(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
