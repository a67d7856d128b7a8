package com.zalnoren.mbs.services.zwave.da.items.base;

import com.zalnoren.mbs.services.da.items.Actuator;
import com.zalnoren.mbs.services.da.items.Range;
import com.zalnoren.mbs.services.units.UnitUtil;
import com.zalnoren.mbs.services.units.quantity.Dimensionless;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.zwave.commandclasses.CCMultilevelSwitch;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * ZWaveActuatorBase.java
 *
 * Base class for implementation of all Actuator device classes
 *
 */
@LogSource
public class ZWaveActuatorBase extends ZWaveMetaDeviceClass implements Actuator<Dimensionless> {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveActuatorBase.class);

	// value range
	protected static final Dimensionless min = (Dimensionless) UnitUtil.createQuantity(new Integer(0), SI.ONE);
	/**
	 * The range is 0..99 with no step or resolution, and getRange always returns this shared
	 * instance.
	 */
	protected static final Dimensionless max = (Dimensionless) UnitUtil.createQuantity(new Integer(99), SI.ONE);
	protected static final Range<Dimensionless> range = new Range<Dimensionless>(min, max, null, null);

	// Class for controlling Device Class that depends on Multilevel Switch Command Class
	protected CCMultilevelSwitch ccMultiLevelSwitch;
	/**
	 * Replaced by an unmodifiable view in initAttributes, so puts after init fail.
	 */
	protected Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Initializes the device class instance.
	 * @param network_access
	 * 			the access to the device and the zwave network to which it belongs.
	 */
	@Override
	public void init(ZWaveNetworkAccess network_access) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(network_access);
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveActuatorBase.java", 59, 9, "Initializing - ZWaveActuatorBase", new Object[0]);
		}
		// accessor methods for controlling Multilevel Switch Command Class (command class 38)
		ccMultiLevelSwitch = (CCMultilevelSwitch)getCommandClass(CCMultilevelSwitch.COMMAND_CLASS_MULTILEVEL_SWITCH);
		// Must run once only: a second call would put into the unmodifiable map and throw.
		initAttributes();
	}

	/**
	 * Does nothing in this base class.
	 */
	public void setLevel(Dimensionless level) throws IOException {
	}

	public Range<Dimensionless> getRange() throws IOException {
		return range;
	}

	/** Gets the value of this device class. */
	@Override
	public Dimensionless getValue() throws IOException {
		// Depends on init having run and dispose not yet having run; otherwise ccMultiLevelSwitch
		// is null.
		int value = ccMultiLevelSwitch.status();
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveActuatorBase.java", 80, 8, "value: %d", new Object[]{Integer.valueOf(value)});
		}
		return (Dimensionless) UnitUtil.createQuantity(new Integer(value), SI.ONE);
	}

	/** Sets the value of this device class. */
	@Override
	public void setValue(Dimensionless value) throws IOException {
		// Fractional levels are truncated toward zero, e.g. 42.7 becomes 42; the value is not
		// checked against the 0..99 range here.
		int valueInt = value.getValue().intValue();
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveActuatorBase.java", 90, 15, "value: %d", new Object[]{Integer.valueOf(valueInt)});
		}
		ccMultiLevelSwitch.setLevel(valueInt);
		// The level is read back and reported, so listeners see the level the device reports, not
		// the level requested.
		getAfterSet();
	}

	public Class<?> getDeviceClassInterface() {
		return Actuator.class;
	}

	public void processWakeUp() {
		//no processing necessary to be done for the Actuator device class
	}

	public void processNIF() {
		//no processing necessary to be done for the Actuator device class
	}

	public void doInitialRead() {
	}

	public void doFakeInitialRead() {
	}

	public void poll() throws Exception {
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveActuatorBase.java", 119, 11, "DeviceClass: %s",
					new Object[]{this.getDeviceClassInterface()});
		}
		Dimensionless level = getValue();
		// Every poll reports "value", even when the level has not changed.
		zwNetAccess.deviceClassObjectPropertyChanged("value", level);
	}

	protected void doGetAfterSet(int successTask, int remainingTasks) throws Exception {
		// read back the current level and report it
		Dimensionless resLevel = (Dimensionless)UnitUtil.createQuantity(ccMultiLevelSwitch.status(), SI.ONE);
		zwNetAccess.deviceClassObjectPropertyChanged("value", resLevel);
	}

	@Override
	public void dispose() {
		super.dispose();
		// Calls made after dispose fail with a NullPointerException on the command class.
		this.ccMultiLevelSwitch = null;
	}

	protected void initAttributes() {
		attributes.put("da.quantity", Dimensionless.class.getName());
		// The map is wrapped after the put, so subclasses that override this method and call super
		// must add their entries before calling it.
		attributes = Collections.unmodifiableMap(attributes);
	}

	public Map<String, ?> getAttributes() {
		return this.attributes;
	}

}
