/*
 * Keeps channel locations in step with topology changes. Both callbacks find the channels whose
 * location is in the given id list through the DAO. update re-sends each channel's current
 * location to the KNX service, and remove moves each channel to the topology root through the
 * channel manager. The three collaborators are OSGi references set by the bind methods and cleared
 * by the unbind methods.
 */
package com.welvera.txa100.easy.channel.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.txa100.easy.channel.ChannelKnxService;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.hg.osgi.fwk.services.topology.TopologyConstants;
import com.hg.osgi.fwk.services.topology.TopologyUpdateService;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;
import com.hg.osgi.fwk.services.topology.exception.TopologyExceptionCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * This service updates the location of the channels when the topology changes.
 * 
 */
@Component(immediate=true)
@Service
public class ChannelsTopologyServiceImpl implements TopologyUpdateService {

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private ChannelKnxService channelKnxService;

	@Reference
	ChannelManager channelManager;

	/**
	 * Find the channels located in one of the given locations.
	 * 
	 * @param listId location ids
	 * @return the matching channels
	 */
	private List<Channel> filterChannels(final List<String> listId) {
		Map<String, Object> channelFilter = new HashMap<String, Object>();
		channelFilter.put("Location", listId);
		return channelDAO.getChannels(channelFilter);
	}

	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.topology.TopologyUpdateService#update(java.util.List)
	 */
	@Override
	public void update(final List<String> listId) throws TopologyException {
		List<com.welvera.easy.channel.model.Channel> channels = filterChannels(listId);

		// One map is reused for every channel; its single "Location" entry is overwritten on each
		// pass, so each call sees only the current channel's value.
		Map<String, Object> channelProperties = new HashMap<String, Object>();
		for (Channel c : channels) {
			// Passes the channel's existing location rather than a new one, with the flag true, so
			// the labels are refreshed for the location it already has.
			channelProperties.put("Location", c.getLocation());
			channelKnxService.updateChannelLabels(c, channelProperties, true);
		}
	}

	/* (non-Javadoc)
	 * @see com.hg.osgi.fwk.services.topology.TopologyUpdateService#remove(java.util.List)
	 */
	@Override
	public void remove(final List<String> listId) throws TopologyException {
		List<com.welvera.easy.channel.model.Channel> channels = filterChannels(listId);

		Map<String, Object> channelProperties = new HashMap<String, Object>();
		for (Channel c : channels) {
			// Every matched channel is given the root id, so channels of a removed location fall
			// back to the root.
			channelProperties.put("Location", TopologyConstants.ROOT_ID.toString());
			try {
				channelManager.updateChannelLabel(c.getId(), channelProperties);
			} catch (ChannelException e) {
				// The first failure stops the loop: channels handled earlier keep the root
				// location and later ones are left untouched.
				throw new TopologyException("Impossible to update a channel", e,
						TopologyExceptionCode.PERSISTENCE_ERROR);
			}
		}
	}

	/**
	 * Bind {@link ChannelDAO}.
	 * @param channelDAO
	 */
	protected void bindChannelDAO(final ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	/**
	 * Unbind {@link ChannelDAO}.
	 * @param dao
	 */
	protected void unbindChannelDAO(final ChannelDAO dao) {
		// Clears the field only when the departing instance is the one held, so unbinding an old
		// reference after a newer bind keeps the newer one.
		if (channelDAO == dao) {
			channelDAO = null;
		}
	}

	/**
	 * Bind {@link ChannelKnxService}.
	 * @param channelKnxService
	 */
	protected void bindChannelKnxService(final ChannelKnxService channelKnxService) {
		this.channelKnxService = channelKnxService;
	}

	/**
	 * Unbind {@link ChannelKnxService}.
	 * @param service
	 */
	protected void unbindChannelKnxService(final ChannelKnxService service) {
		if (channelKnxService == service) {
			channelKnxService = null;
		}
	}


	/**
	 * Bind {@link ChannelManager}.
	 * @param channelManager
	 */
	protected void bindChannelManager(final ChannelManager channelManager) {
		this.channelManager = channelManager;
	}

	/**
	 * Unbind {@link ChannelManager}.
	 * @param manager
	 */
	protected void unbindChannelManager(final ChannelManager manager) {
		if (channelManager == manager) {
			channelManager = null;
		}
	}
}
