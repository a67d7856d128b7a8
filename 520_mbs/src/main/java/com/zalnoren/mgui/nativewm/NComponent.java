package com.zalnoren.mgui.nativewm;

import com.zalnoren.mgui.PComponent;

/**
 * A component drawn in a native window of the window manager (e.g. by a video player process):
 * the window is made when the component first becomes visible, and its handle names it.
 */
public class NComponent extends PComponent {

	private static int lastHandle;

	private int handle;

	public void setVisible(boolean visible) {
		// A handle is taken only on the first showing call and never after dispose; handles count
		// up from 1.
		if (visible && handle == 0 && !isDisposed()) {
			synchronized (NComponent.class) {
				handle = ++lastHandle;
			}
		}
		super.setVisible(visible);
	}

	public void dispose() {
		super.dispose();
		// Cleared after super.dispose, so listeners told of the hiding still see the handle.
		handle = 0;
	}

	/** The handle of the native window, 0 while there is none. */
	public int getHandle() {
		return handle;
	}
}
