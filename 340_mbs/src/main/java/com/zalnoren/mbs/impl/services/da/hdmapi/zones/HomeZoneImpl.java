package com.zalnoren.mbs.impl.services.da.hdmapi.zones;

import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmapi.HDMApiLog;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiUtility;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HomeDeviceImpl;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.Utility;
import com.zalnoren.mbs.impl.services.da.internal.devices.HomeDeviceInternal;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;

/**
 * Represents an implementation for HomeZone.
 */
public class HomeZoneImpl implements HomeZone {

	private static final int INDEX_DEVICE_CLASS = 0;

	private static final int INDEX_NAME = 1;

	private static final int INDEX_ARGUMENTS = 2;

	private static final int INDEX_INCLUDE_CHILD_ZONES = 3;

	/**
	 * The zone manager.
	 */	
	protected ZoneManager zoneManager;

	/**
	 * The zone UID.
	 */	
	String uid;

	/**
	 * The name of this zone.
	 */	
	String name;

	/**
	 * The types of this zone.
	 */	
	String[] type;

	/**
	 * Indicates whether this home zone is internal.
	 */	
	boolean isInternal;

	/**
	 * The array of child zones.
	 */	
	ArrayList<HomeZoneImpl> children;

	/**
	 * The array of UIDs of devices.
	 */	
	ArrayList<String> devices;

	/**
	 * The UIDs of devices waiting to be added to this zone.
	 */
	ArrayList<String> waitedDevices;

	/**
	 * The array of UIDs of parents.
	 */	
	ArrayList<String> parents;

	/**
	 * The number of the parents of this zone.
	 */	
	int parentsCount;

	/**
	 * The custom properties of this zone.
	 */	
	public HashMap<String, String> properties;

	public HomeZoneImpl(String uid, int initParents, int initDevices, Map properties, ZoneManager zoneManager, boolean isAddedByConfig, boolean isSystem) {
		this.uid = uid;
		// System zones get no children or parents lists, so the child and parent methods must
		// never be called on them.
		if (isSystem) {
			this.isInternal = true;
			this.name = uid;
		} else {
			// set the childZones array to the HomeZoneImpl
			this.children = new ArrayList<>(4);
			// set the parents array to the HomeZoneImpl
			this.parents = new ArrayList<>(initParents > 0 ? initParents : 4);
		}
		// set the devices array to the HomeZoneImpl
		this.devices = new ArrayList<>(initDevices);
		// waitedDevices exists only for zones created by configuration with some expected devices,
		// and is null otherwise.
		this.waitedDevices = isAddedByConfig && initDevices > 0 ? new ArrayList<String>(initDevices) : null;
		this.properties = new HashMap<>(8);
		this.zoneManager = zoneManager;
		updateProperties(properties, true, false, null);
	}

	/**
	 * Creates a new HomeZoneImpl.
	 * 
	 * @param uid the UID of this zone.
	 * @param name the name of this zone.
	 * @param type the types of this zone.
	 * @param isInternal indicates whether this home zone is internal.
	 * @param parents the UIDs of the parent zones of this zone. If null, parents is ignored.
	 * @param devices the UIDs of the devices added to this zone. If null, devices is ignored.
	 * @param waitedDevices the UIDs of the devices waiting to be added to this zone. May be null.
	 * @param zoneProps the custom properties of this zone. If null, properties are ignored.
	 * @param zoneManager the ZoneManager of this zone.
	 */
	public HomeZoneImpl(String uid, String name, String[] type, boolean isInternal, List<String> parents, List<String> devices, List<String> waitedDevices, Map zoneProps, ZoneManager zoneManager) {
		this.zoneManager = zoneManager;
		this.uid = uid;
		this.name = name;
		this.type = type;
		this.isInternal = isInternal;
		if (parents != null) {
			this.parents = new ArrayList<>(parents);
			this.parentsCount = parents.size();
		} else {
			this.parents = new ArrayList<>(4);
			this.parentsCount = 0;
		}
		this.children = new ArrayList<>(4);
		this.properties = new HashMap<>(8);
		this.devices = devices != null ? new ArrayList<>(devices) : new ArrayList<String>(4);
		this.waitedDevices = waitedDevices != null ? new ArrayList<>(waitedDevices) : null;
		updateProperties(zoneProps, false, false, null);
	}

	/*
	 * Returns an array containing this zone's parents.
	 */
	public HomeZone[] getParents() {
		ArrayList<HomeZoneImpl> parents;
		if (BaseSecurity.hasSecurity()) {
			ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
			parents = (ArrayList<HomeZoneImpl>) secImpl.privileged(ZoneSecurityImpl.HZ_GET_PARENTS, zoneManager, this);
			parents = parents != null ? secImpl.getAccessibleHomeZones(parents) : null;
		} else {
			parents = zoneManager.getParentsSecure(this);
		}
		return HDMApiUtility.getHomeZones(parents);
	}

	/**
	 * Adds a child home zone to this zone.
	 * 
	 * @param child the child home zone.
	 */
	public void addChildZone(HomeZone child) {
		if (BaseSecurity.hasSecurity()) {
			ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
			secImpl.checkHomeZonePermissionAll(this);
			secImpl.privileged(ZoneSecurityImpl.HZ_ADD_CHILD, this, child);
		} else {
			addChildZoneSecure(child);
		}
	}

