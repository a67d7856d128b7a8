package com.zalnoren.mgui.event;

/**
 * A change of a component's place in the component tree: its showing state changed
 * (HIERARCHY_CHANGED with SHOWING_CHANGED among the change flags) or an ancestor moved
 * (ANCESTOR_MOVED).
 */
public class HierarchyEvent {

	public static final int HIERARCHY_CHANGED = 1400;
	public static final int ANCESTOR_MOVED = 1401;

	/**
	 * Change flags are bits, so several can be or-ed into one event and tested with &.
	 */
	public static final long PARENT_CHANGED = 1;
	public static final long DISPLAYABILITY_CHANGED = 2;
	public static final long SHOWING_CHANGED = 4;

	private final Object source;
	private final int id;
	private final long changeFlags;

	/**
	 * Kept as given; PComponent passes SHOWING_CHANGED alone.
	 */
	public HierarchyEvent(Object source, int id, long changeFlags) {
		this.source = source;
		this.id = id;
		this.changeFlags = changeFlags;
	}

	public Object getSource() {
		return source;
	}

	public int getID() {
		return id;
	}

	public long getChangeFlags() {
		return changeFlags;
	}
}
