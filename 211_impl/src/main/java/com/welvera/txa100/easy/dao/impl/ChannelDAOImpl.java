/*
 * Keeps an in-memory cache of channels keyed by id in front of the channel configuration store.
 * The cache is filled lazily from persistence on the first filtered query after activation or
 * restore. Changes are posted as ADDED, UPDATED and REMOVED events through EventAdmin. Most write
 * paths go to the channel configuration first and then update the cache, while lookups by id,
 * datapoint or address read only the cache. Loading also seeds the group address repository with
 * every address used by the loaded datapoints, and the remaining methods hand channel, functional
 * block and parameter creation to the factory and catalog services.
 */
package com.welvera.txa100.easy.dao.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.filter.ResourceFilterChannel;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.FunctionalBlock;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.channel.model.LocalizationChannelType;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ChannelCatalog;
import com.welvera.easy.services.catalog.ChannelOfProduct;
import com.welvera.easy.services.catalog.FunctionOfChannel;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.configuration.EasyConfigurationFactory;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.restore.Restorable;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Channel level DAO service implementation.
 * 
 * 
 */
@Component(immediate = true)
@Service({ ChannelDAO.class, Restorable.class })
@SuppressWarnings("deprecation")
public class ChannelDAOImpl implements ChannelDAO, Restorable {

	/** The logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/** The Catalog service. */
	@Reference
	private CatalogService catalogService;
	/** The event admin service. */
	@Reference
	private EventAdmin eventAdminService;
	/** The group address repository. */
	@Reference
	private GroupAddressRepository groupAddressRepository;
	/** The knxng configuration factory. */
	@Reference
	private EasyConfigurationFactory easyConfigurationFactory;
	/** The easy factory. */
	@Reference
	private EasyFactory easyFactory;

	/** The channels in memory, by id. */
	private Map<Long, Channel> mapChannels;
	/** True if channels have to be reloaded from persistence. */
	private volatile boolean isNeedReloadFromPersistence = true;

	// Activation only builds an empty cache and marks it for reload; nothing is read from
	// persistence until getChannels or a filter-based removal runs.
	@Activate
	public void activate() {
		initMemory();
	}

	@Deactivate
	public void deactivate() {
		// Empties the current map but leaves the reload flag as it is.
		this.mapChannels.clear();
	}

	/**
	 * Clean memory.
	 */
	private void initMemory() {
		// Replaces the map instead of clearing it, so a loop still iterating the old map keeps its
		// own view; ConcurrentHashMap lets the unsynchronized readers and writers share it.
		this.mapChannels = new ConcurrentHashMap<Long, Channel>();
		// Forces the next getChannels or filtered removal to repopulate the cache from
		// persistence.
		this.isNeedReloadFromPersistence = true;
	}

	public void initialize() {
		// Wipes the persisted "Channels" configurable before resetting memory, so the reload that
		// follows finds nothing to load.
		cleanPersistence();
		initMemory();
	}

	public synchronized void restore() {
		// Drops the cached channels without touching persistence, so the next query reloads
		// whatever the store now holds.
		initMemory();
	}

