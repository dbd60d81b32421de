// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): what holds resources: a Space or a Resource.
package com.outhink.spin.api.coreapi;

public interface ResourceContainer {
	Space getSpace();

	Resource[] getChildResources(Class c);

	void addChildResourceAddedListener(ResourceAddedListener listener, boolean replay);

	void removeChildResourceAddedListener(ResourceAddedListener listener);
}
