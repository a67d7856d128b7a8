/*
 * Advertises a fixed catalogue of device-class interfaces and device-specific SPI classes, and
 * builds SPI instances on request. The static collections are filled once when the class loads and
 * are shared by every instance. Getters hand out read-only views of them. createInstance first
 * checks the requested class against the spis set, then instantiates it reflectively. It yields
 * null rather than throwing when the class is not listed or construction fails.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.custom;

import com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonKeyFobEmulation;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonKeyFobINEmulation;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.AeonPanicButtonKeyInputDCO;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.DoorBellBooleanStateEmulation;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.MinimoteEmulation;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.aeonlabs.WallMoteQuadKeyInputEmulation;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss.Danfoss206ThermostatSetpointDI;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.danfoss.DanfossRoomSensorEmulation;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo.KeyFobEmulationPT0100P0101;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.devolo.KeyFobEmulationPT0100P0102;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems.PanicButtonEmulation;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.digitalhomesystems.PanicWatchEmulation;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi.DuwiWallControllerDCO;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.duwi.DuwiWallControllerKeyInputDCO;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro.FibaroSwipeKeyInputEUDCO;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.fibaro.FibaroSwipeKeyInputINDCO;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.homeseer.DetectorEmulation;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenMTN506119Emulation;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenPushButtonDCO;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.merten.MertenPushButtonKeyInputDCO;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnOctanRemoteKeyInputDCO;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnSoftRemoteKeyInputDCO;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.nodon.NodOnWallSwitchDCO;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.ActuatorEmulation;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.SwitchACIRExtenderPT0101P8377;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.SwitchEmulationPT8001P8020;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.remotec.SwitchEmulationPT8201P8021;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.vision.VisionKeyFobEmulation;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.KeyFobEmulationPT0100P0001;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.KeyFobEmulationPT0100P0004;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMEWallControllerDCO;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMEWallControllerKeyInputDCO;
import com.zalnoren.mbs.impl.services.zwave.da.items.custom.zwaveme.ZWaveMeWallControllerCSKeyInput;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * The DeviceClass Provider for the FIM Custom DeviceClass SPIs.
 */