	public synchronized void loadFromPersistence() {
		// The HashSet removes addresses shared by several datapoints before the repository is
		// seeded.
		Collection<GroupAddress> groupAddresses = new HashSet<GroupAddress>();
		for (Channel channel : easyConfigurationFactory.getChannelConfiguration().getAll()) {
			// Puts over any existing entry with the same id, so a channel already cached is
			// replaced by the persisted copy.
			this.mapChannels.put(channel.getId(), channel);
			for (DataPoint datapoint : channel.getDatapointList()) {
				groupAddresses.addAll(datapoint.getAddressSet());
			}
		}
		// The repository is seeded only after every persisted channel has been cached.
		this.groupAddressRepository.initialize(groupAddresses, false);
		// Cleared last, so if reading the configuration throws, the flag stays true and the next
		// query tries again.
		this.isNeedReloadFromPersistence = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized List<Channel> getChannels(Map<String, Object> filters) {
		if (this.isNeedReloadFromPersistence)
			loadFromPersistence();
		// Filters a snapshot of the values and returns a fresh list, so the caller can modify the
		// result without touching the cache.
		Collection<Channel> channels = new ArrayList<Channel>(this.mapChannels.values());
		Collection<Channel> filteredChannels = new ResourceFilterChannel().filter(channels, filters);
		return new ArrayList<Channel>(filteredChannels);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Channel getChannel(Long idChannel) {
		// Reads only the cache and does not run the lazy reload, so it returns null for a
		// persisted channel until a query has loaded it.
		return this.mapChannels.get(idChannel);
	}

	public boolean contains(Long channelId) {
		return this.mapChannels.containsKey(channelId);
	}

	public void create(Channel channel) {
		try {
			// A persistence failure is only logged; the channel is still cached and the ADDED
			// event is still posted.
			this.easyConfigurationFactory.getChannelConfiguration().add(channel);
		} catch (ConfigurationException e) {
			logger.error("Error while writing Channel", e);
		}
		this.mapChannels.put(channel.getId(), channel);
		postEvent("com/welvera/knxng/services/channel/ChannelEvent/ADDED", channel);
	}

	public void removeFromCacheAndPersistence() {
		cleanPersistence();
		// Must run before the clear below, because it iterates the cached channels to post one
		// REMOVED event per channel.
		notifyChannelsRemoved();
		this.mapChannels.clear();
	}

	private void notifyChannelsRemoved() {
		for (Channel channel : this.mapChannels.values()) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("channel.id", channel.getId());
			// These events carry only the channel id, unlike the fuller payload built by
			// postEvent.
			this.eventAdminService.postEvent(new Event("com/welvera/knxng/services/channel/ChannelEvent/REMOVED", params));
		}
	}

	public void removeChannel(Long channelId, boolean sendEvent) throws ChannelException {

		// Ids that are not cached are ignored silently: no exception and no event.
		Channel channelToRemove = this.mapChannels.get(channelId);
		if (channelToRemove != null) {
			try {
				// Persistence goes first: if it fails, the exception is rethrown and the channel
				// stays cached with no event posted.
				this.easyConfigurationFactory.getChannelConfiguration().remove(channelToRemove);
			} catch (ConfigurationException e) {
				logger.error("Error when trying to remove the channel", e);
				throw new ChannelException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
			}
			if (sendEvent) {
				postEvent("com/welvera/knxng/services/channel/ChannelEvent/REMOVED", channelToRemove);
			}
			// Leaves the cache only after the store has accepted the removal.
			this.mapChannels.remove(channelId);
		}

	}

	public void removeChannels(List<Channel> channels, boolean sendEvent) throws ChannelException {
		// Stops at the first channel that fails: earlier channels in the list are already removed,
		// later ones stay in place.
		for (Channel channel : channels) {
			removeChannel(channel.getId(), sendEvent);
		}
	}

	private void removeChannels(Map<String, Object> filter, boolean sendEvent) {
		// Runs the same lazy reload as getChannels, so the filter also sees persisted channels.
		if (this.isNeedReloadFromPersistence)
			loadFromPersistence();
		List<Channel> channelsToRemove = new ArrayList<Channel>(
				new ResourceFilterChannel().filter(new ArrayList<Channel>(this.mapChannels.values()),
						filter));
		try {
			removeChannels(channelsToRemove, sendEvent);
		} catch (ChannelException e) {
			// A failure is only logged at debug level, so callers of this variant get no signal
			// that some channels remain.
			logger.debug("Can't remove channels", e);
		}
	}

	public void updateChannelInConfiguration(Channel channel) throws ChannelException {
		try {
			logger.debug("easyConfigurationFactory.getChannelConfiguration()Update");
			// Updates only the store and leaves the cache untouched; updateChannels does both.
			this.easyConfigurationFactory.getChannelConfiguration().update(channel);
		} catch (ConfigurationException e) {
			logger.error("ChannelManager updateChannel : Error when trying to update the channel in the persistency layer", e);
			throw new ChannelException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
		}
	}

	public void updateChannelInConfigurationAndSendEvent(Channel channel) throws ChannelException {
		updateChannelInConfiguration(channel);
		// Posted only when the update succeeded, because a failure throws before reaching this
		// call.
		postEvent("com/welvera/knxng/services/channel/ChannelEvent/UPDATED", channel);
	}

	/**
	 * Update node.
	 * 
	 * @param path
	 *            the path
	 * @param groupAddressMap
	 *            the group addresses to store
	 */
	private void updateNode(String[] path, Map<String, Object> groupAddressMap) {
		try {
			// Writes just the groupAddresses node at the given path below "Channels"; errors are
			// logged and not propagated.
			this.easyConfigurationFactory.getChannelConfiguration().updateNode(
					"Channels", path,
					"groupAddresses", groupAddressMap);
		} catch (ConfigurationException e) {
			logger.error("ChannelManager updateDatapointGroupAddresses : Error when trying to update the channel in the persistency layer", e);
		}
	}

	public boolean isChannelExists(Long channelId) {
		// Shares getChannel's cache-only lookup, so a channel that has not been loaded yet reports
		// false.
		return getChannel(channelId) != null;
	}

	/**
	 * Clean persistence.
	 */
	private void cleanPersistence() {
		try {
			// Removes the whole "Channels" configurable in one call; a failure is logged and the
			// caller carries on.
			this.easyConfigurationFactory.getChannelConfiguration().removeConfigurable(
					"Channels");
		} catch (ConfigurationException e) {
			logger.error("Error when trying to remove all channels from ConfigTree", e);
		}
	}

	public void addChannel(Map<String, Object> properties) {
		// Only the first channel built from the properties is created and any further ones are
		// dropped; a null or empty result creates nothing.
		List<Channel> channels = this.easyFactory.getChannelsFactory()
				.createChannelsFromPersistence(properties);
		if (!CollectionUtils.isNullOrEmpty(channels)) {
			create(channels.get(0));
		}
	}

	private void postEvent(String topic, Channel channel) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("channel.id", channel.getId());
		// A null catalog reference or state is sent as a null value rather than being left out.
		params.put("channeltype", channel.getChannelCatalogReference() == null ? null
				: channel.getChannelCatalogReference().toString());
		params.put("State",
				channel.getState() == null ? null : channel.getState().toString());
		// The input and output flags are added only for channels that isDisplayed accepts, so
		// listeners must handle their absence.
		if (isDisplayed(channel)) {
			params.put("IsInput", channel.isInput());
			params.put("IsOutput", channel.isOutput());
		}
		params.put("isExportable", channel.isExportable());
		this.eventAdminService.postEvent(new Event(topic, params));
	}

