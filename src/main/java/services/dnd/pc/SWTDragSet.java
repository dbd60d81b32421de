package services.dnd.pc;

import com.outhink.spin.api.common.Log;

import org.eclipse.swt.internal.Callback;
import org.eclipse.swt.internal.win32.OS;

/**
 * Tracks whether the left mouse button was released during a drag, through a thread-local WH_MOUSE
 * hook on the thread that built this object.
 */
public class SWTDragSet {
	boolean mouseUpFired;
	
	int mouseHook;
	int mouseProc;
	int threadId;
	Callback mouseCallback;

	public SWTDragSet() {
		Log.dev("SWTDragSet","Adding mouse listener hooks");
		threadId = OS.GetCurrentThreadId();
		// The callback takes three int arguments (code, wParam, lParam) and its native address is
		// what gets installed as the hook procedure.
		mouseCallback = new Callback(this, "mouseProc", 3);
		mouseProc = mouseCallback.getAddress();
		if (mouseProc == 0)
			System.out.println ("Error");
	}
	
	/**
	 * A negative code must be passed on untouched; in every case the call is forwarded so other
	 * hooks on the chain still see the message.
	 */
	int mouseProc(int code, int wParam, int lParam) {
		if (code >= 0) {
			switch (wParam) {
				case OS.WM_LBUTTONUP : 
					mouseUpFired = true;
					break;
				case OS.WM_LBUTTONDOWN : 
					mouseUpFired = false;
					break;
			}
		}
		return OS.CallNextHookEx(mouseHook, code, wParam, lParam);
	}

	public void setMouseUpFired(boolean mouseUpFired) {
		this.mouseUpFired = mouseUpFired;
	}

	public void dragStart() {
		mouseUpFired = false;
		// Resets the flag before hooking, so an earlier release is not taken as the end of this
		// drag.
		mouseHook = OS.SetWindowsHookEx(OS.WH_MOUSE, mouseProc, 0, threadId);		
	}

	public void dragFinished() {
		mouseUpFired = false;
		// Clears the flag again after the drag, so the next reader starts from false.
		OS.UnhookWindowsHookEx(mouseHook);		
	}

	public boolean isMouseUpFired() { return mouseUpFired; }

}
