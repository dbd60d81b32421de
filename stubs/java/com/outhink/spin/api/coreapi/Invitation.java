// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): an invitation to join a space (a Space not yet joined).
package com.outhink.spin.api.coreapi;

public interface Invitation {
	String getID();

	void joinSpace(String password);

	void addSpaceJoinedListener(SpaceJoinedListener listener, boolean replay);

	void removeSpaceJoinedListener(SpaceJoinedListener listener);
}