	public boolean isDisplayed(Channel channel) {
		// True when the channel is not a device or has at least one datapoint, and is not a
		// LocalizationChannel. For example, a device with an empty datapoint list gives false, and
		// so does a LocalizationChannel of any kind.
		return (!(channel.isDevice()) || !CollectionUtils.isNullOrEmpty(channel.getDatapointList()))
				&& !(channel instanceof LocalizationChannel);
	}

	public Channel createChannel(ChannelOfProduct channelOfProduct,
			Map<String, Object> context) {

		// Resolves the catalog entry from the product channel's reference before the channel is
		// built.
		ChannelCatalog channelCatalog = this.catalogService
				.getChannelCatalog(channelOfProduct.getChannelref());

		Channel newChannel = easyFactory
				.getChannelsFactory()
				.createChannel(channelCatalog, channelOfProduct, context, null, null, null, 0);
		try {
			// As in create, a failed persist is only logged and the channel is still cached and
			// returned; no ADDED event is posted here.
			easyConfigurationFactory.getChannelConfiguration().add(newChannel);
		} catch (ConfigurationException e) {
			logger.error("impossible to persist the channel {}",
					channelOfProduct.getChannelref(), e);
		}
		this.mapChannels.put(newChannel.getId(), newChannel);
		return newChannel;
	}

	public Collection<FunctionalBlock> createFunctionnalBlock(MappableChannel channel,
			ChannelCatalog channelCatalog, Integer ajs,
			int objectIndex, int propertyId,
			ChannelOfProduct channelOfProduct) {
		// Delegates only; nothing is cached or persisted.
		return easyFactory.getFunctionalBlockFactory().create(channelCatalog, channelOfProduct,
				ajs, objectIndex, propertyId, channel);

	}

	public Map<Long, Parameter> createParameters(ChannelCatalog channelCatalog,
			int ajs, int functionObjectIndex,
			int propertyId) {
		// Like createFunctionnalBlock, this only delegates to the functional block factory.
		return easyFactory.getFunctionalBlockFactory()
				.getParametersOfFunctionalBlockFromCatalog(channelCatalog, ajs, functionObjectIndex,
						propertyId);

	}

	public List<FunctionOfChannel> getFunctionsOfChannel(Channel channel) {
		List<FunctionOfChannel> functionsOfChannel = new ArrayList<FunctionOfChannel>();
		// A channel without a catalog reference gets an empty list instead of a catalog lookup.
		if (channel.getChannelCatalogReference() == null) {
			return functionsOfChannel;
		}
		return this.catalogService.getFunctionsOfChannel(channel.getChannelCatalogReference()
				.getBytes());
	}

