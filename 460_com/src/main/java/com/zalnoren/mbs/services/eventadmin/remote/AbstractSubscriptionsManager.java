package com.zalnoren.mbs.services.eventadmin.remote;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.osgi.annotation.versioning.ProviderType;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This is main class for management of subscriptions for some protocol.
 * It controls main processes of an subscription.
 *
 */

@ProviderType
public abstract class AbstractSubscriptionsManager<H extends AbstractSubscriptionHandler<?>, C extends RemoteEventsConfiguration> implements ManagedService {

	/**
	 * Subscription ID specific prefix.
	 */
	protected String idPrefix;

	/**
	 * Subscription ID counter
	 */
	private int idCounter;

	/**
	 * Subscription handlers by subscription ID, in creation order.
	 */
	protected Map<String, H> subscriptionHandlers;

	/** Subscription timers by subscription ID */
	private Map<String, SubscriptionTimer> subscriptionTimers;

	/** Time at which the timer of each subscription was added */
	private Map<String, Long> handlerTimerAdd;

	/** Service tracker of the using {@link Timer} service */
	protected ServiceTracker<Timer, Timer> timerTracker;

	protected final BundleContext context;

	/**
	 * Active state of current subscription manager instance.
	 */
	protected boolean active;

	protected boolean running;

	/** Number of operations in progress that deactivate waits for */
	private int runningCount;

	/** Timeout for deactivate waiting */
	protected long deactivateTimeout = 30000;

	/**
	 * Contains the current bundle configuration reference.
	 */
	protected C reConfiguration;

	public AbstractSubscriptionsManager(BundleContext context, C conf) {
		this.idPrefix = Long.toString(System.currentTimeMillis(), 24) + '-';
		this.idCounter = 0;
		this.active = false;
		this.running = false;

		this.context = context;
		this.reConfiguration = conf;
	}

	/**
	 * Opens the timer service tracker and activates this subscription manager.
	 */
	protected void activate() {
		timerTracker = new ServiceTracker<Timer, Timer>(this.context, Timer.class, null);
		timerTracker.open();

		synchronized (this) {
			this.subscriptionHandlers = new LinkedHashMap<String, H>(10);
			this.subscriptionTimers = new HashMap<String, SubscriptionTimer>(10);
			this.handlerTimerAdd = new HashMap<String, Long>(10);
			this.active = true;
		}
	}

	/**
	 * After active is changed to false all subscriptions are removed.
	 */
	protected void deactivate() {
		Map<String, H> subscriptionHandlers = null;
		Map<String, SubscriptionTimer> subscriptionTimers = null;
		synchronized (this) {
			if (!this.active) {
				return;
			}
			this.active = false;

			// Wait for the finishing of last operations
			for (long timeout = deactivateTimeout, time; running && timeout > 0; timeout -= Time.getTick() - time) {
				time = Time.getTick();
				try {
					wait(timeout);
				} catch (Throwable e) {
				}
			}

			// Destroy all subscriptions.
			subscriptionHandlers = this.subscriptionHandlers;
			this.subscriptionHandlers = null;
			// Destroy all timers.
			subscriptionTimers = this.subscriptionTimers;
			this.subscriptionTimers = null;
		}

		for (Map.Entry<String, H> subscriptionEntry : subscriptionHandlers.entrySet()) {
			subscriptionEntry.getValue().deactivate();
		}

		removeAllTimers(subscriptionTimers);

		if (timerTracker != null) {
			timerTracker.close();
			timerTracker = null;
		}
		// handlerTimerAdd is cleared but kept, while subscriptionHandlers and subscriptionTimers
		// become null until the next activate.
		handlerTimerAdd.clear();
	}

	/**
	 * Works the creation of subscription handler instances - the subscription handlers are actually
	 * subscriptions.
	 *
	 * @param parameters
	 *            are the parameters for creation of new subscriptions(here newly created {@link AbstractSubscriptionHandler}s).
	 *            The parameter type is the list containing the requested topic/s and filter
	 *            based on which we receive events.
	 * @param lock lock
	 */
	public H createSubscription(Collection<SubscriptionParameters> parameters, Object lock) throws SubscriptionException {
		return createSubscription0(new ArrayList<SubscriptionParameters>(parameters), lock);
	}

