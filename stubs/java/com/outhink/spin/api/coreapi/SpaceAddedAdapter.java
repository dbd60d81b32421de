// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): a SpaceAddedListener that ignores both events.
package com.outhink.spin.api.coreapi;

public abstract class SpaceAddedAdapter implements SpaceAddedListener {
	public void spaceAdded(Space space) {
	}

	public void spaceInvitation(Invitation invitation) {
	}
}
