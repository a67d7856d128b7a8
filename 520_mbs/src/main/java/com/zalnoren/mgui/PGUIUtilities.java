package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Point;

/**
 * Helpers for component coordinates.
 */
public class PGUIUtilities {

	private PGUIUtilities() {
	}

	/** Turns a point given in the component's coordinates into screen coordinates, in place. */
	public static void convertPointToScreen(Point p, PComponent c) {
		// Adds the offsets of the component itself and of every ancestor, the root's own x and y
		// included.
		for (PComponent comp = c; comp != null; comp = comp.getParent()) {
			p.x += comp.getX();
			p.y += comp.getY();
		}
	}
}
