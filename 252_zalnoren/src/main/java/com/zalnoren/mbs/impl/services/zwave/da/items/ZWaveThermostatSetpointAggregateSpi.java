/*
 * Builds and caches the per-type child setpoint device classes for a thermostat setpoint device.
 * getChildInstances reads the supported-types bitmask, trying the cached copy before a device
 * query, and parses it into type numbers. It then creates one ZWaveThermostatSetpoint per type and
 * keys each one in zwaveDCSpiToUIDPostfix with a UID postfix that names its type. Later calls
 * return the same key set while the map is non-empty; a failed or empty result leaves nothing
 * cached, so the next call tries again.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items;

import com.zalnoren.mbs.services.da.items.Setpoint;
import com.zalnoren.mbs.services.zwave.commandclasses.CCThermostatSetPoint;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateSpiBase;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveInsufficientInformationException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveUnsupportedDeviceException;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassId;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveImplementedCommandClassVersion;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.annotations.ZWaveRequiredCommandClasses;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * Represents a device that supports Command Class ThermostatSetpoint. It is
 * implemented by other devices.
 */
@ZWaveCommandClassId(67)
@ZWaveRequiredCommandClasses(67)
@ZWaveCommandClassVersion(Integer.MIN_VALUE)
@ZWaveImplementedCommandClassVersion(3)
@LogSource
public class ZWaveThermostatSetpointAggregateSpi extends ZWaveAggregateSpiBase {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveThermostatSetpointAggregateSpi.class);

	/**
	 * Formats the child UID postfix from the type number; type 2, for example, gives
	 * "ThermostatSetpointMLC(2)".
	 */
	private static final String UID_POSTFIX_TEMPLATE = "ThermostatSetpointMLC(%d)";

	private CCThermostatSetPoint ccThermostatSetpoint;

	@Override
	public void init(ZWaveNetworkAccess zWaveNetworkAccess) throws ZWaveInsufficientInformationException, ZWaveUnsupportedDeviceException {
		super.init(zWaveNetworkAccess);
		if (logger.enabled) {
			logger.trace_debug_new("ZWaveThermostatSetpointAggregateSpi.java", 47, 4, "Initializing - ZWaveThermostatSetpointAggregateSpi", new Object[0]);
		}
		this.ccThermostatSetpoint = (CCThermostatSetPoint) getCommandClass(67);
	}

	@Override
	public void dispose() {
		super.dispose();
		this.ccThermostatSetpoint = null;
	}

	//ZWaveDeviceClassSpiAggregate Interface methods==========================
	@Override
	public Set<? extends ZWaveDeviceClassSpi> getChildInstances() {
		// A non-empty map means the children were already built, and returning them avoids
		// creating duplicate instances.
		if (this.zwaveDCSpiToUIDPostfix != null && this.zwaveDCSpiToUIDPostfix.size() > 0) {
			return this.zwaveDCSpiToUIDPostfix.keySet();
		}

		byte[] supportedTypesMask = this.ccThermostatSetpoint.getCachedSupportedTypes();
		if (supportedTypesMask == null) {
			try {
				// The device is asked only when the cache is empty; an IOException is logged as a
				// warning and the method returns null.
				supportedTypesMask = this.ccThermostatSetpoint.getSupportedTypes();
			} catch (IOException e) {
				logger.trace_warning_new("ZWaveThermostatSetpointAggregateSpi.java", 71, 2, "Error while creating the ThermostatSetpointAggregateSpi child instances.", new Object[] { e });
			}
			if (supportedTypesMask == null) {
				return null;
			}
		}
		// Turns the mask into the list of type numbers, one child per entry.
		int[] types = this.ccThermostatSetpoint.parseSupportedTypes(supportedTypesMask);
		if (types != null) {
			this.zwaveDCSpiToUIDPostfix = new HashMap<>();
			for (int i = 0; i < types.length; i++) {
				try {
					ZWaveThermostatSetpoint zwThermostatSetPointChildSpi = new ZWaveThermostatSetpoint();
					String uidPostfix = String.format(UID_POSTFIX_TEMPLATE, types[i]);
					// initType sets the type, postfix and attributes; the child's init is not
					// called here.
					zwThermostatSetPointChildSpi.initType(types[i], uidPostfix);
					this.zwaveDCSpiToUIDPostfix.put(zwThermostatSetPointChildSpi, uidPostfix);
				} catch (Exception e) {
					if (logger.enabled) {
						logger.trace_debug_new("ZWaveThermostatSetpointAggregateSpi.java", 93, 2, e, "Error creating ChildDeviceClassSpi: ThermostatSetpointMLC(%d)", new Object[] { Integer.valueOf(types[i]) });
					}
					// Clear the map and do not register a device class.
					this.zwaveDCSpiToUIDPostfix.clear();
					return null;
				}
			}
			// An empty types array leaves an empty map, so null is returned and the next call
			// queries again.
			return this.zwaveDCSpiToUIDPostfix != null && this.zwaveDCSpiToUIDPostfix.size() > 0 ? this.zwaveDCSpiToUIDPostfix.keySet() : null;
		} else {
			return null;
		}
	}

	//ZWaveDeviceClassSpi Interface methods==========================
	@Override
	public Class<?> getDeviceClassInterface() {
		return Setpoint.class;
	}

	//ZWaveDeviceClassSpi Interface methods==========================
}
