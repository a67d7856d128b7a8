/*
 * Keeps device groups, each keyed by a location id, in step with products, channels and bus
 * addressing. Adding a channel records its exported datapoints in the group, puts group addresses
 * on the bus through DeviceGroupAddresser, saves the group, and posts DEVICE_ADDED; products are
 * recorded by id only, with no bus addressing. The removal paths differ: removeChannelFromGroup
 * and removeChannelFromDomovea also strip bus addresses, while the others only update storage.
 * initDeviceGroups mutes events, creates a group per location, then adds every exported product or
 * channel. Public methods are synchronized on the instance, so nested calls such as getOrCreate
 * re-enter the same lock.
 */
package com.welvera.knxng.device.group.manager.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.knxng.device.group.DeviceGroupManager;
import com.welvera.knxng.device.group.addressing.DeviceGroupAddresser;
import com.welvera.knxng.device.group.eventposter.DeviceGroupEventPoster;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.model.DeviceGroup;
import com.welvera.knxng.device.group.persistence.DeviceGroupDAO;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.hg.osgi.fwk.services.topology.Location;
import com.hg.osgi.fwk.services.topology.LocationsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the devices of the {@link DeviceGroup}s.
 */
@Component
@Service(DeviceGroupManager.class)
public class DeviceGroupManagerImpl implements DeviceGroupManager {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private DeviceGroupDAO deviceGroupDAO;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private ProductDAO productDAO;

	@Reference
	private DeviceGroupAddresser deviceGroupAddresser;

	@Reference
	private DeviceGroupEventPoster eventPoster;

	@Reference
	private DeviceMapper deviceMapper;

	@Reference
	private GroupAddressRepository groupAddressRepository;

	@Reference
	private DeviceIdentifierMapper deviceIdentifierMapper;

	@Reference
	private LocationsService locationsService;

	/**
	 * Callers pass a location id, so a group is created on demand the first time any device is
	 * placed in that location.
	 */
	public synchronized DeviceGroup getOrCreate(Long groupId) throws DeviceGroupException {
		DeviceGroup deviceGroup = deviceGroupDAO.get(groupId);
		if (deviceGroup == null) {
			deviceGroup = create(groupId);
		}
		return deviceGroup;
	}

	/**
	 * Create a new {@link DeviceGroup} and send an event to notify subscribers.
	 * 
	 * @param id
	 * @return
	 */
	private DeviceGroup create(Long id) throws DeviceGroupException {
		DeviceGroup deviceGroup = deviceGroupDAO.create(id);
		// Posted only after the DAO create succeeds, so a creation failure throws before any ADDED
		// event is sent.
		eventPoster.postGroupEvent("com/welvera/knxng/device/group/ADDED", id);
		return deviceGroup;
	}

	/**
	 * Remove the {@link DeviceGroup} and send an event to specify that it has been removed.
	 * 
	 * @param groupId
	 */
	public synchronized void remove(Long groupId) throws DeviceGroupException {
		// The DAO hands back the removed group, whose address map is what gets released below.
		DeviceGroup removedGroup = deviceGroupDAO.remove(groupId);
		// release the reserved group addresses (the one reserved for supervision
		// for instance)
		for (Integer groupAddress : removedGroup.getGroupAddresses().values()) {
			groupAddressRepository.releaseGroupAddresses(new GroupAddress(groupAddress));
		}
		// Sent after the addresses are released, so subscribers see the group gone only once its
		// addresses are free.
		eventPoster.postGroupEvent("com/welvera/knxng/device/group/REMOVED", groupId);
	}

	public synchronized DeviceGroup addProductToGroup(Long productId, Long locationId) throws DeviceGroupException {
		// The group is created before the device check, so an unknown id still yields a new empty
		// group and an ADDED event for that location.
		DeviceGroup deviceGroup = getOrCreate(locationId);
		if (isADevice(productId) && deviceGroup != null && !deviceGroup.contains(productId)) {
			addProductToGroup(deviceGroup, productId);
		}
		return deviceGroup;
	}

