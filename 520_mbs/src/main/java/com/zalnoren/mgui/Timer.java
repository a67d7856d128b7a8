/*
 * Runs every Timer's expiries on one shared daemon thread, made on first use. restart() replaces
 * any pending task with a new one, and fire() runs on that thread outside the lock, notifying
 * listeners.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;

import java.util.TimerTask;
import java.util.Vector;

/**
 * Fires an action event with its action id to its listeners a delay after it is (re)started, and
 * then every delay when it repeats.
 */
public class Timer {

	/**
	 * Shared by all instances and made lazily by thread(); as a daemon it does not keep the JVM
	 * alive.
	 */
	private static java.util.Timer thread;

	private final int initialDelay;
	private final int delay;
	private final boolean repeats;
	private final int actionID;
	private final Vector listeners = new Vector(1);
	/**
	 * Null when stopped or after a one-shot expiry; isRunning() reads it.
	 */
	private TimerTask task;

	public Timer(int initialDelay, int delay, boolean repeats, ActionListener listener, int actionID) {
		this.initialDelay = initialDelay;
		this.delay = delay;
		this.repeats = repeats;
		this.actionID = actionID;
		if (listener != null) {
			listeners.addElement(listener);
		}
	}

	private static synchronized java.util.Timer thread() {
		if (thread == null) {
			thread = new java.util.Timer("mgui timer", true);
		}
		return thread;
	}

	public void addActionListener(ActionListener l) {
		listeners.addElement(l);
	}

	public void removeActionListener(ActionListener l) {
		listeners.removeElement(l);
	}

	/** Starts the timer anew: a pending expiry is dropped. */
	public synchronized void restart() {
		// Cancelling first keeps an old task from firing after the restart.
		stop();
		task = new TimerTask() {
			public void run() {
				fire();
			}
		};
		if (repeats) {
			thread().schedule(task, initialDelay, delay);
		} else {
			thread().schedule(task, initialDelay);
		}
	}

	public synchronized void stop() {
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	public synchronized boolean isRunning() {
		return task != null;
	}

	private void fire() {
		synchronized (this) {
			// A one-shot clears its task before notifying, so listeners see isRunning() false and
			// may restart it.
			if (!repeats) {
				task = null;
			}
		}
		ActionEvent e = new ActionEvent(this, actionID);
		// The copy lets listeners add or remove listeners while being notified.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++) {
			((ActionListener) l[i]).actionPerformed(e);
		}
	}
}
