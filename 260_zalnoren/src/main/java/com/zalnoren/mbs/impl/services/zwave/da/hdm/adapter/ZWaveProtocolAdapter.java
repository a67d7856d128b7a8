/*
 * Connects Z-Wave controllers to the home device manager by publishing a HomeProtocolAdapter
 * service. Once a HomeDeviceAdminSpi is set, it starts service trackers whose listeners call back
 * into processController, stopController and the configurator add/remove methods. Each controller
 * gets a ZWaveNetwork stored in networks. A network is initialized only once both its controller
 * and a device configurator for its home ID are present, and they may arrive in either order. Two
 * read-write locks guard the shared maps, and methods that touch both take the networks lock
 * first, then the configurator lock.
 */
package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter;

import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.DeviceClassDB;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.dcdb.SpiInfo;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.hd.spis.ZWaveHomeDeviceSpiBase;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.network.ZWaveNetwork;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.Activator;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.DBServiceAccess;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.osgi.DeviceClassesAccess;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.provisioning.ZWaveProvider;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking.ZWaveControllerServiceListener;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking.ZWaveControllerServiceTracker;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking.ZWaveDeviceConfiguratorServiceListener;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking.ZWaveDeviceConfiguratorServiceTracker;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking.ZWaveServiceStateChangedListener;
import com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.tracking.ZWaveServiceTracker;
import com.zalnoren.mbs.services.hdm.ProtocolAdapterInfo;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceAdminSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeDeviceSpi;
import com.zalnoren.mbs.services.hdm.spi.HomeProtocolAdapter;
import com.zalnoren.mbs.services.zwave.ZWaveController;
import com.zalnoren.mbs.services.zwave.device.autoconfig.ZWaveDeviceConfigurator;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;

@LogSource
public class ZWaveProtocolAdapter implements Runnable {