	/**
	 * @param txa100Id
	 *            an id in txa100 database
	 * @return true if it is corresponding to a DOMOVEA V2 device id
	 */
	private boolean isADevice(Long txa100Id) {
		// An empty list means no mapping, so the add paths and isADeviceOfTheGroup ignore that id.
		return !deviceIdentifierMapper.getDomoveaV2Ids(txa100Id).isEmpty();
	}

	private void addProductToGroup(DeviceGroup deviceGroup, Long productId) throws DeviceGroupException {
		// Products are stored by id alone, without datapoints, so DeviceGroupAddresser finds
		// nothing of theirs to address.
		deviceGroup.add(productId);
		deviceGroupDAO.update(deviceGroup);
		eventPoster.postGroupDeviceEvent("com/welvera/knxng/device/group/DEVICE_ADDED", deviceGroup.getId(), productId);
	}

	public synchronized DeviceGroup addChannelToGroup(Long channelId, Long locationId) throws DeviceGroupException {
		DeviceGroup deviceGroup = getOrCreate(locationId);
		// A device already in the group is skipped, so repeating the call neither duplicates
		// entries nor re-posts DEVICE_ADDED.
		if (isADevice(channelId) && deviceGroup != null && !deviceGroup.contains(channelId)) {
			//the new device is first considered as commanded
			addDeviceToGroup(deviceGroup, getChannel(channelId), true);
			// The addresser may generate group addresses and write them into the group, so the
			// update on the next line must come after it to persist them.
			boolean isAddressAdded = deviceGroupAddresser.addGroupAddress(deviceGroup, channelId);
			// Saved before the fallback because setDeviceToNotCommanded reloads the group from the
			// DAO by id and would otherwise not see the new device.
			deviceGroupDAO.update(deviceGroup);
			if (!isAddressAdded){
				//the group address could not be added on bus, we therefore consider it is not commanded yet
				setDeviceToNotCommanded(channelId, deviceGroup.getId());
			}
			eventPoster.postGroupDeviceEvent("com/welvera/knxng/device/group/DEVICE_ADDED", deviceGroup.getId(), channelId);
		}
		return deviceGroup;
	}

	/**
	 * Add a device to a {@link DeviceGroup}.
	 * @param deviceGroup
	 * @param channel
	 * @param ifDeviceCommanded if true, the group commanded datapoints are added with their connection codes
	 */
	private void addDeviceToGroup(DeviceGroup deviceGroup, Channel channel, Boolean ifDeviceCommanded) {
		for (DataPoint dataPoint : channel.getDatapointList()) {
			// The export type decides per datapoint how it joins the group: commanded datapoints
			// can carry connection codes, exported ones never do.
			switch (deviceMapper.getDomoveaExportType(channel, dataPoint)) {
			case GROUP_COMMANDED:
				if (ifDeviceCommanded){
					deviceGroup.add(dataPoint.getConnectionCodes(), channel.getId(), dataPoint.getId());
				}else{
					// In not-commanded mode a GROUP_COMMANDED datapoint is stored exactly like an
					// EXPORTED one, without connection codes.
					deviceGroup.add(channel.getId(), dataPoint.getId());
				}
				break;
			case EXPORTED:
				deviceGroup.add(channel.getId(), dataPoint.getId());
				break;
			// Datapoints of any other export type are left out of the group entirely.
			default:
				logger.debug("datapoint {} of channel {} is not added to group as it is not exported to DOMOVEA", dataPoint.getCatalogId(), channel.getId());
				break;
			}
		}
	}

	private Channel getChannel(Long deviceId) throws DeviceGroupException {
		Channel channel = channelDAO.getChannel(deviceId);
		// A missing channel becomes a checked exception so callers stop before touching the group.
		if (channel == null) {
			throw new DeviceGroupException("channel of id " + deviceId + " does not exist");
		}
		return channel;
	}

	private void removeDeviceFromAddressedGroup(Long removedDeviceId, DeviceGroup deviceGroup) throws DeviceGroupException {
		// Bus addresses go first because the addresser matches the group's datapoints by device
		// id; removing the device from the group first would leave it nothing to match.
		deviceGroupAddresser.removeGroupAddress(deviceGroup, removedDeviceId);
		removeDeviceFromGroup(removedDeviceId, deviceGroup);
	}

