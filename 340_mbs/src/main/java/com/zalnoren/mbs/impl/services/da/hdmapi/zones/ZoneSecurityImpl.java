/*
 * Checks callers' home-zone permissions and routes privileged zone operations to their secure
 * implementations. Each check first reads DACore.isSecurityEnabled and does nothing when it is
 * false. Otherwise it borrows permission and properties objects from the pools of the
 * CorePoolManager, passes the permission to the security manager, and returns the borrowed objects
 * in a finally block. The privileged overloads pass an operation code, this instance, the pool
 * manager and up to five arguments to SecurityImpl. dispatchPrivilegedThrowable maps each code to
 * a call on a ZoneManager, HomeZoneImpl or ConfigZoneEventsImpl, casting the packed arguments to
 * the types that call expects.
 */
package com.zalnoren.mbs.impl.services.da.hdmapi.zones;

import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedActionArguments;
import com.zalnoren.mbs.impl.services.da.common.security.PrivilegedDispatcherThrowable;
import com.zalnoren.mbs.impl.services.da.common.security.base.BaseSecurity;
import com.zalnoren.mbs.impl.services.da.hdmapi.devices.HDMApiUtility;
import com.zalnoren.mbs.impl.services.da.internal.DACore;
import com.zalnoren.mbs.impl.services.da.internal.SecurityImpl;
import com.zalnoren.mbs.impl.services.da.internal.pool.CorePoolManager;
import com.zalnoren.mbs.impl.services.da.internal.pool.HomeZonePermissionPool;
import com.zalnoren.mbs.impl.services.da.internal.pool.HomeZoneProperties;
import com.zalnoren.mbs.impl.services.da.internal.pool.HomeZonePropertiesPool;
import com.zalnoren.mbs.services.hdm.HomeDevice;
import com.zalnoren.mbs.services.hdm.zones.HomeZone;
import com.zalnoren.mbs.services.hdm.zones.HomeZoneAdminPermission;
import com.zalnoren.mbs.services.hdm.zones.HomeZonePermission;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;

/**
 * The class includes the privileged methods of the entities managed in the
 * concrete class.
 */
public class ZoneSecurityImpl implements PrivilegedDispatcherThrowable {

	/**
	 * Every HZA_ code is dispatched with argument 1 cast to ZoneManager; all codes are switch
	 * labels, so two equal values would not compile.
	 */
	public static final int HZA_ADD = 1;
	public static final int HZA_REMOVE = 2;
	public static final int HZA_GET_ZONE = 3;
	public static final int HZA_GET_ZONES = 4;
	public static final int HZA_GET_DEVICE_ZONES = 5;
	public static final int HZA_GET_ZONES_DEVICES = 6;
	public static final int HZA_GET_DEVICES = 7;

	/**
	 * HZ_ codes mostly cast argument 1 to HomeZoneImpl; HZ_GET_PARENTS and
	 * HZ_GET_DEVICES_BY_ADAPTER instead cast it to ZoneManager.
	 */
	public static final int HZ_ADD_CHILD = 8;
	public static final int HZ_REMOVE_CHILD = 9;
	public static final int HZ_GET_CHILD_ZONES = 10;
	public static final int HZ_GET_PARENTS = 11;
	public static final int HZ_SET_NAME = 12;
	public static final int HZ_SET_TYPES = 13;
	public static final int HZ_SET_INTERNAL = 14;
	public static final int HZ_GET_PROPERTIES = 15;
	public static final int HZ_SET_PROPERTIES = 16;
	public static final int HZ_GET_PROPERTY = 17;
	public static final int HZ_SET_PROPERTY = 18;
	public static final int HZ_ADD_DEVICE = 19;
	public static final int HZ_REMOVE_DEVICE = 20;
	public static final int HZ_GET_ZONES = 21;
	public static final int HZ_GET_DEVICES_BY_ADAPTER = 22;
	public static final int HZ_VALIDATE_DCO_OPERATION = 23;
	public static final int HZ_VALIDATE_DCO_PROPERTY = 24;

