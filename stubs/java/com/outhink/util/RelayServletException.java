// Stand-in for the peer platform's relay failure (com.outhink.util.RelayServletException): thrown by the
// servlets when a request cannot be served here or relayed to its peer.
package com.outhink.util;

import javax.servlet.ServletException;

public class RelayServletException extends ServletException {
	public RelayServletException() {
		super("request could not be relayed");
	}
}
