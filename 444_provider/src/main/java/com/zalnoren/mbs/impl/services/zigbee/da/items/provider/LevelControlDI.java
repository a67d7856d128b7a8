/*
 * Exposes a device's level attribute as a transition actuator over a dimensionless value from 0 to
 * 254. Reads go through attribute 0; setValue and start send command 4 with the target level and a
 * duration in tenths of a second, then register an event timer through the transition base class,
 * and stop sends command 3 only while an owned transition runs. prepare caches one reading for the
 * next getValue. Colour readings in HSV or xyY units are turned into level change notifications.
 */
package com.zalnoren.mbs.impl.services.zigbee.da.items.provider;

import com.zalnoren.mbs.impl.services.zigbee.da.items.provider.ll.AbstractTransition;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.da.items.TransitionActuator;
import com.zalnoren.mbs.services.units.Quantity;
import com.zalnoren.mbs.services.units.quantity.Color;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.Colors;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common.AttributeIdentifier;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeReportingConfiguration;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class LevelControlDI extends AbstractTransition<Dimensionless> {
	/** the attributes map */
	private final Map<String, String> fiAttribs;

	/** the level read in prepare, returned once by getValue */
	private Dimensionless bValue = null;

	/** attributes */
	private final AttributeIdentifier[] attribs = getAttributeIdentifiers(0);

	/** the range */
	private static final Range<Dimensionless> range //
	= new Range<Dimensionless>(//
			new Dimensionless(new Integer(0), SI.ONE), //
			new Dimensionless(new Integer(254), SI.ONE), //
			new Dimensionless(new Integer(1), SI.ONE), //
			null);

	/**
	 * Constructor
	 * 
	 * @param zbHomeDevice
	 * @param spi
	 * @param bc
	 *            the owning bundle context
	 * @param log
	 */
	public LevelControlDI(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spi, BundleContext bc, Log log) {
		super(zbHomeDevice, spi, TransitionActuator.class.getName(), 8, bc, log);
		fiAttribs = new HashMap<String, String>();
		fiAttribs.put("da.quantity", Dimensionless.class.getName());
	}

	// ********************************************************************************************************************
	// ******************************* FROM TransitionActuator ***********************************************************
	// ********************************************************************************************************************
	public Dimensionless getValue() throws IOException {
		if (bValue != null) {
			try {
				return bValue;
			} finally {
				bValue = null;
			}
		} else {
			// Only a fresh property read goes through postReadValueEvent; the value cached by
			// prepare is returned without it.
			return postReadValueEvent((Dimensionless) getProperty("value"));
		}
	}

	public void setValue(Dimensionless value) throws IOException {
		// A zero duration makes this an immediate move to the target level.
		start(value, 0);
	}

	public Range<Dimensionless> getRange() throws IOException {
		return range;
	}

	/**
	 * check if owner transition is in progress
	 */
	public boolean isStarted() throws IOException {
		return hasOwnerTransition;
	}

	public void start(Dimensionless value, long duration) throws IOException {
		// The value returned by check replaces the argument, so the level sent is its result
		// rather than the raw input.
		value = check(value, range, SI.ONE);

		// Duration is cast to int before dividing, giving tenths of a second: 2500 ms becomes 25,
		// and anything under 100 ms becomes 0.
		sendZCLCommand(getCommandIdentifier(4), new Object[] { new Integer(value.intValue()),
				new Integer((int) duration / 100) }, null, true, true);

		// The timer is added only after the command call returns, so if sendZCLCommand throws no
		// timer is registered.
		addEventTimer(duration);
	}

	public void stop() throws IOException {
		// With no owned transition, stop sends nothing and does not call onEnd.
		if (isStarted()) {
			sendZCLCommand(getCommandIdentifier(3), null, null, true, true);
			onEnd(); // end current transition
		}
	}

	// ********************************************************************************************************************
	// **************************** OVERRIDDEN METHODS ************************************************************************
	// ********************************************************************************************************************
	public boolean prepare() {
		try {
			Object[] values = readPreparedAttributes(null, attribs);
			// A read failure is logged and bValue stays null, so the next getValue falls back to a
			// property read.
			this.bValue = (Dimensionless) attributeValueToPropertyValue(attribs[0], values[0]);
		} catch (IOException e) {
			log.error("[HSV] Could not read related HSV attributes of device " + zbHomeDevice.getUID(), e);
		}

		// The superclass preparation runs after the read, and its result is what prepare returns.
		return super.prepare();
	}

	protected AttributeIdentifier[] getAttributeIdsForProperty(String propertyName) {
		if ("value".equals(propertyName)) {
			return attribs;
		}

		return null;
	}

	protected AttributeReportingConfiguration getDefaultReportingConfiguration(AttributeIdentifier aid) {
		AttributeReportingConfiguration conf = super.getDefaultReportingConfiguration(aid);

		// For attribute 0 the minimum reporting interval is 1 and the reportable change is 1 step;
		// other attributes keep the superclass defaults.
		if (0 == aid.getId()) {
			conf.setMinReportingInterval(1);
			conf.setReportableChange(new Integer(1));
		}

		return conf;
	}

	protected Object attributeValueToPropertyValue(AttributeIdentifier attributeId, Object value) {
		// Null passes through unchanged; for attribute 0 any Number is wrapped as Dimensionless
		// without a range check, and other ids return the raw value.
		if (value != null) {
			switch (attributeId.getId()) {
			case 0:
				return new Dimensionless((Number) value, SI.ONE);
			}
		}

		return value;
	}

	protected void valueRead(Quantity value) {
		if (value instanceof Color) {
			Color color = (Color) value;

			// Component 2 of an HSV or xyY colour is scaled by 254 and rounded, e.g. 0.5 gives
			// 127, then reported as a "value" change; other colour units and non-colour quantities
			// are ignored.
			if (Colors.HSV.equals(color.getUnit()) || Colors.XYY.equals(color.getUnit())) {
				Integer level = new Integer((int) Math.round(color.getValue(2).doubleValue() * 254));
				spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, "value", new Dimensionless(level, SI.ONE));
			}
		}
	}

	// ********************************************************************************************************************
	// **************************** FROM FunctionalInterface ******************************************************************
	// ********************************************************************************************************************
	public Map<String, ?> getAttributes() {
		// Returns the live map holding the da.quantity entry set by the constructor.
		return fiAttribs;
	}
}