	/**
	 * Internally adds a child home zone to this zone.
	 * 
	 * @param child the child home zone.
	 */
	public void addChildZoneSecure(HomeZone child) {
		synchronized (zoneManager.lock) {
			if (zoneManager.da.isClosed()) {
				Utility.throwRuntimeException("The Device Access is stopped", HDMApiLog.ZONES);
			}
			synchronized (zoneManager.mapZones) {
				// isHomeZoneRemoved check has to be executed again here just in case.
				if (isHomeZoneRemoved()) {
					return;
				}
				zoneManager.checkZone(child);
				HomeZoneImpl z = (HomeZoneImpl) child;
				// do we need to create events.
				boolean hasToCreateEvent = (zoneManager.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !zoneManager.da.isPlatformStopping();
				ArrayList<Event> listEvents = hasToCreateEvent ? zoneManager.listPool.getList(4, false) : null;
				try {
					boolean isAdded = addChildZone0(z, true, hasToCreateEvent, listEvents);
					// When the child's only parent is now this zone, it stops being a root zone,
					// so a remove-child event from the system zone is queued after the add-child
					// event.
					if ((z.parentsCount == 1) && isAdded && hasToCreateEvent) {
						listEvents.add(HomeZoneEvent.removeChildEvent(zoneManager.system, child, zoneManager.apiManager.getHomeZoneEventCreator()));
					}
					zoneManager.sendZoneEvents(listEvents);
				} finally {
					// The pooled list goes back to the pool even if sending events or storing
					// throws. A null list is passed when no events were created.
					zoneManager.releaseArrayList(listEvents);
				}
			}// synchronized (zones)
		}// synchronized (lock)
	}

	protected boolean isHomeZoneRemoved() {
		return zoneManager.mapZones.get(uid) == null;
	}

	/**
	 * Removes a child home zone from this zone.
	 * 
	 * @param child the home zone to remove.
	 * @return whether this home zone is a child of this zone.
	 */
	public boolean removeChildZone(HomeZone child) {
		if (BaseSecurity.hasSecurity()) {
			ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
			secImpl.checkHomeZonePermissionAll(this);
			Boolean isChildZoneRemoved = (Boolean) secImpl.privileged(ZoneSecurityImpl.HZ_REMOVE_CHILD, this, child);
			return isChildZoneRemoved;
		} else {
			return removeChildZoneSecure(child);
		}

	}

	/**
	 * Internally removes a child home zone from this zone.
	 * 
	 * @param child the home zone to remove.
	 * @return whether this home zone is a child of this zone.
	 */
	public Boolean removeChildZoneSecure(HomeZone child) {
		synchronized (zoneManager.lock) {
			if (zoneManager.da.isClosed()) {
				return Boolean.FALSE;
			}
			synchronized (zoneManager.mapZones) {
				// isHomeZoneRemoved check has to be executed again here just in case.
				if (isHomeZoneRemoved()) {
					return Boolean.FALSE;
				}
				zoneManager.checkZone(child);
				boolean hasToCreateEvent = (zoneManager.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !zoneManager.da.isPlatformStopping();
				ArrayList<Event> listEvents = hasToCreateEvent ? zoneManager.listPool.getList(4, false) : null;
				try {
					boolean isChildZoneRemoved = removeChildZone0((HomeZoneImpl) child, true, true, hasToCreateEvent, listEvents);
					if (isChildZoneRemoved) {
						zoneManager.sendZoneEvents(listEvents);
						return Boolean.TRUE;
					}
				} finally {
					zoneManager.releaseArrayList(listEvents);
				}
				return Boolean.FALSE;
			}// synchronized (zones)
		}// synchronized (lock)
	}

	public boolean addChildZone0(HomeZoneImpl child, boolean toStore, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		// checkChildZone runs before the membership test, so invalid links are rejected even when
		// the child is already present.
		zoneManager.checkChildZone(this, child);
		// Checks whether the <code>HomeZoneImpl</code> <code>child</code> is already
		// added to children
		int index = children.indexOf(child);
		if (index == -1) {
			children.add(child);
			if (hasToCreateEvent) {
				Event event = HomeZoneEvent.addChildEvent(this, child, zoneManager.apiManager.getHomeZoneEventCreator());
				listEvents.add(event);
			}
			child.parents.add(this.uid);
			// increase the number of parent zones
			++child.parentsCount;
			if (toStore) {
				zoneManager.storage.homeZoneParentsUpdated(child);
			}
			return true;
		}
		return false;
	}
	
	public Boolean removeChildZone0(HomeZoneImpl child, boolean throwSystemEvent, boolean toStore, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		// A zone is never treated as its own child. Passing itself gives FALSE without touching
		// any list.
		if (child != this) {
			// Try to remove the <code>HomeZoneImpl</code> <code>child</code> from the
			// children list
			return removeChildZone1(child, throwSystemEvent, toStore, hasToCreateEvent, listEvents);
		}
		return Boolean.FALSE;
	}
	
	public Boolean removeChildZone1(HomeZoneImpl child, boolean throwSystemEvent, boolean toStore, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		Boolean isRemoved = Boolean.FALSE;
		// if the <code>HomeZoneImpl</code> <code>child</code> is successfully removed
		if (children.remove(child)) {
			if (hasToCreateEvent) {
				Event event = HomeZoneEvent.removeChildEvent(this, child, zoneManager.apiManager.getHomeZoneEventCreator());
				listEvents.add(event);
			}
			isRemoved = Boolean.TRUE;
			child.parents.remove(uid);
			// decrease the count of the child's parents
			--child.parentsCount;
			// A child left with no parents becomes a root zone again, so an add-child event from
			// the system zone follows its removal.
			if (child.parentsCount == 0 && throwSystemEvent && hasToCreateEvent) {
				listEvents.add(HomeZoneEvent.addChildEvent(zoneManager.system, child, zoneManager.apiManager.getHomeZoneEventCreator()));
			}
			if (toStore) {
				zoneManager.storage.homeZoneParentsUpdated(child);
			}
		}
		return isRemoved;
	}

	/**
	 * Removes all home zones from the child list of this zone.
	 * 
	 * @param listEvents the list to fill with events.
	 * @param hasToCreateEvent indicates whether events has to be created. 
	 */
	public void removeChildZones(ArrayList<Event> listEvents, boolean hasToCreateEvent) {
		// save the number of the children zones
		int size = children.size();
		// loop through all children zones
		for (; size > 0; size--) {
			// get the currently processed child
			HomeZoneImpl child = children.remove(0);
			if (hasToCreateEvent) {
				Event event = HomeZoneEvent.removeChildEvent(this, child, zoneManager.apiManager.getHomeZoneEventCreator());
				listEvents.add(event);
			}
			// remove this object from the parents list of the current child
			child.parents.remove(uid);
			// decrease the count of the parents of the child zone
			--child.parentsCount;
			// Storage is always updated here, unlike the toStore flag in the single-child methods.
			zoneManager.storage.homeZoneParentsUpdated(child);
			// As in removeChildZone1, a child left with no parents is reported as added back under
			// the system zone.
			if (child.parentsCount == 0 && hasToCreateEvent) {
				Event event = HomeZoneEvent.addChildEvent(zoneManager.system, child, zoneManager.apiManager.getHomeZoneEventCreator());
				listEvents.add(event);
			}
		}
	}

	/**
	 * Adds a home device to this zone.
	 * 
	 * @param device the home device to add.
	 */
	public void addDevice(HomeDevice device) {
		if (BaseSecurity.hasSecurity()) {
			ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
			secImpl.checkHomeZonePermissionAll(this);
			secImpl.privileged(ZoneSecurityImpl.HZ_ADD_DEVICE, this, device);
		} else {
			addDeviceSecure(device);
		}
	}

	/**
	 * Internally adds a home device to this zone.
	 * 
	 * @param device the home device to add.
	 */
	public void addDeviceSecure(HomeDevice device) {
		if (device == null) {
			Utility.throwIllegalArgumentException("The home device is null", HDMApiLog.ZONES);
		} else {
			synchronized (zoneManager.lock) {
				if (zoneManager.da.isClosed()) {
					Utility.throwRuntimeException("The Device Access is stopped", HDMApiLog.ZONES);
				}
				synchronized (zoneManager.mapZones) {
					// isHomeZoneRemoved check has to be executed again here just in case.
					if (isHomeZoneRemoved()) {
						return;
					}
					String deviceUID = device.getUID();
					HomeDeviceImpl dd = getDeviceSecure(deviceUID);
					// The UID must map to this exact visible instance. A stale or foreign
					// HomeDevice object with the same UID is rejected.
					if (dd != device) {
						Utility.throwIllegalArgumentException("Invalid device to add", HDMApiLog.ZONES);
					}
					boolean hasToCreateEvent = (zoneManager.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !zoneManager.da.isPlatformStopping();
					ArrayList<Event> listEvents = hasToCreateEvent ? zoneManager.listPool.getList(4, false) : null;
					try {
						addDevice0(deviceUID, true, true, true, hasToCreateEvent, listEvents);
						zoneManager.sendZoneEvents(listEvents);
					} finally {
						zoneManager.releaseArrayList(listEvents);
					}
				}// synchronized (zones)
			}// synchronized (lock)
		}
	}
	
	public boolean addDevice0(String deviceUID, boolean toStore, boolean toSendEvent, boolean addMulticastDevice, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		// Adding a device that is already present does nothing: no storage update, no events and
		// no counter change.
		if (devices.indexOf(deviceUID) > -1) {
			return false;
		}
		devices.add(deviceUID);
		if (toStore) {
			zoneManager.storage.homeZoneDevicesUpdated(this);
		}
		if (hasToCreateEvent) {
			Event event = HomeZoneEvent.addDeviceEvent(this, deviceUID, zoneManager.apiManager.getHomeZoneEventCreator());
			listEvents.add(event);
		}
		// devicesToZones counts how many zones hold each device. On the first zone, the device
		// leaves the system zone, hence the remove-device event from it. For example, a count of 2
		// becomes 3 with no system event.
		Integer counter = zoneManager.devicesToZones.get(deviceUID);
		if (counter == null) {
			zoneManager.devicesToZones.put(deviceUID, 1);
			if (toSendEvent && hasToCreateEvent) {
				Event removeDeviceEvent = HomeZoneEvent.removeDeviceEvent(zoneManager.system, deviceUID, zoneManager.apiManager.getHomeZoneEventCreator());
				listEvents.add(removeDeviceEvent);
			}
		} else {
			zoneManager.devicesToZones.put(deviceUID, counter.intValue() + 1);
		}
		HomeDeviceImpl device = zoneManager.apiDeviceManager.getVisibleHomeDevice(deviceUID);
		if (addMulticastDevice) {
			HomeDeviceInternal deviceInternal = device.getDeviceInternal();
			// An invalidated device is still recorded in the zone, but it is kept out of the
			// multicast groups; true is still returned because the UID was added.
			if (deviceInternal.getDeviceSpiInternal().isInvalidated()) {
				return true;
			}
			String adapterName = deviceInternal.getAdapterName();
			int size = devices.size();
			ArrayList<HomeDeviceInternal> adapterDeviceInternals = new ArrayList<>(size);
			getDevicesByAdapter(adapterName, adapterDeviceInternals);
			zoneManager.multicastManager.getSpiMulticastManager().addDevice(uid, adapterDeviceInternals, deviceInternal, adapterName);
		}
		return true;
	}

	/**
	 * Removes a home device from this zone.
	 * 
	 * @param device the home device to remove.
	 */
	public boolean removeDevice(HomeDevice device) {
		if (BaseSecurity.hasSecurity()) {
			ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
			secImpl.checkHomeZonePermissionAll(this);
			Boolean isRemoved = (Boolean) secImpl.privileged(ZoneSecurityImpl.HZ_REMOVE_DEVICE, this, device);
			return isRemoved;
		} else {
			return removeDeviceSecure(device);
		}
	}
	
	/**
	 * Internally removes a home device from this zone.
	 * 
	 * @param device the home device to remove.
	 */
	public Boolean removeDeviceSecure(HomeDevice device) {
		if (device == null) {
			Utility.throwIllegalArgumentException("The home device is null", HDMApiLog.ZONES);
		}
		// removeDeviceSecure returns FALSE instead of throwing when DA is closed, while
		// addDeviceSecure throws.
		synchronized (zoneManager.lock) {
			if (zoneManager.da.isClosed()) {
				return Boolean.FALSE;
			}

			boolean hasToCreateEvent = (zoneManager.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !zoneManager.da.isPlatformStopping();
			ArrayList<Event> listEvents = hasToCreateEvent ? zoneManager.listPool.getList(4, false) : null;
			try {
				Boolean isRemoved = removeDevice(device, true, true, hasToCreateEvent, listEvents);
				// removeDevice only returns Boolean.TRUE or Boolean.FALSE, so comparing by
				// reference works.
				if (isRemoved == Boolean.TRUE) {
					zoneManager.sendZoneEvents(listEvents);
					return Boolean.TRUE;
				}
			} finally {
				zoneManager.releaseArrayList(listEvents);
			}
			return Boolean.FALSE;
		}// synchronized (lock)
	}

	/**
	 * Removes the UID of a removed device from this zone.
	 * 
	 * @param device the home device to remove.
	 * @param listEvents the list with events.
	 * @param hasToCreateEvent indicates whether events has to be created. 
	 */
	public Boolean removeDevice(HomeDevice device, boolean toThrowException, boolean toSendEvent, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		synchronized (zoneManager.mapZones) {
			// isHomeZoneRemoved check has to be executed again here just in case.
			if (isHomeZoneRemoved()) {
				return Boolean.FALSE;
			}
			// get the device uid.
			String deviceUID = device.getUID();
			// returns the index of device in the array of processed devices.
			int index = devices.indexOf(deviceUID);
			if (index == -1) {
				// the device is not added to this zone
				return Boolean.FALSE;
			}
			// The instance check runs only when toThrowException is set. Internal callers that
			// pass false remove by UID alone.
			if (toThrowException && getDeviceSecure(deviceUID) != device) {
				// otherwise, ignore the change
				return Boolean.FALSE;
			}
			// remove the device from this zone.
			removeDevice0((HomeDeviceImpl) device, deviceUID, true, true, toSendEvent, true, hasToCreateEvent, listEvents);
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Removes a list of UIDs of devices from this zone.
	 * 
	 * @param uids the list of UIDs of devices to remove.
	 * @param toClear indicates whether each UID is removed from the devices
	 * list one by one. If false, the whole devices list is cleared afterwards.
	 * @param hasToCreateEvent indicates whether events has to be created.
	 * @param listEvents the list with events.
	 * 
	 * @return false if the list of UIDs is empty, true otherwise.
	 */
	public boolean removeDevices(List<String> uids, boolean toClear, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		int size = uids.size();
		if (size == 0) {
			return false;
		}
		for (int i = 0; i < size; i++) {
			String deviceUID = uids.get(i);
			// toStore and removeMulticastDevice are off, so a null device is allowed. Storing and
			// the multicast group are left to the caller.
			removeDevice0(null, deviceUID, toClear, false, true, false, hasToCreateEvent, listEvents);
		}
		if (!toClear) {
			devices.clear();
		}
		return true;
	}
	
	private HomeDeviceImpl getDeviceSecure(String uid) {
		return zoneManager.apiDeviceManager.getVisibleHomeDevice(uid);
	}

	/*
     * Returns an array of child zones that applies to a specified filter.
     */
	public HomeZone[] getChildZones(String childFilter) throws InvalidSyntaxException {
		ArrayList<HomeZoneImpl> zones;
		if (BaseSecurity.hasSecurity()) {
			ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
			zones = (ArrayList<HomeZoneImpl>) secImpl.privilegedSyntax(ZoneSecurityImpl.HZ_GET_CHILD_ZONES, this, childFilter);
			// keep only the accessible home zones
			zones = zones != null ? secImpl.getAccessibleHomeZones(zones) : null;
		} else {
			zones = getChildZonesSecure(childFilter);
		}
		return HDMApiUtility.getHomeZones(zones);
	}

	public ArrayList<HomeZoneImpl> getChildZonesSecure(String childFilter) throws InvalidSyntaxException {
		synchronized (zoneManager.mapZones) {
			if (isHomeZoneRemoved()) {
				return null;
			}
			ArrayList<HomeZoneImpl> zones = zoneManager.getHomeZonesSecure(children, childFilter, false, false);
			return zones;
		}// synchronized (zones)
	}

	/*
     * Returns an array of devices added to this zone.
     */
	public HomeDevice[] getDevices(String deviceFilter, boolean includeChildZones) throws InvalidSyntaxException {
		ArrayList<HomeDeviceImpl> devices = getDevicesUnsecure(deviceFilter, includeChildZones);
		return HDMApiUtility.getHomeDevices(devices);
	}

	/**
	 * Internally returns an array of devices added to this zone.
	 * 
	 * @param deviceFilter the filter for retrieved devices.
	 * @return the array of retrieved devices.
	 */
	protected ArrayList<HomeDeviceImpl> getDevicesUnsecure(String deviceFilter, boolean includeChildZones) throws InvalidSyntaxException {
		return zoneManager.getDevicesUnsecure(getHomeZones(includeChildZones), deviceFilter);
	}

    public ArrayList<HomeZoneImpl> getHomeZones(boolean includeChildZones) {
        ArrayList<HomeZoneImpl> zones;
        if (BaseSecurity.hasSecurity()) {
            ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
            zones = (ArrayList<HomeZoneImpl>) secImpl.privileged(ZoneSecurityImpl.HZ_GET_ZONES, this, includeChildZones ? Boolean.TRUE : Boolean.FALSE);
            // keep only the accessible home zones
            zones = zones != null ? secImpl.getAccessibleHomeZones(zones) : null;
        } else {
            zones = getZonesSecure(includeChildZones);
        }
		return zones;
	}

    public ArrayList<HomeZoneImpl> getZonesSecure(boolean includeChildZones) {
        synchronized (zoneManager.mapZones) {
            ArrayList<HomeZoneImpl> zones;
            // Breadth first over direct children, then the recursion. The indexOf check stops
            // duplicates and cycles, but makes the walk O(n^2) in zones. Index 0 is always this
            // zone.
            if (includeChildZones && children.size() != 0) {
                zones = new ArrayList<>(16);
                zones.add(this);
                zones.addAll(children);
                // n is read only once, so zones added by recursion are not walked again by this
                // loop. They were already expanded inside getAllChildZonesSecure.
                int n = zones.size();
                for (int i = 1; i < n; i++) {
                    HomeZoneImpl child =  zones.get(i);
                    child.getAllChildZonesSecure(zones);
                }
            } else {
                zones = new ArrayList<>(1);
                zones.add(this);
            }
            return zones;
        }// synchronized (zones)
    }

	protected void getAllChildZonesSecure(ArrayList<HomeZoneImpl> result) {
		int n = children.size();
		for (int i = 0; i < n; i++) {
			HomeZoneImpl child = children.get(i);
			if (result.indexOf(child) == -1) {
				result.add(child);
				child.getAllChildZonesSecure(result);
			}
		}
	}

	@Override
	public String getUID() {
		return uid;
	}

	public String getName() {
		synchronized (zoneManager.mapZones) {
			// get the name of this zone
			return name == null ? "" : name;
		}// synchronized (zones)
	}

    public void setName(String newName) {
        if (BaseSecurity.hasSecurity()) {
            ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
            secImpl.checkHomeZonePermissionAll(this);
            secImpl.privileged(ZoneSecurityImpl.HZ_SET_NAME, this, newName);
        } else {
            setNameSecure(newName);
        }
    }

	/**
	 * Internally sets a name for this zone.
	 * 
	 * @param newName the new name for this zone.
	 */
	public void setNameSecure(String newName) {
		zoneManager.zoneValidateHookTracker.validateProperty(this, "name", newName, zoneManager.poolManager);
		synchronized (zoneManager.lock) {
			if (zoneManager.da.isClosed()) {
				return;
			}
			synchronized (zoneManager.mapZones) {
				// isHomeZoneRemoved check has to be executed again here just in case.
				if (isHomeZoneRemoved()) {
					return;
				}
				boolean hasToCreateEvent = (zoneManager.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !zoneManager.da.isPlatformStopping();
				ArrayList<Event> listEvents = hasToCreateEvent ? zoneManager.listPool.getList(1, false) : null;
				try {
					setName1(newName, true, hasToCreateEvent, listEvents);
					zoneManager.sendZoneEvents(listEvents);
				} finally {
					zoneManager.releaseArrayList(listEvents);
				}
			}// synchronized (zones)
		}// synchronized (lock)
	}

	private void setName0(String newName, boolean toStore) {
		name = newName;
		if (toStore) {
			zoneManager.storage.homeZonePropertiesUpdated(this);
		}
	}

	private boolean setName1(String newName, boolean toStore, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		// An empty name is stored as null. The event carries "" so listeners see the same value
		// that getName returns.
		if (newName == null || newName.length() == 0) {
			if (name != null) {
				setName0(null, toStore);
				if (hasToCreateEvent) {
					Event event = HomeZoneEvent.nameChangedEvent(this, "", zoneManager.apiManager.getHomeZoneEventCreator());
					listEvents.add(event);
				}
				return true;
			}
		} else if (!newName.equals(getName())) {
			setName0(newName, toStore);
			if (hasToCreateEvent) {
				Event event = HomeZoneEvent.nameChangedEvent(this, newName, zoneManager.apiManager.getHomeZoneEventCreator());
				listEvents.add(event);
			}
			return true;
		}
		return false;
	}

	public boolean hasType(String type) {
		// A null or empty type matches every zone, while a zone with no types matches no concrete
		// type.
		if (type == null || type.length() == 0) {
			return true;
		}
		if (this.type == null) {
			return false;
		}
		for (int i = 0; i < this.type.length; i++) {
			if (this.type[i].equals(type)) {
				return true;
			}
		}
		return false;
	}

	public String[] getTypes() {
		return getTypes(true);
	}

	public String[] getTypes(boolean toClone) {
		String[] type = this.type;
		if (type == null) {
			return null;
		}
		// Public callers get a clone, so changing the returned array cannot alter the zone's
		// types. toClone false gives back the internal array itself.
		if (toClone) {
			return type.clone();
		}
		return type;
	}

    public void setTypes(String[] type) {
        if (BaseSecurity.hasSecurity()) {
            ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
            secImpl.checkHomeZonePermissionAll(this);
            secImpl.privileged(ZoneSecurityImpl.HZ_SET_TYPES, this, type);
        } else {
            setTypesSecure(type);
        }
    }

    public void setTypesSecure(String[] newType) {
        // Null or empty types skip validation and clear the types in setTypes1. Only a non-empty
        // array must have no null or empty elements.
        if (newType != null && newType.length > 0) {
            checkNewType(newType);
            // The hook gets a clone so it cannot change the array that is later stored.
            zoneManager.zoneValidateHookTracker.validateProperty(this, "type", newType.clone(), zoneManager.poolManager);
        }
        synchronized (zoneManager.lock) {
            if (zoneManager.da.isClosed()) {
                return;
            }
            synchronized (zoneManager.mapZones) {
                // isHomeZoneRemoved check has to be executed again here just in case.
                if (isHomeZoneRemoved()) {
                    return;
                }
                boolean hasToCreateEvent = (zoneManager.da.isInitialized() || DACore.hasToCreateAllEventsInitially)
                    && !zoneManager.da.isPlatformStopping();
                ArrayList<Event> listEvents = hasToCreateEvent ? zoneManager.listPool.getList(1, false) : null;
                try {
                    setTypes1(newType, true, hasToCreateEvent, listEvents);
                    zoneManager.sendZoneEvents(listEvents);
                } finally {
                    zoneManager.releaseArrayList(listEvents);
                }
            }// synchronized (zones)
        }// synchronized (lock)
    }

	private boolean setTypes1(String[] newType, boolean toStore, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		if (newType == null || newType.length == 0) {
			if (type != null) {
				setTypes0(null, toStore);
				if (hasToCreateEvent) {
					// The event for cleared types carries newType as given, which is null or an
					// empty array.
					Event event = HomeZoneEvent.typeChangedEvent(this, newType, zoneManager.apiManager.getHomeZoneEventCreator());
					listEvents.add(event);
				}
				return true;
			}
		} else if (!Arrays.equals(newType, getTypes())) {
			setTypes0(newType, toStore);
			if (hasToCreateEvent) {
				Event event = HomeZoneEvent.typeChangedEvent(this, newType, zoneManager.apiManager.getHomeZoneEventCreator());
				listEvents.add(event);
			}
			return true;
		}
		return false;
	}

    private void setTypes0(String[] newType, boolean toStore) {
        // Cloned on store so that later changes to the caller's array do not leak into the zone.
        type = newType != null ? newType.clone() : null;
        if (toStore) {
            zoneManager.storage.homeZonePropertiesUpdated(this);
        }
    }

	public boolean isInternal() {
		return isInternal;
	}

    public void setInternal(boolean isInternal) {
        if (BaseSecurity.hasSecurity()) {
            ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
            secImpl.checkHomeZonePermissionAll(this);
            secImpl.privileged(ZoneSecurityImpl.HZ_SET_INTERNAL, this, isInternal ? Boolean.TRUE : Boolean.FALSE);
        } else {
            setInternalSecure(isInternal);
        }
    }

	/**
	 * Internally sets whether this zone is internal.
	 * 
	 * @param internal a <code>boolean</code> flagging whether this home zone
	 * is internal or not.
	 */
	public void setInternalSecure(boolean internal) {
		synchronized (zoneManager.lock) {
			if (zoneManager.da.isClosed()) {
				return;
			}
			synchronized (zoneManager.mapZones) {
				// isHomeZoneRemoved check has to be executed again here just in case.
				if (isHomeZoneRemoved()) {
					return;
				}
				boolean hasToCreateEvent = (zoneManager.da.isInitialized() || DACore.hasToCreateAllEventsInitially) && !zoneManager.da.isPlatformStopping();
				ArrayList<Event> listEvents = hasToCreateEvent ? zoneManager.listPool.getList(4, false) : null;
				try {
					setInternal0(internal, true, hasToCreateEvent, listEvents);
					zoneManager.sendZoneEvents(listEvents);
				} finally {
					zoneManager.releaseArrayList(listEvents);
				}
			}// synchronized (zones)
		}// synchronized (lock)
	}

	private boolean setInternal0(boolean internal, boolean toStore, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		if (isInternal != internal) {
			isInternal = internal;
			if (toStore) {
				zoneManager.storage.homeZonePropertiesUpdated(this);
			}
			if (hasToCreateEvent) {
				listEvents.add(HomeZoneEvent.internalFlagChangedEvent(this, internal, zoneManager.apiManager.getHomeZoneEventCreator()));
			}
			return true;
		}
		return false;
	}

	public Map getProperties() {
		if (BaseSecurity.hasSecurity()) {
			return (Map) zoneManager.getSecurityImpl().privileged(ZoneSecurityImpl.HZ_GET_PROPERTIES, this);
		}
		
		return getPropertiesSecure();
	}

	/**
	 * Internally gets the properties of this zone.
	 * 
	 * @return <code>Map</code> containing the properties of this zone
	 * (a copy), <code>null</code> if there are no additional properties.
	 */
	public Map getPropertiesSecure() {
		synchronized (zoneManager.mapZones) {
			// clone the hashmap with the zone properties
			Map cloned = null;
			// Returns null rather than an empty map when there are no custom properties. The clone
			// is shallow, but keys and values are immutable Strings.
			if (properties != null && properties.size() > 0) {
				cloned = (Map) properties.clone();
			}
			return cloned;
		}
	}

	/*
	 * Sets the properties of this zone
	 */
	public void setProperties(Map newProperties) {
		if (BaseSecurity.hasSecurity()) {
			ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
			secImpl.checkHomeZonePermissionAll(this);
			secImpl.privileged(ZoneSecurityImpl.HZ_SET_PROPERTIES, this, newProperties);
		} else {
			setPropertiesSecure(newProperties);
		}
	}

	/**
	 * Internally sets the properties of this zone.
	 * 
	 * @param newProperties the new properties to be set (if any).
	 */
	public void setPropertiesSecure(Map newProperties) {
		// check new properties
		checkNewProperties(newProperties, true);				
		zoneManager.zoneValidateHookTracker.validateAdditionalProperties(this, newProperties, zoneManager.poolManager);
		// lock the main da lock
		synchronized (zoneManager.lock) {
			if (zoneManager.da.isClosed()) {
				return;
			}

			synchronized (zoneManager.mapZones) {
				// isHomeZoneRemoved check has to be executed again here just in case.
				if (isHomeZoneRemoved()) {
					return;
				}
				// if there are registered additional zone properties
				boolean hasProps = properties.size() > 0;
				// clear the current holder of the additional properties
				properties.clear();
				// useExisting is false, so reserved keys in the map are skipped here and name,
				// type and internal stay unchanged.
				boolean toUpdate = updateProperties(newProperties, false, false, null);

				if (toUpdate || hasProps) {
					zoneManager.storage.homeZonePropertiesUpdated(this);
				}
			}// synchronized (zones)
		}// synchronized (lock)
	}

    /**
     * Keys are matched after trim and lowercasing, so " Name" counts as reserved. With isReserved
     * true, any reserved key is rejected. Otherwise each may appear once with its required type.
     * Returns the original spelling of the parents and devices keys, or null entries when absent.
     * A null map gives null.
     */
    public static Object[] checkNewProperties(Map newProperties, boolean isReserved) {
        if (newProperties == null) {
            return null;
        }
        boolean hasName = false, hasType = false, hasInternal = false, hasDevices = false, hasParents = false;
        String propertyParents = null, propertyDevices = null;
        Iterator iterator = newProperties.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object key = entry.getKey();
            if (!(key instanceof String)) {
                Utility.throwIllegalArgumentException("New properties contain non-string property key '" + key + '\'', HDMApiLog.ZONES);
            }
            String lowercaseKey = ((String) key).trim().toLowerCase();
            Object value = entry.getValue();

            if ("uid".equals(lowercaseKey)) { // reserved property name "uid"
                Utility.throwIllegalArgumentException("New properties contain the reserved property 'uid'", HDMApiLog.ZONES);
            }
            if ("name".equals(lowercaseKey)) { // reserved property name "name"
                if (isReserved) {
                    Utility.throwIllegalArgumentException("New properties contain the reserved property 'name'", HDMApiLog.ZONES);
                }
                if (hasName) {
                    Utility.throwIllegalArgumentException("New properties contain the duplicated reserved property 'name'", HDMApiLog.ZONES);
                }
                if (!(value instanceof String)) {
                    Utility.throwIllegalArgumentException("New properties contain property value '" + value + "' of key '" + key + "' with invalid type. It has to be String", HDMApiLog.ZONES);
                }
                hasName = true;
                continue;
            }
            if ("type".equals(lowercaseKey)) { // reserved property name "type"
                if (isReserved) {
                    Utility.throwIllegalArgumentException("New properties contain the reserved property 'type'", HDMApiLog.ZONES);
                }
                if (hasType) {
                    Utility.throwIllegalArgumentException("New properties contain the duplicated reserved property 'type'", HDMApiLog.ZONES);
                }
                String[] value1;
                if (value instanceof String[]) {
                    value1 = (String[]) value;
                } else if (value instanceof String) {
                    value1 = new String[] {(String) value};
                } else {
                    Utility.throwIllegalArgumentException("New properties contain property value '" + value + "' of key '" + key + "' with invalid type. It has to be String or String[]", HDMApiLog.ZONES);
                    // Never reached if throwIllegalArgumentException always throws; it only
                    // satisfies definite assignment of value1.
                    return null;
                }
                checkNewType(value1);
                hasType = true;
                continue;
            }
            if ("internal".equals(lowercaseKey)) { // reserved property name internal
                if (isReserved) {
                    Utility.throwIllegalArgumentException("New properties contain the reserved property 'internal'", HDMApiLog.ZONES);
                }
                if (hasInternal) {
                    Utility.throwIllegalArgumentException("New properties contain the duplicated reserved property 'internal'", HDMApiLog.ZONES);
                }
                if (!(value instanceof Boolean)) {
                    Utility.throwIllegalArgumentException("New properties contain property value '" + value + "' of key '" + key + "' with invalid type. It has to be Boolean", HDMApiLog.ZONES);
                }
                hasInternal = true;
                continue;
            }
           if ("parents".equals(lowercaseKey)) { // reserved property name parents
                if (isReserved) {
                    Utility.throwIllegalArgumentException("New properties contain the reserved property 'parents'", HDMApiLog.ZONES);
                }
                if (hasParents) {
                    Utility.throwIllegalArgumentException("New properties contain the duplicated reserved property 'parents'", HDMApiLog.ZONES);
                }
                String[] value1;
                if (value instanceof String[]) {
                    value1 = (String[]) value;
                } else if (value instanceof String) {
                    value1 = new String[]{(String)value};
                } else {
                    Utility.throwIllegalArgumentException("New properties contain property value '" + value + "' of key '" + key + "' with invalid type. It has to be String or String[]", HDMApiLog.ZONES);
                    return null;
                }
                checkParentHomeZones(value1);
               hasParents = true;
               propertyParents = (String) key;
               continue;
            }
            if ("devices".equals(lowercaseKey)) { // reserved property name devices
                if (isReserved) {
                    Utility.throwIllegalArgumentException("New properties contain the reserved property 'devices'", HDMApiLog.ZONES);
                }
                if (hasDevices) {
                    Utility.throwIllegalArgumentException("New properties contain the duplicated reserved property 'devices'", HDMApiLog.ZONES);
                }
                String[] value1;
                if (value instanceof String[]) {
                    value1 = (String[]) value;
                } else if (value instanceof String) {
                    value1 = new String[]{(String)value};
                } else {
                    Utility.throwIllegalArgumentException("New properties contain property value '" + value + "' of key '" + key + "' with invalid type. It has to be String", HDMApiLog.ZONES);
                    return null;
                }
                checkDevicesUIDs(value1);
                hasDevices = true;
                propertyDevices = (String) key;
                continue;
            }
            if (!(value instanceof String)) {
                Utility.throwIllegalArgumentException("New properties contain property value '" + value + "' of key '" + key + "' with invalid type. It has to be String", HDMApiLog.ZONES);
            }
        }
        return new Object[] {propertyParents, propertyDevices};
    }

    private static void checkParentHomeZones(String[] parentZones) {
        for (int i = 0; i < parentZones.length; i++) {
            if (parentZones[i] == null) {
                Utility.throwIllegalArgumentException("Parent home zone's uid is null, index " + i, HDMApiLog.ZONES);
            }
            if (parentZones[i].equals("SYSTEM")) {
                Utility.throwIllegalArgumentException("Parent home zone's uid can not be SYSTEM, index " + i, HDMApiLog.ZONES);
            }
        }
    }

    /**
     * Sets the properties of this zone.
     * 
     * @param props the new properties of the zone.
     * @param useExisting indicates whether to use already existing properties.
     * @param hasToCreateEvent indicates whether events can be created. 
     * @param listEvents the list with events.
     * 
     * @return true if zone properties are changed or false if they are not.
     */
    public boolean updateProperties(Map props, boolean useExisting, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
        // isChanged starts true if any custom property already exists, since the map is cleared
        // and rebuilt whenever props is not null.
        boolean isChanged = properties.size() > 0;
        if (props != null) {
            // start the process of updating the additional properties
            properties.clear();
            boolean hasNoName = true;
            boolean hasNoInternal = true;
            boolean hasNoType = true;

            Iterator it = props.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                // The key is cast without a check; callers must have validated the map with
                // checkNewProperties first.
                String key = (String) entry.getKey();
                String lowerKey = key.trim().toLowerCase();
                if (lowerKey.equals("name")) { // reserved property name "name"
                    if (useExisting) {
                        isChanged |= setName1((String) entry.getValue(), false, hasToCreateEvent, listEvents);
                    }
                    hasNoName = false;
                } else if (lowerKey.equals("type")) { // reserved property name "type"
                    if (useExisting) {
                        Object newType = entry.getValue();
                        if (newType == null) {
                            isChanged |= setTypes1(null, false, hasToCreateEvent, listEvents);
                        } else if (newType instanceof String) {
                            isChanged |= setTypes1(new String[] { (String) newType }, false, hasToCreateEvent, listEvents);
                        } else if (newType instanceof String[]) {
                            isChanged |= setTypes1((String[]) newType, false, hasToCreateEvent, listEvents);
                        }
                    }
                    hasNoType = false;
                } else if (lowerKey.equals("internal")) { // reserved property name "internal"
                    if (useExisting) {
                        // A null internal value is treated as false.
                        Boolean newInternalFlag = (Boolean) entry.getValue();
                        isChanged |= newInternalFlag != null ? setInternal0(newInternalFlag.booleanValue(), false, hasToCreateEvent, listEvents) :
                            setInternal0(false, false, hasToCreateEvent, listEvents);
                    }
                    hasNoInternal = false;
                } else if (lowerKey.equals("devices") ||
                        lowerKey.equals("parents")) {
                    // devices and parents are not stored as custom properties
                } else {
                    // we cannot use the HashMap#putAll(Map) method, as both the
                    // keys and the values should be a instances of String.
                    // (string properties).
                    // so, we set the new properties by calling the put
                    // method directly.
                    properties.put(key,(String) entry.getValue());
                    isChanged = true;
                }
            }
            // With useExisting, missing reserved keys reset the matching field: name to null,
            // internal to false and types to null. The map is taken as the full state.
            if (useExisting) {
                if (hasNoName) {
                    isChanged |= setName1(null, false, hasToCreateEvent, listEvents);
                }
                if (hasNoInternal) {
                    isChanged |= setInternal0(false, false, hasToCreateEvent, listEvents);
                }
                if (hasNoType) {
                    isChanged |= setTypes1(null, false, hasToCreateEvent, listEvents);
                }
            }
        }
        return isChanged;
    }
	
    public boolean updateParents(String[] newParents, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
        boolean isChanged;
        if (newParents != null && newParents.length > 0) {
            isChanged = setNewParents(newParents, hasToCreateEvent, listEvents);
        } else {
            isChanged = removeAllParentZones(hasToCreateEvent, listEvents);
        }
        return isChanged;
    }

    private boolean removeAllParentZones(boolean hasToCreateEvent, ArrayList<Event> listEvents) {
        boolean hasChanged = parentsCount > 0;
        // there are registered parent zones for this zone
        while (parentsCount > 0) {
            // get the uid of the currently processed parent zone
            String parentZoneUID = parents.remove(0);
            // get the parent zone with the specified uid
            HomeZoneImpl parentZone = zoneManager.mapZones.get(parentZoneUID);
            // remove this zone from the resulted parent zone
            parentZone.removeChildZone1(this, true, false, hasToCreateEvent, listEvents);
        }
        return hasChanged;
    }

    /**
     * Sets the new devices to the home zone.
     * 
     * @param newDevices an array containing UID's of devices to add or remove.
     * @param isUpdatedByConfig indicates whether the devices are updated by
     * configurator.
     * @param hasToCreateEvent indicates whether events has to be created. 
     * @param listEvents the list with events.
     * 
     * @return true if the devices are changed and false if not.
     */
    public boolean updateDevices(String[] newDevices, boolean isUpdatedByConfig, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
        // Stays null when all devices are removed, and is then passed as-is to addGroup.
        HashMap<String, ArrayList<HomeDeviceInternal>> deviceInternalsByAdapter = null;
        boolean isChanged;
        if ((newDevices != null) && (newDevices.length > 0)) {
            // set the new devices to the home zone
            if (waitedDevices == null && isUpdatedByConfig) {
                waitedDevices = new ArrayList<>(newDevices.length);
            }
            deviceInternalsByAdapter = new HashMap<>(4, 1f);
            isChanged = setNewDevices(newDevices, isUpdatedByConfig, deviceInternalsByAdapter, hasToCreateEvent, listEvents);
        } else {
            // remove all devices from the zone
            waitedDevices = null;
            // With no new devices, every UID is dropped with toClear false: removeDevice0 leaves
            // the list alone, and removeDevices clears it in one step afterwards. Passing devices
            // itself is safe because it is not changed while the loop runs.
            isChanged = removeDevices(devices, false, hasToCreateEvent, listEvents);
        }
        // After any change the zone's multicast group is rebuilt from scratch.
        // deviceInternalsByAdapter is null when all devices were removed.
        if (isChanged) {
            zoneManager.multicastManager.getSpiMulticastManager().removeGroup(uid);
            zoneManager.multicastManager.getSpiMulticastManager().addGroup(uid, deviceInternalsByAdapter);
        }
        return isChanged;
    }

	/**
	 * Sets the new parents to the home zone.
	 * 
	 * @param newParents an array containing UID's of parent zones to add or remove.
	 */
	private boolean setNewParents(String[] newParents, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		boolean noParents = parentsCount == 0;
		boolean hasChanged = false;
		ArrayList<String> removedParents = null;
		if (parentsCount > 0) {
			// Parents in the current list but absent from newParents are detached first, then the
			// passed list lets addParentsInternal tell them apart from the ones still to add.
			removedParents = getRemoved(newParents, parents);
			if (removedParents.size() > 0) {
				hasChanged = true;
			}
			removeParents0(removedParents, hasToCreateEvent, listEvents);
		}
		hasChanged |= zoneManager.addParentsInternal(this, newParents, removedParents, hasToCreateEvent, listEvents);
		// A zone that had no parents counted as a child of the system zone; once real parents are
		// set, a remove-child event from the system zone is queued.
		if (noParents && hasToCreateEvent) {
			Event event = HomeZoneEvent.removeChildEvent(zoneManager.system, this, zoneManager.apiManager.getHomeZoneEventCreator());
			listEvents.add(event);
		}
		return hasChanged;
	}
	
	private void removeParents0(ArrayList<String> uids, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		int parentsCount = uids.size();
		for (int i = 0; i < parentsCount; i++) {
			String parentUID = uids.get(i);
			HomeZoneImpl zone = zoneManager.mapZones.get(parentUID);
			// throwSystemEvent is false because new parents are about to be added, so no temporary
			// return to the system zone is announced.
			zone.removeChildZone1(this, false, false, hasToCreateEvent, listEvents);
		}
	}
	
	/**
	 * Returns the entries of old that are not in uids, keeping their order. Costs O(n*m). Every
	 * entry of uids must be non-null or equals throws.
	 */
	private static ArrayList<String> getRemoved(String[] uids, List<String> old) {
		int size = old.size();
		ArrayList<String> removed = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			String uid = old.get(i);
			boolean add = true;
			for (int j = 0; j < uids.length; j++) {
				if (uids[j].equals(uid)) {
					add = false;
					break;
				}
			}
			if (add) {
				removed.add(uid);
			}
		}
		return removed;
	}
	
	/*
	 * Gets the value of a property assigned to this zone.
	 */
	public String getProperty(String property) {
		if (BaseSecurity.hasSecurity()) {
			return (String) zoneManager.getSecurityImpl().privileged(ZoneSecurityImpl.HZ_GET_PROPERTY, this, property);
		}
		
		return getPropertySecure(property);
	}

	/**
	 * Internally gets the value of a property assigned to this zone.
	 * 
	 * @param property the property to retrieve.
	 * @return the property string, null if there is no such additional
	 * property.
	 */
	public String getPropertySecure(String property) {
		if (property == null) {
			Utility.throwIllegalArgumentException("The method getProperty is invoked with null property for home zone '" + uid + '\'', HDMApiLog.ZONES);
		}
		synchronized (zoneManager.mapZones) {
			return properties.get(property);
		}
	}

	/**
	 * Sets a new property value to a property and assigns this property to the
	 * zone. The properties that are already assigned to the zone can also be
	 * modified.
	 * 
	 * @param propertyName the name of the property to be set.
	 * @param propertyValue the value of the property to be set. If null, the property is removed.
	 */
	public void setProperty(String propertyName, String propertyValue) {
		if (BaseSecurity.hasSecurity()) {
			ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
			secImpl.checkHomeZonePermissionAll(this);
			secImpl.privileged(ZoneSecurityImpl.HZ_SET_PROPERTY, this, propertyName, propertyValue);
		} else {
			setPropertySecure(propertyName, propertyValue);
		}
	}

	/**
	 * Internally sets a new property value to a property and assigns this
	 * property to the zone.
	 * 
	 * @param propertyName the name of the property to be set.
	 * @param propertyValue the value of the property to be set. If null, the property is removed.
	 */
	public void setPropertySecure(String propertyName, String propertyValue) {
		if (propertyName == null) {
			Utility.throwIllegalArgumentException("The method setProperty is invoked with null property for home zone '" + uid + '\'', HDMApiLog.ZONES);
		}
		// Reserved names are refused here in any case or with surrounding spaces, so they cannot
		// be set as custom properties.
		checkNewProperty(propertyName);
		zoneManager.zoneValidateHookTracker.validateProperty(this, propertyName, propertyValue, zoneManager.poolManager);
		// lock the main da lock
		synchronized (zoneManager.lock) {
			if (zoneManager.da.isClosed()) {
				Utility.throwRuntimeException("The Device Access is stopped", HDMApiLog.ZONES);
			}

			synchronized (zoneManager.mapZones) {
				// isHomeZoneRemoved check has to be executed again here just in case.
				if (isHomeZoneRemoved()) {
					return;
				}

				boolean toUpdateStorage;
				if (propertyValue == null) {
					// A null value removes the key. Storage is written only if something was
					// actually removed or changed.
					toUpdateStorage = properties.remove(propertyName) != null;
				} else {
					Object oldValue = properties.put(propertyName, propertyValue);
					toUpdateStorage = !propertyValue.equals(oldValue);
				}
				if (toUpdateStorage) {
					zoneManager.storage.homeZonePropertiesUpdated(this);
				}
			}// synchronized (zones)
		}// synchronized (lock)
	}

	private static void checkNewProperty(String propertyName) {
		String lowercaseProperty = propertyName.trim().toLowerCase();
		if (lowercaseProperty.equals("uid")) {
			Utility.throwIllegalArgumentException("New property is the reserved property 'uid'", HDMApiLog.ZONES);
		}
		if (lowercaseProperty.equals("name")) {
			Utility.throwIllegalArgumentException("New property is the reserved property 'name'", HDMApiLog.ZONES);
		}
		if (lowercaseProperty.equals("type")) {
			Utility.throwIllegalArgumentException("New property is the reserved property 'type'", HDMApiLog.ZONES);
		}
		if (lowercaseProperty.equals("internal")) {
			Utility.throwIllegalArgumentException("New property is the reserved property 'internal'", HDMApiLog.ZONES);
		}
		if (lowercaseProperty.equals("devices")) {
			Utility.throwIllegalArgumentException("New property is the reserved property 'devices'", HDMApiLog.ZONES);
		}
		if (lowercaseProperty.equals("parents")) {
			Utility.throwIllegalArgumentException("New property is the reserved property 'parents'", HDMApiLog.ZONES);
		}
	}

	/**
	 * Updates the UID of a device in the appropriate zones when its UID is changed.
	 * 
	 * @param oldUID the old UID of the device.
	 * @param uid the new UID of the device.
	 */
	public void updateDeviceUID(String oldUID, String uid) {
		// Only the first match is replaced; devices never holds duplicates because addDevice0
		// checks for them.
		int index = devices.indexOf(oldUID);
		if (index != -1) {
			devices.set(index, uid);
			zoneManager.storage.homeZoneDevicesUpdated(this);
		}
	}

    /**
     * Sets the specified DCO property in all devices within this zone and, optionally, its child zones.
     *
     * @param deviceClass the Device Class where the property is found.
     * @param propertyName the name of the property.
     * @param propertyValue the value of the property.
     * @param includeChildZones whether to include child zones as well.
     */
    public void setDCOProperty(String deviceClass, String propertyName, Object propertyValue, boolean includeChildZones) {
        if (deviceClass == null) {
            Utility.throwIllegalArgumentException("The device class is null", HDMApiLog.ZONES);
        }
        if (propertyName == null) {
            Utility.throwIllegalArgumentException("The dco property name is null", HDMApiLog.ZONES);
        }
        if (propertyValue == null) {
            Utility.throwIllegalArgumentException("The dco property value is null", HDMApiLog.ZONES);
        }
        if (BaseSecurity.hasSecurity()) {
            ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
            secImpl.checkHomeZonePermissionAll(this);
        }
        validateDCOProperty(deviceClass, propertyName, propertyValue, includeChildZones);
        Object request;
        ArrayList<HomeZoneImpl> zones = getHomeZones(includeChildZones);
        int size = zones.size();
        boolean isMulticastSupported = zoneManager.multicastManager.getSpiMulticastManager().isTrackerOpened();
        ArrayList<HashMap<String, ArrayList<HomeDeviceImpl>>> zoneDevicesByAdapter = new ArrayList<>(size);
        ArrayList<ArrayList<HomeDeviceImpl>> zoneCommonDevices = isMulticastSupported ? new ArrayList<ArrayList<HomeDeviceImpl>>(size) : null;
        // Devices are grouped while holding the DA lock, so the zone contents stay fixed. Waiting
        // for the request happens after the lock is released, so group operations can finish
        // without holding it.
        synchronized (zoneManager.lock) {
            ArrayList<HashMap<String, ArrayList<HomeDeviceImpl>>> zoneDevicesByAdapterNoAccess = zoneManager.getZoneDevicesByAdapter(zones, zoneDevicesByAdapter,
                zoneCommonDevices, false, isMulticastSupported);
            ArrayList<String> groups = getUIDs(zones);
            ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> zoneDeviceInternalsByAdapter = getDeviceInternalsComplex(zoneDevicesByAdapter);
            ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> zoneDeviceInternalsByAdapterNoAccess = getDeviceInternalsComplex(zoneDevicesByAdapterNoAccess);
            ArrayList<ArrayList<HomeDeviceInternal>> zoneCommonDeviceInternals = getDeviceInternalsList(zoneCommonDevices);
            request = zoneManager.multicastManager.getSpiMulticastManager().setDCOProperty(uid, deviceClass, propertyName, propertyValue, includeChildZones, groups,
                zoneDeviceInternalsByAdapter, zoneDeviceInternalsByAdapterNoAccess, zoneCommonDeviceInternals);
        }
        zoneManager.multicastManager.getSpiMulticastManager().waitGroupOperations(request);
	}

    private void validateDCOProperty(String deviceClass, String propertyName, Object value, boolean includeChildZones) {
        // The order must match the INDEX_ constants read in validateDCOPropertySecure.
        Object[] params = {
            deviceClass, propertyName, value, includeChildZones ? Boolean.TRUE : Boolean.FALSE
        };
        if (BaseSecurity.hasSecurity()) {
            ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
            secImpl.privileged(ZoneSecurityImpl.HZ_VALIDATE_DCO_PROPERTY, this, params);
        } else {
            validateDCOPropertySecure(params);
        }
    }

    public void validateDCOPropertySecure(Object[] params) {
        zoneManager.zoneValidateHookTracker.validateDCOProperty(this, (String) params[INDEX_DEVICE_CLASS], (String) params[INDEX_NAME],
            params[INDEX_ARGUMENTS], (Boolean) params[INDEX_INCLUDE_CHILD_ZONES], zoneManager.poolManager);
    }

	/**
	 * Invokes a DCO operation on the devices within this zone and, optionally, its child zones.
	 *
	 * @param deviceClass the Device Class where the operation is found.
	 * @param operationName the name of the operation.
	 * @param operationParams the parameters of the operation.
	 * @param includeChildZones whether to include child zones as well.
	 */
	public void invokeDCOOperation(String deviceClass, String operationName,	Object[] operationParams, boolean includeChildZones) {
		if (deviceClass == null) {
			Utility.throwIllegalArgumentException("The device class is null", HDMApiLog.ZONES);
		}
		if (operationName == null) {
			Utility.throwIllegalArgumentException("The operation name is null", HDMApiLog.ZONES);
		}
        if (BaseSecurity.hasSecurity()) {
            ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
            secImpl.checkHomeZonePermissionAll(this);
        }
        validateDCOOperation(deviceClass, operationName, operationParams, includeChildZones);
        Object request;
        ArrayList<HomeZoneImpl> zones = getHomeZones(includeChildZones);
        int size = zones.size();
        boolean isMulticastSupported = zoneManager.multicastManager.getSpiMulticastManager().isTrackerOpened();
        ArrayList<HashMap<String, ArrayList<HomeDeviceImpl>>> zoneDevicesByAdapter = new ArrayList<>(size);
        ArrayList<ArrayList<HomeDeviceImpl>> zoneCommonDevices = isMulticastSupported ? new ArrayList<ArrayList<HomeDeviceImpl>>(size) : null;
        synchronized (zoneManager.lock) {
            ArrayList<HashMap<String, ArrayList<HomeDeviceImpl>>> zoneDevicesByAdapterNoAccess = zoneManager.getZoneDevicesByAdapter(zones, zoneDevicesByAdapter,
                zoneCommonDevices, true, isMulticastSupported);
            ArrayList<String> groups = getUIDs(zones);
            ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> zoneDeviceInternalsByAdapter = getDeviceInternalsComplex(zoneDevicesByAdapter);
            ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> zoneDeviceInternalsByAdapterNoAccess = getDeviceInternalsComplex(zoneDevicesByAdapterNoAccess);
            ArrayList<ArrayList<HomeDeviceInternal>> zoneCommonDeviceInternals = getDeviceInternalsList(zoneCommonDevices);
            request = zoneManager.multicastManager.getSpiMulticastManager().invokeDCOOperation(uid, deviceClass, operationName, operationParams, includeChildZones, groups,
                zoneDeviceInternalsByAdapter, zoneDeviceInternalsByAdapterNoAccess, zoneCommonDeviceInternals);
        }
        zoneManager.multicastManager.getSpiMulticastManager().waitGroupOperations(request);
	}

    /**
     * Keeps null slots and their positions, so index i in the result still matches zone i in the
     * input.
     */
    private static ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> getDeviceInternalsComplex(ArrayList<HashMap<String, ArrayList<HomeDeviceImpl>>> devices) {
        if (devices == null) {
            return null;
        }
        int size = devices.size();
        ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>> result = new ArrayList<HashMap<String, ArrayList<HomeDeviceInternal>>>(size);
        for (int i = 0; i < size; i++) {
            HashMap<String, ArrayList<HomeDeviceImpl>> mapDevices = devices.get(i);
            if (mapDevices == null) {
                result.add(null);
            } else {
                HashMap<String, ArrayList<HomeDeviceInternal>> mapDeviceInternals = new HashMap<String, ArrayList<HomeDeviceInternal>>(mapDevices.size(), 1f);
                for (Map.Entry<String, ArrayList<HomeDeviceImpl>> entry : mapDevices.entrySet()) {
                    mapDeviceInternals.put(entry.getKey(), getDeviceInternals(entry.getValue()));
                }
                result.add(mapDeviceInternals);
            }
        }
        return result;
    }

    private static ArrayList<ArrayList<HomeDeviceInternal>> getDeviceInternalsList(ArrayList<ArrayList<HomeDeviceImpl>> devices) {
        if (devices == null) {
            return null;
        }
        int size = devices.size();
        ArrayList<ArrayList<HomeDeviceInternal>> deviceInternals = new ArrayList<ArrayList<HomeDeviceInternal>>(size);
        for (int i = 0; i < size; i++) {
            deviceInternals.add(getDeviceInternals(devices.get(i)));
        }
        return deviceInternals;
    }

    private static ArrayList<HomeDeviceInternal> getDeviceInternals(ArrayList<HomeDeviceImpl> devices) {
        if (devices == null) {
            return null;
        }
        int size = devices.size();
        ArrayList<HomeDeviceInternal> deviceInternals = new ArrayList<HomeDeviceInternal>(size);
        for (int i = 0; i < size; i++) {
            deviceInternals.add(devices.get(i).getDeviceInternal());
        }
        return deviceInternals;
    }

    private static ArrayList<String> getUIDs(ArrayList<HomeZoneImpl> zones) {
        if (zones == null) {
            return null;
        }
        int size = zones.size();
        ArrayList<String> uids = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) {
            uids.add(zones.get(i).uid);
        }
        return uids;
    }

	private void validateDCOOperation(String deviceClass, String operationName, Object[] operationParams, boolean includeChildZones) {
		// Same order as INDEX_DEVICE_CLASS, INDEX_NAME, INDEX_ARGUMENTS and
		// INDEX_INCLUDE_CHILD_ZONES.
		Object[] params = {
			deviceClass, operationName, operationParams, includeChildZones ? Boolean.TRUE : Boolean.FALSE
		};
        if (BaseSecurity.hasSecurity()) {
            ZoneSecurityImpl secImpl = zoneManager.getSecurityImpl();
            secImpl.privileged(ZoneSecurityImpl.HZ_VALIDATE_DCO_OPERATION, this, params);
        } else {
            validateDCOOperationSecure(params);
        }
	}

	public void validateDCOOperationSecure(Object[] params) {
		zoneManager.zoneValidateHookTracker.validateDCOOperation(this, (String) params[INDEX_DEVICE_CLASS], (String) params[INDEX_NAME], (Object[]) params[INDEX_ARGUMENTS],
			(Boolean) params[INDEX_INCLUDE_CHILD_ZONES], zoneManager.poolManager);
	}

	/**
     * Returns a String representation of this object. Triggered whenever the java.lang.Object.toString() is
     * called on this object.
     */
    @Override
    public String toString() {
        // The UID comes first, followed by Object's class@hash, so two instances with the same UID
        // can still be told apart.
        return uid + ' ' + super.toString();
    }

    /**
     * Retrieves the UIDs of the devices of this zone.
     * 
     * @return an array with the UIDs of the devices, null when zone has no devices.
     */
    public String[] getDevices() {
        synchronized (zoneManager.mapZones) {
            int size = this.devices.size();
            // Returns null, not an empty array, when the zone has no devices.
            if (size == 0) {
                return null;
            }
            String[] devices = new String[size];
            this.devices.toArray(devices);
            return devices;
        }// synchronized (zones)
    }

    /**
     * Retrieves the UIDs of the parents of this zone.
     * 
     * @return an array with the UIDs of the parents, null when zone has no parents.
     */
    public String[] getParentsUIDs() {
        synchronized (zoneManager.mapZones) {
            // isHomeZoneRemoved check has to be executed again here just in case.
            if (isHomeZoneRemoved()) {
                return null;
            }
            if (parentsCount == 0) {
                return null;
            }
            // parentsCount must equal parents.size(). If it were larger, toArray would leave null
            // slots; if smaller, it would allocate a new array that the method ignores.
            String[] parentsUIDs = new String[parentsCount];
            parents.toArray(parentsUIDs);
            return parentsUIDs;
        }// synchronized (zones)
    }
	
	private boolean setNewDevices(String[] newDevices, boolean isUpdatedByConfig, HashMap<String, ArrayList<HomeDeviceInternal>> deviceInternalsByAdapter,
        boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		ArrayList<String> removedDevices = null;
		boolean isChanged = false;
		if (devices.size() > 0) {
			removedDevices = getRemoved(newDevices, devices);
			// Only UIDs dropped from the list are removed one by one (toClear true). The rest of
			// the existing list is kept for addDevicesInternal.
			isChanged = removeDevices(removedDevices, true, hasToCreateEvent, listEvents);
		}
		isChanged |= zoneManager.addDevicesInternal(this, newDevices, removedDevices, isUpdatedByConfig, deviceInternalsByAdapter, hasToCreateEvent, listEvents);
		return isChanged;
	}

	private static void checkDevicesUIDs(String[] devicesUids) {
		for (int i = 0; i < devicesUids.length; i++) {
			if (devicesUids[i] == null) {
				Utility.throwIllegalArgumentException("Home device uid is null, index " + i, HDMApiLog.ZONES);
			}
		}
	}

	private static void checkNewType(String[] type) {
		for (int i = 0; i < type.length; i++) {
			if (type[i] == null || type[i].length() == 0) {
				Utility.throwIllegalArgumentException("Null or empty value found in new types array, index " + i, HDMApiLog.ZONES);
			}
		}
	}

	public void removeDevice0(HomeDeviceImpl device, String deviceUID, boolean toRemove, boolean toStore, boolean toSendEvent, boolean removeMulticastDevice, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		if (toRemove) {
			// remove the UID of the device
			devices.remove(deviceUID);
		}
		if (hasToCreateEvent) {
			Event event = HomeZoneEvent.removeDeviceEvent(this, deviceUID, zoneManager.apiManager.getHomeZoneEventCreator());
			listEvents.add(event);
		}
		// Reverse of the counting in addDevice0: a count of 1, or no entry, means this was the
		// device's last zone, so the entry is dropped and the device is reported as back in the
		// system zone. A count of 3 becomes 2.
		Integer counter = zoneManager.devicesToZones.get(deviceUID);
		// A missing counter is treated like a count of 1, so the map entry is removed instead of
		// going negative.
		if (counter == null || counter.intValue() == 1) {
			zoneManager.devicesToZones.remove(deviceUID);
			if (toSendEvent && hasToCreateEvent) {
				listEvents.add(HomeZoneEvent.addDeviceEvent(zoneManager.system, deviceUID, zoneManager.apiManager.getHomeZoneEventCreator()));
			}
		} else {
			zoneManager.devicesToZones.put(deviceUID, counter.intValue() - 1);
		}
		if (toStore) {
			zoneManager.storage.homeZoneDevicesUpdated(this);
		}
		if (removeMulticastDevice) {
			// When removeMulticastDevice is true, device must not be null. removeDevices always
			// passes null with this flag set to false.
			HomeDeviceInternal deviceInternal = device.getDeviceInternal();
			// Invalidated devices were never put in multicast groups, so there is nothing to
			// remove from them.
			if (deviceInternal.getDeviceSpiInternal().isInvalidated()) {
				return;
			}
			zoneManager.multicastManager.getSpiMulticastManager().removeDevice(uid, deviceInternal);
		}
	}

	public boolean deviceAdded(String deviceUID, boolean toSendEvent, boolean hasToCreateEvent, ArrayList<Event> listEvents) {
		// Only UIDs still waiting are taken. The list is set to null once empty, so later calls
		// return at once.
		if (waitedDevices == null) {
			return false;
		}
		boolean isAdded = waitedDevices.remove(deviceUID);
		if (!isAdded) {
			return false;
		}
		// An empty waiting list is replaced by null, so callers can rely on null meaning nothing
		// is pending.
		if (waitedDevices.size() == 0) {
			waitedDevices = null;
		}
		addDevice0(deviceUID, true, toSendEvent, true, hasToCreateEvent, listEvents);
		return true;
	}

	public void addGroup(String adapterName, HashMap<String, ArrayList<HomeDeviceInternal>> groups) {
		int size = devices.size();
		ArrayList<HomeDeviceInternal> deviceInternals = new ArrayList<HomeDeviceInternal>(devices.size());
		for (int i = 0; i < size; i++) {
			String deviceUID = devices.get(i);
			HomeDeviceImpl device = zoneManager.apiDeviceManager.getVisibleHomeDevice(deviceUID);
			String deviceAdapterName = device.getDeviceInternal().getAdapterName();
			if (deviceAdapterName.equals(adapterName)) {
				deviceInternals.add(device.getDeviceInternal());
			}
		}
		// A per-adapter group is created only when at least two of this zone's devices use that
		// adapter.
		if (deviceInternals.size() > 1) {
			groups.put(uid, deviceInternals);
		}
	}

	public void getDevicesByAdapter(String adapterName, ArrayList<HomeDeviceInternal> adapterDeviceInternals) {
		int size = devices.size();
		if (size == 0) {
			return;
		}
		for (int i = 0; i < size; i++) {
			String deviceUID = devices.get(i);
			HomeDeviceImpl device = zoneManager.apiDeviceManager.getVisibleHomeDevice(deviceUID);
			HomeDeviceInternal deviceInternal = device.getDeviceInternal();
			if (deviceInternal.getDeviceSpiInternal().isInvalidated()) {
				continue;
			}
			String deviceAdapterName = deviceInternal.getAdapterName();
			// adapterName must not be null. Invalidated devices are skipped so they never join a
			// group.
			if (adapterName.equals(deviceAdapterName)) {
				adapterDeviceInternals.add(deviceInternal);
			}
		}
	}

    public ZoneManager getZoneManager() {
        return zoneManager;
    }
}