	private void removeDeviceFromGroup(Long removedDeviceId, DeviceGroup deviceGroup) throws DeviceGroupException {
		// A null group is only logged, so sweeps over groups tolerate a group removed in the
		// meantime.
		if (deviceGroup != null) {
			deviceGroup.remove(removedDeviceId);
			deviceGroupDAO.update(deviceGroup);
		} else {
			logger.debug("device group not found, it may have been removed already");
		}
	}

	public synchronized void removeChannelFromTxa100(Long deviceId) throws DeviceGroupException {
		// Only storage is updated here; no bus addresses are removed and no event is posted,
		// unlike removeChannelFromDomovea.
		for (DeviceGroup deviceGroup : deviceGroupDAO.getGroupsWithDevice(deviceId)) {
			removeDeviceFromGroup(deviceId, deviceGroup);
		}
	}

	public synchronized void removeChannelFromGroup(Long channelId, Long groupId) throws DeviceGroupException {
		DeviceGroup deviceGroup = deviceGroupDAO.get(groupId);
		// Also rejects a null group, so an unknown group id does nothing instead of failing.
		if (isADeviceOfTheGroup(channelId, deviceGroup)) {
			removeDeviceFromAddressedGroup(channelId, deviceGroup);
			eventPoster.postGroupDeviceEvent("com/welvera/knxng/device/group/DEVICE_REMOVED", deviceGroup.getId(), channelId);
		}
	}

	public synchronized void removeProductFromGroup(Long productId, Long oldLocationId) throws DeviceGroupException {
		DeviceGroup deviceGroup = deviceGroupDAO.get(oldLocationId);
		if (isADeviceOfTheGroup(productId, deviceGroup)) {
			// Products carry no bus addresses, so only the stored group is changed.
			removeDeviceFromGroup(productId, deviceGroup);
			eventPoster.postGroupDeviceEvent("com/welvera/knxng/device/group/DEVICE_REMOVED", deviceGroup.getId(), productId);
		}
	}

	public synchronized void removeChannelFromDomovea(Long removedDeviceId) throws DeviceGroupException {
		for (DeviceGroup deviceGroup : deviceGroupDAO.getGroupsWithDevice(removedDeviceId)) {
			removeDeviceFromAddressedGroup(removedDeviceId, deviceGroup);
		}
	}

	public synchronized void removeProduct(Long productId) throws DeviceGroupException {
		for (DeviceGroup deviceGroup : deviceGroupDAO.getGroupsWithDevice(productId)) {
			removeDeviceFromGroup(productId, deviceGroup);
		}
	}

	public synchronized Collection<DeviceGroup> initDeviceGroups() {
		try {
			// Muted so bulk creation sends no ADDED or DEVICE_ADDED events; the finally block
			// turns events back on even if initialisation throws.
			eventPoster.deactivate();
			initGroupsFromLocations();
			addDevicesToGroups();
		} finally {
			eventPoster.activate();
		}
		// A new list is returned so callers do not hold the DAO's own collection.
		return new ArrayList<DeviceGroup>(deviceGroupDAO.findAll());
	}

