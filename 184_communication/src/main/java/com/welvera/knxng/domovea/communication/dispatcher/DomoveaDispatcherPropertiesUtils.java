/*
 * Turns location, device group and device event data into the property maps sent toward Domovea.
 * Location properties combine the LocationsService entry, its name translated into the language
 * configured in the bundle context, and the Domovea id recorded in GroupIdMatcher. Group
 * properties carry only the group id. Device properties copy an event, with names renamed through
 * DEVICE_PROPERTIES_MAPPING. Missing ids and lookup failures surface as
 * DomoveaCommunicationException.
 */
package com.welvera.knxng.domovea.communication.dispatcher;

import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.model.DeviceGroup;
import com.welvera.knxng.device.group.persistence.DeviceGroupDAO;
import com.welvera.knxng.domovea.communication.common.GroupIdMatcher;
import com.welvera.knxng.domovea.communication.constants.DomoveaCommunicationConstants;
import com.welvera.knxng.domovea.communication.exception.DomoveaCommunicationException;
import com.hg.osgi.fwk.services.topology.Location;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;
import com.hg.osgi.fwk.services.translation.Language;
import com.hg.osgi.fwk.services.translation.TranslationService;
import com.zalnoren.util.common.PropertyUtils;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomoveaDispatcherPropertiesUtils {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private static final String DEFAULT_LANGUAGE = Language.EN.getStringValue();
	private static final String LANGUAGE_KEY = "language";

	private DeviceGroupDAO deviceGroupDAO;
	private LocationsService locationsService;
	private TranslationService translationService;
	private GroupIdMatcher groupIdMatcher;
	private BundleContext bundleContext;

	public DomoveaDispatcherPropertiesUtils(DeviceGroupDAO deviceGroupDAO, LocationsService locationsService,
			TranslationService translationService, GroupIdMatcher groupIdMatcher, BundleContext bundleContext) {
		this.deviceGroupDAO = deviceGroupDAO;
		this.locationsService = locationsService;
		this.translationService = translationService;
		this.groupIdMatcher = groupIdMatcher;
		this.bundleContext = bundleContext;
	}

	/**
	 * Throws on a null id or an unknown location. Description and originalId are added only when
	 * present, while groupParentId is added unconditionally.
	 */
	public Map<String, Object> getLocationProperties(Long locationId) throws DomoveaCommunicationException {
		if (locationId == null) {
			throw new DomoveaCommunicationException("null location id");
		}

		Location location = getLocation(locationId);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("groupId", location.getId());
		properties.put("groupName", getLocationName(location));
		if (location.getDescription() != null) {
			properties.put("groupDescription", location.getDescription());
		}
		properties.put("groupParentId", location.getParentId());
		// The lookup uses the location id, so originalId appears only when a mapping was put under
		// this same id.
		String domoveaId = groupIdMatcher.getDomoveaId(locationId);
		if (domoveaId != null) {
			properties.put("originalId", domoveaId);
		}

		return properties;
	}

	private String getLocationName(Location location) {
		String translatedName = translationService.translate(getUserLanguage(), location.getName());
		return translatedName == null ? location.getName() : translatedName;
	}

	/**
	 * Language.valueOf needs an exact enum constant name, so "EN" resolves, while any string that
	 * is not a constant name logs an error. Both an invalid property and a missing one end at
	 * DEFAULT_LANGUAGE with a warning.
	 */
	private String getUserLanguage() {
		String language = PropertyUtils.getProperty(this.bundleContext, LANGUAGE_KEY);
		if (language != null) {
			try {
				return Language.valueOf(language).getStringValue();
			} catch (IllegalArgumentException e) {
				logger.error("{} is not a valid language name", language, e);
			}
		}
		logger.warn("User language cannot be determined, default language {} is used", DEFAULT_LANGUAGE);
		return DEFAULT_LANGUAGE;
	}

	/**
	 * Both a null result and a TopologyException become DomoveaCommunicationException, so callers
	 * handle a single exception type.
	 */
	private Location getLocation(Long locationId) throws DomoveaCommunicationException {
		try {
			Location location = locationsService.getLocation(locationId);
			if (location == null) {
				throw new DomoveaCommunicationException("no location found with id " + locationId);
			}
			return location;
		} catch (TopologyException e) {
			throw new DomoveaCommunicationException(e);
		}
	}

	/**
	 * Only checks through DeviceGroupDAO that the group exists, then returns its id under groupId.
	 */
	public Map<String, Object> getGroupProperties(Long groupId) throws DomoveaCommunicationException {
		if (groupId == null) {
			throw new DomoveaCommunicationException("null group id");
		}

		DeviceGroup deviceGroup = getDeviceGroup(groupId);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("groupId", deviceGroup.getId());
		return properties;
	}

	/**
	 * A missing group and a DeviceGroupException are both reported as
	 * DomoveaCommunicationException.
	 */
	private DeviceGroup getDeviceGroup(Long groupId) throws DomoveaCommunicationException {
		try {
			DeviceGroup deviceGroup = deviceGroupDAO.get(groupId);
			if (deviceGroup == null) {
				throw new DomoveaCommunicationException("no group with id " + groupId);
			}
			return deviceGroup;
		} catch (DeviceGroupException e) {
			throw new DomoveaCommunicationException(e);
		}

	}

	/**
	 * Every property is copied, and names absent from DEVICE_PROPERTIES_MAPPING keep their own
	 * name. If two source names map to the same Domovea name, only one of their values survives in
	 * the map.
	 */
	public Map<String, Object> getDeviceProperties(Event event) {
		Map<String, Object> properties = new HashMap<String, Object>();
		for (String propertyName : event.getPropertyNames()) {
			properties.put(getDomoveaPropertyName(propertyName), event.getProperty(propertyName));
		}
		return properties;
	}

	private String getDomoveaPropertyName(String propertyName) {
		String domoveaPropertyName = DomoveaCommunicationConstants.DEVICE_PROPERTIES_MAPPING.get(propertyName);
		return domoveaPropertyName != null ? domoveaPropertyName : propertyName;
	}

}
