// Replacement for the peer platform's stream helper (com.outhink.util.StreamUtilities).
package com.outhink.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtilities {
	/** Copies length bytes (or up to the end of the stream when length is -1); closes neither stream. */
	public static void copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buffer = new byte[8192];
		long left = length;
		while (length < 0 || left > 0) {
			int n = in.read(buffer, 0, length < 0 ? buffer.length : (int) Math.min(buffer.length, left));
			if (n == -1)
				break;
			out.write(buffer, 0, n);
			left -= n;
		}
	}
}