	/**
	 * Add all existing devices to groups corresponding to their locations.
	 */
	@SuppressWarnings("deprecation")
	private void addDevicesToGroups() {
		for (Product product : productDAO.findAll()) {
			try {
				// A product exported as a whole joins its location's group by id; otherwise each
				// of its exported channels joins separately, placed by the channel's own location.
				if (deviceMapper.isAnExportedDevice(product)) {
					addProductToGroup(Long.valueOf(product.getId()), Long.valueOf(product.getLocation()));
				} else {
					Map<String, Object> filters = new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId())).build();
					for (Channel channel : channelDAO.getChannels(filters)) {
						if (deviceMapper.isAnExportedDevice(channel)) {
							// This also puts group addresses on the bus for each channel added
							// during initialisation.
							addChannelToGroup(channel.getId(), Long.valueOf(channel.getLocation()));
						}
					}
				}
			} catch (DeviceGroupException e) {
				// Errors are logged per product so one failing product does not stop the rest from
				// being grouped.
				logger.error("error while creating device group", e);
			}
		}
	}

	/**
	 * Create groups corresponding to the existing locations from the house tree.
	 */
	private void initGroupsFromLocations() {
		for (Location location : locationsService.getLocations()) {
			try {
				// Each location gets a group even if it holds no device; failures are logged per
				// location so the loop continues.
				getOrCreate(location.getId());
			} catch (DeviceGroupException e) {
				logger.error("error while creating device group", e);
			}
		}
	}

	public synchronized void setDeviceToNotCommanded(Long channelId, Long groupId) throws DeviceGroupException {
		// The group is reloaded from the DAO, so the device's addresses are removed from the bus
		// first, then its entries are rebuilt without connection codes and saved.
		DeviceGroup deviceGroup = deviceGroupDAO.get(groupId);
		if (isADeviceOfTheGroup(channelId, deviceGroup)) {
			deviceGroupAddresser.removeGroupAddress(deviceGroup, channelId);
			deviceGroup.remove(channelId);
			addDeviceToGroup(deviceGroup, getChannel(channelId), false);
			deviceGroupDAO.update(deviceGroup);
		}
	}

	/**
	 * @param channelId
	 * @param deviceGroup
	 * @return true if the given channel id is a device of the given group.
	 */
	private boolean isADeviceOfTheGroup(Long channelId, DeviceGroup deviceGroup) {
		return isADevice(channelId) && deviceGroup != null && deviceGroup.contains(channelId);
	}

	public synchronized void setDeviceToCommanded(Long channelId, Long groupId) throws DeviceGroupException {
		DeviceGroup deviceGroup = deviceGroupDAO.get(groupId);
		if (isADeviceOfTheGroup(channelId, deviceGroup)) {
			// Old entries are dropped first so re-adding with connection codes does not duplicate
			// datapoints.
			deviceGroup.remove(channelId);
			addDeviceToGroup(deviceGroup, getChannel(channelId), true);
			// Runs after the datapoints are re-added so the addresser finds this device's
			// datapoints in the group; generated addresses are then persisted by the update.
			deviceGroupAddresser.addGroupAddress(deviceGroup, channelId);
			deviceGroupDAO.update(deviceGroup);
		}
	}

	protected void bindDeviceGroupDAO(DeviceGroupDAO deviceGroupDAO) {
		this.deviceGroupDAO = deviceGroupDAO;
	}

	protected void unbindDeviceGroupDAO(DeviceGroupDAO dao) {
		// Clears the field only if the departing service is the one held; the other unbind methods
		// below follow the same rule.
		if (deviceGroupDAO == dao) {
			deviceGroupDAO = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (channelDAO == dao) {
			channelDAO = null;
		}
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO dao) {
		if (productDAO == dao) {
			productDAO = null;
		}
	}

	protected void bindDeviceGroupAddresser(DeviceGroupAddresser deviceGroupAddresser) {
		this.deviceGroupAddresser = deviceGroupAddresser;
	}

	protected void unbindDeviceGroupAddresser(DeviceGroupAddresser addresser) {
		if (deviceGroupAddresser == addresser) {
			deviceGroupAddresser = null;
		}
	}

	protected void bindEventPoster(DeviceGroupEventPoster eventPoster) {
		this.eventPoster = eventPoster;
	}

	protected void unbindEventPoster(DeviceGroupEventPoster poster) {
		if (eventPoster == poster) {
			eventPoster = null;
		}
	}

	protected void bindDeviceMapper(DeviceMapper deviceMapper) {
		this.deviceMapper = deviceMapper;
	}

	protected void unbindDeviceMapper(DeviceMapper mapper) {
		if (deviceMapper == mapper) {
			deviceMapper = null;
		}
	}

	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
		if (groupAddressRepository == repository) {
			groupAddressRepository = null;
		}
	}

	protected void bindDeviceIdentifierMapper(DeviceIdentifierMapper deviceIdentifierMapper) {
		this.deviceIdentifierMapper = deviceIdentifierMapper;
	}

	protected void unbindDeviceIdentifierMapper(DeviceIdentifierMapper mapper) {
		if (deviceIdentifierMapper == mapper) {
			deviceIdentifierMapper = null;
		}
	}

	protected void bindLocationsService(LocationsService locationsService) {
		this.locationsService = locationsService;
	}

	protected void unbindLocationsService(LocationsService service) {
		if (locationsService == service) {
			locationsService = null;
		}
	}
}
