package com.zalnoren.mgui.event;

/**
 * Told when a component's showing state changes.
 */
public interface HierarchyListener {

	/**
	 * Called from setVisible, on the thread that called it.
	 */
	void hierarchyChanged(HierarchyEvent e);
}
