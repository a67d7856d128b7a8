package com.zalnoren.mbs.impl.services.da.hdmapi.zones;

import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.HomeDeviceProperties;
import com.zalnoren.mbs.impl.services.da.common.hdm.device.properties.pool.HomeDevicePropertiesPool;
import com.zalnoren.mbs.impl.services.da.common.pool.ArrayListPool;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiDeviceManager;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiDeviceSecurityImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiUtility;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.hdmapi.hooks.ZoneValidateHookTracker;
import com.zalnoren.mbs.impl.services.da.internal.Activator;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.impl.services.da.internal.multicast.MulticastManager;
import com.zalnoren.mbs.impl.services.da.internal.multicast.SpiMulticastManager;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.impl.services.da.internal.pool.HomeZoneProperties;
import com.zalnoren.mbs.impl.services.da.internal.pool.HomeZonePropertiesPool;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;
import com.zalnoren.mbs.services.hdm.zones.HomeZoneAdmin;
import com.zalnoren.util.io.ExternalizableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;

/**
 * Manager that manages home zones.
 */
public class ZoneManager implements HomeZoneAdmin {


	/**The prefix for generating home zone UID.*/
	private static final String GENERATED_UID_PREFIX = "hz_";

	
	/**Counter for generating home zone UID.*/
	private int nextUID;

	
	/**The reference to activator of Device Access.*/
	Activator activator;

	
	/**Map with all registered home zones.*/
	Map<String, HomeZoneImpl> mapZones;
	
	
	/**Reference to Device Access core.*/
	DACore da;
	
	
	/**The HDM API manager of Device Access.*/	
	HDMApiManager apiManager;

	
	/**Manager for home devices.*/
	HDMApiDeviceManager apiDeviceManager;

	
	/**Storage of home zones data.*/
	HomeZoneStorage storage;

	
	/**Manager of all pools of Device Access.*/
	CorePoolManager poolManager;
	
	
	/**The security implementation of home zones.*/
	ZoneSecurityImpl secImpl;

	
	/**Pool of array lists.*/
	ArrayListPool listPool;
	
	
	/**The mutex for synchronization of the HDM API.*/
	Object lock;

	
	/**Reference to representation of the system home zone.*/
	SystemHomeZone system;
	
	
	/**Map with all home devices that are in zones by their UID.*/
	HashMap<String, Integer> devicesToZones;


	/**The bundle context.*/
	BundleContext bc;
	
	
	/**The multicast manager.*/
	MulticastManager multicastManager;

	
	/**Tracker for zone validate hook */
	ZoneValidateHookTracker zoneValidateHookTracker;
	
	
	/**The Configuration Admin implementation for the home zone events*/
	ConfigZoneEventsImpl zoneEventsConfig;



	/**
	 * Create instance of {@link ZoneManager}.
	 * @param activator the activator
	 * @param bc the bundle context
	 * @param storage the storage implementation
	 * @param da reference to the Device Access core
	 * @param apiManager the HDM API manager
	 * @param apiDeviceManager the HDM API device manager
	 * @param multicastManager the multicast manager
	 * @param poolManager the manager of all pools
	 * @param lock the mutex for synchronization
	 */
	public ZoneManager(Activator activator, BundleContext bc
					, HomeZoneStorage storage
					, DACore da, HDMApiManager apiManager, HDMApiDeviceManager apiDeviceManager
					, MulticastManager multicastManager, CorePoolManager poolManager, Object lock) {
		this.activator = activator;
		this.bc = bc;
		this.nextUID = 1;
		this.mapZones = new HashMap<String, HomeZoneImpl>(64);
		this.devicesToZones = new HashMap<String, Integer>(64);
		this.system = new SystemHomeZone(this);

		this.storage = storage;
		this.da = da;
		this.apiManager = apiManager;
		this.apiDeviceManager = apiDeviceManager;
		this.lock = lock;

		this.listPool = poolManager.getArrayListPool();
		this.poolManager = poolManager;
		this.multicastManager = multicastManager;

		// secImpl is null when security is off; every use of it is guarded by
		// BaseSecurity.hasSecurity().
		this.secImpl = BaseSecurity.hasSecurity() ? new ZoneSecurityImpl(poolManager) : null;
		this.zoneEventsConfig = new ConfigZoneEventsImpl(bc, secImpl);
	}

	
	/**
	 * Open the configuration for fired events when home zone is added or removed.
 	 * @param bc the bundle context
	 */	
	public void openEventsConfig(BundleContext bc) {
		// The config is opened first and then closed right away if Device Access closed meanwhile,
		// so a late open does not leave it running.
		zoneEventsConfig.initialize(bc);
		// close it again if the Device Access has already been closed
		if (da.isClosed()) {
			zoneEventsConfig.close();
		}
	}
	
	
	/**
	 * Set the tracker for Zone Validate Hooks.
	 * @param zoneValidateHookTracker tracker for zone validate hooks
	 */
	public void setZoneValidateHookTracker(ZoneValidateHookTracker zoneValidateHookTracker) {
		this.zoneValidateHookTracker = zoneValidateHookTracker;
	}
	
	
	/**
	 * Stop the manager.
	 */
	public void close() {

		// close the config admin for events when home zone is added or removed
		zoneEventsConfig.close();

		// Both maps are cleared under the mapZones lock, the same monitor that guards every read
		// of devicesToZones.
		synchronized (mapZones) {
			devicesToZones.clear();
			mapZones.clear();
		}
	}
	
	
	/**
	 * Get the security implementation of the home zone functionality.
	 * @return the security implementation
	 */	
	public ZoneSecurityImpl getSecurityImpl() {
		return secImpl;
	}
	
	
	/**
	 * Releases array list to the pool.
	 * @param list the list to be released.
	 */
	public void releaseArrayList(ArrayList<Event> list) {
		if (list == null) {
			return;
		}

		// Lists are cleared before going back to the pool so the next user starts empty; a null
		// list, meaning no events, is ignored.
		list.clear();
		listPool.release(list);
	}


	/* (non-Javadoc)
	 * @see HomeZoneAdmin#getHomeZones(java.lang.String)
	 */
	public HomeZone[] getHomeZones(String zoneFilter) throws InvalidSyntaxException {
		ArrayList<HomeZoneImpl> zones;
		if (BaseSecurity.hasSecurity()) {
			// HZA_GET_ZONES names the privileged action for zone lookup by filter; the result is then
			// narrowed to zones the caller may see.
			zones = (ArrayList<HomeZoneImpl>) secImpl.privilegedSyntax(ZoneSecurityImpl.HZA_GET_ZONES, this, zoneFilter);
			zones = (zones != null) ? secImpl.getAccessibleHomeZones(zones) : null;

		} else {
			zones = getHomeZonesSecure(zoneFilter);

		}

		return HDMApiUtility.getHomeZones(zones);
	}


	/**
	 * Gets registered home zones.
	 * @param zoneFilter the zone filter
	 * @return list of home zones
	 * @throws InvalidSyntaxException if the filter is invalid
	 */
	public ArrayList<HomeZoneImpl> getHomeZonesSecure(String zoneFilter) throws InvalidSyntaxException {
		synchronized (mapZones) {
			return getHomeZonesSecure(mapZones.values(), zoneFilter, false, true);

		}
	}


