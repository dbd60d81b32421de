// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told when a person is forgotten.
package com.outhink.spin.api.coreapi;

public interface PersonRemovedListener {
	void personRemoved(Person person);
}
