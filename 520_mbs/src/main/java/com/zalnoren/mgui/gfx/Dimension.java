package com.zalnoren.mgui.gfx;

/**
 * A width and a height.
 */
public class Dimension {

	/**
	 * Mutable: a stored minimum size shows later changes without resizing the component.
	 */
	public int width;
	public int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