	/* (non-Javadoc)
	 * @see HomeZoneAdmin#getDeviceHomeZones(java.lang.String, java.lang.String)
	 */
	public HomeZone[] getDeviceHomeZones(String uid, String type) {
		ArrayList<HomeZoneImpl> zones;
		if (BaseSecurity.hasSecurity()) {
			// check for home device existence,
			// return null if the home device is not available
			if (uid != null) {
				HomeDevice device = apiDeviceManager.getHomeDeviceAdmin().getHomeDevice(uid);
				if (device == null) {
					return null;

				}

			}

			// The device existence check runs before the privileged call so a caller without
			// access to the device gets null instead of the zone list.
			zones = (ArrayList<HomeZoneImpl>) secImpl.privileged(ZoneSecurityImpl.HZA_GET_DEVICE_ZONES, this, uid, type);
			zones = (zones != null) ? secImpl.getAccessibleHomeZones(zones) : null;

		} else {
			zones = getDeviceHomeZonesSecure(uid, type);

		}

		return HDMApiUtility.getHomeZones(zones);
	}

	
	/**
	 * Get the zones that contain the home device for the given UID.
	 * @param uid the home device UID
	 * @param type the type that must be matched for the home zone
	 * @return zones the home zones to which the given home device belongs to
	 */
	public ArrayList<HomeZoneImpl> getDeviceHomeZonesSecure(String uid, String type) {
		if (uid == null) {
			Utility.throwIllegalArgumentException("The home device UID is null", HDMApiLog.ZONES);
			return null;
		}

		ArrayList<HomeZoneImpl> result;
		synchronized (lock) {
			if (da.isClosed()) {
				return null;

			}

			if (apiDeviceManager.getVisibleHomeDevice(uid) == null) {
				return null;

			}

			synchronized (mapZones) {
				result = new ArrayList<HomeZoneImpl>(4);
				// A missing or non-positive counter means the device sits in no user zone, so only
				// the system zone can hold it.
				Integer counter = devicesToZones.get(uid);
				if ((counter == null) || (counter.intValue() <= 0)) {
					if (system.hasType(type)) {
						result.add(system);
						
					}
					
				} else {
					if (mapZones.size() > 0) {
						for (HomeZoneImpl zone : mapZones.values()) {
							if (zone.hasType(type)) {
								int index = zone.devices.indexOf(uid);
								if (index > -1) {
									result.add(zone);
									
								}
								
							}
							
						}
						
					}
					
				}
				
			}
			
		}

		return (result.isEmpty() ? null : result);
	}
	
	
	/* (non-Javadoc)
	 * @see HomeZoneAdmin#getHomeZone(java.lang.String)
	 */
	public HomeZone getHomeZone(String uid) {
		if (BaseSecurity.hasSecurity()) {
			// The zone is fetched inside the privileged action and the permission is checked on
			// the result afterwards.
			HomeZoneImpl zone = (HomeZoneImpl) secImpl.privileged(ZoneSecurityImpl.HZA_GET_ZONE, this, uid);
			return ((zone != null) && secImpl.hasHomeZonePermission(zone)) ? zone : null;

		} else {
			return getHomeZoneSecure(uid);

		}
	}


	/**
	 * Gets the home zone for the given UID without security checks.
	 * @param uid the home zone UID
	 * @return the home zone or null if it does not exist
	 */
	public HomeZoneImpl getHomeZoneSecure(String uid) {
		if (uid == null) {
			Utility.throwIllegalArgumentException("The home zone UID is null", HDMApiLog.ZONES);

		}

		// return the system home zone
		if ("SYSTEM".equals(uid)) {
			return system;

		}

		// return the home zone by UID
		return getHomeZone0(uid);
	}


	/**
	 * Gets registered home zone for the given UID.
	 * @param uid the home zone UID
	 * @return the home zone for the given UID or null if the home zone does not exist
	 */
	HomeZoneImpl getHomeZone0(String uid) {
		synchronized (mapZones) {
			// the home zone with the given uid
			return mapZones.get(uid);

		}
	}


	/* (non-Javadoc)
	 * @see HomeZoneAdmin#getHomeZonesDevices(java.lang.String, boolean)
	 */
	public HomeDevice[] getHomeZonesDevices(String zoneFilter, boolean includeChildZones) throws InvalidSyntaxException {
		ArrayList<HomeZoneImpl> zones;
		if (BaseSecurity.hasSecurity()) {
			zones = (ArrayList<HomeZoneImpl>) secImpl.privilegedSyntax(ZoneSecurityImpl.HZA_GET_ZONES_DEVICES, this, zoneFilter
							, (includeChildZones ? Boolean.TRUE : Boolean.FALSE));
			zones = (zones != null) ? secImpl.getAccessibleHomeZones(zones) : null;

		} else {
			zones = getHomeZonesDevicesSecure(zoneFilter, includeChildZones);

		}

		ArrayList<HomeDeviceImpl> devices = getDevicesUnsecure(zones, null);
		return HDMApiUtility.getHomeDevices(devices);
	}
	
	
	/**
	 * Gets the home zones (without the system zone) matching the given filter.
	 * @param zoneFilter the filter that must be matched for the home zone
	 * @param includeChildZones if true then the child zones are also included
	 * @return list of home zones
	 * @throws InvalidSyntaxException if the filter is invalid
	 */
	public ArrayList<HomeZoneImpl> getHomeZonesDevicesSecure(String zoneFilter, boolean includeChildZones) throws InvalidSyntaxException {
		synchronized (mapZones) {
			return getHomeZonesSecure(mapZones.values(), zoneFilter, includeChildZones, false);
			
		}
	}


