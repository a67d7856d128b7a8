package com.zalnoren.mbs.impl.services.media.players.common;

import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.HierarchyBoundsListener;
import com.zalnoren.mgui.event.HierarchyEvent;
import com.zalnoren.mgui.event.HierarchyListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.nativewm.NComponent;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

/**
 * Base VideoControl built on an MGUI component: it follows component moves and visibility with
 * timers and passes bounds, visibility and fullscreen changes to the do* hooks that subclasses
 * override.
 */
public class MGUIVideoControl implements VideoControl, HierarchyBoundsListener, HierarchyListener, ActionListener {
	/**
	 * -1 means initDisplayMode has not been called; most public methods throw
	 * IllegalStateException until then.
	 */
	private int mode = -1;
	private boolean visible = false;
	private boolean fullscreen = false;
	private int x, y, width, height;
	private Timer constraintsTimer;
	private Timer updateDisplayTimer;
	private Timer visibilityTimer;
	private boolean useVisibilityTimer, lastVisible = false;
	private PComponent displayComponent;
	private int sourceHeight;
	private int sourceWidth;
	/**
	 * Action IDs that actionPerformed uses to tell the three timers apart.
	 */
	private final static int VISIBILITY_CHANGE = 100;
	private final static int SIZE_CHANGE = 200;
	private final static int UPDADE_DISPLAY = 300;

	/**
	 * Constructs new MGUIVideoControl which uses a timer show/hide events.
	 */
	public MGUIVideoControl() {
		// Defaults: visibility changes are debounced, and both timers fire after 400 ms.
		this(true, 400, 400);
	}

	/**
	 * @param useVisibilityTimer <code>true</code> if a Timer should be
	 *        used to handle visibility events
	 * @param eventTimeout Time in mills for the MGUI Timer used to handle size/visibility events.
	 * @param updateTimeout Time in mills for updateDisplay Timer.
	 */
	public MGUIVideoControl(boolean useVisibilityTimer, int eventTimeout, int updateTimeout) {
		this.useVisibilityTimer = useVisibilityTimer;
		// visibilityTimer stays null when not used, so it may only be touched when
		// useVisibilityTimer is true.
		if (useVisibilityTimer)
			visibilityTimer = new Timer(eventTimeout, eventTimeout, false, this, VISIBILITY_CHANGE);
		constraintsTimer = new Timer(eventTimeout, eventTimeout, false, this, SIZE_CHANGE);
		updateDisplayTimer = new Timer(updateTimeout, updateTimeout, false, this, UPDADE_DISPLAY);
	}

	/**
	 * @see javax.microedition.media.control.VideoControl#getSnapshot
	 */
	public byte[] getSnapshot(String imageType) throws MediaException {
		throw new MediaException("Snapshot is not supported!");
	}

	/**
	 * @see javax.microedition.media.control.VideoControl#getDisplayX
	 */
	final public int getDisplayX() {
		checkDisplayMode();
		return x;
	}

	/**
	 * @see javax.microedition.media.control.VideoControl#getDisplayY
	 */
	final public int getDisplayY() {
		checkDisplayMode();
		return y;
	}

	/**
	 * @see javax.microedition.media.control.VideoControl#getDisplayWidth
	 */
	final public int getDisplayWidth() {
		checkDisplayMode();
		return width;
	}

	/**
	 * @see javax.microedition.media.control.VideoControl#getDisplayHeight
	 */
	final public int getDisplayHeight() {
		checkDisplayMode();
		return height;
	}

	/**
	 * @see javax.microedition.media.control.VideoControl#setDisplayLocation
	 */
	final public void setDisplayLocation(int x, int y) {
		checkDisplayMode();
		// The hook runs only on a real change, so a repeated call does nothing.
		if (this.x != x || this.y != y) {
			this.x = x;
			this.y = y;
			doSetDisplayBounds(x, y, width, height);
		}
	}

