/*
 * Keeps an in-memory map of device groups by id, mirrored in DeviceGroupConfiguration, and offers
 * lookup, creation, update and removal to other OSGi components. The map is filled lazily: each
 * query first calls checkGroupsAreLoaded, which loads all persisted groups once. After that, the
 * groups are loaded again only after activate, restore or initialize resets the loaded flag.
 * create and update write to the configuration before the map, so a ConfigurationException leaves
 * the map unchanged; remove drops the group from the map first. ConfigurationException is always
 * rethrown as DeviceGroupException.
 */
package com.welvera.knxng.device.group.persistence.impl;

import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.model.DeviceGroup;
import com.welvera.knxng.device.group.persistence.DeviceGroupConfiguration;
import com.welvera.knxng.device.group.persistence.DeviceGroupDAO;
import com.welvera.txa100.easy.dao.restore.Restorable;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(value = { DeviceGroupDAO.class, Restorable.class })
public class DeviceGroupDAOImpl implements DeviceGroupDAO, Restorable {

	@Reference
	private LocationsService locationsService;

	@Reference
	private DeviceGroupConfiguration deviceGroupConfiguration;

	// Replaced by an empty map in initializeMemory and set to null by deactivate.
	private Map<Long, DeviceGroup> deviceGroups;
	// Stays false until loadFromPersistence has filled the map, so the next query triggers a load.
	private boolean isPersistenceLoaded;

	@Activate
	protected void activate() {
		initializeMemory();
	}

	@Deactivate
	protected void deactivate() {
		deviceGroups = null;
	}

	// ////////////////////////////////////////////////////////////////////////
	// RESTORE
	// ////////////////////////////////////////////////////////////////////////

	public void restore() {
		initializeMemory();
	}


	// Called by activate and restore: it discards the cached groups and makes the next query
	// reload them from persistence.
	private void initializeMemory() {
		deviceGroups = new HashMap<>();
		isPersistenceLoaded = false;
	}

	// memory is loaded on demand, instead of at activation.
	private synchronized void checkGroupsAreLoaded() {
		// Because the method is synchronized, two threads making their first query at once trigger
		// a single load, and later calls return at once.
		if (!isPersistenceLoaded) {
			loadFromPersistence();
		}
	}

	@Override
	public DeviceGroup get(Long id) throws DeviceGroupException {
		// A null id returns null without loading the cache.
		if (id == null) {
			return null;
		}
		checkGroupsAreLoaded();
		final DeviceGroup deviceGroup = deviceGroups.get(id);
		// Hands back a new DeviceGroup built from the cached one rather than the cached instance
		// itself.
		return (deviceGroup == null) ? null : new DeviceGroup(deviceGroup);
	}

	// ////////////////////////////////////////////////////////////////////////
	// create
	// ////////////////////////////////////////////////////////////////////////
	@Override
	public DeviceGroup create(Long id) throws DeviceGroupException {
		checkGroupsAreLoaded();
		try {
			// Relies on getLocation throwing TopologyException for an unknown id; that is rethrown
			// as DeviceGroupException and nothing is stored. The group id is the location id.
			checkLocationExist(id);
			final DeviceGroup deviceGroup = new DeviceGroup(id);
			create(deviceGroup);
			return new DeviceGroup(deviceGroup);
		} catch (TopologyException e) {
			throw new DeviceGroupException(e);
		}
	}

	/**
	 * <p>
	 * controls that the location linked to this group exists
	 * <p>
	 * 
	 * @param locationId
	 *            the id of the location to control
	 * @throws TopologyException
	 *             if location is not found
	 */
	private void checkLocationExist(Long locationId) throws TopologyException {
		locationsService.getLocation(locationId);
	}

	// This overload stores an already built group without checking its location or calling
	// checkGroupsAreLoaded; a null group is ignored.
	public void create(DeviceGroup deviceGroup) throws DeviceGroupException {
		if (deviceGroup != null) {
			try {
				deviceGroupConfiguration.add(deviceGroup);
				deviceGroups.put(deviceGroup.getId(), deviceGroup);
			} catch (ConfigurationException e) {
				throw new DeviceGroupException(e);
			}
		}
	}

