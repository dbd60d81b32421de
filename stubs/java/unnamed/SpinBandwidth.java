// Stand-in for the peer platform's peer messaging (unnamed.SpinBandwidth): what a peer records of a bandwidth
// test with it, in bytes/ms.
package unnamed;

public interface SpinBandwidth {
	void recordIncoming(long rate);

	void recordOutgoing(long rate);
}