	public void updateDatapointGroupAddresses(Channel channel,
			DataPoint dataPoint) throws ChannelException {
		// A null channel, or one without functional blocks, is rejected with GROUP_ADDRESS_ERROR.
		if (channel != null && !CollectionUtils.isNullOrEmpty(channel.getFunctionalBlocks())) {
			// Only the first functional block returned by the iterator is used; with several
			// blocks, which one is chosen depends on the collection's iteration order.
			String functionalBlockId = channel.getFunctionalBlocks().iterator().next()
					.getNodeName();
			// The node path runs from the channel down to the datapoint: channel node,
			// "FunctionalBlocks", block name, "datapoints", datapoint node.
			String[] path = { channel.getNodeName(), "FunctionalBlocks",
					functionalBlockId, "datapoints",
					dataPoint.getNodeName() };
			Map<String, Object> groupAddressMap = dataPoint.getGroupAddressesMap();
			logger.debug("Add group adress " + groupAddressMap.keySet() + " to " + path);
			// Persistence errors are logged inside updateNode and not thrown, so this method
			// returns normally even when nothing was written.
			updateNode(path, groupAddressMap);
		} else {
			throw new ChannelException("channel in parameter has no functional block",
					ChannelExceptionCode.GROUP_ADDRESS_ERROR);
		}
	}

	public LocalizationChannel getLocalizationChannel(Product product) throws ProductException {
		// Only products with the SEC profile can have a localization channel; any other profile
		// returns null without running a query.
		if (!ProductProfile.SEC.equals(product.getProfile())) {
			return null;
		}

		// Matches channels of this product whose reference is any of the localization channel
		// types.
		Map<String, Object> filter = new ChannelFilterBuilder()
				.withProductIds(Arrays.asList(product.getId()))
				.withReferences(LocalizationChannelType.getTypes()).build();
		List<Channel> channels = getChannels(filter);
		if (CollectionUtils.isNullOrEmpty(channels)) {
			return null;
		}
		// When several channels match, the first one in the filtered list is returned.
		return (LocalizationChannel) channels.get(0);
	}

	public Channel getChannel(Long channelId, Map<String, Object> filter) throws ChannelException {

		logger.debug("updateParameter - channel {0} - properties {1}", channelId, filter);
		// With a null id, the filter must match exactly one channel; zero or several matches both
		// raise PARAMETER_ERROR.
		if (channelId == null) {
			List<Channel> filteredChannels = new ArrayList<Channel>(this.getChannels(filter));
			if (filteredChannels.size() != 1) {
				throw new ChannelException("Parameter not found",
						ChannelExceptionCode.PARAMETER_ERROR);
			}
			return filteredChannels.get(0);
		}
		// With an id, the filter is ignored and only the cache is consulted.
		Channel channel = this.getChannel(channelId);
		if (channel == null) {
			throw new ChannelException("No channel Found", ChannelExceptionCode.PARAMETER_ERROR);
		}
		return channel;
	}

	public void removeChannelsByProductId(Long productId, boolean sendEvent) {
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put("product.id", Arrays.asList(productId));

		// Any ChannelException is caught inside the private removeChannels, so none reaches this
		// method's caller.
		removeChannels(filter, sendEvent);
	}

	public List<DataPoint> getTransmittersByAddress(GroupAddress address) {
		List<DataPoint> transmittersWithAddress = new ArrayList<DataPoint>();

		// Scans every datapoint of every cached channel without a lazy reload, so the cost grows
		// with the total number of datapoints.
		for (Channel channel : this.mapChannels.values()) {
			for (DataPoint datapoint : channel.getDatapointList()) {
				// Only output datapoints count as transmitters.
				if (datapoint.isOutput() && datapoint.getAddressSet().contains(address)) {
					transmittersWithAddress.add(datapoint);
				}
			}
		}

		return transmittersWithAddress;
	}

	public Channel getChannelOfDatapoint(Long datapointId) {
		// A null id returns null at once, since equals is called on the id below.
		if (datapointId == null)
			return null;
		for (Channel channel : this.mapChannels.values()) {
			for (DataPoint dataPoint : channel.getDatapointList()) {
				// The first channel holding a datapoint with this id is returned; the order
				// follows the map's iteration.
				if (datapointId.equals(dataPoint.getId())) {
					return channel;
				}
			}
		}
		return null;
	}

	public DataPoint getDatapointById(Long datapointId) {
		// Same scan as getChannelOfDatapoint, but it returns the datapoint itself.
		if (datapointId == null)
			return null;
		for (Channel channel : this.mapChannels.values()) {
			for (DataPoint dataPoint : channel.getDatapointList()) {
				if (datapointId.equals(dataPoint.getId())) {
					return dataPoint;
				}
			}
		}
		return null;
	}