	@Override
	public DeviceGroup remove(Long id) throws DeviceGroupException {
		checkGroupsAreLoaded();
		try {
			// For an unknown id, removed is null and that null is still passed to the
			// configuration.
			final DeviceGroup removed = deviceGroups.remove(id);
			deviceGroupConfiguration.remove(removed);
			return removed;
		} catch (ConfigurationException e) {
			throw new DeviceGroupException(e);
		}
	}

	@Override
	public Collection<DeviceGroup> getGroupsWithDevice(Long deviceId) {
		checkGroupsAreLoaded();
		final Collection<DeviceGroup> groups = new ArrayList<>();
		for (DeviceGroup group : deviceGroups.values()) {
			if (group.contains(deviceId)) {
				groups.add(group);
			}
		}
		return groups;
	}

	@Override
	public void update(DeviceGroup deviceGroup) throws DeviceGroupException {
		checkGroupsAreLoaded();
		try {
			deviceGroupConfiguration.update(deviceGroup);
			// put replaces any cached group with the same id, so the caller's instance becomes the
			// cached one.
			deviceGroups.put(deviceGroup.getId(), deviceGroup);
		} catch (ConfigurationException e) {
			throw new DeviceGroupException(e);
		}
	}

	@Override
	public void loadFromPersistence() {
		// Adds the persisted groups on top of what the map holds; for an id present in both, the
		// persisted version wins.
		for (DeviceGroup deviceGroup : deviceGroupConfiguration.getAll()) {
			deviceGroups.put(deviceGroup.getId(), deviceGroup);
		}
		isPersistenceLoaded = true;
	}

	public void clean() throws DeviceGroupException {
		try {
			// Empties the cache and deletes the whole DeviceGroups configurable, but leaves the
			// loaded flag as it is.
			deviceGroups.clear();
			deviceGroupConfiguration.removeConfigurable("DeviceGroups");
		} catch (ConfigurationException e) {
			throw new DeviceGroupException(e);
		}
	}

	@Override
	public void initialize() throws DeviceGroupException {
		clean();
		// Clearing the flag after clean makes the next query read persistence again.
		isPersistenceLoaded = false;
	}

	@Override
	public Collection<DeviceGroup> findAll() {
		checkGroupsAreLoaded();
		// Returns the map's live values view, so later creations and removals show through it.
		return deviceGroups.values();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Getter
	// ////////////////////////////////////////////////////////////////////////
	@Override
	public DeviceGroup get(GroupAddress groupAddress) {
		checkGroupsAreLoaded();
		// Linear scan: the first group containing the address wins, and when several do, HashMap
		// iteration order decides which.
		for (DeviceGroup deviceGroup : deviceGroups.values()) {
			if (deviceGroup.contains(groupAddress)) {
				return deviceGroup;
			}
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////////////
	// POJO BINDING
	// ////////////////////////////////////////////////////////////////////////

	protected void bindLocationsService(LocationsService locationsService) {
		this.locationsService = locationsService;
	}

	protected void unbindLocationsService(LocationsService service) {
		// The field is cleared only when the departing service is the one bound, so unbinding an
		// old reference after a rebind keeps the new one.
		if (this.locationsService == service) {
			this.locationsService = null;
		}
	}

	protected void bindDeviceGroupConfiguration(
			DeviceGroupConfiguration deviceGroupConfiguration) {
		this.deviceGroupConfiguration = deviceGroupConfiguration;
	}

	protected void unbindDeviceGroupConfiguration(
			DeviceGroupConfiguration configuration) {
		// Same rule as for the locations service: only the bound instance is cleared.
		if (this.deviceGroupConfiguration == configuration) {
			this.deviceGroupConfiguration = null;
		}
	}


}
