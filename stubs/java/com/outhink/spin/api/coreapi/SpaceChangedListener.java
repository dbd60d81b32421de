// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told when a space's metadata or settings change.
package com.outhink.spin.api.coreapi;

public interface SpaceChangedListener {
	void spaceChanged(Space space);
}
