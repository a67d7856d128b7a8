/*
 * Holds fixed, class-wide tables that describe which Z-Wave device class interfaces and SPI
 * implementation classes this provider serves, and hands them out as read-only views. The static
 * initializer fills every table once, at class load, so all instances share the same data.
 * createInstance consults the spis set before building an object reflectively and returns null on
 * any refusal or failure. The aggregate map links each aggregate SPI class to the member SPI
 * classes behind it, and getSpiClasses(Class) reads it. The UID is computed once by Util.getSHA1
 * from a fixed string, so every instance reports the same value.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.osgi;

import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveActuator;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveAlarmV1;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveAlarmV2;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveAlarmV2AggregateSpi;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveBatteryLevel;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveBatteryLowDetector;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveClimateControlSchedule;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveClock;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveColorSwitch;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveConfiguration;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveDetector;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveDoorLock;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveDoorLockLogging;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveFirmwareUpdate;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveHSBColorActuator;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveMeterV1;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveMeterV2;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveMeterV2AggregateSpi;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveMeterV2Reset;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveNotification;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveNotificationAggregateSpi;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWavePowerLevel;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProprietaryV2;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProprietaryV3;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProtectionV1;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProtectionV2;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProtectionV2ExclusiveControl;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveProtectionV2Timeout;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensor;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensorAlarm;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensorAlarmAggregateSpi;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensorV5;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSensorV5AggregateSpi;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSoundSwitchV1;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSoundSwitchV2;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveSwitch;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatFanMode;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatFanState;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatMode;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatSetback;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatSetpoint;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatSetpointAggregateSpi;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveThermostatState;
import com.zalnoren.mbs.impl.services.zwave.da.items.ZWaveUserCode;
import com.zalnoren.mbs.services.da.items.Actuator;
import com.zalnoren.mbs.services.da.items.Detector;
import com.zalnoren.mbs.services.da.items.Sensor;
import com.zalnoren.mbs.services.da.items.Setpoint;
import com.zalnoren.mbs.services.da.items.Switch;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.da.items.Alarm;
import com.zalnoren.mbs.services.zwave.da.items.AlarmV2;
import com.zalnoren.mbs.services.zwave.da.items.Basic;
import com.zalnoren.mbs.services.zwave.da.items.ClimateControlSchedule;
import com.zalnoren.mbs.services.zwave.da.items.Clock;
import com.zalnoren.mbs.services.zwave.da.items.ColorSwitch;
import com.zalnoren.mbs.services.zwave.da.items.Configuration;
import com.zalnoren.mbs.services.zwave.da.items.DoorLock;
import com.zalnoren.mbs.services.zwave.da.items.DoorLockLogging;
import com.zalnoren.mbs.services.zwave.da.items.MeterReset;
import com.zalnoren.mbs.services.zwave.da.items.Notification;
import com.zalnoren.mbs.services.zwave.da.items.PowerLevel;
import com.zalnoren.mbs.services.zwave.da.items.Protection;
import com.zalnoren.mbs.services.zwave.da.items.ProtectionV2;
import com.zalnoren.mbs.services.zwave.da.items.ProtectionV2ExclusiveControl;
import com.zalnoren.mbs.services.zwave.da.items.ProtectionV2Timeout;
import com.zalnoren.mbs.services.zwave.da.items.SoundSwitch;
import com.zalnoren.mbs.services.zwave.da.items.SoundSwitchV2;
import com.zalnoren.mbs.services.zwave.da.items.ThermostatFanMode;
import com.zalnoren.mbs.services.zwave.da.items.ThermostatFanState;
import com.zalnoren.mbs.services.zwave.da.items.ThermostatMode;
import com.zalnoren.mbs.services.zwave.da.items.ThermostatSetback;
import com.zalnoren.mbs.services.zwave.da.items.ThermostatState;
import com.zalnoren.mbs.services.zwave.da.items.UserCode;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** 
 * SPI provider for the default device class implementations supported by the FIM.
 */