	/**
	 * @see javax.microedition.media.control.VideoControl#setDisplaySize
	 */
	final public void setDisplaySize(int width, int height) throws MediaException {
		checkDisplayMode();
		// Zero or negative sizes are rejected before any state changes.
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException("Non positive values");
		
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			doSetDisplayBounds(x, y, width, height);
		}
	}

	/**
	 * @see javax.microedition.media.control.VideoControl#setDisplayFullScreen
	 */
	final public void setDisplayFullScreen(boolean _fullscreen) throws MediaException {
		checkDisplayMode();
		if (fullscreen == _fullscreen)
			return;

		// Any failure other than MediaException is wrapped as MediaException; on failure the
		// fullscreen flag and Env settings stay unchanged.
		try {
			doSetDisplayFullScreen(_fullscreen);
		} catch (MediaException me) {
			throw me;
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}

		// set Env fullscreen attributes
		Env env = Env.getShared();
		// The flag is set only after the hook succeeds, and the Env settings follow it: no cursor,
		// filter mode on and display updates off while fullscreen.
		fullscreen = _fullscreen;
		env.setCursorVisible(!fullscreen);
		env.setFilterModeEnabled(fullscreen);
		env.setUpdateDisplayEnabled(!fullscreen);
		((PComponent) env.getCurrentDesktop()).repaint();
	}
	
	/**
	 * @see javax.microedition.media.control.VideoControl#initDisplayMode
	 */
	final public synchronized Object initDisplayMode(int _mode, Object arg) {
		// cannot change mode after initialization
		if (mode != -1)
			throw new IllegalStateException("Display mode already initialized");

		switch (_mode) {
			case USE_GUI_PRIMITIVE :
				// Only null or the PComponent class name is accepted here.
				if (arg == null || arg.toString().equals(PComponent.class.getName())) {
					// Create PComponent
					this.mode = _mode;
					displayComponent = createDisplayComponent();
					displayComponent.setMinimumSize(new Dimension(160, 100));
				} else {
					// Invalid argument type for specified mode
					throw new IllegalArgumentException("Not a PComponent");
				}
				break;
			case USE_DIRECT_VIDEO :
				if (arg instanceof NComponent) {
					// use the given native component
					displayComponent = (PComponent) arg;
					displayComponent.setVisible(true);
				} else if (arg == null || arg.toString().equals(PComponent.class.getName())) {
					// Create PComponent
					displayComponent = createDisplayComponent();
					displayComponent.setMinimumSize(new Dimension(160, 100));
				} else {
					// Invalid argument type for specified mode
					throw new IllegalArgumentException("Not a PComponent");
				}
				break;
			default :
				throw new IllegalArgumentException("Unsupported video mode");
		}

		// The mode is set only after the argument checks pass, so a rejected call can be retried.
		this.mode = _mode;

		// default component settings
		displayComponent.setFlag(8, true);
		displayComponent.setFlag(3, false);
		displayComponent.setFlag(10, false);
		displayComponent.setFlag(11, false);

		// set component listeners
		displayComponent.addHierarchyBoundsListener(this);
		displayComponent.addHierarchyListener(this);

		// Takes the initial bounds from the component before any visibility change.
		updatePlayerSize();

		// toggle visibility for initial dimensions 
		if (displayComponent.isShowing())
			setVisible(true);

		return displayComponent;
	}

	/**
	 * Changes the visibility state of the current display component 
	 * but does not disable the component's visibility. It is 
	 * disposed only after the corresponding player is closed.
	 */
	final public void setVisible(boolean visible) {
		checkDisplayMode();
		if (this.visible != visible) {
			// The state is stored before doSetVisible, so the hook sees the new value.
			this.visible = visible;
			doSetVisible(visible);
			// After hiding, the desktop area under the old bounds is repainted so the video area
			// does not stay on screen.
			if(!visible && displayComponent != null){
				Desktop desk = Env.getShared().getCurrentDesktop();
				if(desk != null)
					((PComponent)desk).repaint(x, y, width, height);
			}
		}
	}
	
 	/**
	 * Determines the height of the captured video in pixels.
	 */
	final public int getSourceHeight() {
		return sourceHeight;
	}
 
	/**
	 * Determines the width of the captured video in pixels.
	 */
	final public int getSourceWidth() {
		return sourceWidth;
	}

	/**
	 * Sets the new source height of the prepared player.
 	 * @param sourceHeight source height in pixels
	 */
	final public void setSourceHeight(int sourceHeight) {
		this.sourceHeight = sourceHeight;
	}

	/**
	 * Sets the new source width of the prepared player. 
 	 * @param sourceWidth source width in pixels
 	 */
	final public void setSourceWidth(int sourceWidth) {
		this.sourceWidth = sourceWidth;
	}
	
	/**
	 * Order PComponent update for currently used support.
	 */
	public void updateDisplay() {
		// Each call restarts the timer, so a burst of calls gives one repaint after the timeout.
		updateDisplayTimer.restart();
	}
	
	/**
	 * Provide displayable component.
	 */
	public PComponent getDisplayComponent() {
		checkDisplayMode();
		return displayComponent;
	}
		
	/** 
	 * Provide of the handle to the window on which this video image is being 
	 * rendered. The meaning of handles depends on the video system that is used. 
	 * APIs for accessing handles should be provided by the appropriate video 
	 * systems. If a handle is unknown, returns 0.
	 */
	public final int getHandle() {
		try {
			// Works only when the display component is an NComponent; otherwise, or before init,
			// it logs and returns 0.
			return ((NComponent) getDisplayComponent()).getHandle();
		} catch (Throwable t) {
			t.printStackTrace();
			// something is wrong
		}
		return 0;
	}
		
	/**
	 * Disposes timer and removes listeners. This method is called before the 
	 * associated player is closed. In opposite to setVisible(boolean), disposing 
	 * of the video control disables its further using. 
	 */
	public synchronized void dispose() {
		// stop all timers
		if (updateDisplayTimer != null) {
			updateDisplayTimer.stop();
			updateDisplayTimer.removeActionListener(this);
			updateDisplayTimer = null;
		}
		if (constraintsTimer != null) {
			constraintsTimer.stop();
			constraintsTimer.removeActionListener(this);
			constraintsTimer = null;
		}
		if (visibilityTimer != null) {
			visibilityTimer.stop();
			visibilityTimer.removeActionListener(this);
			visibilityTimer = null;
		}
		if (displayComponent != null) {
			// remove listeners
			displayComponent.removeHierarchyBoundsListener(this);
			displayComponent.removeHierarchyListener(this);
			// Errors from hiding are ignored so the rest of disposal still runs.
			try {
				displayComponent.setVisible(false);
			} catch (Throwable t) {
				// goes into video destroy chain
				// cannot handle this
			}
			displayComponent = null;
		}
	}

	/**
	 * Implements HierarchyBoundsListener.hierarchyBoundsChanged(HierarchyEvent he)
	 * that determines the current video display location and size
	 * once an ancestor of a visible component has been moved.
	 * The update itself is done after the constraints timer has expired.
	 * @see com.zalnoren.mgui.event.HierarchyBoundsListener
	 */
	public void hierarchyBoundsChanged(HierarchyEvent he) {
		// if we are not visible
		if (!visible)
			return;

		switch (he.getID()) {
			case 1401 :
				constraintsTimer.restart();
				break;
			default :
				/* no actions */
		}
	}

	/**
	 * Implements HierarchyListener.hierarchyChanged(HierarchyEvent he) and 
	 * turns display visibility ON if visibility flags are set in 
	 * HierarchyEvent, else OFF. If visibility changes, the new state 
	 * is setted assynchronic by using MGUI Timer or synchronic by using setVisible(boolean).
	 * @see com.zalnoren.mgui.event.HierarchyListener
	 */
	public void hierarchyChanged(HierarchyEvent he) {
		// if the control has been disposed
		if (displayComponent == null)
			return;

		switch (he.getID()) {
			case 1400 :
				// Acts only when one of the low three change flags is set.
				if ((he.getChangeFlags() & 7L) != 0L) {
					if (useVisibilityTimer) {
						// The state is captured now and applied when the timer fires, so quick
						// show and hide toggles collapse into the last one.
						lastVisible = displayComponent.isShowing(); // store current visibility
						visibilityTimer.restart();
					} else {
						this.setVisible(displayComponent.isShowing());
					}
				}
				break;
			default :
				/* no actions */
		}
	}

	/**
	 * Handle timer actions either for updating bounds of the component
	 * or for setting the visibility via setVisible(boolean) method. 
	 * @see com.zalnoren.mgui.event.ActionListener#actionPerformed()
	 */
	public void actionPerformed(ActionEvent e) {
		// Timer events that come after dispose or after the component is disposed are dropped.
		if (displayComponent == null || displayComponent.isDisposed())
			return;
		switch (e.getActionID()) {
			case VISIBILITY_CHANGE :
				// timeout for set/hide show has expired
				this.setVisible(lastVisible);
				break;
			case SIZE_CHANGE :
				updatePlayerSize();
				break;
			case UPDADE_DISPLAY :
				displayComponent.repaint();
				break;
			default :
				/* no actions */
		}
	}

	//////////////////////////////////////////
	// Things that need to be overriden
	//////////////////////////////////////////
	/**
	 * Sets the bounds for the window this video is rendered to.
	 */
	protected void doSetDisplayBounds(int x, int y, int width, int height) {
		// override me
	}

	/**
	 * Sets the visibility of the window this video is rendered to.
	 */
	protected void doSetVisible(boolean visible) {
		// override me
	}

	/**
	 * Sets fullscreen mode for the window this video is rendered.
	 * Implementation specific.
	 */
	protected void doSetDisplayFullScreen(boolean _fullscreen) throws MediaException {
		throw new MediaException("Not supported");
	}

	/**
	 * Returns the nativeDisplayComponent which can be platform
	 * specific.
	 */
	protected PComponent createDisplayComponent() {
		return new NComponent();
	}

	//////////////////////////////////////////////////////////////
	// Private helper methods
	//////////////////////////////////////////////////////////////
	/**
	 * Updates the position and width/height of the player from the screen
	 * position and size of the display component, inset by one pixel on each side.
	 * No check for visibility is done.
	 */
	private final void updatePlayerSize() {
		Point location = Point.getPoint(1, 1);

		int _width = displayComponent.getWidth() - 2;
		int _height = displayComponent.getHeight() - 2;
		PGUIUtilities.convertPointToScreen(location, displayComponent);

		// check if real display bounds differ and if so update size
		if (location.x != x || location.y != y || width != _width || height != _height) {
			((PComponent) Env.getShared().getCurrentDesktop()).repaint(x, y, width, height);
			x = location.x;
			y = location.y;
			width = _width;
			height = _height;
			doSetDisplayBounds(x, y, width, height);
		}

		// The Point came from Point.getPoint and is returned with Point.recycle, so it must not be
		// used after this line.
		Point.recycle(location);
	}

	/**
	 * Ensures that the display mode has been initialized.
	 */
	private final void checkDisplayMode() {
		if (mode == -1)
			throw new IllegalStateException("display mode is not initialized");
	}
}