	public static final int MANAGED_SERVICE_ZONE_EVENTS = 27;

	/**
	 * The permission for managing of Home Zone objects.
	 */
	private HomeZoneAdminPermission hzaPermission;

	/**
	 * Supplies the pools borrowed by each check and is handed on to every SecurityImpl.privileged
	 * call.
	 */
	private CorePoolManager			poolManager;

	public ZoneSecurityImpl(CorePoolManager poolManager) {
		this.poolManager = poolManager;
		// A single admin permission built with null arguments is reused by every
		// checkHomeZoneAdminPermission call.
		hzaPermission = new HomeZoneAdminPermission(null, null);
	}

	/**
	 * Checks if the caller has HomeZoneAdminPermission.
	 */
	public void checkHomeZoneAdminPermission() {
		if (DACore.isSecurityEnabled) {
			SecurityManager sm = SecurityImpl.getSecurityManager();
			// The check runs only when both the global flag and BaseSecurity.hasSecurity() are
			// true; otherwise the method returns without checking.
			if (BaseSecurity.hasSecurity()) {
				sm.checkPermission(hzaPermission);
			}
		}
	}

	/**
	 * Check the Home Zone's CRUD rights.
	 */
	public void checkHomeZonePermissionAll(HomeZoneImpl zone) {
		// Passes "*" as the action instead of a single action such as "get".
		checkHomeZonePermission(zone, "*");
	}

	/**
	 * Check the Home Zone permission for the given action through the
	 * security manager.
	 * 
	 * @param zone
	 *            the zone to check.
	 * @param action
	 *            the permission action.
	 */
	private void checkHomeZonePermission(HomeZoneImpl zone, String action) {
		if (DACore.isSecurityEnabled) {
			HomeZonePermissionPool permissionPool = poolManager.getHomeZonePermissionPool();
			HomeZonePropertiesPool propsPool = poolManager.getHomeZonePropertiesPool();
			HomeZoneProperties properties = HDMApiUtility.getProperties(propsPool, zone);
			// The pooled permission is refilled with this zone's properties and the requested
			// action before each check.
			HomeZonePermission permission = permissionPool.get();
			permission.setZoneProperties(properties, action);
			SecurityManager sm = SecurityImpl.getSecurityManager();
			try {
				sm.checkPermission(permission);
			} finally {
				permissionPool.release(permission);
				propsPool.release(properties);
			}
		}
	}

	/**
	 * Creates Home Zone permission with "get" action.
	 * 
	 * @param zoneProperties
	 *            attributes of the permission.
	 * @return Home Zone permission instance.
	 */
	public static HomeZonePermission createHomeZonePermission(Dictionary zoneProperties) {
		// A new instance that is not taken from the pool, so the caller owns it and it is never
		// released.
		HomeZonePermission permission = new HomeZonePermission();
		permission.setZoneProperties(zoneProperties, "get");
		return permission;
	}

	/**
	 * Check security permission for the zone.
	 * 
	 * @param zone
	 *            The zone object.
	 * @return true if the caller has rights to get the zone object
	 */
	public boolean hasHomeZonePermission(HomeZoneImpl zone) {
		if (DACore.isSecurityEnabled) {
			try {
				checkHomeZonePermission(zone, "get");
			} catch (SecurityException ex) {
				// A denial becomes false instead of an exception; with security disabled the
				// method always returns true.
				return false;
			}
		}
		return true;
	}

