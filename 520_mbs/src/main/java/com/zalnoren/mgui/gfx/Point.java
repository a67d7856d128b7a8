package com.zalnoren.mgui.gfx;

import java.util.Vector;

/**
 * A point; short-lived points are taken from a pool with {@link #getPoint} and given back with
 * {@link #recycle}.
 */
public class Point {

	private static final Vector POOL = new Vector();

	public int x;
	public int y;

	private Point() {
	}

	/** A point at x, y, from the pool when it holds one. */
	public static Point getPoint(int x, int y) {
		Point p;
		synchronized (POOL) {
			// The point recycled last is reused first; x and y are always set anew.
			p = POOL.isEmpty() ? new Point() : (Point) POOL.remove(POOL.size() - 1);
		}
		p.x = x;
		p.y = y;
		return p;
	}

	/** Gives a point back to the pool; it must not be used afterwards. */
	public static void recycle(Point p) {
		synchronized (POOL) {
			POOL.addElement(p);
		}
	}
}
