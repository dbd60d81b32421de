// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told when a space is created, joined or loaded, or an invitation arrives.
package com.outhink.spin.api.coreapi;

public interface SpaceAddedListener {
	void spaceAdded(Space space);

	void spaceInvitation(Invitation invitation);
}
