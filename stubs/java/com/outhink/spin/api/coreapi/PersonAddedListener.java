// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told when a person becomes known or is added to the contacts.
package com.outhink.spin.api.coreapi;

public interface PersonAddedListener {
	void personAdded(Person person);
}
