/*
 * Tracks whether the gateway's power is up and drives the bound PowerHandler callbacks from the
 * component's lifecycle. Activation, and each configuration change, reads the power source. Only
 * when the power was down does it call onPowerUp on every handler in priority order and post UP.
 * Deactivation clears the flag, calls onPowerDown on each handler and posts DOWN. Handlers bound
 * while the power is up get onPowerUp at once, and the up flag and the handler list share the
 * handlers lock.
 */
package com.hg.osgi.fwk.services.power.impl;

import com.hg.osgi.fwk.services.power.PowerConstants;
import com.hg.osgi.fwk.services.power.PowerEvents;
import com.hg.osgi.fwk.services.power.PowerHandler;
import com.hg.osgi.fwk.services.power.PowerManager;
import com.hg.osgi.fwk.services.power.PowerSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link PowerManager} of the gateway: the supply that feeds it (POE or ACPOWER) is set in its
 * configuration. While it is active the power is up: it tells each {@link PowerHandler} (highest
 * priority first) on power up and on power down, when it stops, and posts the matching
 * {@link PowerEvents} under {@link PowerConstants#POWER_EVENT_TOPIC_PREFIX}.
 */
@Component(label = "Power Manager", metatype = true, immediate = true)
@Service(PowerManager.class)
@Reference(name = "powerHandler", referenceInterface = PowerHandler.class, cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
		policy = ReferencePolicy.DYNAMIC, bind = "bindPowerHandler", unbind = "unbindPowerHandler")
public class PowerManagerImpl implements PowerManager {

	/**
	 * Read by activate: a missing value falls back to ACPOWER, and the text is trimmed and matched
	 * against the PowerSource constant names, so " POE " gives POE while an unknown name makes
	 * valueOf throw IllegalArgumentException.
	 */
	@Property(label = "Power source", description = "The supply that feeds the gateway: POE or ACPOWER", value = "ACPOWER")
	static final String POWER_SOURCE = "powersource";

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
	volatile EventAdmin eventAdmin;

	/**
	 * Guarded by its own lock, which also guards up; handlers are copied out before being called,
	 * so no callback runs while the lock is held.
	 */
	private final List<PowerHandler> handlers = new ArrayList<PowerHandler>();

	private volatile PowerSource powerSource;

	private boolean up;

	@Activate
	@Modified
	protected void activate(Map<String, Object> properties) {
		Object source = properties.get(POWER_SOURCE);
		powerSource = source == null ? PowerSource.ACPOWER : PowerSource.valueOf(source.toString().trim());
		// Because activate also runs on @Modified, reading and setting up together under the lock
		// lets a configuration change only refresh the power source, without telling the handlers
		// or posting UP a second time.
		boolean wasUp;
		synchronized (handlers) {
			wasUp = up;
			up = true;
		}
		if (!wasUp) {
			for (PowerHandler handler : sortedHandlers()) {
				powerUp(handler);
			}
			post(PowerEvents.UP);
		}
	}

	@Deactivate
	protected void deactivate() {
		synchronized (handlers) {
			up = false;
		}
		for (PowerHandler handler : sortedHandlers()) {
			// A failing handler is logged and does not stop the remaining handlers from being
			// told.
			try {
				handler.onPowerDown();
			} catch (Exception e) {
				logger.error("Power down failed in " + handler, e);
			}
		}
		post(PowerEvents.DOWN);
	}

	@Override
	public PowerSource getPowerSource() {
		return powerSource;
	}

	protected void bindPowerHandler(PowerHandler handler) {
		boolean isUp;
		synchronized (handlers) {
			handlers.add(handler);
			isUp = up;
		}
		// a handler that comes while the power is up is told so
		if (isUp) {
			powerUp(handler);
		}
	}

	protected void unbindPowerHandler(PowerHandler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	private void powerUp(PowerHandler handler) {
		try {
			handler.onPowerUp();
		} catch (Exception e) {
			logger.error("Power up failed in " + handler, e);
		}
	}

	private List<PowerHandler> sortedHandlers() {
		List<PowerHandler> sorted;
		synchronized (handlers) {
			sorted = new ArrayList<PowerHandler>(handlers);
		}
		Collections.sort(sorted, new Comparator<PowerHandler>() {
			@Override
			public int compare(PowerHandler a, PowerHandler b) {
				// Higher priority first: with priorities 10 and 5, compare(five, ten) is 10 - 5 =
				// 5, so the handler with 10 sorts ahead.
				return b.getPriority().getIntValue() - a.getPriority().getIntValue();
			}
		});
		return sorted;
	}

	private void post(PowerEvents type) {
		// Read once into a local so the null check and the post use the same reference even if
		// unbind clears the field between them; with no EventAdmin the event is dropped.
		EventAdmin admin = eventAdmin;
		if (admin != null) {
			admin.postEvent(new Event(PowerConstants.POWER_EVENT_TOPIC_PREFIX + type, new HashMap<String, Object>()));
		}
	}
}
