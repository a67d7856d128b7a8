/*
 * Converts installation locations into Domovea groups, one per location, up to a maximum read from
 * the maxgroups component property on activation and on each modification. Each group takes its id
 * from the hash of the location id, its parent from the hash of the parent id or 0 for a top-level
 * location, and its name from the translation manager when a language is given. Devices are
 * attached from a map keyed by that same group id, so callers must key that map with the hashed
 * location id.
 */
package com.welvera.knxng.domovea.mapping.mapper.impl;

import com.welvera.knxng.domovea.mapping.GroupMapper;
import com.welvera.knxng.domovea.mapping.entity.Device;
import com.welvera.knxng.domovea.mapping.entity.DevicesInGroup;
import com.welvera.knxng.domovea.mapping.entity.Group;
import com.welvera.knxng.domovea.mapping.entity.ObjectFactory;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.knxng.domovea.mapping.utils.StringFormater;
import com.hg.osgi.fwk.services.topology.Location;
import com.hg.osgi.fwk.services.translation.TranslationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main class for the domovea locations mapping To be exported to
 * Domovea system, locations present in the installation will be mapped to
 * Domovea groups
 *
 */
@Component(metatype = true)
@Service
@Properties({@Property(label = "maxgroups", description = "The maximum number of groups an export can create.", name = "maxgroups", intValue = 100)})
public class GroupMapperImpl implements GroupMapper {

	Logger logger = LoggerFactory.getLogger(GroupMapperImpl.class);

	private final ObjectFactory objectFactory = new ObjectFactory();
	private static final Long ROOT_PARENT_ID = 0L;
	private static final int MAX_NAME_LENGTH = 100;

	// Stays 0 until a maxgroups property is read; at 0 any non-empty location list fails on its
	// first location, and a negative value never matches the size check, so no limit applies.
	private int maxGroups = 0;

	@Reference
	private TranslationManager translationManager;

	@Activate
	protected void activate(Map<String, Object> properties) {
		readProperties(properties);
	}

	private void readProperties(Map<String, Object> properties) {
		if (properties != null && properties.containsKey("maxgroups")) {
			maxGroups = (Integer) properties.get("maxgroups");
		}
	}

	@Modified
	protected void modified(Map<String, Object> properties) {
		readProperties(properties);
	}

	@Override
	public List<Group> convert(List<Location> locations, Map<Integer, List<Device>> devices, String language) throws DomoveaMappingException {
		List<Group> groups = new ArrayList<>(locations.size());
		for (Location location : locations) {
			// Checked before adding, so exactly maxGroups groups are built and the next location
			// throws; e.g. with 100, the 101st location aborts the whole conversion rather than
			// returning a partial list.
			if (groups.size() == maxGroups) {
				logger.error("GroupMapper: The max number of domovea groups has been reached, stop exporting locations.");
				throw new DomoveaMappingException("GroupMapper: The max number of domovea groups has been reached, stop exporting locations.");
			}
			Group group = objectFactory.createGroup();
			group.setId(location.getId().hashCode());
			group.setName(getGroupName(language, location.getName()));
			group.setDescription("");
			// A parent id of -1 marks a top-level location, which is attached to the root id 0
			// instead of a hashed parent.
			group.setParentId(location.getParentId() != -1 ? location.getParentId().hashCode() : ROOT_PARENT_ID);
			DevicesInGroup devicesInGroup = objectFactory.createDevicesInGroup();
			if (devices != null && devices.containsKey(group.getId())) {
				for (Device device : devices.get(group.getId())) {
					devicesInGroup.getDeviceID().add(device.getId());
				}
			}
			// Groups with no devices leave devicesInGroup unset instead of holding an empty list.
			if (!devicesInGroup.getDeviceID().isEmpty()) {
				group.setDevicesInGroup(devicesInGroup);
			}
			groups.add(group);
		}
		return groups;
	}

	private String getGroupName(String language, String groupName) {
		String name = groupName;
		// A null name or language skips translation, and a null translation keeps the original
		// name.
		if (groupName != null && language != null) {
			String translatedName = translationManager.translate(language, name);
			if (translatedName != null) {
				name = translatedName;
			}
		}
		logger.debug("GroupMapper: generate group name, language:{0}, groupName:{1}, translated:{2}.", new String[]{language, groupName, name});
		// The chosen name, translated or not, is passed through StringFormater.split with the
		// 100-character limit.
		return StringFormater.split(name, MAX_NAME_LENGTH);
	}

	/**
	 * @return the maxGroups
	 */
	public int getMaxGroups() {
		return maxGroups;
	}

	/**
	 * @param maxGroups the maxGroups to set
	 */
	public void setMaxGroups(int maxGroups) {
		this.maxGroups = maxGroups;
	}

    protected void bindTranslationManager(TranslationManager translationManager) {
        this.translationManager = translationManager;
    }

    protected void unbindTranslationManager(TranslationManager translationManager) {
        // Only clears the reference if it is the instance being unbound, so a replacement bound
        // before the old one's unbind is kept.
        if (this.translationManager == translationManager) {
            this.translationManager = null;
        }
    }
}
