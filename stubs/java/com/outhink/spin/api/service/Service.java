// Stand-in for the peer platform's service interface (com.outhink.spin.api.service.Service): a service the
// platform starts after sign-in and shuts down when the program ends.
package com.outhink.spin.api.service;

public interface Service {
	boolean startup();

	boolean shutdown();
}