@LogSource
public class ZWaveDeviceClassFIMDefaultSpiProvider implements ZWaveDeviceClassSpiProvider {
	/**
	 * Each logging call below checks logger.enabled first, so the argument arrays are only built
	 * when logging is on.
	 */
	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveDeviceClassFIMDefaultSpiProvider.class);
	/** The UID of this provider */
	private static final String PROVIDER_UID = Util.getSHA1("items.default");
		
	
	/** The set of supported default device class implementations */
	private static final Set<Class<?>> supportedDcs;
	/** The set of supported default SPI class implementations */
	private static final Set<Class<? extends ZWaveDeviceClassSpi>> spis;
	/** The map of device classes to their SPI class implementations */
	private static final Map<Class<?>, Class<? extends ZWaveDeviceClassSpi>> dcsToSpis;
	/** The supported types per device class */
	private static final Map<Class<?>, String[]> supportedDCTypes;
	
	/**
	 * Keys are aggregate SPI classes that are also listed in spis. Values are the member SPI
	 * classes grouped under each aggregate, for example ZWaveMeterV2AggregateSpi maps to a set
	 * holding only ZWaveMeterV2.
	 */
	private static final Map<Class<? extends ZWaveAggregateDeviceClassSpi>, Set<Class<? extends ZWaveDeviceClassSpi>>> aggregateDcsToSpis;	
	
	static {
		// A HashSet keeps no insertion order and collapses a class added twice, so callers must
		// not rely on iteration order. This first group holds the generic item interfaces.
		supportedDcs = new HashSet<Class<?>>();
		supportedDcs.add(Actuator.class);
		supportedDcs.add(Detector.class);
		supportedDcs.add(FirmwareUpdate.class);
		supportedDcs.add(Sensor.class);
		supportedDcs.add(Setpoint.class);
		supportedDcs.add(Switch.class);
		
		// This second group holds the Z-Wave specific item interfaces. They share the set with the
		// generic ones above.
		supportedDcs.add(Alarm.class);
		supportedDcs.add(AlarmV2.class);
		supportedDcs.add(Basic.class);
		supportedDcs.add(ClimateControlSchedule.class);
		supportedDcs.add(Clock.class);
		supportedDcs.add(ColorSwitch.class);
		supportedDcs.add(Configuration.class);
		supportedDcs.add(DoorLock.class);
		supportedDcs.add(DoorLockLogging.class);
		supportedDcs.add(Notification.class);
		supportedDcs.add(MeterReset.class);
		supportedDcs.add(PowerLevel.class);
		supportedDcs.add(Protection.class);
		supportedDcs.add(ProtectionV2.class);
		supportedDcs.add(ProtectionV2ExclusiveControl.class);
		supportedDcs.add(ProtectionV2Timeout.class);
		supportedDcs.add(SoundSwitch.class);
		supportedDcs.add(SoundSwitchV2.class);
		supportedDcs.add(ThermostatFanMode.class);
		supportedDcs.add(ThermostatFanState.class);
		supportedDcs.add(ThermostatMode.class);
		supportedDcs.add(ThermostatSetback.class);
		supportedDcs.add(ThermostatState.class);
		supportedDcs.add(UserCode.class);
		
		// This set is the whitelist that createInstance checks. A class added here can be
		// instantiated only if it has a public no-argument constructor; otherwise createInstance
		// returns null.
		spis = new HashSet<Class<? extends ZWaveDeviceClassSpi>>();
		
		// The alarm aggregate is listed here, but its member ZWaveAlarmV2 is not. So
		// createInstance(ZWaveAlarmV2.class) returns null, and the member is reachable only
		// through getSpiClasses(aggregate).
		spis.add(ZWaveAlarmV1.class);
		spis.add(ZWaveAlarmV2AggregateSpi.class);
		spis.add(ZWaveProprietaryV2.class);
		spis.add(ZWaveProprietaryV3.class);
		
		spis.add(ZWaveBatteryLevel.class);
		spis.add(ZWaveBatteryLowDetector.class);
		spis.add(ZWaveDetector.class);
		spis.add(ZWaveSwitch.class);
		spis.add(ZWaveClimateControlSchedule.class);
		spis.add(ZWaveClock.class);
		spis.add(ZWaveColorSwitch.class);
		spis.add(ZWaveConfiguration.class);
		spis.add(ZWaveDoorLock.class);
		spis.add(ZWaveDoorLockLogging.class);
		spis.add(ZWaveFirmwareUpdate.class);
		spis.add(ZWaveHSBColorActuator.class);
		spis.add(ZWaveMeterV1.class);
		
		// The meter follows the same pattern: ZWaveMeterV2Reset and the aggregate are directly
		// creatable, while ZWaveMeterV2 itself appears only in the aggregate map.
		spis.add(ZWaveMeterV2Reset.class);
		spis.add(ZWaveMeterV2AggregateSpi.class);
		
		spis.add(ZWaveActuator.class);
		spis.add(ZWaveSensor.class);
		
		// Three aggregates are listed here in place of their members ZWaveSensorAlarm,
		// ZWaveSensorV5 and ZWaveNotification. Each member is mapped to its aggregate further
		// down.
		spis.add(ZWaveSensorAlarmAggregateSpi.class);
		spis.add(ZWaveSensorV5AggregateSpi.class);
		spis.add(ZWaveNotificationAggregateSpi.class);
		spis.add(ZWavePowerLevel.class);
		
		spis.add(ZWaveProtectionV1.class);
		spis.add(ZWaveProtectionV2.class);
		spis.add(ZWaveProtectionV2ExclusiveControl.class);
		spis.add(ZWaveProtectionV2Timeout.class);
		
		spis.add(ZWaveSoundSwitchV1.class);
		spis.add(ZWaveSoundSwitchV2.class);
		
		spis.add(ZWaveThermostatFanMode.class);
		spis.add(ZWaveThermostatFanState.class);
		spis.add(ZWaveThermostatMode.class);
		spis.add(ZWaveThermostatSetback.class);
		
		// The thermostat setpoint is registered only as its aggregate. ZWaveThermostatSetpoint is
		// mapped to it below.
		spis.add(ZWaveThermostatSetpointAggregateSpi.class);
		
		spis.add(ZWaveThermostatState.class);
		spis.add(ZWaveUserCode.class);
		
		/*
		 * Following is Aggregate Map structure(info used from getSpiClasses() method)
		 */
		
		aggregateDcsToSpis = new HashMap<Class<? extends ZWaveAggregateDeviceClassSpi>, Set<Class<? extends ZWaveDeviceClassSpi>>>();
		
		// The same variable is reassigned to a fresh HashSet before each put. This way no two
		// aggregates share one mutable set.
		Set<Class<? extends ZWaveDeviceClassSpi>> itemSpiClasses;
		itemSpiClasses = new HashSet<Class<? extends ZWaveDeviceClassSpi>>();
		itemSpiClasses.add(ZWaveAlarmV2.class);
		aggregateDcsToSpis.put(ZWaveAlarmV2AggregateSpi.class, itemSpiClasses);
		
		
		
		// A new set is required here. Adding to the previous one would also change the alarm
		// aggregate's entry.
		itemSpiClasses = new HashSet<Class<? extends ZWaveDeviceClassSpi>>();
		itemSpiClasses.add(ZWaveMeterV2.class);
		aggregateDcsToSpis.put(ZWaveMeterV2AggregateSpi.class, itemSpiClasses);
		
		
		itemSpiClasses = new HashSet<Class<? extends ZWaveDeviceClassSpi>>();
		itemSpiClasses.add(ZWaveSensorAlarm.class);
		aggregateDcsToSpis.put(ZWaveSensorAlarmAggregateSpi.class, itemSpiClasses);
		
		
		itemSpiClasses = new HashSet<Class<? extends ZWaveDeviceClassSpi>>();
		itemSpiClasses.add(ZWaveSensorV5.class);
		aggregateDcsToSpis.put(ZWaveSensorV5AggregateSpi.class, itemSpiClasses);
	
		
		itemSpiClasses = new HashSet<Class<? extends ZWaveDeviceClassSpi>>();
		itemSpiClasses.add(ZWaveNotification.class);
		aggregateDcsToSpis.put(ZWaveNotificationAggregateSpi.class, itemSpiClasses);
		
		
		itemSpiClasses = new HashSet<Class<? extends ZWaveDeviceClassSpi>>();
		itemSpiClasses.add(ZWaveThermostatSetpoint.class);
		aggregateDcsToSpis.put(ZWaveThermostatSetpointAggregateSpi.class, itemSpiClasses);
		
		
		// Both maps start empty, and nothing in this class adds to them. So getDeviceClassToSpiMap
		// and getSupportedTypes return empty views.
		dcsToSpis = new HashMap<Class<?>, Class<? extends ZWaveDeviceClassSpi>> ();
		supportedDCTypes = new HashMap<Class<?>, String[]>(); 
				
		
	}
	
	/**
	 * Each call returns a new read-only wrapper around the shared static set. Attempts to modify
	 * it throw UnsupportedOperationException.
	 */
	@Override
	public Set<Class<?>> getSupportedDeviceClasses() {
		return Collections.unmodifiableSet(supportedDcs);
	}

	/**
	 * Returns a read-only view of the whitelist that createInstance uses, so callers see exactly
	 * the classes it accepts.
	 */
	@Override
	public Set<Class<? extends ZWaveDeviceClassSpi>> getSpiClasses() {
		return Collections.unmodifiableSet(spis);
	}

	/**
	 * Returns a read-only view of a map that stays empty as populated here.
	 */
	@Override
	public Map<Class<?>, Class<? extends ZWaveDeviceClassSpi>> getDeviceClassToSpiMap() {
		return Collections.unmodifiableMap(dcsToSpis);
	}

	/**
	 * Returns a read-only view of the per-device-class types map, which stays empty as populated
	 * here.
	 */
	@Override
	public Map<Class<?>, String[]> getSupportedTypes() {
		return Collections.unmodifiableMap(supportedDCTypes);
	}

	/**
	 * The unchecked suppression covers the generic reflective construction. The result type
	 * follows from the Class<T> argument.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends ZWaveDeviceClassSpi> T createInstance(Class<T> cl) {
		// Only classes in spis pass this check. Any other class returns null with a debug message
		// and is never constructed.
		if (isSupportedSpi(cl)) {
			// Get the Item class constructor method
			try {
				// getConstructor finds only a public constructor with no parameters. If there is
				// none, NoSuchMethodException is thrown and handled by the catch below.
				Constructor<T> zWaveDCSpiClConstructor = cl.getConstructor();
				
				// This message is logged before newInstance runs. A "Created instance" entry can
				// therefore appear even when the constructor then throws.
				if (logger.enabled) logger.trace_debug_new("ZWaveDeviceClassFIMDefaultSpiProvider.java", 188, 1, "Created instance for class %s.", new Object[]{cl.getName()});
				
				// Exceptions thrown inside the constructor arrive wrapped in
				// InvocationTargetException and end up in the same catch.
				return zWaveDCSpiClConstructor.newInstance();
			}  catch (Exception e) { // Invocation Target exception, Reflection Exception & others
				// Every construction failure is reduced to a null return, with the exception
				// passed only to debug logging. Callers must therefore check for null.
				if (logger.enabled) logger.trace_debug_new("ZWaveDeviceClassFIMDefaultSpiProvider.java", 192, 1, e, "Error creating instance!", new Object[0]);
				
				return null;
			}
		} else {
			if (logger.enabled) logger.trace_debug_new("ZWaveDeviceClassFIMDefaultSpiProvider.java", 195, 1, "The input ZWaveDeviceClassSpi class is not supported!", new Object[0]);
			return null;
		}
	}
	
	// Private methods
	private static final boolean isSupportedSpi (Class<? extends ZWaveDeviceClassSpi> cl) {
		// This linear scan compares Class objects by identity. A class with the same name loaded
		// by another class loader does not match and is rejected. The result matches
		// spis.contains(cl), because Class does not override equals.
		for (Class<? extends ZWaveDeviceClassSpi> c : spis) {
			if (cl == c) return true;
		}
		return false;
	}

	@Override
	public String getUID() {
		// The same constant is returned on every call and for every instance, since it is computed
		// in a static field initializer.
		return PROVIDER_UID;
	}

	@Override
	public Set<Class<? extends ZWaveDeviceClassSpi>> getSpiClasses(Class<? extends ZWaveAggregateDeviceClassSpi> aggregateClass) {
		// A class that is not a key, including a non-aggregate class or null, yields null from the
		// HashMap lookup.
		Set<Class<? extends ZWaveDeviceClassSpi>> spiClasses = aggregateDcsToSpis.get(aggregateClass);
		
		// Found sets are wrapped read-only, so callers cannot change the shared static entry. A
		// missing key is passed on as null rather than as an empty set.
		if (spiClasses != null) return Collections.unmodifiableSet(spiClasses);
		else return null;
	}
}
