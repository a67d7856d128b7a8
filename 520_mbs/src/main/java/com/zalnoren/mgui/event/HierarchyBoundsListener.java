package com.zalnoren.mgui.event;

/**
 * Told when an ancestor of a component moves.
 */
public interface HierarchyBoundsListener {

	/**
	 * Gets events with the id ANCESTOR_MOVED.
	 */
	void hierarchyBoundsChanged(HierarchyEvent e);
}
