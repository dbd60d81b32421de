// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told when a resource's metadata or local copy changes.
package com.outhink.spin.api.coreapi;

public interface ResourceChangedListener {
	void resourceChanged(Resource resource);
}