	/**
	 * The same as {@link AbstractSubscriptionsManager#createSubscription(Collection, Object)}, but with a single parameters object.
	 */
	public H createSubscription(SubscriptionParameters parameters, Object lock) throws SubscriptionException {
		return createSubscription0(Collections.singletonList(parameters), lock);
	}

	/*
	 * The real implementation. Is invoked from both createSubscription methods.
	 */
	protected H createSubscription0(Collection<SubscriptionParameters> parameters, Object lock) throws SubscriptionException {
		String subscriptionId = null;
		H handler;
		synchronized (this) {
			if (!this.active) {
				throw new SubscriptionException(NLS.fmt("SubscriptionManager {0} deactivated!", this));
			}

			// Equality check only: a max count of -1 never matches a size, so -1 means no limit.
			if (this.subscriptionHandlers.size() == this.reConfiguration.subscriptionsMaxCount()) {
				throw new SubscriptionException(NLS.fmt("Maximum number of subscriptions reached: {0}", Integer.toString(this.reConfiguration.subscriptionsMaxCount())));
			}

			// running makes deactivate wait until the handler is created, stored and activated;
			// the finally block clears it once no other operation is in progress and wakes waiters.
			this.runningCount++;
			this.running = true;

			subscriptionId = generateSubscriptionID();
			handler = null;
		}
		try {
			// The handler is built outside the lock because subclasses construct protocol-specific
			// objects.
			handler = createSubscriptionHandler(subscriptionId, parameters, getSecurityID(), lock);
			synchronized (this) {
				this.subscriptionHandlers.put(subscriptionId, handler);
			}

			long maxAge = reConfiguration.subscriptionMaxAge();
			// A max age of -1 disables expiry; otherwise seconds are converted to ms, e.g. 60
			// gives 60000.
			if (maxAge != -1) {
				addSubscriptionTimer(subscriptionId, maxAge * 1000L);
			}
			handler.activate();
		} finally {
			synchronized (this) {
				running = --runningCount > 0;
				notifyAll();
			}
		}

		return handler;
	}

	/**
	 * Subclasses has to implement this method - to construct the protocol-specific subscription handler object.
	 *
	 * @see {@link AbstractSubscriptionHandler}.
	 */
	abstract protected H createSubscriptionHandler(String subscriptionID, Collection<SubscriptionParameters> parameters, String securityID, Object lock);

	/**
	 * Get current security ID.
	 *
	 * @return {@link String}
	 */
	protected String getSecurityID() {
		return null;
	}

	/**
	 * Destroys the subscription - i.e. makes the handler and the subscription invalid.
	 *
	 * @param subscriptionID
	 *            is the corresponding identifier.
	 */
	public void destroySubscription(String subscriptionID) {
		H handler = null;

		synchronized (this) {
			if (this.active) {
				handler = this.subscriptionHandlers.remove(subscriptionID);
				// Clearing the timer start time here keeps a later max-age recalculation from
				// seeing a removed subscription.
				handlerTimerAdd.remove(subscriptionID);

				this.running = true;
			}
			this.runningCount++;
		}

		try {
			// An unknown ID or an inactive manager leaves handler null, so nothing is deactivated
			// and only running is reset.
			if (handler != null) {
				handler.deactivate();

				// remove subscription handlers timer
				removeSubscriptionTimer(subscriptionID);
			}
		} finally {
			synchronized (this) {
				this.running = --this.runningCount > 0;

				notifyAll();
			}
		}
	}

	/**
	 * Returns the handler that is corresponding to a specific handler ID.
	 *
	 * @param subscriptionID
	 *            is the id of subscription.
	 * @return {@link AbstractSubscriptionHandler}
	 */
	public synchronized H getSubscriptionHandler(String subscriptionID) {
		return this.active ? subscriptionHandlers.get(subscriptionID) : null;
	}

