// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told when a space is removed.
package com.outhink.spin.api.coreapi;

public interface SpaceRemovedListener {
	void spaceRemoved(Space space);
}
