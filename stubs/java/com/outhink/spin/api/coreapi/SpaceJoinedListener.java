// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told how joining a space ended.
package com.outhink.spin.api.coreapi;

public interface SpaceJoinedListener {
	void spaceJoined(Space space);

	void spaceJoinFailed(Invitation invitation);
}
