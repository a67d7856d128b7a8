package com.zalnoren.mgui;

/**
 * The GUI environment shared by the program: the current desktop and the display settings
 * (cursor, filter mode, display updates).
 */
public class Env {

	private static Env shared;

	private Desktop currentDesktop;
	/**
	 * Defaults: cursor shown, display updates on, filter mode off.
	 */
	private boolean cursorVisible = true;
	private boolean filterModeEnabled;
	private boolean updateDisplayEnabled = true;

	/** The shared environment, with a desktop of 640 x 480. */
	public static synchronized Env getShared() {
		// Lazy creation inside the synchronized method, so concurrent first calls all get the same
		// Env.
		if (shared == null) {
			shared = new Env();
			// Only this path sets a desktop, so the shared Env always has one.
			shared.currentDesktop = new Desktop(640, 480);
		}
		return shared;
	}

	public Desktop getCurrentDesktop() {
		return currentDesktop;
	}

	public void setCursorVisible(boolean visible) {
		cursorVisible = visible;
	}

	public boolean isCursorVisible() {
		return cursorVisible;
	}

	/** In filter mode the display lets video through where the GUI is transparent. */
	public void setFilterModeEnabled(boolean enabled) {
		filterModeEnabled = enabled;
	}

	public boolean isFilterModeEnabled() {
		return filterModeEnabled;
	}

	public void setUpdateDisplayEnabled(boolean enabled) {
		updateDisplayEnabled = enabled;
	}

	public boolean isUpdateDisplayEnabled() {
		return updateDisplayEnabled;
	}
}
