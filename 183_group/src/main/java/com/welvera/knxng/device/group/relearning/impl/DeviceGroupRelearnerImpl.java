/*
 * Places relearned products and channels into device groups whose ids are topology location ids,
 * creating groups and, when needed, new locations. addChannelToGroups first runs sortDatapoints,
 * which splits a channel's supervisable datapoints into those carrying a group-supervision address
 * (keyed by that address) and the rest. It keeps both sets in fields that getGroups then reads.
 * Each commanded datapoint joins the group already holding its address, or else a location group.
 * The uncommanded datapoints join every group reached that way, or the location's own group when
 * there was none. Each changed group is saved through DeviceGroupDAO.update.
 */
package com.welvera.knxng.device.group.relearning.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.knxng.device.group.exception.DeviceGroupException;
import com.welvera.knxng.device.group.model.DeviceGroup;
import com.welvera.knxng.device.group.persistence.DeviceGroupDAO;
import com.welvera.knxng.device.group.relearning.DeviceGroupRelearner;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.hg.osgi.fwk.services.topology.Location;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.topology.TopologyConstants;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(DeviceGroupRelearner.class)
public class DeviceGroupRelearnerImpl implements DeviceGroupRelearner {

	/**
	 * Prefix for generated location names; a counter suffix follows, giving RELEARNED_GROUP_0,
	 * RELEARNED_GROUP_1 and so on.
	 */
	private static final String GROUP_DEFAULT_NAME = "RELEARNED_GROUP";
	private static final String GROUP_DEFAULT_DESCRIPTION = "this location has been automatically created by relearning";

	@Reference
	private GroupAddressRepository groupAddressRepository;

	@Reference
	private DeviceGroupDAO deviceGroupDAO;

	@Reference
	private LocationsService locationsService;

	@Reference
	private ChannelDAO channelDAO;

	// number of relearned groups created.
	private int relearnedGroupCount;

	/**
	 * Supervisable datapoints of the last sorted channel that have no group-supervision address;
	 * rebuilt by each sortDatapoints call.
	 */
	private Collection<DataPoint> datapointsNotCommanded;
	/**
	 * Maps each group-supervision address of the last sorted channel to its datapoint. A datapoint
	 * with two such addresses appears under both, and an address shared by two datapoints keeps
	 * only the one put last.
	 */
	private Map<GroupAddress, DataPoint> datapointsCommanded;

	// ////////////////////////////////////////////////////////////////////////
	// Public methods
	// ////////////////////////////////////////////////////////////////////////

	public void init() {
		// Restarts generated location suffixes at 0; locations already created are left alone.
		relearnedGroupCount = 0;
	}

	public DeviceGroup addProductToGroup(final Long productId,
			final Long locationId) throws DeviceGroupException {
		// The group id equals the location id, so the location's one group is reused or created.
		final DeviceGroup deviceGroup = getOrCreate(locationId);
		deviceGroup.add(productId);
		// get and create hand back a new DeviceGroup object, so the added product is written
		// through update rather than through the cached instance.
		deviceGroupDAO.update(deviceGroup);
		return deviceGroup;
	}

