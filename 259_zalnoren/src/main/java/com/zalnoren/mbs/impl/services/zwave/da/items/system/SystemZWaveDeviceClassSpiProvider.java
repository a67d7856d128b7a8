/*
 * Registers nine system device-class implementations and the nine device-class interfaces they
 * serve, and builds instances of them on request. The constructor fills both sets once and wraps
 * them read-only, and getSystemSpiClasses and getSupportedDeviceClasses hand out those same sets.
 * createInstance turns an implementation class back into a new object, and it accepts exactly the
 * classes listed in getSystemSpiClasses.
 */
package com.zalnoren.mbs.impl.services.zwave.da.items.system;

import com.zalnoren.mbs.services.da.items.maintenance.Discovery;
import com.zalnoren.mbs.services.da.items.maintenance.PowerSave;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveMetaDeviceClass;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpiProvider;
import com.zalnoren.mbs.services.zwave.da.items.Association;
import com.zalnoren.mbs.services.zwave.da.items.Basic;
import com.zalnoren.mbs.services.zwave.da.items.BasicV2;
import com.zalnoren.mbs.services.zwave.da.items.MultiChannelAssociation;
import com.zalnoren.mbs.services.zwave.da.items.NodeProvisioning;
import com.zalnoren.mbs.services.zwave.da.items.WakeUp;
import com.zalnoren.mbs.services.zwave.da.items.ZWaveNetworkController;
import com.zalnoren.mbs.services.zwave.util.Util;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@LogSource
public class SystemZWaveDeviceClassSpiProvider implements ZWaveSystemDeviceClassSpiProvider {
	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(SystemZWaveDeviceClassSpiProvider.class);
	/**
	 * Provider identity comes from hashing a fixed string, so it has the same value on every load
	 * and for every instance.
	 */
	private final static String PROVIDER_UID = Util.getSHA1("items.system");
	/**
	 * contains all device class SPI implementation classes
	 */
	private final Set<Class<? extends ZWaveSystemDeviceClassSpi>> dcClassesSet;
	/**
	 * contains all packaged in the bundle device classes
	 */
	private final Set<Class<?>> supportedCD;

	/**
	 * Both sets are filled by hand and must stay in step with each other and with the chain in
	 * createInstance: a class added here but not there is advertised yet never built. Wrapping
	 * them in unmodifiableSet keeps callers from altering the sets that every call shares.
	 */
	public SystemZWaveDeviceClassSpiProvider() {
		HashSet<Class<? extends ZWaveSystemDeviceClassSpi>> clset = new HashSet<Class<? extends ZWaveSystemDeviceClassSpi>>();
		clset.add(ZWaveBasic.class);
		clset.add(ZWaveBasicV2.class);
		clset.add(ZWavePowerSaveImpl.class);
		clset.add(ZWaveWakeUpV2Impl.class);
		clset.add(ZWaveDiscoveryImpl.class);
		clset.add(ZWaveNetworkControllerImpl.class);
		clset.add(ZWaveAssociation.class);
		clset.add(ZWaveMultiChannelAssociation.class);
		clset.add(ZWaveNodeProvisioning.class);
		HashSet<Class<?>> supdc = new HashSet<Class<?>>();
		supdc.add(Basic.class);
		supdc.add(BasicV2.class);
		supdc.add(WakeUp.class);
		supdc.add(PowerSave.class);
		supdc.add(Discovery.class);
		supdc.add(ZWaveNetworkController.class);
		supdc.add(Association.class);
		supdc.add(MultiChannelAssociation.class);
		supdc.add(NodeProvisioning.class);
		this.dcClassesSet = Collections.unmodifiableSet(clset);
		this.supportedCD = Collections.unmodifiableSet(supdc);
	}

	@Override
	public Set<Class<?>> getSupportedDeviceClasses() {
		return supportedCD;
	}

	public Set<Class<? extends ZWaveDeviceClassSpi>  >getSpiClasses(
			final Class<? extends ZWaveAggregateDeviceClassSpi> aggregateClass) {
		return null;
	}

	public Set<Class<? extends ZWaveDeviceClassSpi>> getSpiClasses() {
		return null;
	}

	public Map<Class<?>, Class<? extends ZWaveDeviceClassSpi>> getDeviceClassToSpiMap() {
		return null;
	}

	public Map<Class<?>, String[]> getSupportedTypes() {
		return null;
	}

	/**
	 * Matches by class identity through a fixed chain, so a subclass or any unlisted class yields
	 * null rather than an exception. For example, createInstance(ZWaveBasic.class) returns a fresh
	 * ZWaveBasic, and each call returns a new object.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ZWaveDeviceClassSpi> T createInstance(Class<T> cl) {
		ZWaveMetaDeviceClass zwmdc = null;
		if (cl == ZWaveBasic.class) {
			zwmdc = new ZWaveBasic();
		} else if (cl == ZWaveBasicV2.class) {
			zwmdc = new ZWaveBasicV2();
		} else if (cl == ZWavePowerSaveImpl.class) {
			zwmdc = new ZWavePowerSaveImpl();
		} else if (cl == ZWaveWakeUpV2Impl.class) {
			zwmdc = new ZWaveWakeUpV2Impl();
		} else if (cl == ZWaveDiscoveryImpl.class) {
			zwmdc = new ZWaveDiscoveryImpl();
		} else if (cl == ZWaveNetworkControllerImpl.class) {
			zwmdc = new ZWaveNetworkControllerImpl();
		} else if (cl == ZWaveAssociation.class) {
			zwmdc = new ZWaveAssociation();
		} else if (cl == ZWaveMultiChannelAssociation.class) {
			zwmdc = new ZWaveMultiChannelAssociation();
		} else if (cl == ZWaveNodeProvisioning.class) {
			zwmdc = new ZWaveNodeProvisioning();
		}
		// The unchecked cast holds because each branch builds exactly the class that was asked
		// for, and null casts to any T.
		return (T) zwmdc;
	}

	/**
	 * Returns the same read-only set on every call, built once in the constructor.
	 */
	public Set<Class<? extends ZWaveSystemDeviceClassSpi>> getSystemSpiClasses() {
		return dcClassesSet;
	}

	public String getUID() {
		return PROVIDER_UID;
	}
}
