package com.zalnoren.mbs.services.io.connector.util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;

import org.welnetra.services.io.ConnectionListener;
import org.welnetra.services.io.ConnectionNotifier;

/**
 * Base of a connection that shows its information (addresses, ports, timeout) as a read-only
 * dictionary and tells its {@link ConnectionListener}s when it closes. Subclasses fill the
 * information with {@link #setInfo}, decide in {@link #put} which entries a user may change, and
 * call {@link #notifyClosed()} from their close.
 */
public abstract class AbstractConnectionNotifier extends Dictionary implements ConnectionNotifier {

	private final Hashtable info = new Hashtable(7);
	private final Vector listeners = new Vector(2);

	/**
	 * @return the name the connection was opened with
	 */
	protected abstract String getConnectionURL();

	/**
	 * @return the connection itself, as handed to the listeners
	 */
	protected abstract Connection getConnection();

	/**
	 * Sets an information entry.
	 */
	protected void setInfo(String key, Object value) {
		info.put(key, value);
	}

	public Object get(Object key) {
		return info.get(key);
	}

	/**
	 * Information is not removed: the current value is returned and kept.
	 */
	public Object remove(Object key) {
		// Returns the value as Dictionary.remove would, yet keeps it, so users cannot strip the
		// information.
		return info.get(key);
	}

	public int size() {
		return info.size();
	}

	public boolean isEmpty() {
		return info.isEmpty();
	}

	public Enumeration keys() {
		return info.keys();
	}

	public Enumeration elements() {
		return info.elements();
	}

	public void addConnectionListener(ConnectionListener listener) {
		// Duplicate adds are ignored, so a listener is told once per close.
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removeConnectionListener(ConnectionListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Tells every listener that this connection is closed; a listener that throws does not keep
	 * the others from being told.
	 */
	protected void notifyClosed() {
		// Snapshot, so a listener that removes itself while being told does not make the loop skip
		// or fail.
		Object[] current = listeners.toArray();
		for (int i = 0; i < current.length; i++) {
			// getConnectionURL and getConnection are called for each listener, inside the try, so
			// their exceptions are swallowed too.
			try {
				((ConnectionListener) current[i]).notify(getConnectionURL(), ConnectionListener.CONNECTION_CLOSED,
						getConnection());
			} catch (RuntimeException e) {
				// the next listener is still told
			}
		}
	}
}
