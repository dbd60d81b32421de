// Stand-in for the peer platform's hosted account (com.outhink.spin.api.coreapi.Account): the signed-in
// account's password, and the password saved for automatic sign-in (user setting login.password).
package com.outhink.spin.api.coreapi;

import com.outhink.spin.api.common.TDProperties;

public class Account {
	private static final Account instance = new Account();

	public static Account getInstance() {
		return instance;
	}

	/** The signed-in account's password, null before sign-in. */
	public String getPassword() {
		Person person = Person.getCurrentPerson();
		return person == null ? null : person.password;
	}

	public boolean passwordSaved() {
		return SecurityDialogHelper.setting("login.password").length() > 0;
	}

	/** Forgets the saved password, so the next start asks for it. */
	public boolean turnOffAutoLogin() {
		TDProperties.getInstance().updateUserProperty("login.password", "");
		return true;
	}
}
