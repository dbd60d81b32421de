// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): the answer to a sign-in, code 100 on
// success, another code with a message for the user otherwise.
package com.outhink.spin.api.coreapi;

public class SecurityDialogResponse {
	private int code;
	private String message;

	SecurityDialogResponse(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getResultCode() {
		return code;
	}

	public String getResultMessage() {
		return message;
	}
}
