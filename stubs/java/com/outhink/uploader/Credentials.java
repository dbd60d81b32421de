// Stand-in for the publishing uploader library (com.outhink.uploader): the user's name and password at a provider.
package com.outhink.uploader;

public class Credentials {

	String username;
	String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