	/**
	 * Called to reset the bundle internal resources of its internal timer service if needed.
	 */
	protected void subscriptionMaxAgeUpdated() {
		synchronized (this) {
			if (!this.active) {
				return;
			}
			this.runningCount++;
			this.running = true;
		}
		try {
			long subscriptionMaxAge = reConfiguration.subscriptionMaxAge();
			if (subscriptionMaxAge == -1) {
				// No limit is set. Destroy all the current timers.
				Map<String, SubscriptionTimer> subscriptionTimers = null;
				synchronized (this) {
					subscriptionTimers = this.subscriptionTimers;
					this.subscriptionTimers = new HashMap<String, SubscriptionTimer>();
				}
				removeAllTimers(subscriptionTimers);
			} else {
				// Converts the new max age from seconds to ms before comparing it with tick
				// differences.
				subscriptionMaxAge = subscriptionMaxAge * 1000L;

				long currentTime = Time.getTick();
				// Collect the destroy and reset candidates.
				Collection<String> toDestroy = new LinkedList<String>();
				Map<String, Long> toReset = new HashMap<String, Long>();
				synchronized (this) {
					for (H handler : subscriptionHandlers.values()) {
						// Each subscription's timer start time is removed and re-added by
						// addSubscriptionTimer; without a recorded start, the handler creation
						// time is used.
						Long startTime = handlerTimerAdd.remove(handler.getId());
						if (startTime == null) {
							startTime = new Long(handler.getCreationTime());
						}
						// Example: a 60000 ms max age with a timer started 45000 ms ago leaves
						// 15000 ms; negative results are destroyed at once.
						long remainingTime = subscriptionMaxAge - (currentTime - startTime);
						if (remainingTime < 0) {
							toDestroy.add(handler.getId());
						} else {
							toReset.put(handler.getId(), new Long(remainingTime));
						}
					}
				}

				// Now reset the handlers
				for (String subscriptionID : toReset.keySet()) {
					removeSubscriptionTimer(subscriptionID);
					addSubscriptionTimer(subscriptionID, toReset.get(subscriptionID).longValue());
				}

				// Now destroy the handlers
				for (String subscriptionID : toDestroy) {
					destroySubscription(subscriptionID);
				}
			}
		} finally {
			synchronized (this) {
				this.running = --this.runningCount > 0;
				this.notifyAll();
			}
		}
	}

	/**
	 * Called to reset the bundle internal subscriptions pool management.
	 */
	protected void subscriptionsMaxCountUpdated() {
		int subscriptionsMaxCount = this.reConfiguration.subscriptionsMaxCount();
		int subscriptionsRemoveCount = -1;
		synchronized (this) {
			if (!active) {
				return;
			}
			subscriptionsRemoveCount = subscriptionHandlers.size() - subscriptionsMaxCount;
			// Nothing is removed when the limit is -1 or the current count already fits.
			if (subscriptionsMaxCount == -1 || subscriptionsRemoveCount <= 0) {
				return;
			}
			this.runningCount++;
			this.running = true;
		}

		try {
			Collection<String> subscriptionIDs = new LinkedList<String>();
			synchronized (this) {
				// Handlers iterate in creation order, so the oldest subscriptions are the first
				// removed when the limit shrinks.
				for (H handler : subscriptionHandlers.values()) {
					if (subscriptionsRemoveCount-- <= 0) {
						break;
					}
					subscriptionIDs.add(handler.getId());
				}
			}

			// Destroy the decreased out of count subscription handlers.
			for (String subscriptionID : subscriptionIDs) {
				destroySubscription(subscriptionID);
			}
		} finally {
			synchronized (this) {
				this.running = --this.runningCount > 0;

				notifyAll();
			}
		}
	}

	/**
	 * Called to reset the internal collection of messages cached for delivery.
	 */
	protected void eventsMaxCountUpdated() {
		Collection<H> collection = null;
		synchronized (this) {
			if (!active) {
				return;
			}
			// This is a copy of the map values, iterated after the lock is released.
			collection = new ArrayList<H>(subscriptionHandlers.values());
		}
		if (collection != null) {
			for (H handler : collection) {
				handler.eventsMaxCountUpdated();
			}
		}
	}

	/**
	 * Called to notify the handler's dispatcher about its priority param updating.
	 */
	protected void handlerPriorityUpdated() {
		Map<String, H> subscriptionHandlers = null;

		synchronized (this) {
			if (!active) {
				return;
			}
			// Iterates over a copy so handlers can be added or removed while priorities are
			// pushed.
			subscriptionHandlers = new LinkedHashMap<String, H>(this.subscriptionHandlers);
		}

		for (H handler : subscriptionHandlers.values()) {
			handler.handlerPriorityUpdated();
		}
	}

