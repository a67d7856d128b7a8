/*
 * Reads every persisted "DeviceGroups" entity through the base class's config-tree persistence
 * service and rebuilds one DeviceGroup per id-to-properties entry. Entries that cannot be rebuilt
 * are logged and skipped, so getAll returns only the groups that loaded and never fails because of
 * a single bad entry.
 */
package com.welvera.knxng.device.group.persistence.impl;

import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.model.DeviceGroup;
import com.welvera.knxng.device.group.persistence.DeviceGroupConfiguration;
import com.hg.osgi.fwk.persistence.service.AbstractConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DeviceGroupConfiguration.class)
public class DeviceGroupConfigurationImpl extends AbstractConfiguration<DeviceGroup> implements
		DeviceGroupConfiguration {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@Override
	public List<DeviceGroup> getAll() {
		List<DeviceGroup> result = new ArrayList<DeviceGroup>();
		final Map<String, Map<String, Object>> allProperties = 
				configTreePersistenceService.getAllEntities("DeviceGroups");
		for (Map.Entry<String, Map<String, Object>> entry : allProperties.entrySet()) {
			try {
				// The entity key is the group id as text: key "12" gives id 12L, while a key such
				// as "abc" throws NumberFormatException and that entry is skipped.
				result.add(DeviceGroup.getInstance(Long.valueOf(entry.getKey()), entry.getValue()));
			} catch (NumberFormatException | DeviceGroupException e) {
				logger.error("error while loading device group from persistence", e);
			}
		}
		return result;
	}

	/**
	 * The body is empty, so events passed to this hook change nothing here.
	 */
	protected void doHandleEvent(Event event) {
	}

}
