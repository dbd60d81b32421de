// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): receives the transfer engine's messages (codes and arguments).
package com.outhink.spin.api.coreapi;

public interface UIMessageListener {
	void message(int code, String[] args);

	int secretCode();
}