	/**
	 * Filter the passed Home Zones for the ones that have access.
	 * 
	 * @param zones
	 *            the zones to filter.
	 * @return the set of zones if the caller has permission to get them or
	 *         <code>null</code> if there is no such zones.
	 */
	public ArrayList<HomeZoneImpl> getAccessibleHomeZones(ArrayList<HomeZoneImpl> zones) {
		if (DACore.isSecurityEnabled) {
			int size = zones.size();
			HomeZonePropertiesPool propsPool = poolManager.getHomeZonePropertiesPool();
			HomeZonePermissionPool permsPool = poolManager.getHomeZonePermissionPool();
			// One properties object per zone, at the same index as its zone, so the result flags
			// can be matched back by position.
			HomeZoneProperties[] properties = new HomeZoneProperties[size];
			for (int i = 0; i < size; i++) {
				properties[i] = HDMApiUtility.getProperties(propsPool, zones.get(i));
			}

			HomeZonePermission permission = permsPool.get();
			permission.setZoneProperties(properties);
			SecurityManager sm = SecurityImpl.getSecurityManager();
			boolean[] accessibleZones;
			try {
				sm.checkPermission(permission);
				// The flags are read before the finally block returns the permission to the pool.
				accessibleZones = permission.getAccessibleZones();
			} catch (SecurityException ex) {
				// If the whole check is denied the caller gets null; the finally block still
				// releases every pooled object.
				return null;
			} finally {
				permsPool.release(permission);
				//release properties
				for (int i = 0; i < size; i++) {
					propsPool.release(properties[i]);
				}
			}

			ArrayList<HomeZoneImpl> result = new ArrayList<HomeZoneImpl>(size);

			// A null flag array means no per-zone filtering took place, so a copy of every input
			// zone is returned.
			if (accessibleZones == null) {
				result.addAll(zones);
				return result;
			}

			// Flag i belongs to zones.get(i). For zones [A, B, C] and flags [true, false, true]
			// the result is [A, C]; if every flag is false the method returns null, not an empty
			// list.
			for (int i = 0; i < size; i++) {
				if (accessibleZones[i]) {
					result.add(zones.get(i));
				}
			}

			return result.size() == 0 ? null : result;
		}

		// With security disabled the caller gets back the same list it passed in.
		return zones;
	}

	/**
	 * The overloads differ only in how many arguments they pass; the privilegedSyntax variants
	 * also declare InvalidSyntaxException.
	 */
	public Object privileged(int type, Object arg1) {
		return SecurityImpl.privileged(type, this, poolManager, arg1);
	}

	public Object privileged(int type, Object arg1, Object arg2) {
		return SecurityImpl.privileged(type, this, poolManager, arg1, arg2);
	}

	public Object privilegedSyntax(int type, Object arg1, Object arg2)
			throws InvalidSyntaxException {
		return SecurityImpl.privilegedSyntax(type, this, poolManager, arg1, arg2);
	}

	public Object privilegedSyntax(int type, Object arg1, Object arg2, Object arg3)
			throws InvalidSyntaxException {
		return SecurityImpl.privilegedSyntax(type, this, poolManager, arg1, arg2, arg3);
	}

	public Object privileged(int type, Object arg1, Object arg2, Object arg3) {
		return SecurityImpl.privileged(type, this, poolManager, arg1, arg2, arg3);
	}