@SuppressWarnings("rawtypes")
@LogSource
public class ZWaveDeviceClassFIMCustomSpiProvider implements ZWaveDeviceClassSpiProvider {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveDeviceClassFIMCustomSpiProvider.class);

	/**
	 * Computed once at class load by Util.getSHA1 from a fixed text. It therefore does not vary
	 * between provider instances and is what getUID returns.
	 */
	private static final String PROVIDER_UID = com.zalnoren.mbs.services.zwave.util.Util.getSHA1("items.custom");

	/**
	 * These are the device-class interfaces this provider reports as supported, exposed through
	 * getSupportedDeviceClasses.
	 */
	private static final Set<Class<?>> supportedDcs = new HashSet<Class<?>>();

	// the supported spis
	private static final Set<Class<? extends ZWaveDeviceClassSpi>> spis = new HashSet<Class<? extends ZWaveDeviceClassSpi>>();

	/**
	 * This is the map exposed by getDeviceClassToSpiMap. Nothing in this class adds entries to it.
	 */
	private static final Map<Class<?>, Class<? extends ZWaveDeviceClassSpi>> dcsToSpis = new HashMap<Class<?>, Class<? extends ZWaveDeviceClassSpi>>();

	/**
	 * This is the map exposed by getSupportedTypes. The static block adds no entries to it.
	 */
	private static final Map<Class<?>, String[]> supportedDCTypes = new HashMap<Class<?>, String[]>();

	// initialize the supported data structures
	static {
		// the supported device classes
		supportedDcs.add(com.zalnoren.mbs.services.da.items.Actuator.class);
		// Together with the Actuator line above, five device-class interfaces are declared here.
		supportedDcs.add(com.zalnoren.mbs.services.da.items.Detector.class);
		supportedDcs.add(com.zalnoren.mbs.services.da.items.KeyInput.class);
		supportedDcs.add(com.zalnoren.mbs.services.da.items.Setpoint.class);
		supportedDcs.add(com.zalnoren.mbs.services.da.items.Switch.class);

		// the supported spis
		spis.add(AeonKeyFobEmulation.class);
		// Each class added to spis, including the Aeon key fob above, is one createInstance will
		// build. A new SPI that is not added here is rejected with null. Because spis is a
		// HashSet, a repeated add would be ignored.
		spis.add(AeonKeyFobINEmulation.class);
		spis.add(MinimoteEmulation.class);
		spis.add(AeonPanicButtonKeyInputDCO.class);
		spis.add(DoorBellBooleanStateEmulation.class);
		spis.add(WallMoteQuadKeyInputEmulation.class);
		spis.add(Danfoss206ThermostatSetpointDI.class);
		spis.add(DanfossRoomSensorEmulation.class);
		spis.add(KeyFobEmulationPT0100P0101.class);
		spis.add(KeyFobEmulationPT0100P0102.class);
		spis.add(PanicButtonEmulation.class);
		spis.add(PanicWatchEmulation.class);
		spis.add(DuwiWallControllerDCO.class);
		spis.add(DuwiWallControllerKeyInputDCO.class);
		spis.add(FibaroSwipeKeyInputEUDCO.class);
		spis.add(FibaroSwipeKeyInputINDCO.class);
		spis.add(DetectorEmulation.class);
		spis.add(MertenMTN506119Emulation.class);
		spis.add(MertenPushButtonDCO.class);
		spis.add(MertenPushButtonKeyInputDCO.class);
		spis.add(NodOnOctanRemoteKeyInputDCO.class);
		spis.add(NodOnSoftRemoteKeyInputDCO.class);
		spis.add(NodOnWallSwitchDCO.class);
		spis.add(SwitchEmulationPT8001P8020.class);
		spis.add(SwitchEmulationPT8201P8021.class);
		spis.add(ActuatorEmulation.class);
		spis.add(SwitchACIRExtenderPT0101P8377.class);
		spis.add(VisionKeyFobEmulation.class);
		spis.add(KeyFobEmulationPT0100P0001.class);
		spis.add(ZWaveMeWallControllerCSKeyInput.class);
		spis.add(KeyFobEmulationPT0100P0004.class);
		spis.add(ZWaveMEWallControllerDCO.class);
		spis.add(ZWaveMEWallControllerKeyInputDCO.class);
	}

	// --------------------------------------------------------
	// 			   ZWaveDeviceClassSpiProvider METHODS
	// --------------------------------------------------------

	/**
	 * {@inheritDoc}<br>
	 * Returns all supported <code>DeviceClass</code> interfaces.
	 */
	@Override
	public Set<Class<?>> getSupportedDeviceClasses() {
		// This is a read-only view over the shared static set. Callers cannot change it, but they
		// see the same content as every other instance.
		return Collections.unmodifiableSet(supportedDcs);
	}

	@Override
	public Set<Class<? extends ZWaveDeviceClassSpi>> getSpiClasses() {
		return Collections.unmodifiableSet(spis);
	}

	/**
	 * Not part of the provider interface. It exposes the same kind of read-only view over
	 * dcsToSpis.
	 */
	public Map<Class<?>, Class<? extends ZWaveDeviceClassSpi>> getDeviceClassToSpiMap() {
		return Collections.unmodifiableMap(dcsToSpis);
	}

	@Override
	public Map<Class<?>, String[]> getSupportedTypes() {
		return Collections.unmodifiableMap(supportedDCTypes);
	}

	@Override
	public <T extends ZWaveDeviceClassSpi> T createInstance(Class<T> cl) {
		// This stays null unless the class passes isSupportedSpi and its constructor completes.
		T cse = null;

		// first search whether the device class spi class is really supported
		if(isSupportedSpi(cl)) {
			// getConstructor finds only a public no-argument constructor. A listed SPI without
			// one, or whose constructor throws, lands in the catch. The failure is logged only
			// when logging is enabled, and null is returned.
			try {
				// obtain the device class spi class constructor
				final Constructor<T> zWaveDCSpiClConstructor = cl.getConstructor();

				// create the new instance of the device class spi class
				cse = zWaveDCSpiClConstructor.newInstance();
			} catch (Exception e) {
				if(logger.enabled) {
					logger.trace_debug_new("ZWaveDeviceClassFIMCustomSpiProvider.java", 178, 1,
							e, "Error creating instance!");
				}
			}
		} else {
			if(logger.enabled) {
				logger.trace_debug_new("ZWaveDeviceClassFIMCustomSpiProvider.java", 181, 1,
						"The input ZWaveDeviceClassSpi class is not supported!");
			}
		}
		// Callers get null in two cases: an unlisted class, or a failed construction. The two
		// cases cannot be told apart from the return value.
		return cse;
	}

	// --------------------------------------------------------
	// 				   Common Utility Methods
	// --------------------------------------------------------

	/**
	 * Checks whether the input ZWave DC SPI class is supported by this provider
	 * 
	 * @param cl the input ZWave device class SPI class
	 * @return true if this SPI class is supported or false otherwise
	 */
	private static final boolean isSupportedSpi(Class<? extends ZWaveDeviceClassSpi> cl) {
		// The linear scan compares Class objects by reference, which for Class gives the same
		// answer as spis.contains. A same-named class loaded by a different class loader does not
		// match.
		boolean supported = false;
		for (Class<? extends ZWaveDeviceClassSpi> c : spis) {
			if(cl == c) {
				supported = true;
				break;
			}
		}
		return supported;
	}

	// --------------------------------------------------------
	// 					ZWaveProvider METHODS
	// --------------------------------------------------------

	@Override
	public String getUID() {
		// This returns the hash fixed at class load, so repeated calls give the same string.
		return PROVIDER_UID;
	}

	/**
	 * This returns null, not an empty set, so callers asking for aggregate SPIs must check for
	 * null before iterating.
	 */
	@Override
	public Set<Class<? extends ZWaveDeviceClassSpi>> getSpiClasses(Class<? extends ZWaveAggregateDeviceClassSpi> aggregateClass) {
		// we do not support the Aggregate SPis
		return null;
	}
}
