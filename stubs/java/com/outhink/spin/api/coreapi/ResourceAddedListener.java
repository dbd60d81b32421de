// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told when a resource is added.
package com.outhink.spin.api.coreapi;

public interface ResourceAddedListener {
	void resourceAdded(Resource resource);
}
