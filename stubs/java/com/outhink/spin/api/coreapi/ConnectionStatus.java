// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): how a person's peer is connected; NONE
// when there is no network connection to it.
package com.outhink.spin.api.coreapi;

public enum ConnectionStatus {
	NONE, CONNECTING, DIRECT, RELAYED
}
