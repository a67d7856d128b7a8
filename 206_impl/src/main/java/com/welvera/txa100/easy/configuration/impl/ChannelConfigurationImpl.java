/*
 * Turns persisted channel entries into Channel objects for the caching configuration base, and
 * gives the name under which channels are stored. Listing all channels and caching a single one
 * both go through one conversion helper. That helper parses the entry key as a numeric id, writes
 * it into the property map and asks the channel factory for the objects. The base class calls
 * cacheEntity just before a channel in its batch id list is changed. It calls getAllEntities when
 * it rebuilds that id list or serves getAll.
 */
package com.welvera.txa100.easy.configuration.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.txa100.easy.configuration.ChannelConfiguration;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.utils.request.RequestProcessingMode;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.caching.CachingManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Implementation of {@link ChannelConfiguration}
 *
 */
public class ChannelConfigurationImpl
		extends AbstractConfigurationWithCaching<Channel>
		implements ChannelConfiguration {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private EasyFactory easyFactory;

	public ChannelConfigurationImpl(final PersistenceService configTreePersistenceService,
			final CachingManager cachingManager, final RequestProcessingMode requestProcessingMode,
			final EasyFactory easyFactory) {
		// The base constructor already loads the stored id lists before easyFactory is set; this
		// works because loading ids uses only the caching manager and getConfigurable.
		super(configTreePersistenceService, cachingManager, requestProcessingMode);
		this.easyFactory = easyFactory;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.welvera.txa100.easy.configuration.impl.AbstractConfigurationWithCaching#cacheEntity(java
	 * .util.Map.Entry)
	 */
	@Override
	protected void cacheEntity(final Map.Entry<String, Map<String, Object>> entityMapEntry) throws PersistenceException {
		// The entry is converted with the same helper as the listing; an entry that fails to
		// convert gives an empty list, so nothing reaches the caching manager.
		final List<Channel> channelFromPersistence = this.getChannelFromPersistence(entityMapEntry);
		if (!CollectionUtils.isNullOrEmpty(channelFromPersistence)) {
			// Only the first channel the factory returns is cached, even if the entry produced
			// several.
			this.cachingManager.add((MappableEntity) channelFromPersistence.iterator().next());
		}
	}

	/* (non-Javadoc)
	 *
	 * @see
	 * com.welvera.txa100.easy.configuration.impl.AbstractConfigurationWithCaching#getAllEntities()
	 */
	@Override
	public List<Channel> getAllEntities() {
		final List<Channel> channelList = new ArrayList<Channel>();
		// Each entry is keyed by what the helper parses as the channel id and maps to that
		// channel's properties.
		Map<String, Map<String, Object>> entitiesMap = this.configTreePersistenceService
				.getAllEntities(this.getConfigurable());
		for (final Map.Entry<String, Map<String, Object>> channelMapEntry : entitiesMap.entrySet()) {
			// The channels of every entry are appended, so one entry may add several channels or
			// none.
			channelList.addAll(this.getChannelFromPersistence(channelMapEntry));
		}
		return channelList;
	}

	/**
	 *
	 * @param channelMapEntry
	 * @return the {@link Channel} instance corresponding to the entry in the persistence
	 */
	private List<Channel> getChannelFromPersistence(final Map.Entry<String, Map<String, Object>> channelMapEntry) {
		if (channelMapEntry != null) {
			try {
				// The key must parse as a long: "12" becomes 12L, while "abc" throws
				// NumberFormatException, which is logged below.
				final Long channelId = Long.parseLong(channelMapEntry.getKey());
				// The id is written into the entry's own property map before the factory reads it,
				// so the caller's map is changed.
				channelMapEntry.getValue().put("channel.id", channelId);
				return this.easyFactory.getChannelsFactory().createChannelsFromPersistence(
						channelMapEntry.getValue());
			}
			catch (final NumberFormatException ex) {
				this.logger.error("Could not instantiate the channel because its id is not a long: {0}",
						channelMapEntry.getKey());
			}
		}
		// A null entry and an unparsable key both end here with an empty, mutable list.
		return new ArrayList<Channel>();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.welvera.txa100.easy.configuration.impl.AbstractConfigurationWithCaching#getConfigurable
	 * ()
	 */
	@Override
	protected String getConfigurable() {
		// Persistence key for all channel entities, and the caching item type the base class
		// filters and stores id lists under.
		return "Channels";
	}

}