	private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveProtocolAdapter.class);

	final ZWaveProtocolAdapterInfo info;
	final DeviceClassDB dcDb;

	private final DBServiceAccess dbAccess;
	private final HomeProtocolAdapterImpl homeProtocolImpl;
	private final DeviceClassesAccess devCAccess;
	HomeDeviceAdminSpi hdaSpi;

	/* Holds the last seen controllers */
	final HashMap<ZWaveController, ZWaveNetwork> networks = new HashMap<ZWaveController, ZWaveNetwork>();
	/**
	 * Non-fair lock guarding networks and hdaSpi. The write side is taken wherever map entries are
	 * added or removed or hdaSpi is set. The read side is taken where the map is only iterated.
	 */
	ReentrantReadWriteLock networksLock;
	Lock netRLock;
	Lock netWLock;

	// device configurators by network home ID
	final Hashtable<Integer, ZWaveDeviceConfigurator> deviceConfigurators;
	/**
	 * Guards deviceConfigurators, which processController also reads to find a configurator for a
	 * newly seen controller's home ID.
	 */
	ReentrantReadWriteLock deviceConfiguratorsLock;
	Lock deviceConfiguratorsRLock;
	Lock deviceConfiguratorsWLock;

	ZWaveProvider zwProvider;

	// config:
	ZWaveProtocolAdapterConfig zwProtocolAdapterConfig;
	ServiceRegistration<ManagedService> zwProtocolAdapterConfigServReg;

	ZWaveServiceTracker<ZWaveController, ZWaveServiceStateChangedListener<ZWaveController>> ctrlTracker;
	ZWaveServiceTracker<ZWaveDeviceConfigurator, ZWaveServiceStateChangedListener<ZWaveDeviceConfigurator>> devConfiguratorTracker;

	// register/unregister
	ServiceRegistration<HomeProtocolAdapter> zwProtocolAdapterReg;

	@SuppressWarnings("unchecked")
	public ZWaveProtocolAdapter(DBServiceAccess dbAccess, DeviceClassesAccess devCAccess,
			ZWaveProvider zwProvider) {
		this.networksLock = new ReentrantReadWriteLock(false);
		this.netRLock = networksLock.readLock();
		this.netWLock = networksLock.writeLock();

		// Initial capacity 3 with load factor 1, so the table rehashes only when a fourth
		// configurator is stored.
		this.deviceConfigurators = new Hashtable<Integer, ZWaveDeviceConfigurator>(3, 1f);
		this.deviceConfiguratorsLock = new ReentrantReadWriteLock(false);
		this.deviceConfiguratorsRLock = deviceConfiguratorsLock.readLock();
		this.deviceConfiguratorsWLock = deviceConfiguratorsLock.writeLock();

		// The write lock is held while the class database, config service and trackers are built,
		// so other threads taking the networks lock never see a half-built adapter. The trackers
		// are created here but only started by run().
		netWLock.lock();
		try {
			this.zwProvider = zwProvider;
			this.dbAccess = dbAccess;
			this.devCAccess = devCAccess;
			this.dcDb = new DeviceClassDB(this, devCAccess);
			this.info = new ZWaveProtocolAdapterInfo(dcDb);
			this.homeProtocolImpl = new HomeProtocolAdapterImpl();
			this.dcDb.init();

			// init the configuration of the adapter
			// register the config service in order to get notified for its updates
			this.zwProtocolAdapterConfig = new ZWaveProtocolAdapterConfig();
			// Registering the config as a ManagedService under its PID lets Configuration Admin
			// call its updated method with stored settings. The same config object is later handed
			// to every ZWaveNetwork.
			this.zwProtocolAdapterConfigServReg = this.zwProvider.registerService(ManagedService.class,
					this.zwProtocolAdapterConfig, this.zwProtocolAdapterConfig.getDefaultServiceRegistrationProperties());
			
			this.ctrlTracker = new ZWaveControllerServiceTracker(new ZWaveControllerServiceListener(this), zwProvider);
			this.devConfiguratorTracker = new ZWaveDeviceConfiguratorServiceTracker(
					new ZWaveDeviceConfiguratorServiceListener(this), zwProvider);
		} finally {
			netWLock.unlock();
		}
	}

	public void dcDatabaseUpdated() {
	}

	public void addedProvider(List<SpiInfo> spiInfoList) {
	}

	public void removedProvider(ArrayList<SpiInfo> spiInfoList) {
	}

	/**
	 * Keeps the registration so that unregisterHomeProtocolAdapter can withdraw it. That method
	 * must therefore only run after this one.
	 */
	public void registerHomeProtocolAdapter() {
		zwProtocolAdapterReg = zwProvider.registerService(HomeProtocolAdapter.class, homeProtocolImpl, null);
	}

	public void unregisterHomeProtocolAdapter() {
		zwProtocolAdapterReg.unregister();
	}

	// HomeProtocolAdapter impl
	private class HomeProtocolAdapterImpl implements HomeProtocolAdapter {

		public ProtocolAdapterInfo getInfo() {
			return info;
		}

		/**
		 * A non-null spi makes the adapter submit itself to the thread pool, and run() then starts
		 * the trackers so that controllers flow into processController. A null spi stops both
		 * trackers and tears down all networks. stopAll takes netWLock again while this method
		 * already holds it, which works because the write lock is reentrant.
		 */
		public void setHomeDeviceAdminSpi(HomeDeviceAdminSpi spi) {
			netWLock.lock();
			try {
				hdaSpi = spi;
				if (hdaSpi != null) {
					// start the trackers on a separate thread
					Activator.threads.execute(ZWaveProtocolAdapter.this, "ZWaveProtocolAdapter initializer");
				} else {
					ctrlTracker.stopTracker();
					devConfiguratorTracker.stopTracker();
					stopAll();
				}
			} finally {
				netWLock.unlock();
			}
		}

		public HomeDeviceSpi addHomeDevice(Map<String, ?> deviceProperties) {
			throw new UnsupportedOperationException("Devices can't be explicitly added in the Z-Wave network!");
		}

		/**
		 * A controller device is refused while its status is 2, and otherwise it is left untouched
		 * and the call returns. For any other node, the method asks the controller to remove it if
		 * it is a failed node. If the controller no longer returns a device for the node ID, the
		 * node is dropped only from the local network. If the controller still has it as a working
		 * device, the request is refused. An IOException is rethrown as
		 * UnsupportedOperationException.
		 */
		public void removeHomeDevice(HomeDeviceSpi device) {
			if (device instanceof ZWaveHomeDeviceSpiBase) {
				ZWaveHomeDeviceSpiBase zwDevSpi = (ZWaveHomeDeviceSpiBase) device;
				if (zwDevSpi.isControllerHomeDeviceSpi()) {
					// allow to remove device as long it is not online
					if (device.getStatus() == 2) {
						throw new UnsupportedOperationException("Cannot remove controller device when online!");
					}
				} else {
					ZWaveController controller = zwDevSpi.zwNet.controller;
					int nodeId = zwDevSpi.dev.getNodeID();
					try {
						if (controller.isFailedNode(nodeId)) {
							controller.removeFailedNode(nodeId);
						} else {
							if (controller.getDevice(nodeId) != null) {
								throw new UnsupportedOperationException(
										"Cannot remove device when it is not failed!");
							} else {
								if (logger.enabled)
									logger.trace_debug_new("ZWaveProtocolAdapter.java", 215, 17, 
											"Removing node with ID %d that is missing from the Z-Wave Driver!",
											nodeId);
							}
							// Reached only when the controller returned no device for this node
							// ID, so the node is removed just from the adapter's own network
							// model.
							zwDevSpi.zwNet.removeDevice(zwDevSpi.dev);
						}
					} catch (IOException e) {
						logger.trace_error_new("ZWaveProtocolAdapter.java", 221, 17, e, "Communication error occurred while removing device");
						throw new UnsupportedOperationException("Communication error " + e.toString());
					}
				}

			} else {
				throw new UnsupportedOperationException(
						"This device does not appear to be registered by this adapter");
			}
		}

		/**
		 * searchProperties is not consulted. Every known controller is told to update its network,
		 * and the read lock keeps networks from changing during the loop.
		 */
		public void searchHomeDevices(Map<String, String> searchProperties) {
			if (logger.enabled)
				logger.trace_debug_new("ZWaveProtocolAdapter.java", 233, 18, "");
			netRLock.lock();
			try {
				for (ZWaveNetwork net : networks.values()) {
					if (logger.enabled)
						logger.trace_debug_new("ZWaveProtocolAdapter.java", 237, 18, "Forcing network update for homeId: %d",
								net.controller.getHouseId());
					net.controller.forceNetworkUpdate();
				}
			} finally {
				netRLock.unlock();
			}
		}

	};

	/**
	 * A network is created only while an admin spi is set. It is stored even when no configurator
	 * exists yet for its home ID, and init is then deferred until addNetworkDeviceConfigurator
	 * supplies one. If the ZWaveNetwork constructor throws, nothing is stored. If init throws, the
	 * network stays in the map uninitialized.
	 */
	public void processController(ZWaveController zwController, Long serviceId) {
		if (logger.enabled)
			logger.trace_debug_new("ZWaveProtocolAdapter.java", 251, 4, "ctrlHouseId: %s, ctrlNodeId: %d", Integer.toHexString(zwController.getHouseId()), zwController.getNodeId());
		netWLock.lock();
		// Only a read of deviceConfigurators is needed here. It is taken after the networks write
		// lock to keep the same lock order as the other methods.
		deviceConfiguratorsRLock.lock();
		try {
			if (hdaSpi != null) {
				try {
					ZWaveNetwork zwNet = new ZWaveNetwork(zwController, hdaSpi, 
							zwProvider, dcDb, serviceId, zwProtocolAdapterConfig, dbAccess);
					ZWaveDeviceConfigurator configurator = deviceConfigurators.get(zwController.getHouseId());
					zwNet.deviceConfigurator = configurator;
					networks.put(zwController, zwNet);
					if (configurator != null) {
						zwNet.init();
					}
				} catch (Exception e) {
					logger.trace_error_new("ZWaveProtocolAdapter.java", 272, 4, e, "Error initializing network for ctrlHouseId: %s, ctrlNodeId: %d", Integer.toHexString(zwController.getHouseId()), zwController.getNodeId());
				}
			}
		} finally {
			netWLock.unlock();
			deviceConfiguratorsRLock.unlock();
		}
	}

	/**
	 * Removes both the configurator and the network for this controller's home ID and stops the
	 * network with stop(true), whereas stopAll uses stop(false). For a controller that was never
	 * stored, only its configurator entry is removed.
	 */
	public void stopController(ZWaveController zwController) {
		if (logger.enabled)
			logger.trace_debug_new("ZWaveProtocolAdapter.java", 285, 12, "ctrlHouseId: %s, ctrlNodeId: %d", Integer.toHexString(zwController.getHouseId()), zwController.getNodeId());
		netWLock.lock();
		deviceConfiguratorsWLock.lock();
		try {
			deviceConfigurators.remove(new Integer(zwController.getHouseId()));
			ZWaveNetwork zwNet = networks.remove(zwController);
			if (zwNet != null) {
				zwNet.stop(true);
			}
		} finally {
			netWLock.unlock();
			deviceConfiguratorsWLock.unlock();
		}
	}

	/**
	 * Stores the configurator and attaches it to the network with the same home ID. init is called
	 * only if that network had no configurator before and is not yet initialized, which completes
	 * the deferred case from processController. The networks read lock suffices because the map
	 * itself is unchanged; only a field of one network is set.
	 */
	public void addNetworkDeviceConfigurator(Integer networkHomeId, ZWaveDeviceConfigurator devConfigurator) {
		netRLock.lock();
		deviceConfiguratorsWLock.lock();
		try {
			deviceConfigurators.put(networkHomeId, devConfigurator);
			Collection<ZWaveNetwork> zwnets = networks.values();
			ZWaveNetwork zwNet = null;
			// Stays false when no home ID matches, so zwNet, which then just holds the last
			// network visited, is not initialized.
			boolean wasNull = false;
			for (ZWaveNetwork zwnet : zwnets) {
				zwNet = zwnet;
				if (zwNet.getHomeID() == networkHomeId) {
					if (zwNet.deviceConfigurator == null) {
						wasNull = true;
					}
					zwNet.deviceConfigurator = devConfigurator;
					break;
				}
			}
			try {
				if (zwNet != null && wasNull && !zwNet.isInitialized()) {
					zwNet.init();
				}
			} catch (Exception e) {
				logger.trace_error_new("ZWaveProtocolAdapter.java", 330, 1, e, "Error initializing network for ctrlHouseId: %d", zwNet.getHomeID());
			}
		} finally {
			netRLock.unlock();
			deviceConfiguratorsWLock.unlock();
		}
	}

	/**
	 * Detaches the configurator from the matching network but leaves that network running. A later
	 * add will not re-run init, because isInitialized is then true.
	 */
	public void removeNetworkDeviceConfigurator(Integer networkHomeId) {
		netRLock.lock();
		deviceConfiguratorsWLock.lock();
		try {
			deviceConfigurators.remove(networkHomeId);
			Collection<ZWaveNetwork> zwnets = networks.values();
			for (ZWaveNetwork zwNet : zwnets) {
				if (zwNet.getHomeID() == networkHomeId) {
					zwNet.deviceConfigurator = null;
					break;
				}
			}
		} finally {
			netRLock.unlock();
			deviceConfiguratorsWLock.unlock();
		}
	}

	/**
	 * Clears all configurators, stops each network with stop(false) and empties the map, so a new
	 * admin spi starts from no networks.
	 */
	private void stopAll() {
		netWLock.lock();
		deviceConfiguratorsWLock.lock();
		try {
			deviceConfigurators.clear();
			Collection<ZWaveNetwork> zwNets = networks.values();
			for (ZWaveNetwork zwNet : zwNets) {
				if (zwNet != null) {
					zwNet.stop(false);
				}
			}
			networks.clear();
		} finally {
			netWLock.unlock();
			deviceConfiguratorsWLock.unlock();
		}
	}

	private void reInit() {
		unregisterHomeProtocolAdapter();
		registerHomeProtocolAdapter();
	}

	/**
	 * Only withdraws the configuration service. Setting the registration to null makes a second
	 * call do nothing.
	 */
	public void stop() {
		if (zwProtocolAdapterConfigServReg != null) {
			zwProtocolAdapterConfigServReg.unregister();
			zwProtocolAdapterConfigServReg = null;
		}
	}

	/**
	 * Runs on the pool thread submitted by setHomeDeviceAdminSpi. Starting the trackers lets their
	 * listeners call back into this adapter.
	 */
	@Override
	public void run() {
		ctrlTracker.startTracker();
		devConfiguratorTracker.startTracker();
	}
}