	/**
	 * Gets the home zones from the given zones matching the given filter.
	 * @param zones the zones in which to be search
	 * @param zoneFilter the filter that must be matched for the home zone
	 * @param includeChildZones if true then the child zones are also included
	 * @param includeSystem true if the system zone can be included
	 * @return list of home zones or null if none matches
	 * @throws InvalidSyntaxException if the filter is invalid
	 */
	public ArrayList<HomeZoneImpl> getHomeZonesSecure(Collection<HomeZoneImpl> zones, String zoneFilter
					, boolean includeChildZones, boolean includeSystem) throws InvalidSyntaxException {
		// get all zones that matches the filter
		ArrayList<HomeZoneImpl> result = null;
		HomeZoneProperties filterProperties = null;
		HomeZonePropertiesPool pool = da.getPoolManager().getHomeZonePropertiesPool();
		Filter f;

		try {
			// filter the system home zone
			filterProperties = pool.get(system, "SYSTEM");
			f = activator.createFilter(zoneFilter, HDMApiLog.ZONES);

			// the system home zone has all properties of the home zone + it's uid
			if (includeSystem && ((f == null) || (f.matchCase(filterProperties)))) {
				// initialize also the result array
				result = new ArrayList<HomeZoneImpl>(zones.size() + 1);
				result.add(system);
				
			}
			
		} finally {
			// The pooled properties are released even when the filter syntax is invalid and
			// createFilter throws.
			pool.release(filterProperties);

		}

		// A null filter matches every zone, so all given zones are copied without building
		// properties for each.
		if (f == null) {
			if (result == null) {
				// if the system home zone has not been added in the array need to create new instance
				result = new ArrayList<HomeZoneImpl>(zones);

			} else {
				result.addAll(zones);

			}

		} else {
			// initialize the result array
			if (result == null) {
				result = new ArrayList<HomeZoneImpl>(16);

			}

			for (HomeZoneImpl zone : zones) {
				// the home zone properties contain all zone properties + it's UID
				String zoneUID = zone.getUID();
				try {
					filterProperties = pool.get(zone, zoneUID);

					if (f.matchCase(filterProperties)) {
						result.add(zone);

					}
					
				} finally {
					pool.release(filterProperties);

				}
				
			}
			
		}
		
		// The size is taken before child zones are appended, so only the directly matched zones
		// are expanded and the appended children are not walked again.
		int n = result.size();
		// An empty match yields null rather than an empty list; callers treat null as no zones.
		if (n == 0) {
			return null;
            
		}

		if (includeChildZones) {
			for (int i = 0; i < n; i++) {
				HomeZoneImpl zone = result.get(i);
				zone.getAllChildZonesSecure(result);
				
			}
			
		}

		return result;
	}
	
	
	/**
	 * Gets the devices from zones without checking the zones security.
	 * @param zones the zones which devices to be found
	 * @param deviceFilter the filter that must be matched for the home device
	 * @return the devices from the given zones
	 * @throws InvalidSyntaxException if the filter is invalid
	 */
	public ArrayList<HomeDeviceImpl> getDevicesUnsecure(ArrayList<HomeZoneImpl> zones, String deviceFilter) throws InvalidSyntaxException {
		if (BaseSecurity.hasSecurity()) {
			ArrayList<HomeDeviceImpl> devices = (ArrayList<HomeDeviceImpl>) secImpl.privilegedSyntax(ZoneSecurityImpl.HZA_GET_DEVICES, this, zones, deviceFilter);
			return (devices != null) ? HDMApiDeviceSecurityImpl.getAccessibleHomeDevices(da, devices) : null;
			
		} else {
			return getDevicesSecure(zones, deviceFilter);

		}
	}
	
	
	/**
	 * Gets the devices from zones.
	 * @param zones the zones which devices to be found
	 * @param deviceFilter the filter that must be matched for the home device
	 * @return the devices from the given zones
	 * @throws InvalidSyntaxException if the filter is invalid
	 */
	public ArrayList<HomeDeviceImpl> getDevicesSecure(ArrayList<HomeZoneImpl> zones, String deviceFilter) throws InvalidSyntaxException {
		if (zones == null) {
			return null;
			
		}

		ArrayList<HomeDeviceImpl> result;
		synchronized (lock) {
			if (da.isClosed()) {
				return null;
				
			}

			synchronized (mapZones) {
				HomeDevicePropertiesPool homeDevicePropertiesPool = da.getPoolManager().getHomeDevicePropertiesPool();
	
				// preparing the filter
				Filter f = activator.createFilter(deviceFilter, HDMApiLog.ZONES);
	
				result = new ArrayList<HomeDeviceImpl>(32);
	
				// adding the results
				int size = zones.size();
				for (int i = 0; i < size; i++) {
					// adding the devices for each zone
					HomeZoneImpl zone = zones.get(i);
					// The system zone keeps no device list of its own; its devices are those that
					// belong to no other zone.
					if (zone != system) {
						int devSize = zone.devices.size();
						for (int j = 0; j < devSize; j++) {
							HomeDeviceImpl device = apiDeviceManager.getVisibleHomeDevice(zone.devices.get(j));
							
							// if the home device does not exists or the access is not granted or it is already in the array
							if ((device == null) || (result.indexOf(device) > -1)) {
								continue;
								
							}
							
							boolean isMatched;
							if (f == null) {
								isMatched = true;
								
							} else {
								HomeDeviceProperties properties = HDMApiUtility.getPropertiesSecure(device, homeDevicePropertiesPool);
								try {
									isMatched = f.matchCase(properties);

								} finally {
									homeDevicePropertiesPool.release(properties);
									
								}
								
							}
							
							if (isMatched) {
								result.add(device);
								
							}
							
						}
						
					} else {
						// The system zone devices are added without the duplicate check applied to
						// other zones; they are in no user zone, so they cannot already be present
						// from one.
						ArrayList<HomeDeviceImpl> systemZoneDevices = getSystemZoneDevices(deviceFilter, true);
						
						// add all them to the result
						if (systemZoneDevices!=null) {
							result.addAll(systemZoneDevices);	
						}
						
					}
					
				}
			}

		}

		// return the results
		return (result.isEmpty() ? null : result);
	}


	/**
	 * Get the system zone devices.
	 * @param deviceFilter the filter criteria
	 * @param isObject true if get list of HomeDeviceImpl, false for list of device UIDs
	 * @return the list of devices
	 * @throws InvalidSyntaxException if the filter is invalid
	 */
	private <T> ArrayList<T> getSystemZoneDevices(String deviceFilter, boolean isObject) throws InvalidSyntaxException {
		// filter all devices by the given filter
		// if filter not valid will throw an exception

		ArrayList<HomeDeviceImpl> devices = apiDeviceManager.getHomeDevicesSecure(deviceFilter);

		if (devices != null) {
			int size = devices.size();

			ArrayList<T> systemZoneDevices = new ArrayList<T>(size);

			// creating the result array of devices
			for (int i = 0; i < size; i++) {
				HomeDeviceImpl device = devices.get(i);

				// adding all devices that are not in any zones except the SYSTEM
				String uid = device.getUID();

				// if the device is not in any other non-system zone
				if (!devicesToZones.containsKey(uid)) {
					if (isObject) {
						systemZoneDevices.add((T)device);
					} else {
						systemZoneDevices.add((T)uid);
					}
				}
			}

			return systemZoneDevices;
		}


		// no devices
		return null;
	}