	public List<Channel> getChannelsByAddress(GroupAddress address) {
		Collection<GroupAddress> groupAddresses = null;
		// A null address becomes an empty collection, which the overload answers with an empty
		// list without querying.
		if (address == null) {
			groupAddresses = new ArrayList<GroupAddress>();
		} else {
			groupAddresses = Arrays.asList(address);
		}
		return getChannelsByAddress(groupAddresses);
	}

	public List<Channel> getChannelsByAddress(Collection<GroupAddress> addresses) {
		List<Channel> channels = null;
		// Null or empty input returns a new empty list and skips the lazy reload.
		if (CollectionUtils.isNullOrEmpty(addresses)) {
			channels = new ArrayList<Channel>();
		} else {
			Map<String, Object> filters = new HashMap<String, Object>();
			filters.put("groupAddresses", addresses);
			channels = getChannels(filters);
		}
		return channels;
	}

	public void updateChannels(List<Channel> channels) throws ChannelException {
		// Each channel is persisted before it replaces its cached entry; if one update throws, the
		// rest of the list is neither persisted nor cached.
		if (!CollectionUtils.isNullOrEmpty(channels)) {
			for (Channel channel : channels) {
				updateChannelInConfiguration(channel);
				this.mapChannels.put(channel.getId(), channel);
			}
		}
	}

	public List<Channel> getChannelsByAddressSerialNumber(SerialNumber serialNumber) {
		List<Channel> channels = null;
		// A null serial number returns null, not an empty list.
		if (serialNumber != null) {
			Map<String, Object> filters = new HashMap<String, Object>();
			filters.put("serialNumberGroupAddresse", serialNumber);
			channels = getChannels(filters);

		}
		return channels;
	}

	public List<Channel> createChannelsFromContext(Map<String, Object> context) {
		// Channels are only built here; nothing is persisted or cached.
		return easyFactory.getChannelsFactory().createChannelsFromContext(context);
	}

	public Collection<GroupAddress> getGroupAddresses(Long datapointId) {
		// Always returns a list, which is empty when the datapoint is not cached.
		Collection<GroupAddress> groupAddresses = new ArrayList<GroupAddress>();
		DataPoint datapoint = getDatapointById(datapointId);
		if (datapoint != null) {
			groupAddresses.addAll(datapoint.getAddressSet());
		}
		return groupAddresses;
	}

	public void updateLocation(Long channelId, String location) {
		Channel channel = this.mapChannels.get(channelId);
		// An id that is not cached does nothing, even if the channel exists in persistence.
		if (channel != null) {
			try {
				this.easyConfigurationFactory.getChannelConfiguration().updateProperty(
						"Channels", channelId,
						"Location", location);
				// if no error, update channel
				channel.setLocation(location);

			} catch (ConfigurationException e) {
				logger.error("error while saving into configuration channel property", e);
			}
		}
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService service) {
		// Clears the field only if it still holds the instance being unbound, so a late unbind of
		// an old service does not drop a newer binding.
		if (this.catalogService == service) {
			this.catalogService = null;
		}
	}

	protected void bindEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	protected void unbindEventAdminService(EventAdmin admin) {
		// Same identity check as unbindCatalogService.
		if (this.eventAdminService == admin) {
			this.eventAdminService = null;
		}
	}

	protected void bindGroupAddressRepository(GroupAddressRepository groupAddressRepository) {
		this.groupAddressRepository = groupAddressRepository;
	}

	protected void unbindGroupAddressRepository(GroupAddressRepository repository) {
		// Same identity check as unbindCatalogService.
		if (this.groupAddressRepository == repository) {
			this.groupAddressRepository = null;
		}
	}

	protected void bindEasyConfigurationFactory(
			EasyConfigurationFactory easyConfigurationFactory) {
		this.easyConfigurationFactory = easyConfigurationFactory;
	}

	protected void unbindEasyConfigurationFactory(EasyConfigurationFactory factory) {
		// Same identity check as unbindCatalogService.
		if (this.easyConfigurationFactory == factory) {
			this.easyConfigurationFactory = null;
		}
	}

	protected void bindEasyFactory(EasyFactory easyFactory) {
		this.easyFactory = easyFactory;
	}

	protected void unbindEasyFactory(EasyFactory factory) {
		// Same identity check as unbindCatalogService.
		if (this.easyFactory == factory) {
			this.easyFactory = null;
		}
	}

}