	public Collection<DeviceGroup> addChannelToGroups(final Long channelId,
			final Long locationId) throws DeviceGroupException {
		// Must run before getGroups, which reads the two fields this call fills.
		sortDatapoints(channelId);
		return getGroups(channelId, locationId);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Private methods
	// ////////////////////////////////////////////////////////////////////////

	private void sortDatapoints(Long channelId) {
		// Both fields are reset first, so an unknown channel leaves them empty instead of holding
		// the previous channel's datapoints.
		datapointsNotCommanded = new ArrayList<>();
		datapointsCommanded = new HashMap<>();
		final Channel channel = channelDAO.getChannel(channelId);
		if (channel != null) {
			for (final DataPoint dataPoint : channel.getDatapointList()) {
				// Datapoints that are not supervisable go into neither collection and join no
				// group here.
				if (dataPoint.isSupervisable()) {
					boolean isCommandedByGroup = false;
					for (final GroupAddress groupAddress : dataPoint
							.getAddressSet()) {
						if (groupAddressRepository
								.isAGroupSupervisionGroupAddress(groupAddress)) {
							// Example: a datapoint with supervision addresses A and B is put under
							// A and under B and later lands in a group for each.
							datapointsCommanded.put(groupAddress, dataPoint);
							isCommandedByGroup = true;
						}
					}
					// A datapoint counts as not commanded only if none of its addresses is a
					// group-supervision address.
					if (!isCommandedByGroup) {
						datapointsNotCommanded.add(dataPoint);
					}
				}
			}
		}
	}

	private Collection<DeviceGroup> getGroups(Long channelId, Long locationId)
			throws DeviceGroupException {
		final Collection<DeviceGroup> groups = new ArrayList<>();
		final Collection<DeviceGroup> groupsWithAddress = getGroupsWithAddress(channelId, locationId);
		// The list is empty exactly when no commanded datapoint was found; the uncommanded ones
		// then go to the location's group, created if absent.
		if (groupsWithAddress.isEmpty()) {
			final DeviceGroup group = getOrCreate(locationId);
			addNotCommandedDatapoints(channelId, group);
			groups.add(group);
		} else {
			// Otherwise the uncommanded datapoints go to every group reached through an address,
			// and no separate location group is fetched.
			for (final DeviceGroup groupWithAddress : groupsWithAddress) {
				addNotCommandedDatapoints(channelId, groupWithAddress);
			}
			// A group reached through two addresses appears twice, because getGroupsWithAddress
			// adds one entry per address.
			groups.addAll(groupsWithAddress);
		}
		return groups;
	}

	/**
	 * <p>
	 * adds each commanded datapoint of the channel to the group already
	 * holding its supervision group address, otherwise to the group of the
	 * location. When that location group already contains the datapoint's
	 * connection codes, a group on a newly generated location is used.
	 * </p>
	 */
	private Collection<DeviceGroup> getGroupsWithAddress(Long channelId,
			Long locationId) throws DeviceGroupException {
		final Collection<DeviceGroup> groups = new ArrayList<>();
		for (final Map.Entry<GroupAddress, DataPoint> addressAndDatapoint : datapointsCommanded
				.entrySet()) {
			final DeviceGroup group = getGroupWithAddress(addressAndDatapoint
					.getValue(), addressAndDatapoint.getKey(), locationId);
			// Records the address, channel and datapoint in the chosen group, which is then saved
			// straight away.
			group.add(addressAndDatapoint.getKey(), channelId, addressAndDatapoint.getValue());
			deviceGroupDAO.update(group);
			groups.add(group);
		}
		return groups;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Generic groups methods
	// ////////////////////////////////////////////////////////////////////////

	private DeviceGroup getOrCreate(final Long locationId)
			throws DeviceGroupException {
		DeviceGroup group = deviceGroupDAO.get(locationId);
		if (group == null) {
			// create rethrows a failed location check as DeviceGroupException, so an unknown
			// location id stops the relearning call.
			group = deviceGroupDAO.create(locationId);
		}
		return group;
	}

	private void addNotCommandedDatapoints(final Long channelId,
			final DeviceGroup group) throws DeviceGroupException {
		for (final DataPoint dataPoint : datapointsNotCommanded) {
			// Each datapoint is added by channel id and datapoint id only, unlike commanded ones,
			// which also carry their address.
			group.add(channelId, dataPoint.getId());
		}
		// The group is saved even when there was nothing to add.
		deviceGroupDAO.update(group);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Groups with address methods
	// ////////////////////////////////////////////////////////////////////////

	private DeviceGroup getGroupWithAddress(DataPoint datapoint,
			GroupAddress groupAddress, Long locationId)
			throws DeviceGroupException {
		// An existing group already holding this supervision address takes precedence over any
		// location group.
		DeviceGroup group = deviceGroupDAO.get(groupAddress);
		if (group == null) {
			group = getGroup(datapoint, locationId);
		}
		return group;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Location tools
	// ////////////////////////////////////////////////////////////////////////

	protected DeviceGroup getGroup(final DataPoint datapoint,
			final Long locationId) throws DeviceGroupException {
		// Three outcomes: no group for the location, so one is created; a group that already
		// contains the datapoint's connection codes, so a group on a freshly generated location is
		// used; otherwise the location group is reused.
		DeviceGroup group = deviceGroupDAO.get(locationId);
		if (group == null) {
			group = deviceGroupDAO.create(locationId);
		} else if (group.contains(datapoint.getConnectionCodes())) {
			// The new group's id is the generated location's id, which create then checks against
			// the locations service.
			group = deviceGroupDAO.create(generateLocation());
		}
		return group;
	}

	/**
	 * <p>
	 * creates a new location under the topology root for a relearned group
	 * </p>
	 */
	private Long generateLocation() throws DeviceGroupException {
		try {
			// Post-increment: the first call builds suffix 0 and leaves the counter at 1. The
			// counter lives only in memory and is reset by init.
			final Location generatedLocation = new Location(GROUP_DEFAULT_NAME
					+ "_" + relearnedGroupCount++, GROUP_DEFAULT_DESCRIPTION,
					TopologyConstants.ROOT_ID);
			locationsService.addLocation(generatedLocation);
			return generatedLocation.getId();
		} catch (TopologyException e) {
			// Callers see topology failures only as DeviceGroupException.
			throw new DeviceGroupException(e);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// POJO & OSGi BINDING
	// ////////////////////////////////////////////////////////////////////////

	// -- groupaddress repository

	protected void bindGroupAddressRepository(
			GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(
			GroupAddressRepository repository) {
		// The field is cleared only when the departing reference is the bound one, as in the other
		// unbind methods below.
		if (this.groupAddressRepository == repository) {
			this.groupAddressRepository = null;
		}
	}

	// -- device group dao

	protected void bindDeviceGroupDAO(DeviceGroupDAO deviceGroupDAO) {
		this.deviceGroupDAO = deviceGroupDAO;
	}

	protected void unbindDeviceGroupDAO(DeviceGroupDAO dao) {
		if (this.deviceGroupDAO == dao) {
			this.deviceGroupDAO = null;
		}
	}

	// -- location service

	protected void bindLocationsService(LocationsService locationsService) {
		this.locationsService = locationsService;
	}

	protected void unbindLocationsService(LocationsService service) {
		if (this.locationsService == service) {
			this.locationsService = null;
		}
	}

	// -- channel dao

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (this.channelDAO == dao) {
			this.channelDAO = null;
		}
	}

}
