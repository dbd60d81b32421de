// Stand-in for the peer platform's hosted-account sign-in (com.outhink.spin.api.coreapi.SecurityDialogHelper):
// checks the e-mail and password against the accounts in accounts.properties; on success that account becomes
// Person.getCurrentPerson(). The last e-mail, and the password when the user asks, are kept in the user settings.
package com.outhink.spin.api.coreapi;

import com.outhink.spin.api.common.Log;
import com.outhink.spin.api.common.TDProperties;

public class SecurityDialogHelper {
	static final int OK = 100;
	static final int MISSING = 101;
	static final int REFUSED = 102;

	public String getHostedAccountEmailAddress() {
		return setting("login.email");
	}

	/** The saved password, "" when none is saved. */
	public String getPasswordIfSaved() {
		return setting("login.password");
	}

	public boolean isAccountSetup() {
		return getHostedAccountEmailAddress().length() > 0;
	}

	public SecurityDialogResponse loginHostedAccount(String email, String password, boolean savePassword) {
		if (email == null || email.trim().length() == 0 || password == null || password.length() == 0)
			return new SecurityDialogResponse(MISSING, "Please enter your e-mail address and your password.");
		Person person = null;
		try {
			person = Person.getPersonByEmail(email);
		} catch (InvalidEmailException e) {
			return new SecurityDialogResponse(REFUSED, email + " is not a valid e-mail address.");
		}
		if (person == null || !person.password.equals(password)) {
			Log.dev("SecurityDialogHelper:loginHostedAccount", "refused " + email);
			return new SecurityDialogResponse(REFUSED, "The e-mail address or the password is wrong.");
		}
		Person.setCurrentPerson(person);
		TDProperties.getInstance().updateUserProperty("login.email", person.getEmail());
		TDProperties.getInstance().updateUserProperty("login.password", savePassword ? password : "");
		Log.dev("SecurityDialogHelper:loginHostedAccount", "signed in " + person.getEmail());
		return new SecurityDialogResponse(OK, "Signed in");
	}

	static String setting(String key) {
		String value = TDProperties.getInstance().getProperty(key);
		return value == null ? "" : value;
	}
}
