package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.services.http.AppSession;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;
import javax.servlet.http.HttpSessionListener;

import org.osgi.util.tracker.ServiceTracker;

public class ApplicationSession implements AppSession, TimerListener {
	/**
	 * Default inactivity timeout in seconds, copied into each new session, so changing it affects
	 * only sessions created afterwards.
	 */
	public static int sessionTimeout = 1800;
	protected int counter = 0;
	private Map<String, Object> values = null;
	private String id;
	private long creationTime;
	private long thisAccessTime;
	private long lastAccessed;
	int inactiveInterval = 0;
	boolean valid;
	/**
	 * Shared table of live sessions keyed by id; invalidation and timer expiry remove this
	 * session's id from it.
	 */
	private Hashtable sessions;
	SessionCookie sessionCookie;

	/**
	 * The queue doubles as the lock that guards creating and tearing down the static event
	 * dispatcher and listener tracker.
	 */
	static SessionEvents events = null;
	static ServiceTracker listenersTracker;
	static Queue queue = new Queue(10);

	/**
	 * Creates the session event dispatcher and starts tracking HttpSessionListener services. Later
	 * calls do nothing while events is non-null.
	 */
	static void initEventsThread() {
		synchronized (queue) {
			if (events == null) {
				events = new SessionEvents();
				listenersTracker = new ServiceTracker(HttpActivator.bc,
						HttpSessionListener.class.getName(),
						new ListenersTracker());
				listenersTracker.open();
			}
		}
	}

	public ApplicationSession(String sessionId, Hashtable sessions) {
		this.sessions = sessions;
		id = sessionId;
		valid = true;
		values = new ConcurrentHashMap<String, Object>();
		inactiveInterval = sessionTimeout;
		// Stamps thisAccessTime and arms the expiry timer. Creation and last-access times then
		// take that same tick, which keeps isNew true until the next access.
		accessed();

		lastAccessed = creationTime = thisAccessTime;

		// Reads the static into a local so that a concurrent stop() clearing it between the null
		// check and the call cannot cause a null dereference.
		SessionEvents events = ApplicationSession.events;
		if (events != null) {
			events.addSessionEvent(this, true);
		}
	}

	/**
	 * The access is skipped when alias checking is on and the request alias equals the alias
	 * stored under the dontmark attribute, so such requests do not keep the session alive. Any
	 * other case counts as a normal access.
	 */
	public void accessed(String currentAlias) {
		if (HttpConstants.checkAliasForLastAccess && (currentAlias != null)) {
			String channelAlias = (String) getAttribute("com.zalnoren.session.dontmark.alias");
			if ((channelAlias != null) && channelAlias.equals(currentAlias)) {
				Log log = HttpActivator.log;
				if (log != null && HttpActivator.LOG_DEBUG) {
					log.debug(NLS
							.fmt("[HTTP] Session will be not marked accessed, id {0}, channelAlias {1}, current {2}",
									id, channelAlias, currentAlias), null);
				}
				return;
			}

		}
		accessed();
	}

	/**
	 * Moves the previous tick into lastAccessed, records the new tick, and re-registers with the
	 * timer for inactiveInterval*1000 ms (1800 becomes 1,800,000). The long multiply keeps large
	 * intervals from overflowing int. Nothing is registered for an invalid session or an interval
	 * of zero or less.
	 */
	private final void accessed() {
		lastAccessed = thisAccessTime;
		thisAccessTime = Time.getTick();

		if (valid && (inactiveInterval > 0)) {
			try { // the timer may be null
				Timer timer = ServerManager.timer;
				if (timer != null) {
					timer.addNotifyListener(this,
							5, 0,
							(inactiveInterval * 1000L), 0);
				}
			} catch (RuntimeException e) {

			}

		}
	}

	public String getId() {
		return id;
	}

	public final long getCreationTime() {
		if (valid) {
			return creationTime;
		}

		throw new IllegalStateException(
				"Method called on an invalid session!");
	}

	public HttpSessionContext getSessionContext() {
		return null;
	}

	/**
	 * This is the access before the latest one, because accessed() shifts thisAccessTime here
	 * before updating it.
	 */
	public long getLastAccessedTime() {
		return lastAccessed;
	}

	public void invalidate() {
		if (valid) {
			setInvalid(true, true);
			return;
		}

		throw new IllegalStateException(
				"Method called on an invalid session!");
	}

	/**
	 * Stops the dispatcher and tracker and drops any queued events; a later initEventsThread
	 * builds them afresh.
	 */
	static void stop() {
		synchronized (queue) {
			if (events != null) {
				events.stop();
				listenersTracker.close();
				events = null;
				listenersTracker = null;
				queue.clear();
			}
		}
	}

