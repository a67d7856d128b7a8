package com.zalnoren.mbs.services.media.util;

import com.zalnoren.mbs.services.media.EventSender;
import com.zalnoren.mbs.services.media.LogPlugin;
import com.zalnoren.util.ref.Log;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Base of a player: keeps the player's state (UNREALIZED, REALIZED, PREFETCHED, STARTED, CLOSED)
 * and its listeners, and moves from state to state through the do* steps that a player writes.
 * The player is made by its media plug-in, which hands it the log and the bundle context; the
 * locator of the media is set before it is realized.
 */
public abstract class AbstractPlayer implements Player, EventSender, LogPlugin {

	/** The context of the bundle that declared the player. */
	public org.osgi.framework.BundleContext bc;

	/** The locator of the media, e.g. "aix://file.mpg". */
	protected String locator;

	/** The state, one of the Player constants. */
	protected int state = UNREALIZED;

	private Log log;

	/**
	 * Listeners are kept in the order they were added, each one once.
	 */
	private final Vector listeners = new Vector(2);

	/**
	 * Each control handed out by getControl, listed once, for getControls.
	 */
	private final Vector controls = new Vector(2);

	/** Sets the locator of the media to play; the player is realized with it. */
	public void setLocator(String locator) {
		this.locator = locator;
	}

	public void setLog(Log log) {
		this.log = log;
	}

	/** The log of the player. */
	protected Log log() {
		return log;
	}

	protected abstract void doRealize() throws MediaException;

	/** Acquires what playing needs; false when the player cannot be prefetched now. */
	protected abstract boolean doPrefetch() throws MediaException;

	protected abstract void doStart() throws MediaException;

	protected abstract void doStop() throws MediaException;

	protected abstract void doDeallocate();

	protected abstract void doClose();

	protected abstract Control doGetControl(String type);

	protected abstract long doGetDuration();

	protected abstract long doGetMediaTime();

	protected abstract long doSetMediaTime(long now) throws MediaException;

	private void checkClosed() {
		if (state == CLOSED) {
			throw new IllegalStateException("Player is closed");
		}
	}

	private void checkRealized() {
		checkClosed();
		if (state == UNREALIZED) {
			throw new IllegalStateException("Player is not realized");
		}
	}

	/**
	 * The state changes only after doRealize returns, so a failing doRealize leaves the player
	 * UNREALIZED. On a realized player this does nothing.
	 */
	public synchronized void realize() throws MediaException {
		checkClosed();
		if (state == UNREALIZED) {
			doRealize();
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		checkClosed();
		if (state == UNREALIZED) {
			realize();
		}
		// From PREFETCHED or STARTED this does nothing. When doPrefetch gives false, the player
		// stays REALIZED without an error.
		if (state == REALIZED && doPrefetch()) {
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		checkClosed();
		if (state < PREFETCHED) {
			prefetch();
		}
		// If the player is still not PREFETCHED because doPrefetch refused, start returns quietly
		// and sends no STARTED event.
		if (state == PREFETCHED) {
			doStart();
			state = STARTED;
			// The event is sent on the caller's thread while the lock is held.
			sendEvent(PlayerListener.STARTED, new Long(getMediaTime()));
		}
	}

	public synchronized void stop() throws MediaException {
		checkClosed();
		if (state == STARTED) {
			doStop();
			state = PREFETCHED;
			sendEvent(PlayerListener.STOPPED, new Long(getMediaTime()));
		}
	}

	public synchronized void deallocate() {
		checkClosed();
		// A failing stop leaves the state STARTED, so nothing is deallocated then.
		if (state == STARTED) {
			try {
				stop();
			} catch (MediaException e) {
				// deallocation goes on
			}
		}
		if (state == PREFETCHED) {
			doDeallocate();
			state = REALIZED;
		}
	}

	/**
	 * May be called again on a closed player. Only the first call runs doClose and sends CLOSED.
	 */
	public synchronized void close() {
		if (state != CLOSED) {
			doClose();
			state = CLOSED;
			// Sent before the listeners are dropped, so they learn of the close.
			sendEvent(PlayerListener.CLOSED, null);
		}
		listeners.removeAllElements();
	}

	public long setMediaTime(long now) throws MediaException {
		// Allowed in any state from REALIZED on.
		checkRealized();
		return doSetMediaTime(now);
	}

	public long getMediaTime() {
		checkClosed();
		return doGetMediaTime();
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		checkClosed();
		return doGetDuration();
	}

	/** The type of the media, unknown (null) to this base. */
	public String getContentType() {
		checkRealized();
		return null;
	}

	public void setLoopCount(int count) {
		checkClosed();
		// Only 0 is refused; the count itself is not kept here.
		if (count == 0) {
			throw new IllegalArgumentException("Loop count 0");
		}
	}

	public void addPlayerListener(PlayerListener listener) {
		checkClosed();
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		checkClosed();
		listeners.removeElement(listener);
	}

	/** The control of that type (a full name, or a name in javax.microedition.media.control). */
	public Control getControl(String type) {
		checkRealized();
		// A name without a dot, such as "VolumeControl", becomes
		// "javax.microedition.media.control.VolumeControl".
		if (type.indexOf('.') < 0) {
			type = "javax.microedition.media.control." + type;
		}
		Control c = doGetControl(type);
		if (c != null && !controls.contains(c)) {
			controls.addElement(c);
		}
		return c;
	}

	/** The controls handed out so far. */
	public Control[] getControls() {
		checkRealized();
		Control[] res = new Control[controls.size()];
		controls.copyInto(res);
		return res;
	}

	/** Passes the event to every listener of the player. */
	public void sendEvent(String event, Object data) {
		// Works on a copy, so a listener may add or remove listeners while the event goes out.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++) {
			((PlayerListener) l[i]).playerUpdate(this, event, data);
		}
	}
}
