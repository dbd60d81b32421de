// Stand-in for the peer platform's cancellable progress callback (com.outhink.util.ProgressMonitor).
package com.outhink.util;

public interface ProgressMonitor extends ProgressListener {
	boolean isCanceled();
}
