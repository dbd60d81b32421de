// Stand-in for the peer platform's progress callback (com.outhink.util.ProgressListener); fraction 0.0-1.0.
package com.outhink.util;

public interface ProgressListener {
	void progress(Object source, double fraction);

	void succeeded(Object source);

	void failed(Object source);
}
