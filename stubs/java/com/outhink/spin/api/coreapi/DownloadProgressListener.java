// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): told how each file download goes.
package com.outhink.spin.api.coreapi;

public interface DownloadProgressListener {
	void begin(BinaryResource resource);

	void progress(BinaryResource resource, double fraction);

	void done(BinaryResource resource, boolean successful);
}
