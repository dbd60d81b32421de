// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told how fetching a file from other peers goes.
package com.outhink.spin.api.coreapi;

public interface RemoteResourceRetrieveListener {
	void resourceRetrieveUpdated(Resource resource);
}
