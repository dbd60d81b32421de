// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told when a person's details change.
package com.outhink.spin.api.coreapi;

public interface PersonChangedListener {
	void personChanged(Person person);
}