	@Override
	public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
		// Old values are captured before the configuration is updated so only the settings that
		// changed trigger a refresh.
		long oldSubscriptionMaxAge = this.reConfiguration.subscriptionMaxAge();
		int oldSubscriptionsMaxCount = this.reConfiguration.subscriptionsMaxCount();
		int oldeventsMaxCount = this.reConfiguration.eventsMaxCount();
		int oldPriority = this.reConfiguration.handlerPriority();

		this.reConfiguration.updated(properties);

		if (oldSubscriptionMaxAge != reConfiguration.subscriptionMaxAge()) {
			subscriptionMaxAgeUpdated();
		}
		if (oldSubscriptionsMaxCount != reConfiguration.subscriptionsMaxCount()) {
			subscriptionsMaxCountUpdated();
		}
		if (oldeventsMaxCount != reConfiguration.eventsMaxCount()) {
			eventsMaxCountUpdated();
		}
		if (oldPriority != reConfiguration.handlerPriority()) {
			handlerPriorityUpdated();
		}
	}

	/*
	 * Adds a timer for a subscription.
	 */
	private void addSubscriptionTimer(String subscriptionID, long remainingTime) {
		Timer timer = timerTracker.getService();
		if (timer != null) {
			SubscriptionTimer subscriptionTimer = new SubscriptionTimer(subscriptionID);
			synchronized (this) {
				// The start tick recorded here is what subscriptionMaxAgeUpdated uses to compute
				// the remaining lifetime.
				this.subscriptionTimers.put(subscriptionID, subscriptionTimer);
				this.handlerTimerAdd.put(subscriptionID, new Long(Time.getTick()));
			}

			timer.addNotifyListener(subscriptionTimer, 5, 0, remainingTime, 0);
		}
	}

	/*
	 * Removes (at least tries to remove) a timer for a subscription.
	 */
	private void removeSubscriptionTimer(String subscriptionID) {
		Timer timer = timerTracker.getService();
		if (timer != null) {
			SubscriptionTimer subscriptionTimer = null;

			synchronized (this) {
				subscriptionTimer = subscriptionTimers.remove(subscriptionID);
			}
			if (subscriptionTimer != null) {
				// Setting the flag first makes a timer callback already in progress ignore the
				// expiry.
				subscriptionTimer.remove();

				timer.removeListener(subscriptionTimer, 0);
			}
		}
	}

	// Removes all the given timers from the timer service.
	private void removeAllTimers(Map<String, SubscriptionTimer> subscriptionTimers) {
		Timer timer = timerTracker.getService();
		if (timer != null) {
			for (SubscriptionTimer subscriptionTimer : subscriptionTimers.values()) {
				timer.removeListener(subscriptionTimer, 0);
			}
		}
	}

	/**
	 * Computes the first unused subscriptionID.
	 *
	 * @return subscription ID
	 */
	private String generateSubscriptionID() {
		// IDs are the base-24 start time plus a counter, for example "<prefix>-0" then
		// "<prefix>-1"; they are called only while holding the lock.
		return this.idPrefix + this.idCounter++;
	}

	/**
	 * Implementation of the {@link TimerListener} which detects that subscription that matches this
	 * listener is expired.
	 */
	private final class SubscriptionTimer implements TimerListener {

		/** Contains subscription ID of the subscription handler. */
		private final String subscriptionID;

		/** If true the timer is removed and its event should be ignored. */
		private volatile boolean removed;

		SubscriptionTimer(String subscriptionID) {
			this.subscriptionID = subscriptionID;
			this.removed = false;
		}

		synchronized void remove() {
			this.removed = true;
		}

		@Override
		public void timer(int event) {
			synchronized (this) {
				if (removed) {
					return;
				}
			}

			// This map lookup is done under the manager lock.
			H handler = AbstractSubscriptionsManager.this.getSubscriptionHandler(this.subscriptionID);
			if (handler != null) {
				long maxAgeMS = AbstractSubscriptionsManager.this.reConfiguration.subscriptionMaxAge() * 1000L;
				// A negative max age (unlimited) means the subscription is kept; otherwise, or
				// when the handler is already gone, destroySubscription runs and ignores unknown
				// IDs.
				if (maxAgeMS < 0L) {
					return;
				}
			}

			AbstractSubscriptionsManager.this.destroySubscription(this.subscriptionID);
		}
	}
}
