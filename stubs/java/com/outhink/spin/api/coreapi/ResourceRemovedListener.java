// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told when a resource is removed.
package com.outhink.spin.api.coreapi;

public interface ResourceRemovedListener {
	void resourceRemoved(Resource resource);
}
