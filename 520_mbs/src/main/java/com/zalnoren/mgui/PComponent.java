package com.zalnoren.mgui;

import com.zalnoren.mgui.event.HierarchyBoundsListener;
import com.zalnoren.mgui.event.HierarchyEvent;
import com.zalnoren.mgui.event.HierarchyListener;
import com.zalnoren.mgui.gfx.Dimension;

import java.util.Vector;

/**
 * A component of the GUI: bounds within its parent, visibility, flags, and the listeners of its
 * place in the tree. It shows when it and its ancestors up to the desktop are visible.
 */
public class PComponent {

	protected PComponent parent;
	protected int x, y, width, height;
	private boolean visible;
	private boolean disposed;
	private long flags;
	private Dimension minimumSize;
	/**
	 * Listeners are kept in order of adding, and a listener added twice is called twice.
	 */
	private final Vector hierarchyListeners = new Vector(1);
	private final Vector boundsListeners = new Vector(1);
	/** The area waiting to be painted again: x, y, width, height; null when none. */
	private int[] dirty;

	public PComponent getParent() {
		return parent;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The current width and height grow to at least the minimum but never shrink; null only clears
	 * the stored size.
	 */
	public void setMinimumSize(Dimension d) {
		minimumSize = d;
		if (d != null) {
			width = Math.max(width, d.width);
			height = Math.max(height, d.height);
		}
	}

	public Dimension getMinimumSize() {
		return minimumSize;
	}

	/** Sets or clears flag number n (0..63) of the component. */
	public void setFlag(int n, boolean on) {
		if (on) {
			flags |= 1L << n;
		} else {
			flags &= ~(1L << n);
		}
	}

	public boolean getFlag(int n) {
		return (flags & (1L << n)) != 0;
	}

	public void setVisible(boolean visible) {
		// Showing is compared before and after, so listeners hear only of a real change: hiding a
		// component whose parent is hidden fires nothing.
		boolean wasShowing = isShowing();
		this.visible = visible;
		if (wasShowing != isShowing()) {
			HierarchyEvent e = new HierarchyEvent(this, HierarchyEvent.HIERARCHY_CHANGED, HierarchyEvent.SHOWING_CHANGED);
			// Copied first, so a listener may add or remove listeners while it is being told.
			Object[] l = hierarchyListeners.toArray();
			for (int i = 0; i < l.length; i++) {
				((HierarchyListener) l[i]).hierarchyChanged(e);
			}
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/** Whether the component and all its ancestors are visible, up to a desktop. */
	public boolean isShowing() {
		// A component with no Desktop among its ancestors never shows, whatever its own
		// visibility.
		return visible && !disposed && (this instanceof Desktop || (parent != null && parent.isShowing()));
	}

	public void dispose() {
		// Hidden before being marked disposed, so listeners still get the showing change;
		// afterwards isShowing stays false.
		setVisible(false);
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/** Asks for the whole component to be painted again. */
	public void repaint() {
		repaint(0, 0, width, height);
	}

	/** Asks for the area to be painted again; it joins the area already waiting. */
	public synchronized void repaint(int x, int y, int width, int height) {
		if (dirty == null) {
			dirty = new int[] { x, y, width, height };
		} else {
			int x2 = Math.max(dirty[0] + dirty[2], x + width);
			int y2 = Math.max(dirty[1] + dirty[3], y + height);
			dirty[0] = Math.min(dirty[0], x);
			dirty[1] = Math.min(dirty[1], y);
			dirty[2] = x2 - dirty[0];
			dirty[3] = y2 - dirty[1];
		}
	}

	public void addHierarchyListener(HierarchyListener l) {
		hierarchyListeners.addElement(l);
	}

	public void removeHierarchyListener(HierarchyListener l) {
		hierarchyListeners.removeElement(l);
	}

	public void addHierarchyBoundsListener(HierarchyBoundsListener l) {
		boundsListeners.addElement(l);
	}

	public void removeHierarchyBoundsListener(HierarchyBoundsListener l) {
		boundsListeners.removeElement(l);
	}
}
