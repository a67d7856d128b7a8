/*
 * Replays cached channel data through hooks overridden from AbstractEntityRestorer. Cached entries
 * are rolled back through ChannelManager or added through ChannelDAO, the ids of existing channels
 * are listed, and channels are removed by id. restore runs the base class's restoreEntities under
 * the "Channels" name.
 */
package com.welvera.txa100.download.mode.restorer.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.hg.osgi.fwk.services.caching.AbstractEntityRestorer;
import com.hg.osgi.fwk.services.caching.CachingManager;
import com.hg.osgi.fwk.services.caching.constants.CachingFilteringConstants;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelRestorer extends AbstractEntityRestorer {

	/** The slf4j logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private ChannelManager channelManager;

	private ChannelDAO channelDao;

	/**
	 * Constructor of the channel restorer
	 *
	 * @param cachingManager
	 *            the caching manager to use
	 */
	public ChannelRestorer(final CachingManager cachingManager, final ChannelManager channelManager,
			final ChannelDAO channelDao) {
		super(cachingManager);
		this.channelManager = channelManager;
		this.channelDao = channelDao;
	}

	@Override
	protected void updateEntity(final Map<String, Object> entityCached) {
		// The caching id is stored as a String and parsed to a Long. A missing or non-numeric id
		// throws NumberFormatException here, before the try block.
		final Long cachingId = Long.valueOf((String) entityCached.get(CachingFilteringConstants.CACHING_ID.name()));
		try {
			this.channelManager.rollbackChannel(cachingId, entityCached);
		} catch (ChannelException exception) {
			// A ChannelException is logged and not rethrown, so the caller sees no failure.
			this.logger.error("error while updating product {}", entityCached.keySet().iterator().next(), exception);

		}

	}

	@Override
	protected void createEntity(final Map<String, Object> entityCached) {
		// The cached map itself is modified: "channel.id" receives the parsed caching id, so "42"
		// becomes 42L, before the map is passed to addChannel.
		entityCached.put("channel.id",
				Long.valueOf((String) entityCached.get(CachingFilteringConstants.CACHING_ID.name())));
		this.channelDao.addChannel(entityCached);

	}

	@Override
	protected List<String> getEntityCurrentlyExistingIds() {
		final List<String> channelIds = new ArrayList<>();

		// A null filter is passed when fetching channels, and a null or empty result gives an
		// empty id list.
		final List<Channel> channels = this.channelDao.getChannels(null);

		if (!CollectionUtils.isNullOrEmpty(channels)) {
			for (final Channel channel : channels) {
				channelIds.add(channel.getId().toString());
			}
		}
		return channelIds;

	}

	@Override
	protected void deleteEntity(final String entityId) {

		try {
			this.channelDao.removeChannel(Long.valueOf(entityId), true);
		} catch (NumberFormatException | ChannelException exception) {
			this.logger.error("error while deleting channel {}", entityId, exception);
		}

	}

	public void restore() {
		restoreEntities("Channels");
	}

}