	/* (non-Javadoc)
	 * @see HomeZoneAdmin#addHomeZone(java.lang.String, java.util.Map)
	 */
	public HomeZone addHomeZone(String uid, Map zoneProps) {
		if (BaseSecurity.hasSecurity()) {
			secImpl.checkHomeZoneAdminPermission();

			// get the item from the privileged internal action, otherwise we will have into stack mismatches
			HomeZoneImpl zone = (HomeZoneImpl) secImpl.privileged(ZoneSecurityImpl.HZA_ADD, this, uid, zoneProps);
			return (secImpl.hasHomeZonePermission(zone) ? zone : null);

		} else {
			return addHomeZoneSecure(uid, zoneProps);

		}
	}
	
	
	/**
	 * Adds (or updates) new home zone.
	 * @param uid the home zone UID
	 * @param zoneProps the home zone properties
	 * @return the home zone instance
	 */
	public HomeZoneImpl addHomeZoneSecure(String uid, Map zoneProps) {
		return addHomeZone(uid, zoneProps, false);
	}
	
	
	/**
	 * Adds (or updates) new home zone.
	 * @param uid the home zone UID
	 * @param zoneProps the home zone properties
	 * @param isAddedByConfig true if the home zones are made by Config Admin
	 * @return the home zone instance
	 */
	public HomeZoneImpl addHomeZone(String uid, Map zoneProps, boolean isAddedByConfig) {
		if ("SYSTEM".equals(uid)) {
			Utility.throwIllegalArgumentException("HomeZone UID must be different from the system home zone: SYSTEM", HDMApiLog.ZONES);
			
		}

		// The properties are checked before any lock is taken, so invalid input fails without
		// touching the zone map.
		Object[] parentsAndDevices = HomeZoneImpl.checkNewProperties(zoneProps, false);
		
		// validating the properties before adding the zone to the storage
		zoneValidateHookTracker.validateAddingProperties(uid, zoneProps);
		
		HomeZoneImpl zone;
		String[] parentHomeZones = null;
		String[] devices = null;
		int parentsSize = 0;
		int devicesSize = 0;
		boolean isAdded = false;

		synchronized (lock) {

			// if the device access is stopped, then do not do anything
			if (da.isClosed()) {
				// throw exception that the process cannot be done -> DA is stopped
				Utility.throwRuntimeException("The Device Access is stopped", HDMApiLog.ZONES);

			}

			synchronized (mapZones) {
				// A null UID asks for a generated one; this happens under the mapZones lock so two
				// calls cannot generate the same UID.
				if (uid == null) {
					// generate uid if it is not provided
					uid = generateHomeZoneUID();

				}

				zone = getHomeZone0(uid);

				if (zoneProps != null) {
					// preparing the parents properties, if added to the zone
					Object newParents = ((parentsAndDevices != null) && (parentsAndDevices[0] != null)) ?
													zoneProps.get(parentsAndDevices[0]) : null;
	
					// preparing the devices properties, if added to the zone
					Object newDevices = ((parentsAndDevices != null) && (parentsAndDevices[1] != null)) ?
													zoneProps.get(parentsAndDevices[1]) : null;
	
					// get as array of UIDs the parents of this zone
					if (newParents != null) {
						// A parent or device property may be a single String or a String array; a
						// single String becomes a one-element array.
						if (newParents instanceof String) {
							parentHomeZones = new String[] {(String) newParents};
	
						} else {
							parentHomeZones = (String[]) newParents;
	
						}
	
					}
	
					parentsSize = (parentHomeZones != null) ? parentHomeZones.length : 0;
	
					if (newDevices != null) {
						// get devices UIDs of this zone as array of strings
						if (newDevices instanceof String) {
							devices = new String[] {(String) newDevices};
	
						} else {
							devices = (String[]) newDevices;
	
						}
	
					}
	
					devicesSize = (devices != null) ? devices.length : 0;
	
				}

				// Events are built only once Device Access is initialized, or when all initial
				// events are wanted, and never while the platform is stopping.
				boolean hasToCreateEvent = (da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping();
				// The event list comes from the pool and goes back in the finally block, so every
				// path must leave through releaseArrayList.
				ArrayList<Event> listEvents = hasToCreateEvent ? listPool.getList(4, false) : null;
				try {
					// check if zone exists, if does not exist create new home zone
					if (zone == null) {
						isAdded = true;

						zone = createHomeZone(uid, parentsSize, devicesSize, zoneProps, isAddedByConfig, false);

						// fire an event that home zone is added
						if (hasToCreateEvent) {
							listEvents.add(HomeZoneEvent.addHomeZoneEvent(zone, apiManager.getHomeZoneEventCreator()));

						}

						// add this zone to the children of the parents zones
						// if there are no parents, add it to the system zone
						if (parentsSize == 0) {
							// fire an event that a new child zone is added to the system zone
							if (hasToCreateEvent) {
								listEvents.add(HomeZoneEvent.addChildEvent(system, zone, apiManager.getHomeZoneEventCreator()));

							}

						} else {
							// adding this child zone to the parents and fires appropriate events for
							// added child zone to the parents zones and their child zones
							addParentsInternal(zone, parentHomeZones, null, hasToCreateEvent, listEvents);

						}

						if (devicesSize > 0) {
							HashMap<String, ArrayList<HomeDeviceInternal>> deviceInternalsByAdapter
											= new HashMap<String, ArrayList<HomeDeviceInternal>>(4, 1.0f);

							addDevicesInternal(zone, devices, null, isAddedByConfig,
											deviceInternalsByAdapter, hasToCreateEvent, listEvents);

							// adding the multicast groups
							multicastManager.getSpiMulticastManager().addGroup(uid, deviceInternalsByAdapter);

						}

						// add the zone
						mapZones.put(uid, zone);

						// adding the zone to storage
						storage.homeZoneAdded(zone);

					} else {
						// update the existing zone with the given properties
						if (zoneProps != null) {
							boolean toUpdate = zone.updateParents(parentHomeZones, hasToCreateEvent, listEvents);

							// The non-short-circuit | makes updateDevices and updateProperties
							// both run even when an earlier update already reported a change.
							toUpdate |= zone.updateDevices(devices, isAddedByConfig, hasToCreateEvent, listEvents)
											| zone.updateProperties(zoneProps, true, hasToCreateEvent, listEvents);

							if (toUpdate) {
								storage.homeZoneUpdated(zone);

							}

						}

					}

					// Events are sent while both locks are still held, after every change has been
					// applied.
					sendZoneEvents(listEvents);
					
				} finally {
					// releasing the list back to the pool
					releaseArrayList(listEvents);
					
				}

			}

		}

		// The debug log is written outside the locks to keep the locked section short.
		if (HDMApiLog.getDebugZones()) {
			if (isAdded) {
				HDMApiLog.debugZones("Home zone with UID '" + uid + "' has been added.");
	
			} else {
				HDMApiLog.debugZones("Home zone with UID '" + uid + "' has been updated.");
	
			}
	
		}

		// return the new home zone
		return zone;
	}


	/**
	 * Add parents zones to the given zone.
	 * @param childZone the child home zone
	 * @param parentsUIDs the array of parents UIDs
	 * @param removedParents array of removed parents zones, may be null
	 * @param hasToCreateEvent true if to create an event
	 * @param listEvents list of events (may be clean or contain some other events, that will be added)
	 * @return true if some of the parents is added
	 */
	boolean addParentsInternal(HomeZoneImpl childZone, String[] parentsUIDs, ArrayList<String> removedParents
				, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		// adding the zone as a child of the parents
		HomeZoneImpl[] parentZones = checkInvalidHomeZones(parentsUIDs);
		boolean hasRemoved = (removedParents != null) && (removedParents.size() > 0);

		boolean isAdded = false;
		for (int i = 0; i < parentsUIDs.length; i++) {
			// if there are no removed parents
			// or if there are but the current parent is not in the list return parents
			if (!hasRemoved || (removedParents.indexOf(parentsUIDs[i]) <= -1)) {
				isAdded |= parentZones[i].addChildZone0(childZone, false, hasToCreateEvent, listEvents);
	
			}
			
		}

		return isAdded;
	}
	
	
	/**
	 * Add devices to the given zone.
	 * @param zone the home zone
	 * @param devices the array of devices to be added
	 * @param removedDevices array of removed devices to be added, may be null
	 * @param isAddedByConfig true if the home zones are made by Config Admin
	 * @param deviceInternalsByAdapter devices by adapters map
	 * @param hasToCreateEvent true if to create an event
	 * @param listEvents list of events (may be clean or contain some other events, that will be added)
	 * @return true if some of the devices is added
	 */
	public boolean addDevicesInternal(HomeZoneImpl zone, String[] devices, ArrayList<String> removedDevices
					, boolean isAddedByConfig
					, HashMap<String, ArrayList<HomeDeviceInternal>> deviceInternalsByAdapter
					, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		int devicesSize = devices.length;
		// This pooled list is cleared and released at the end; an exception from the non-config
		// branch leaves it unreleased.
		ArrayList<String> addedDevices = listPool.getList(devices.length, true);

		boolean isAdded = false;
		if (isAddedByConfig) {
			// if the home zone is added by Config Admin and there are added devices that
			// does not exists then they should be added to the special collection of waited devices
			ArrayList<String> waitedDevices = listPool.getList(zone.waitedDevices.size(), true);

			// copies devices UID that are already added
			waitedDevices.addAll(zone.waitedDevices);

			// creating new array list of added devices
			for (int i = 0; i < devicesSize; i++) {
				HomeDeviceImpl device = apiDeviceManager.getVisibleHomeDevice(devices[i]);
				// Under Config Admin, a device that is not visible yet is remembered as waited
				// instead of rejected, so the zone can be built before its devices appear.
				if (device == null) {
					// if the device has not been added yet, add it

					if (zone.waitedDevices.indexOf(devices[i]) == -1) {
						// added to the waited devices
						zone.waitedDevices.add(devices[i]);
						isAdded = true;
					}


				} else {
					addedDevices.add(devices[i]);

				}

			}

			// at the end removes all previously waited devices from the collection of waited devices
			zone.waitedDevices.removeAll(waitedDevices);

			if (zone.waitedDevices.isEmpty()) {
				// An empty waited list is replaced with null, so code that reads
				// zone.waitedDevices must allow null.
				zone.waitedDevices = null;	//optimization for reducing the memory

			}

			waitedDevices.clear();
			listPool.release(waitedDevices);

		} else {
			for (int i = 0; i < devicesSize; i++) {
				HomeDeviceImpl device = apiDeviceManager.getVisibleHomeDevice(devices[i]);
				if (device == null) {
					// Outside Config Admin every device must already be visible, or the whole call
					// fails.
					Utility.throwIllegalArgumentException("No home device with uid '" + devices[i] + '\'', HDMApiLog.DEVICES);

				}

				addedDevices.add(devices[i]);
			}

			// remove this extra memory -> optimization for reducing the memory
			zone.waitedDevices = null;

		}

		// adding all final devices to the current zone
		boolean hasRemoved = (removedDevices != null) && (removedDevices.size() > 0);
		devicesSize = addedDevices.size();
		for (int i = 0; i < devicesSize; i++) {
			String deviceUID = addedDevices.get(i);

			// Every UID in addedDevices passed the visibility check above, so device is assumed to
			// be non-null here.
			HomeDeviceImpl device = apiDeviceManager.getVisibleHomeDevice(deviceUID);
			HomeDeviceInternal deviceInternal = device.getDeviceInternal();
			// Invalidated SPI devices are left out of the adapter groups used for multicast,
			// though they are still added to the zone.
			if (!deviceInternal.getDeviceSpiInternal().isInvalidated()) {
				String adapterName = deviceInternal.getAdapterName();
				ArrayList<HomeDeviceInternal> adapterDeviceInternals = deviceInternalsByAdapter.get(adapterName);
				if (adapterDeviceInternals == null) {
					adapterDeviceInternals = new ArrayList<HomeDeviceInternal>(4);
					deviceInternalsByAdapter.put(adapterName, adapterDeviceInternals);

				}

				// add device internal to adapter's internal home devices
				if (adapterDeviceInternals.indexOf(deviceInternal) == -1) {
					adapterDeviceInternals.add(deviceInternal);

				}

			}

			// if there are no removed devices or if there are but the current device is not in the array
			if (!hasRemoved || (removedDevices.indexOf(deviceUID) <= -1)) {
				isAdded |= zone.addDevice0(deviceUID, false, true, false, hasToCreateEvent, listEvents);

			}

		}

		// releasing the array list
		addedDevices.clear();
		listPool.release(addedDevices);

		return isAdded;
	}


	/**
	 * Creates new home zone.
	 * Must be enclosed in synchronized(mapZones) block.
	 * @param uid the UID of the home zone
	 * @param initParents the initial number of parents
	 * @param initDevices the initial number of devices
	 * @param props the properties of the home zone
	 * @param isAddedByConfig if this home zone is added by Config Admin
	 * @param isSystem true if the zone to be created is system home zone
	 * @return the newly created home zone
	 */
	HomeZoneImpl createHomeZone(String uid, int initParents, int initDevices, Map props, boolean isAddedByConfig, boolean isSystem) {
		return new HomeZoneImpl(uid, initParents, initDevices, props, this, isAddedByConfig, isSystem);
	}


	/**
	 * Creates new home zone.
	 * @param uid the UID of the home zone
	 * @param name the namespace of the home zone
	 * @param types the types of the home zone
	 * @param isInternal if this zone is internal to the Device Access
	 * @param parents the list for parents
	 * @param devices the list for devices
	 * @param waitedDevices the collection for the waited devices
	 * @param zoneProps the properties of the home zone
	 * @return the newly created home zone
	 */
	HomeZoneImpl createHomeZone(String uid, String name, String[] types, boolean isInternal
					, List<String> parents, List<String> devices, List<String> waitedDevices
					, ExternalizableMap zoneProps) {
		return new HomeZoneImpl(uid, name, types, isInternal
											, parents, devices, waitedDevices
											, zoneProps, this);
	}


	/**
	 * Generate a new available UID for home zone.
	 * @return generated zone UID
	 */
	private String generateHomeZoneUID() {
		// Candidates are tried in order, for example "hz_1", then "hz_2", skipping any UID a
		// caller already took explicitly.
		String uid = GENERATED_UID_PREFIX + nextUID++;
		while (getHomeZone0(uid) != null) {
			uid = GENERATED_UID_PREFIX + nextUID++;

		}

		return uid;
	}
	
	
	/* (non-Javadoc)
	 * @see HomeZoneAdmin#removeHomeZone(java.lang.String)
	 */
	public boolean removeHomeZone(String uid) {
		if (BaseSecurity.hasSecurity()) {
			secImpl.checkHomeZoneAdminPermission();

			// note: cannot check the object returned from the privileged method
			// if we do so, then we will have into stack mismatches
			return (Boolean) secImpl.privileged(ZoneSecurityImpl.HZA_REMOVE, this, uid);

		} else {
			return removeHomeZoneSecure(uid);

		}
	}


	/**
	 * Remove a home zone.
	 * @param uid the home zone UID
	 * @return true if the home zone has been removed or false otherwise
	 */
	public Boolean removeHomeZoneSecure(String uid) {
		// if the home zone UID is null cannot remove it
		if (uid == null) {
			Utility.throwIllegalArgumentException("The home zone UID is null", HDMApiLog.ZONES);
		}

		// The system zone is virtual and always present, so removing it is rejected.
		if ("SYSTEM".equals(uid)) {
			Utility.throwIllegalArgumentException("SYSTEM home zone cannot be removed", HDMApiLog.ZONES);
		}

		synchronized (lock) {
			// if the device access is stopped, then do not do anything
			if (da.isClosed()) {
				return Boolean.FALSE;

			}

			synchronized (mapZones) {
				HomeZoneImpl zone = mapZones.get(uid);

				// if there is no home zone with the given uid return false
				if (zone == null) {
					return Boolean.FALSE;
				}

				boolean hasToCreateEvent = (da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping();
				ArrayList<Event> listEvents = hasToCreateEvent ? listPool.getList(4, false) : null;
				try {
					removeHomeZone(zone, uid, hasToCreateEvent, listEvents, true);
					// send all events
					sendZoneEvents(listEvents);
					
				} finally {
					releaseArrayList(listEvents);
					
				}
			}

		}

		return Boolean.TRUE;
	}


	/**
	 * Removes the home zone and the events always will be fired including the events for the system zone.
	 * @param zone the home zone to be removed
	 * @param zoneUID the UID of the home zone
	 * @param hasToCreateEvent true if to create an event
	 * @param listEvents list of events (may be clean or contain some other events, that will be added)
	 * @param toRemove if the zone should be removed from uid-zone map
	 */
	public void removeHomeZone(HomeZoneImpl zone, String zoneUID
					, boolean hasToCreateEvent, ArrayList<Event> listEvents
					, boolean toRemove) {

		synchronized (lock) {
			// if the device access is stopped, then do not do anything
			if (da.isClosed()) {
				// throw exception that the process cannot be done -> DA is stopped
				Utility.throwRuntimeException("The Device Access is stopped", HDMApiLog.ZONES);

			}

			synchronized (mapZones) {
				// remove all devices from the zone
				zone.removeDevices(zone.devices, false, hasToCreateEvent, listEvents);

				// all child zones will not have the parent zone for removing
				zone.removeChildZones(listEvents, hasToCreateEvent);

				// removing this zone from the its parents
				String[] parentZones = zone.getParentsUIDs();
				if ((parentZones != null) && (parentZones.length > 0)) {

					for (int i = 0; i < parentZones.length; i++) {
						// get the home zone from the parent
						HomeZoneImpl parentZone = mapZones.get(parentZones[i]);

						// remove the zone as a child of the parent
						parentZone.removeChildZone0(zone, false, false, hasToCreateEvent, listEvents);

					}

				} else {
					// else fire an event that the zone is no more child of the system home zone
					if (hasToCreateEvent) {
						listEvents.add(HomeZoneEvent.removeChildEvent(system, zone, apiManager.getHomeZoneEventCreator()));

					}

				}

				// removeAllHomeZones passes false because it iterates mapZones and clears the map
				// afterwards; removing during the iteration would break the iterator.
				if (toRemove) {
					mapZones.remove(zoneUID);
				}
				// removing the zone from the storage
				storage.homeZoneRemoved(zoneUID);

				// send event that the home zone has been removed
				if (hasToCreateEvent) {
					listEvents.add(HomeZoneEvent.removeHomeZoneEvent(zone, apiManager.getHomeZoneEventCreator()));

				}

				// removing the multicast groups
				multicastManager.getSpiMulticastManager().removeGroup(zoneUID);

			}

		}

	}

	
	/**
	 * Removes all home zones.
	 * All events for the system zone are being fired.
	 */
	public void removeAllHomeZones() {
		synchronized (lock) {
			// if the device access is stopped, then do not do anything
			if (da.isClosed()) {
				return;

			}

			boolean hasToCreateEvent = (da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !da.isPlatformStopping();
			synchronized (mapZones) {
				ArrayList<Event> listEvents
								= hasToCreateEvent ? listPool.getList(4, false) : null;
				try {
					for (HomeZoneImpl zone : mapZones.values()) {
						// Events for each zone are sent and the list is cleared after each one, so
						// the pooled list does not keep growing across many zones.
						removeHomeZone(zone, zone.getUID(), hasToCreateEvent, listEvents, false);

						// send events
						if (hasToCreateEvent) {
							sendZoneEvents(listEvents);
							listEvents.clear();

						}

					}

					mapZones.clear();
					
				} finally {
					// releasing the arraylist
					releaseArrayList(listEvents);
					
				}
			}

		}
	}
	

	/**
	 * Check if the home zone is valid.
	 * @param zone the zone to be checked
	 * @throws IllegalArgumentException when the zone is null or does not exist
	 */
	void checkZone(HomeZone zone) {
		if (zone == system) {
			Utility.throwIllegalArgumentException("System home zone not accepted", HDMApiLog.ZONES);

		}

		// Only the exact instance registered under the UID is accepted; a different object with
		// the same UID is rejected.
		if ((zone == null) || (zone != getHomeZone0(zone.getUID()))) {
			Utility.throwIllegalArgumentException("Given home zone does not exist", HDMApiLog.ZONES);

		}

	}
	
	
	/**
	 * Check if these zones can be nested correctly.
	 * @param parent the parent zone
	 * @param child the child zone
	 */
	void checkChildZone(HomeZoneImpl parent, HomeZoneImpl child) {

		// The set collects the parent and all of its ancestors; if the child or any zone below it
		// is in that set, linking them would create a cycle.
		HashSet<HomeZoneImpl> allParents = new HashSet<HomeZoneImpl>(4);
		allParents.add(parent);
		String[] parents = parent.getParentsUIDs();
		if ((parents != null) && (parents.length != 0)) {
			fillParents(parents, parent, allParents);

		}

		checkChildZones(allParents, child);
	}


	/**
	 * Gets the parent zones for the given UIDs, throwing an exception if some of them does not exist.
	 * @param uids all parents uids
	 * @return the array with the parent zones
	 */
	HomeZoneImpl[] checkInvalidHomeZones(String[] uids) {
		HomeZoneImpl[] zones = new HomeZoneImpl[uids.length];

		for (int i = 0; i < uids.length; i++) {
			zones[i] = mapZones.get(uids[i]);
			if (zones[i] == null) {
				// throw exception that the parent zone does not exist
				Utility.throwIllegalArgumentException("Non-existing parent home zone '" + uids[i] + '\'', HDMApiLog.ZONES);
				
			}
			
		}
		
		return zones;
	}
	
	
	/**
	 * Fill all parents zones of zones array. Used from {@linkplain #checkChildZone(HomeZoneImpl, HomeZoneImpl)}.
	 * @param zones the zones which parents will be filled
	 * @param child the children zone of input zones
	 * @param parents all parents zones
	 */
	private void fillParents(String[] zones, HomeZoneImpl child, HashSet<HomeZoneImpl> parents) {
		parents.add(child);
		
		int size = zones.length;
		
		for (int i = 0; i < size; i++) {
			HomeZoneImpl zone = mapZones.get(zones[i]);
			
			// do check about the parents
			String[] zoneParents = zone.getParentsUIDs();
			if ((zoneParents != null) && (zoneParents.length > 0)) {
				fillParents(zoneParents, zone, parents);
				
			}
			
		}
		
	}

	
	/**
	 * Throws an exception if some of the child zones in zone is in the parents set.
	 * @param parents the parents which must not be child zone for zone
	 * @param zone the checked zone
	 */
	private static void checkChildZones(Set<HomeZoneImpl> parents, HomeZoneImpl zone) {
		// remove both detects a zone reached more than once and keeps it from being reported again
		// on later branches.
		if (parents.remove(zone)) {
			// found that a child zone is a parent of the new home zone
			Utility.throwIllegalArgumentException("Cannot use zone that is a parent and child at the same time: " + zone, HDMApiLog.ZONES);

		}
		
		// check for each child
		if (zone.children != null) {
			int size = zone.children.size();
			for (int i = 0; i < size; i++) {
				checkChildZones(parents, zone.children.get(i));
			
			}
			
		}
		
	}
	
	
	/**
	 * Invoked when a home device is removed.
	 * @param device the home device
	 * @param hasToCreateEvent if the device access has to create an event in case of any changes in the zones
	 */
	public void deviceRemoved(HomeDeviceImpl device, boolean hasToCreateEvent) {
		String deviceUID = device.getUID();

		synchronized (mapZones) {
			// the device from the system zone
			Integer counter = devicesToZones.get(deviceUID);
			// A device in no user zone was implicitly in the system zone, so only a system zone
			// removal event is needed.
			if ((counter == null) || (counter.intValue() <= 0)) {
				// if the home device is not present in any of the home zones, then it is located automatically in the system zone
				// no need to check if the device is in any of the home zones

				// fire an event that the device is removed from the system zone
				if (hasToCreateEvent) {
					da.sendEvent(HomeZoneEvent.removeDeviceEvent(system, deviceUID, apiManager.getHomeZoneEventCreator()));

				}
				
				
			} else {
				if (mapZones.size() > 0) {
					// send the events of deviceRemoved for each child zone
					ArrayList<Event> listEvents = hasToCreateEvent ? listPool.getList(4, false) : null;

					try {
						for (HomeZoneImpl zone : mapZones.values()) {
							zone.removeDevice(device, false, false, hasToCreateEvent, listEvents);
							
						}
						
						sendZoneEvents(listEvents);

					} finally {
						// releasing the array list
						releaseArrayList(listEvents);
						
					}
						
				}
				
			}
			
		}
		
	}


	/**
	 * Invoked when a device is added.
	 * @param device the home device
	 * @param hasToCreateEvent create event in case of any changes in the zones
	 */
	public void deviceAdded(HomeDeviceImpl device, boolean hasToCreateEvent) {

		boolean isAddedToZones = false;
		// send the events of deviceAdded for each child zone
		ArrayList<Event> listEvents = hasToCreateEvent ? listPool.getList(8, false) : null;

		try {

			synchronized (mapZones) {
				for (HomeZoneImpl zone : mapZones.values()) {
					if (zone.deviceAdded(device.getUID(), false, hasToCreateEvent, listEvents)) {
						isAddedToZones = true;
						
					}

				}
	
			}
			
			// If no zone claimed the device, it lands in the system zone and the event says so.
			if (!isAddedToZones && hasToCreateEvent) {
				// device is added to the system zone
				listEvents.add(HomeZoneEvent.addDeviceEvent(system, device.getUID(), apiManager.getHomeZoneEventCreator()));
			}
	
			sendZoneEvents(listEvents);

		} finally {
			// release the array list
			releaseArrayList(listEvents);

		}

	}


	/**
	 * Invoked when an SPI device is added for a home device.
	 * @param device the home device
	 * @param deviceInternal the device internal which SPI has been added
	 */
	public void deviceSpiAdded(HomeDeviceImpl device, HomeDeviceInternal deviceInternal) {
		String adapterName = deviceInternal.getAdapterName();

		synchronized (mapZones) {
			// if there are no zones (that means no groups)
			if (mapZones.size() == 0) {
				return;

			}

			SpiMulticastManager spiMulticastManager = multicastManager.getSpiMulticastManager();

			for (HomeZoneImpl zone : mapZones.values()) {
				if (zone.devices.indexOf(device.getUID()) > -1) {
					// found a zone where the device is located
					// get all home devices for the same multicast group by the adapter

					int size = zone.devices.size();
					// Collects the devices of this zone that share the adapter, so the new SPI
					// device joins the right multicast group.
					ArrayList<HomeDeviceInternal> adapterDeviceInternals = listPool.getList(size, true);
					zone.getDevicesByAdapter(adapterName, adapterDeviceInternals);

					// add the device to the multicast group
					String zoneUID = zone.getUID();
					spiMulticastManager.addDevice(zoneUID, adapterDeviceInternals, deviceInternal, adapterName);

					adapterDeviceInternals.clear();
					listPool.release(adapterDeviceInternals);
					
				}
				
			}
			
		}
		
	}
	
	
	/**
	 * Invoked when a device is invalidated.
	 * @param deviceInternal the device internal which is invalidated
	 */
	public void invalidateDevice(HomeDeviceInternal deviceInternal) {

		synchronized (mapZones) {
			// if there are no zones (that means no groups)
			if (mapZones.size() == 0) {
				return;

			}

			SpiMulticastManager spiMulticastManager = multicastManager.getSpiMulticastManager();
			HomeDeviceImpl device = apiDeviceManager.getHomeDeviceInternal(deviceInternal);
	
			for (HomeZoneImpl zone : mapZones.values()) {
				// Only the multicast membership is dropped; the device UID stays in the zone's
				// device list.
				if (zone.devices.indexOf(device.getUID()) > -1) {
					// found a zone where the device is located

					String zoneUID = zone.getUID();
					spiMulticastManager.removeDevice(zoneUID, deviceInternal);
	
				}
					
			}
			
		}
		
	}
	
	
	/**
	 * Invoked when device UID is updated.
	 * @param oldUID the old device UID
	 * @param uid the new device UID
	 * @param hasToCreateEvent produce event if there is any changes in zones
	 */
	public void updateDeviceUID(String oldUID, String uid, boolean hasToCreateEvent) {
		
		synchronized (mapZones) {
			// if there are no zones (that means no groups)
			if (mapZones.size() == 0) {
				return;

			}

			ArrayList<Event> listEvents = hasToCreateEvent ? listPool.getList(4, false) : null;

			try {
				Integer counter = devicesToZones.get(oldUID);
				
				// if there are any in any home zone 
				if (counter != null) {
					// move the zone counter from the old device uid to the new one
					devicesToZones.put(uid, devicesToZones.remove(oldUID));
					for (HomeZoneImpl homeZone : mapZones.values()) {
						// do update
						homeZone.updateDeviceUID(oldUID, uid);
						
						// produce events
						homeZone.deviceAdded(uid, true, hasToCreateEvent, listEvents);
						
					}
					
					// send events
					sendZoneEvents(listEvents);
	
				} else {
					// try to update device to all zones
					for (HomeZoneImpl homeZone : mapZones.values()) {
						// produce events
						homeZone.deviceAdded(uid, true, hasToCreateEvent, listEvents);

					}

					// send events
					sendZoneEvents(listEvents);

				}

			} finally {
				// releasing the array list
				releaseArrayList(listEvents);

			}
			
		}
		
	}
	
	
	/**
	 * Get secured all parent home zones for the given child property.
	 * @param child the home zone which parents to be found
	 * @return the parents of the zone
	 */
	public ArrayList<HomeZoneImpl> getParentsSecure(HomeZoneImpl child) {
		ArrayList<HomeZoneImpl> parents = new ArrayList<HomeZoneImpl>(4);

		// if the zone does not have parents, then the system
		// zone is the only parent
		if (child.parentsCount == 0) {
			parents.add(system);
			
		} else {
			synchronized (mapZones) {
				// if there are any zones
				if (mapZones.size() > 0) {
					//  getting all zones from parents zones uids
					for (int i = 0; i < child.parentsCount; i++) {
						String parentZoneUID = child.parents.get(i);
		
						HomeZoneImpl zone = mapZones.get(parentZoneUID);
						// A parent UID with no registered zone adds null to the result.
						parents.add(zone);
						
					}
					
				}
				
			}
			
		}
		
		return parents;
	}
	
	
	/**
	 * Gets the multicast groups of all zones for the given adapter.
	 * @param adapterName the given adapter name for which the groups are needed
	 * @return groups adapter device UIDs and all home device internal from this adapter
	 */
	public HashMap<String, ArrayList<HomeDeviceInternal>> getGroups(String adapterName) {
		synchronized (lock) {
			// if the Device Access is stopped return
			if (da.isClosed()) {
				return null;

			}

			synchronized (mapZones) {
				// The load factor of 1.0 with capacity equal to the zone count avoids rehashing
				// for up to one entry per zone.
				HashMap<String, ArrayList<HomeDeviceInternal>> groups = new HashMap<String, ArrayList<HomeDeviceInternal>>(mapZones.size(), 1.0f);

				// adding the groups from all zones
				for (HomeZoneImpl zone : mapZones.values()) {
					zone.addGroup(adapterName, groups);
					
				}
				
				// return the final result
				return groups;

			}

		}
	}


	/**
	 * Return the devices for each zone from the given zones mapped by adapters.
	 * @param zones the given zones
	 * @param zoneDevicesByAdapter the collection that will be filled with lists so as to map each list to an adapter
	 * @param zoneCommonDevices the collection that will be filled with the devices common for more than one zone
	 * @param isOperation true if that is an operation
	 * @param isMulticastSupported if the multicast for the given implementation is supported
	 * @return the devices for each zone without access permission, or null when there is no security
	 */
	public ArrayList<HashMap<String, ArrayList<HomeDeviceImpl>>> getZoneDevicesByAdapter(ArrayList<HomeZoneImpl> zones
					, ArrayList<HashMap<String, ArrayList<HomeDeviceImpl>>> zoneDevicesByAdapter
					, ArrayList<ArrayList<HomeDeviceImpl>> zoneCommonDevices, boolean isOperation
					, boolean isMulticastSupported) {
		if (BaseSecurity.hasSecurity()) {
			// HZ_GET_DEVICES_BY_ADAPTER fills the lists passed in inside the privileged action; the access filtering
			// afterwards then returns the devices the caller may not use.
			secImpl.privileged(ZoneSecurityImpl.HZ_GET_DEVICES_BY_ADAPTER, this, zones
							, zoneDevicesByAdapter, zoneCommonDevices, Boolean.valueOf(isMulticastSupported));
			return getAccessibleZoneDevicesByAdapter(zoneDevicesByAdapter, isOperation ? "dco.operation" : "dco.set", isMulticastSupported);
			
		} else {
			getZoneDevicesByAdapterSecure(zones, zoneDevicesByAdapter, zoneCommonDevices, isMulticastSupported);
			return null;

		}
	}
	
	
	/**
	 * Get the devices security by adapter.
	 * @param zoneDevicesByAdapter the devices from zones without security
	 * @param action the needed action by the caller
	 * @param isMulticastSupported if the multicast is supported
	 * @return the devices without the given access permission
	 */
	private ArrayList<HashMap<String, ArrayList<HomeDeviceImpl>>> getAccessibleZoneDevicesByAdapter(ArrayList<HashMap<String, ArrayList<HomeDeviceImpl>>> zoneDevicesByAdapter, String action, boolean isMulticastSupported) {
		int zonesSize = zoneDevicesByAdapter.size();
		ArrayList<HashMap<String, ArrayList<HomeDeviceImpl>>> zoneDevicesByAdapterNoAccess
								= (isMulticastSupported ? new ArrayList<HashMap<String, ArrayList<HomeDeviceImpl>>>(zonesSize) : null);
		for (int i = 0; i < zonesSize; i++) {
			HashMap<String, ArrayList<HomeDeviceImpl>> devicesByAdapter = zoneDevicesByAdapter.get(i);
			if (devicesByAdapter == null) {
				if (isMulticastSupported) {
					zoneDevicesByAdapterNoAccess.add(null);
					
				}
				
			} else {
				HashMap<String, ArrayList<HomeDeviceImpl>> devicesByAdapterNoAccess
								= isMulticastSupported ? new HashMap<String, ArrayList<HomeDeviceImpl>>(devicesByAdapter.size()) : null;
				
				Iterator<Map.Entry<String, ArrayList<HomeDeviceImpl>>> it = devicesByAdapter.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, ArrayList<HomeDeviceImpl>> entry = it.next();
					ArrayList<HomeDeviceImpl> adapterDevices = entry.getValue();
					String adapterName = entry.getKey();
					
					if ((adapterDevices == null) || (adapterDevices.size() == 0)) {
						// Adapters with no devices are removed from the caller's map itself, not
						// only from the returned copy.
						it.remove();
						
					} else {
						ArrayList<HomeDeviceImpl> adapterDevicesNoAccess
										= (isMulticastSupported ? new ArrayList<HomeDeviceImpl>(devicesByAdapter.size()) : null);

						// get the accessible home devices
						HDMApiDeviceSecurityImpl.getHomeDevicesByAccess(da, adapterDevices, adapterDevicesNoAccess, action);
						
						// Under multicast the devices the caller may not access are collected per
						// adapter, so those devices can be handled one by one instead of through
						// the group.
						if (isMulticastSupported && (adapterDevicesNoAccess.size() > 0)) {
							devicesByAdapterNoAccess.put(adapterName, adapterDevicesNoAccess);

						}
						
					}
					
				}
				
				if (isMulticastSupported) {
					// Entries for zones with no inaccessible devices are null, so the list stays
					// aligned by index with zoneDevicesByAdapter.
					zoneDevicesByAdapterNoAccess.add((devicesByAdapterNoAccess.size() > 0) ? devicesByAdapterNoAccess : null);

				}
				
			}
			
		}
		
		return zoneDevicesByAdapterNoAccess;
	}
	

	/**
	 * Gets array with maps (each map is for one home zone) of adapters and their devices
	 * which has multicast support and are in same zones.
	 * @param zones the zones for which are the devices
	 * @param zoneDevicesByAdapter array with maps (each map is for one home zone) of all adapter and all of their devices in the zones
	 * @param zoneCommonDevices devices for each zone that are common (are located in more than one zone)
	 * @param isMulticastSupported true if the multicast operation needs to be supported
	 */
	public void getZoneDevicesByAdapterSecure(ArrayList<HomeZoneImpl> zones
					, ArrayList<HashMap<String, ArrayList<HomeDeviceImpl>>> zoneDevicesByAdapter
					, ArrayList<ArrayList<HomeDeviceImpl>> zoneCommonDevices
					, boolean isMulticastSupported) {
		// if the Device Access is stopped return
		if (da.isClosed()) {
			return;

		}

		synchronized (mapZones) {
			// contains all processed home devices
			ArrayList<HomeDeviceImpl> devices = listPool.getList(8, false);

			int zonesSize = zones.size();
			ArrayList<String> zoneDevices = null;

			// getting the result (zoneDevicesByAdapter) as array, each item of the array is a zone
			// and contains mapping of devices by adapters
			for (int i = 0; i < zonesSize; i++) {
				HomeZoneImpl zone = zones.get(i);
				if (zone == system) {
					try {
						zoneDevices = getSystemZoneDevices(null, false);
					} catch (InvalidSyntaxException e) {
						// no filter is used
					}
				} else {
					zoneDevices = zone.devices;
				}

				// create collection for each zone
				int devSize = zoneDevices == null ? 0 : zoneDevices.size();
				ArrayList<HomeDeviceImpl> commonDevices = isMulticastSupported ? new ArrayList<HomeDeviceImpl>(devSize) : null;
				HashMap<String, ArrayList<HomeDeviceImpl>> devicesByAdapter = new HashMap<String, ArrayList<HomeDeviceImpl>>(4, 1.0f);

				// filling it
				for (int j = 0; j < devSize; j++) {
					// getting the visible device by UID
					String deviceUID = zoneDevices.get(j);
					HomeDeviceImpl device = apiDeviceManager.getVisibleHomeDevice(deviceUID);

					// if the device does not exists
					if (device == null) {
						continue;

					} else {
						// if the device has already been processed, then it
						// exists in more than one zone and is a common device
						if (devices.indexOf(device) > -1) {
							if (isMulticastSupported) {
								commonDevices.add(device);

							}

						} else {
							String adapterName = device.getDeviceInternal().getAdapterName();
							ArrayList<HomeDeviceImpl> adapterDevices = devicesByAdapter.get(adapterName);
							if (adapterDevices == null) {
								adapterDevices = new ArrayList<HomeDeviceImpl>(devSize);
								devicesByAdapter.put(adapterName, adapterDevices);

							}

							adapterDevices.add(device);

							devices.add(device);
							
						}
						
					}
					
				}

				if (isMulticastSupported) {
					// One entry per zone is always added, null when empty, so index i in both
					// output lists refers to zones.get(i).
					zoneCommonDevices.add((commonDevices.size() > 0) ? commonDevices : null);

				}

				// add the map which is mapped by adapters
				zoneDevicesByAdapter.add((devicesByAdapter.size() > 0) ? devicesByAdapter : null);

			}

			// remove all objects from the list
			devices.clear();
			listPool.release(devices);

		}

	}


	/**
	 * Send the gathered events from the zones.
	 * @param listEvents the received list with events from the zones
	 */
	public void sendZoneEvents(ArrayList<Event> listEvents) {
		// no events have been gathered
		if (listEvents == null) {
			return;
		}

		int size = listEvents.size();

		for (int i = 0; i < size; i++) {
			Event event = listEvents.get(i);
			da.sendEvent(event);

		}

	}


	/**
	 * Gets the events config implementation.
	 * @return events config implementation
	 */
	public ConfigZoneEventsImpl getZonesEventsConfig() {
		return zoneEventsConfig;
	}
	

}
