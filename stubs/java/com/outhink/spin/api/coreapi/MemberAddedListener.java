// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told when a person becomes a member of a space.
package com.outhink.spin.api.coreapi;

public interface MemberAddedListener {
	void memberAdded(Space space, Person person);
}