	/**
	 * Clears the valid flag first, then sends valueUnbound for every attribute but leaves them in
	 * the map. It can also drop the session from the table and the timer, and finally posts a
	 * destroyed event.
	 */
	protected void setInvalid(boolean removeListener,
			boolean removeFromTable) {
		valid = false;

		for (String name : values.keySet()) {
			fireUnBoundEvent(values.get(name), name);
		}

		if (removeFromTable) {
			sessions.remove(id);
		}

		if (removeListener) {
			try {
				ServerManager.timer.removeListener(this, 0);
			} catch (RuntimeException e) {
			}
		}
		SessionEvents events = ApplicationSession.events;
		if (events != null) {
			events.addSessionEvent(this, false);
		}
	}

	public final boolean isNew() {
		if (valid) {
			return (thisAccessTime == creationTime);
		}

		throw new IllegalStateException(
				"Method called on an invalid session!");
	}

	protected final boolean isValid() {
		return valid;
	}

	public final void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	/**
	 * A null name is ignored and a null value removes the attribute. Storing the same object again
	 * fires nothing. Replacing a value fires valueUnbound for the old one before valueBound for
	 * the new one.
	 */
	public final void setAttribute(String name, Object attribute) {
		if (!valid) {
			throw new IllegalStateException(
					"Method called on an invalid session!");
		}

		if (name != null) {
			Object prevAttribute;
			if (attribute == null) {
				fireUnBoundEvent(values.remove(name), name);
			} else {
				prevAttribute = values.put(name, attribute);
				if (attribute != prevAttribute) {
					fireUnBoundEvent(prevAttribute, name);
					fireBoundEvent(attribute, name);
				}
			}
		}
	}

	private final void fireBoundEvent(Object attribute, String name) {
		if (attribute instanceof HttpSessionBindingListener) {
			((HttpSessionBindingListener) (attribute))
					.valueBound(new HttpSessionBindingEvent(this, name));
		}
	}

	/**
	 * Exceptions from valueUnbound are swallowed so one failing attribute does not stop
	 * invalidation or removal; exceptions from valueBound still propagate.
	 */
	private final void fireUnBoundEvent(Object attribute, String name) {
		if (attribute instanceof HttpSessionBindingListener) {
			try {
				((HttpSessionBindingListener) (attribute))
						.valueUnbound(new HttpSessionBindingEvent(this, name));
			} catch (Throwable e) {
			}
		}
	}

	public final Object getValue(String name) {
		return getAttribute(name);
	}

	public final Object getAttribute(String name) {
		if (!valid) {
			throw new IllegalStateException(
					"Method called on an invalid session!");
		}

		return values.get(name);
	}

	/**
	 * Unlike the other accessors, this one also works on an invalid session and returns a snapshot
	 * array.
	 */
	public final String[] getValueNames() {
		return values.keySet().toArray(new String[0]);
	}

	public final void removeValue(String name) {
		removeAttribute(name);
	}

	/**
	 * Silently ignored on an invalid session. Otherwise it re-arms the timer for the new interval,
	 * or for zero or less removes the timer so the session never expires from inactivity. The
	 * session cookie's max age follows the same value.
	 */
	public final void setMaxInactiveInterval(
			int maxInactiveInterval) {
		if (!valid) {
			return;
		}
		inactiveInterval = maxInactiveInterval;

		Timer timer = ServerManager.timer;
		if (timer != null) {
			try {
				if (inactiveInterval > 0) {
					timer.addNotifyListener(this,
							5, 0,
							(inactiveInterval * 1000L), 0);
				} else {
					timer.removeListener(this, 0);
				}
			} catch (RuntimeException e) {
			}

		}

		if (sessionCookie != null) {
			sessionCookie.setMaxAge(maxInactiveInterval);
		}
	}

	public final int getMaxInactiveInterval() {
		if (!valid) {
			throw new IllegalStateException(
					"Method called on an invalid session!");
		}
		return inactiveInterval;
	}

	public final Enumeration getAttributeNames() {
		if (!valid) {
			throw new IllegalStateException(
					"Method called on an invalid session!");
		}
		return Collections.enumeration(values.keySet());
	}

	public final void removeAttribute(String name) {
		if (!valid) {
			throw new IllegalStateException(
					"Method called on an invalid session!");
		}
		if (name != null) {
			fireUnBoundEvent(values.remove(name), name);
		}
	}

	/**
	 * Timer expiry: invalidates the session and removes it from the table without touching its
	 * timer registration.
	 */
	public void timer(int event) {
		setInvalid(false, true);
	}

	/**
	 * Takes the servlet context from the request bound to the calling thread, so outside request
	 * processing it returns null.
	 */
	public final ServletContext getServletContext() {
		ThreadProcess tp = ThreadProcess.getTP();
		if (tp == null) {
			return null;
		}

		Request request = tp.request;
		return (request == null) ? null : request.getServletContext();
	}

}
