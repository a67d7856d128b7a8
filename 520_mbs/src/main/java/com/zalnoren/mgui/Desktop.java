package com.zalnoren.mgui;

/**
 * The top component of a screen; the components shown on the screen descend from it.
 */
public class Desktop extends PComponent {

	public Desktop(int width, int height) {
		this.width = width;
		this.height = height;
		// A desktop is visible from the start, so no caller has to show it.
		setVisible(true);
	}
}
