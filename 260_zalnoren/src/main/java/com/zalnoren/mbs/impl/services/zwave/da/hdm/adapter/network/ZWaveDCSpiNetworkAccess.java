/*
 * Connects one device class SPI to a Z-Wave device. It resolves the SPI's provider id, creates the
 * network-access object the SPI uses to reach the controller, the device and the home device
 * admin, and wraps the SPI in a dynamic proxy exposed as a DeviceClassObjectSpi. The plain
 * constructor supplies only ZWaveNetworkAccess. The system constructor supplies a subclass that
 * can also remove all devices. The inner access classes read the enclosing object's state at call
 * time. setListener creates and registers a DCEventListener, and dispose unregisters it.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveHomeDeviceSpiBase;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hdm.proxy.ZWaveDeviceClassSpiInvocationHandler;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.Activator;
import com.zalnoren.mbs.services.hdm.spi.DeviceClassObjectSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.ZWaveDevice;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListener;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.MessageListenerConfiguration;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveNetworkAccess;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.system.ZWaveSystemNetworkAccess;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

import org.osgi.framework.wiring.BundleWiring;

@LogSource
public class ZWaveDCSpiNetworkAccess {
	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveDCSpiNetworkAccess.class);
	
	private final HomeDeviceAdminSpi hdaSpi;
	private final ZWaveController controller;
	private final ZWaveHomeDeviceSpiBase zwDeviceSpi;

	public final ZWaveDeviceClassSpi dcSpi;
	public final DeviceClassObjectSpi hdcProxy;
	private DCEventListener eventListener;
	public final ZWaveNetworkAccess realNetAccess;
	public final ZWaveSystemNetworkAccess realSystemNetworkAccess;
	private final String providerUId;

	public ZWaveDCSpiNetworkAccess(HomeDeviceAdminSpi hdaSpi, ZWaveController controller,
			ZWaveHomeDeviceSpiBase device, ZWaveDeviceClassSpi dcSpi) {
		this.hdaSpi = hdaSpi;
		this.controller = controller;
		zwDeviceSpi = device;
		this.dcSpi = dcSpi;
		// The provider id is looked up by the SPI's concrete class. It must be set before the
		// proxy is built, because the invocation handler receives it.
		providerUId = zwDeviceSpi.dcDB.getProviderUID(dcSpi.getClass());
		realNetAccess = new RealZWaveNetworkAccess();
		// Stays null for ordinary SPIs, so only the system constructor exposes system network
		// access.
		realSystemNetworkAccess = null;
		hdcProxy = getHDMDCOProxy(realNetAccess, dcSpi, providerUId);
	}

	public ZWaveDCSpiNetworkAccess(HomeDeviceAdminSpi hdaSpi, ZWaveController controller,
			ZWaveHomeDeviceSpiBase device, ZWaveSystemDeviceClassSpi dcSpi) {
		this.hdaSpi = hdaSpi;
		this.controller = controller;
		zwDeviceSpi = device;
		this.dcSpi = dcSpi;
		providerUId = zwDeviceSpi.dcDB.getProviderUID(dcSpi.getClass());
		realSystemNetworkAccess = new RealSystemNetworkAccess();
		// One object fills both fields, so the proxy's handler receives the system-capable access.
		realNetAccess = realSystemNetworkAccess;
		hdcProxy = getHDMDCOProxy(realNetAccess, dcSpi, providerUId);
	}

	/**
	 * Registers straight away, so events for the configured topics begin arriving as soon as this
	 * returns.
	 */
	public void setListener(MessageListener handler, MessageListenerConfiguration configuration) {
		eventListener = new DCEventListener(configuration, handler, dcSpi, zwDeviceSpi.dev, controller);
		eventListener.register();
	}

	public void deviceClassObjectPropertyChanged(String propertyName, Object value) {
		hdaSpi.deviceClassObjectPropertyChanged(zwDeviceSpi, hdcProxy, propertyName, value);
	}

	/**
	 * Unregisters only the most recently set listener, and does nothing if none was ever set.
	 */
	public void dispose() {
		if (eventListener != null) {
			eventListener.unregister();
		}
	}

	/**
	 * Returns the class loader of this bundle's wiring, or null when adapt yields no wiring. Under
	 * a security manager, the lookup runs privileged.
	 */
	protected static ClassLoader getBundleClassLoader() {
		ClassLoader result = null;
		BundleWiring bw = null;
		if (System.getSecurityManager() != null) {
			bw = AccessController.doPrivileged(new PrivilegedAction<BundleWiring>() {
				@Override
				public BundleWiring run() {
					return Activator.bundleContext.getBundle().adapt(BundleWiring.class);
				}
			});
		} else {
			bw = Activator.bundleContext.getBundle().adapt(BundleWiring.class);
		}
		if (bw != null) {
			result = bw.getClassLoader();
		}
		return result;
	}

	/**
	 * The proxy implements both DeviceClassObjectSpi and the SPI's device class interface, so
	 * callers can cast it to either. Every call goes to a ZWaveDeviceClassSpiInvocationHandler
	 * that holds the SPI, the network access and the provider id. Both interfaces must be visible
	 * to the bundle class loader.
	 */
	private static DeviceClassObjectSpi getHDMDCOProxy(ZWaveNetworkAccess zwNetAccess, ZWaveDeviceClassSpi zwDCSpi,
			String providerUID) {
		Class<?> zwDCSpiInterface = zwDCSpi.getDeviceClassInterface();
		if(logger.enabled) logger.trace_debug_new("ZWaveDCSpiNetworkAccess.java", 157, 4, "Creating DCO Proxy for ZWaveDeviceClassSpi [%s].", new Object[]{zwDCSpiInterface});
		return (DeviceClassObjectSpi) Proxy.newProxyInstance(getBundleClassLoader(), new Class[] {
				DeviceClassObjectSpi.class, zwDCSpiInterface }, new ZWaveDeviceClassSpiInvocationHandler(zwDCSpi,
				zwNetAccess, providerUID));
	}

	/**
	 * Being an inner class, it reads the enclosing object's fields on every call, so channel,
	 * secure flag and device always come from the current zwDeviceSpi.
	 */
	private class RealZWaveNetworkAccess implements ZWaveNetworkAccess {

		@Override
		public ZWaveController getController() {
			return controller;
		}

		@Override
		public ZWaveDevice getDevice() {
			return zwDeviceSpi.dev;
		}

		@Override
		public int getChannel() {
			return zwDeviceSpi.channel;
		}

		@Override
		public boolean isSecure() {
			return zwDeviceSpi.isSecure;
		}
		
		/**
		 * Routes through the outer object, so the listener it creates is the one that dispose
		 * later unregisters.
		 */
		public void setListener(MessageListener handler,
				MessageListenerConfiguration configuration) {
			ZWaveDCSpiNetworkAccess.this.setListener(handler, configuration);
		}

		public void deviceClassObjectPropertyChanged(String propertyName,
				Object value) {
			ZWaveDCSpiNetworkAccess.this.deviceClassObjectPropertyChanged(propertyName, value);
		}

		public boolean isFullPollDisabled() {
			return zwDeviceSpi.getDisableFullPoll();
		}

		@Override
		public int getCommandClassVersion(int commandClassId) {
			// Passes the device's secure flag, so the version is looked up for the matching secure
			// or non-secure setting.
			return zwDeviceSpi.dev.getVersion(commandClassId, zwDeviceSpi.isSecure);
		}

		public Map<String, Object> getDefaultPropertyMetaData(
				String deviceClass, String property) {
			return hdaSpi.getDefaultPropertyMetaData(deviceClass, property);
		}

		public Map<String, String> getDefaultOperationMetaData(
				String deviceClass, String operation) {
			return hdaSpi.getDefaultOperationMetaData(deviceClass, operation);
		}
	}

	/**
	 * Adds only removeAllDevices, which delegates to the device SPI's network object. All other
	 * access is inherited unchanged.
	 */
	private class RealSystemNetworkAccess extends RealZWaveNetworkAccess implements ZWaveSystemNetworkAccess {

		public void removeAllDevices() {
			zwDeviceSpi.zwNet.removeAllDevices();
		}
	}
}
