// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told of notices from the update service.
package com.outhink.spin.api.coreapi;

public interface UpdateListener {
	void betaAlert(String version);

	void updateAlert(String version, String updateURL);

	void forcedUpdateAlert(String version);
}
