// Stand-in for the publishing uploader library (com.outhink.uploader): a provider's reply to a request.
package com.outhink.uploader;

public class QueryResult {

	boolean success;
	String message;
	String url;

	QueryResult(boolean success, String message, String url) {
		this.success = success;
		this.message = message;
		this.url = url;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public String getUrl() {
		return url;
	}
}
