// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told how asking other peers for a file goes.
package com.outhink.spin.api.coreapi;

public interface RemoteResourceQueryListener {
	void queryResourceInitiated(Resource resource);

	void queryResourceQueryUpdated(Resource resource);

	void queryResourceQueryComplete(Resource resource);
}
