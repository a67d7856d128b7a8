package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ll;

import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.TransitionActuator;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.data.CompoundNumber;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AbstractDeviceClassObjectV3;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.CommandIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.DeviceListener;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Common superclass for all transitions
 * 
 */
public abstract class AbstractTransition<Q extends Quantity<Q>> extends AbstractDeviceClassObjectV3 implements
		ServiceTrackerCustomizer, TimerListener, DeviceListener, TransitionActuator<Q> {

	/**
	 * Value of the "transitionEvent" property.
	 */
	enum TransactionEvent {
		/** Signals that a transition has been started. */
		TRANSITION_STARTED,
		/**
		 * The constant for directing an instance of an AbstractTransition implementation to stop a transaction owned by
		 * it.
		 * 
		 */
		STOP_TRANSITION,
		/** Carries a value read by an instance of an AbstractTransition implementation. */
		READ_VALUE,
		/** Signals that a transition has been finished. */
		TRANSITION_FINISHED
	}

	/** The name of the property used when posting a "transitionEvent" remote event or reading an attribute. */
	static final String TRANSITION_EVENT = "transitionEvent";
	/**
	 * The name of the property used when posting a "transitionEvent" remote event or reading a transition's target
	 * value.
	 */
	static final String TRANSITION_VALUE = "transitionValue";

	/** The event properties containing the "started" value of the "transitionEvent" property. */
	private static final Map TRANSITION_EVENT_STARTED;
	/** The event properties containing the "finished" value of the "transitionEvent" property. */
	private static final Map TRANSITION_EVENT_FINISHED;
	/** The event properties containing the "stop" value of the "transitionEvent" property. */
	private static final Map TRANSITION_EVENT_STOP;

	/**
	 * The map used for reading the current value of this transition.
	 */
	private final Map READ_VALUE = new HashMap(2);

	static {
		// Each event map is wrapped unmodifiable because the same instance is posted as event
		// properties to every listener.
		Map map = new HashMap(1);
		map.put(TRANSITION_EVENT, TransactionEvent.TRANSITION_STARTED);
		TRANSITION_EVENT_STARTED = Collections.unmodifiableMap(map);

		map = new HashMap(1);
		map.put(TRANSITION_EVENT, TransactionEvent.TRANSITION_FINISHED);
		TRANSITION_EVENT_FINISHED = Collections.unmodifiableMap(map);

		map = new HashMap(1);
		map.put(TRANSITION_EVENT, TransactionEvent.STOP_TRANSITION);
		TRANSITION_EVENT_STOP = Collections.unmodifiableMap(map);
	}

	/**
	 * The names of the item operations.
	 * 
	 */
	private static final String[] OPERATIONS_NAMES = new String[] { "start", "stop" };

	/**
	 * The names of the item properties.
	 *
	 * @see TransitionActuator#getPropertyNames()
	 */
	private static final String[] PROPERTIES_NAMES = new String[] { "value", "range", "started" };

	/**
	 * The timer event used for counting down the end of a transition.
	 * 
	 */
	protected static final int EVENT_TRANSITION_MODE = 0;

	protected boolean hasOwnerTransition = false;
	protected boolean hasOtherTransition = false;

	/** The tracker used for obtaining the Timer service. */
	private ServiceTracker tracker;
	/** The Timer service. */
	private Timer timer;
	/** The BundleContext that is used for obtaining the Timer service. */
	private BundleContext bc;

	/**
	 * Constructs this device item.
	 * 
	 * @param zbHomeDevice the HomeDevice to use.
	 */
	public AbstractTransition(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess hdmAdminSpi, String deviceClass, int clusterId, BundleContext bc, Log log) {
		// Cluster 6 is always appended after the given cluster, so a single-cluster transition
		// also listens on cluster 6.
		this(zbHomeDevice, hdmAdminSpi, deviceClass, new int[] { clusterId, 6 }, bc, log);
	}

	/**
	 * Constructs this device item.
	 * 
	 * @param zbHomeDevice the HomeDevice to use.
	 */
	public AbstractTransition(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess hdmAdminSpi, String deviceClass, int[] clusterIds, BundleContext bc, Log log) {
		super(zbHomeDevice, hdmAdminSpi, null, deviceClass, null, clusterIds, 1, log);
		this.bc = bc;
		// The tracker calls back into this object, so the Timer can arrive or vanish at any time
		// after open; callers must check timer for null.
		this.tracker = new ServiceTracker(bc, Timer.class.getName(), this);
		this.tracker.open();
	}

	/**
	 * ServiceTrackerCustomizer protocol.
	 */
	public Object addingService(ServiceReference reference) {
		// Only the first Timer service is kept; later ones are still tracked but the returned
		// object is the one already held.
		if (timer == null) timer = (Timer) bc.getService(reference);
		return timer;
	}

	/**
	 * ServiceTrackerCustomizer protocol.
	 */
	public void modifiedService(ServiceReference reference, Object service) {
		// do nothing;
	}

	/**
	 * ServiceTrackerCustomizer protocol.
	 */
	public void removedService(ServiceReference reference, Object service) {
		// Only the Timer actually in use is released; removal of another tracked Timer leaves the
		// held one untouched.
		if (timer == service) {
			timer.removeListener(this, EVENT_TRANSITION_MODE);
			timer = null;
		}
	}

	/**
	 * TimerListener protocol.
	 */
	public void timer(int event) {
		if (event == EVENT_TRANSITION_MODE) {
			// The listener is one-shot: removing it here keeps a late repeat from ending the
			// transition twice.
			if (timer != null) timer.removeListener(this, EVENT_TRANSITION_MODE);
			onEnd();
		}
	}

	public String[] getPropertyNames() {
		return PROPERTIES_NAMES;
	}

	public String[] getOperationNames() {
		return OPERATIONS_NAMES;
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String property) {
		return null;
	}

	protected CommandIdentifier getCommandIdForOperation(String operation) {
		return null;
	}

	public boolean prepare() {
		// The READ_VALUE marker is put in at prepare time; postReadValueEvent then only replaces
		// the value entry.
		READ_VALUE.put(TRANSITION_EVENT, TransactionEvent.READ_VALUE);

		return super.prepare();
	}

	/**
	 * Adds timer to count down transition's end.
	 */
	protected void addEventTimer(long time) throws IOException {
		// A zero or negative duration ends the transition at once through timer(), with no timer
		// needed and no "started" event.
		if (time > 0) {
			if (timer == null) throw new IOException("Timer service unavailable!");
			// The owner flag is set before the start event is posted, so a STOP_TRANSITION echoed
			// back during posting already sees this transition as running.
			hasOwnerTransition = true;
			spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "started", Boolean.TRUE);
			// Any earlier countdown is dropped first so that a restarted transition ends only
			// once, at the new deadline.
			timer.removeListener(this, EVENT_TRANSITION_MODE);
			// 200 ms are added to the requested time, e.g. a 1000 ms transition ends after 1200
			// ms.
			timer.addNotifyListener(this, 5, EVENT_TRANSITION_MODE, time + 200, 0);
			postClusterChangedEvent(TRANSITION_EVENT_STARTED);
		} else {
			timer(EVENT_TRANSITION_MODE);
		}
	}

	/**
	 * Called on transition end event.
	 */
	protected void onEnd() {
		// Only the owner reports "started" false and posts FINISHED; otherwise the value is
		// refreshed only if the device would not report it by itself.
		if (hasOwnerTransition) {
			// Assumes the Timer is still present while a transition is owned.
			timer.removeListener(this, EVENT_TRANSITION_MODE);
			try {
				// A failed read is logged but does not stop the "started" reset or the FINISHED
				// event below.
				spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "value", getValue());
			} catch (IOException e) {
				log.warning("[AbstractTransition] Could not read attribute value!", e);
			}

			spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "started", Boolean.FALSE);
			hasOwnerTransition = false;
			postClusterChangedEvent(TRANSITION_EVENT_FINISHED);
		} else if (!isEventableProperty("value")) {
			try {
				spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "value", getValue());
			} catch (IOException e) {
				log.warning("[AbstractTransition] Could not read attribute value!", e);
			}
		}
	}

	/**
	 * Checks value target value.
	 */
	protected Q check(Q value, Range<Q> range, Unit<Q> unit) throws IOException {
		if (value == null) throw new IllegalArgumentException("Specify non null value!");
		// The value is converted to the target unit before the range test, so range bounds are in
		// that unit.
		Q ret = value.to(unit);

		if (range != null) {
			check(ret.getValue(), range.getMin().getValue(), range.getMax().getValue());
		}
		// A running own transition is stopped before a new one starts, so its FINISHED event is
		// sent first.
		if (hasOwnerTransition) stop();
		if (hasOtherTransition) {
			// Posting STOP may clear hasOtherTransition synchronously through deviceChanged of the
			// other item; if it is still set afterwards, the new transition is refused.
			postClusterChangedEvent(TRANSITION_EVENT_STOP);
			if (hasOtherTransition) throw new IOException("Unable to stop ongoing transaction");
		}
		return ret;
	}

	/**
	 * Compound numbers are checked per component against matching components of min and max; all
	 * three must have equal sizes.
	 */
	private void check(Number value, Number min, Number max) {
		if ((value instanceof CompoundNumber) && (min instanceof CompoundNumber) && (max instanceof CompoundNumber)) {
			CompoundNumber cValue = (CompoundNumber) value;
			CompoundNumber cMin = (CompoundNumber) min;
			CompoundNumber cMax = (CompoundNumber) max;
			if (cValue.size() != cMin.size() || cValue.size() != cMax.size()) throw new IllegalArgumentException("Incompatible units [" + min + ", " + max + "]: " + value);
			for (int i = 0; i < cValue.size(); i++) {
				check(cValue.getValue(i), cMin.getValue(i), cMax.getValue(i));
			}
		} else {
			// Bounds are inclusive and compared as doubles.
			if (value.doubleValue() < min.doubleValue() || value.doubleValue() > max.doubleValue()) throw new IllegalArgumentException("Value out of range[" + min + ", " + max + "]: " + value);
		}
	}

	/**
	 * Post transition value to event admin.
	 * 
	 * @param value the read value, may be null.
	 * 
	 * @return the given value.
	 */
	protected Q postReadValueEvent(Q value) {
		// A null read value posts nothing and is returned as null.
		if (value != null) {
			READ_VALUE.put(TRANSITION_VALUE, value);
			postClusterChangedEvent(Collections.unmodifiableMap(READ_VALUE));
		}
		return value;
	}

	/**
	 * Called when a value read by another transition of the device is received.
	 * 
	 * @param value the read value.
	 */
	protected void valueRead(Quantity value) { }

	public void deviceChanged(Map properties) {
		// Events arriving before activation are ignored, so flags are not changed while inactive.
		if (!activated) return;

		TransactionEvent event = (TransactionEvent) properties.get(TRANSITION_EVENT);
		if (event != null) {
			switch (event) {
			case TRANSITION_STARTED:
				hasOtherTransition = true;
				break;
			case TRANSITION_FINISHED:
				hasOtherTransition = false;
				break;
			case STOP_TRANSITION:
				if (hasOwnerTransition) {
					try {
						stop();
					} catch (IOException e) {
						log.warning("[AbstractTransition] Could not stop current transaction!", e);
					}
				}
				break;
			case READ_VALUE:
				Quantity value = (Quantity) properties.get(TRANSITION_VALUE);
				if (value != null) {
					valueRead(value);
				}
				break;
			}
		}
	}
}
