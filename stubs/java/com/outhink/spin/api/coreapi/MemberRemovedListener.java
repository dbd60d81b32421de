// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told when a person leaves a space.
package com.outhink.spin.api.coreapi;

public interface MemberRemovedListener {
	void memberRemoved(Space space, Person person);
}