	public Object privileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) {
		return SecurityImpl.privileged(type, this, poolManager, arg1, arg2, arg3, arg4);
	}

	public Object privileged(int type, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
		return SecurityImpl.privileged(type, this, poolManager, arg1, arg2, arg3, arg4, arg5);
	}

	public Object dispatchPrivilegedThrowable(int type, PrivilegedActionArguments args)
			throws Throwable {
		// An unknown code falls through and returns null, as do the codes whose targets return
		// nothing, so a null result cannot tell these cases apart. A wrong argument type ends in
		// ClassCastException.
		switch (type) {
			case HZA_ADD: {
				return ((ZoneManager) args.getArgument1()).addHomeZoneSecure((String) args
						.getArgument2(), (Map) args.getArgument3());
			}
			case HZA_REMOVE: {
				return ((ZoneManager) args.getArgument1()).removeHomeZoneSecure((String) args
						.getArgument2());
			}
			case HZA_GET_ZONE: {
				return ((ZoneManager) args.getArgument1()).getHomeZoneSecure((String) args
						.getArgument2());
			}
			case HZA_GET_ZONES: {
				return ((ZoneManager) args.getArgument1()).getHomeZonesSecure((String) args
						.getArgument2());
			}
			case HZA_GET_DEVICE_ZONES: {
				return ((ZoneManager) args.getArgument1()).getDeviceHomeZonesSecure((String) args
						.getArgument2(), (String) args.getArgument3());
			}
			case HZA_GET_ZONES_DEVICES: {
				return ((ZoneManager) args.getArgument1()).getHomeZonesDevicesSecure((String) args
						.getArgument2(), (Boolean) args.getArgument3());
			}
			case HZA_GET_DEVICES: {
				return ((ZoneManager) args.getArgument1()).getDevicesSecure(
						(ArrayList) args.getArgument2(), (String) args.getArgument3());
			}
			case HZ_ADD_CHILD: {
				((HomeZoneImpl) args.getArgument1()).addChildZoneSecure((HomeZone) args
						.getArgument2());
				return null;
			}
			case HZ_REMOVE_CHILD: {
				return ((HomeZoneImpl) args.getArgument1()).removeChildZoneSecure((HomeZone) args
						.getArgument2());
			}
			case HZ_GET_CHILD_ZONES: {
				return ((HomeZoneImpl) args.getArgument1()).getChildZonesSecure((String) args
						.getArgument2());
			}
			case HZ_GET_PARENTS: {
				return ((ZoneManager) args.getArgument1()).getParentsSecure((HomeZoneImpl) args
						.getArgument2());
			}
			case HZ_SET_NAME: {
				((HomeZoneImpl) args.getArgument1()).setNameSecure((String) args.getArgument2());
				return null;
			}
			case HZ_SET_TYPES: {
				((HomeZoneImpl) args.getArgument1()).setTypesSecure((String[]) args.getArgument2());
				return null;
			}
			case HZ_SET_INTERNAL: {
				((HomeZoneImpl) args.getArgument1()).setInternalSecure((Boolean) args
						.getArgument2());
				return null;
			}
			case HZ_GET_PROPERTIES: {
				return ((HomeZoneImpl) args.getArgument1()).getPropertiesSecure();
			}
			case HZ_SET_PROPERTIES: {
				((HomeZoneImpl) args.getArgument1()).setPropertiesSecure((Map) args.getArgument2());
				return null;
			}
			case HZ_GET_PROPERTY: {
				return ((HomeZoneImpl) args.getArgument1()).getPropertySecure((String) args
						.getArgument2());
			}
			case HZ_SET_PROPERTY: {
				((HomeZoneImpl) args.getArgument1()).setPropertySecure((String) args.getArgument2(),
						(String) args.getArgument3());
				return null;
			}
			case HZ_ADD_DEVICE: {
				((HomeZoneImpl) args.getArgument1()).addDeviceSecure((HomeDevice) args
						.getArgument2());
				return null;
			}
			case HZ_REMOVE_DEVICE: {
				return ((HomeZoneImpl) args.getArgument1()).removeDeviceSecure((HomeDevice) args
						.getArgument2());
			}
			case HZ_GET_ZONES: {
				return ((HomeZoneImpl) args.getArgument1()).getZonesSecure((Boolean) args
						.getArgument2());
			}
			// This is the only case that reads arguments 4 and 5.
			case HZ_GET_DEVICES_BY_ADAPTER: {
				((ZoneManager) args.getArgument1()).getZoneDevicesByAdapterSecure(
						(ArrayList) args.getArgument2(), (ArrayList) args.getArgument3(),
						(ArrayList) args.getArgument4(), (Boolean) args.getArgument5());
				return null;
			}
			case HZ_VALIDATE_DCO_OPERATION: {
				((HomeZoneImpl) args.getArgument1()).validateDCOOperationSecure((Object[]) args
						.getArgument2());
				return null;
			}
			case HZ_VALIDATE_DCO_PROPERTY: {
				((HomeZoneImpl) args.getArgument1()).validateDCOPropertySecure((Object[]) args
						.getArgument2());
				return null;
			}
			// Argument 1 is cast to ConfigZoneEventsImpl, a type that none of the other codes use.
			case MANAGED_SERVICE_ZONE_EVENTS: {
				((ConfigZoneEventsImpl) args.getArgument1())
						.updatedSecure((Dictionary) args.getArgument2());
				return null;
			}
		}
		return null;
	}
}
