/*
 * Declarative Services component that rebuilds the group links of every channel a batch of link
 * requests may touch, then writes only what changed. persist gathers channels reached by the
 * requests' group addresses and channel ids; createGroupLinksForChannelsAndPersist loads stored
 * group links touching those channels, widens the channel set with every channel those links name,
 * and has GroupLinkHelper create a fresh set. Old and new links are keyed by input channel id and
 * compared: keys only in the old map are deleted, keys only in the new map saved, and keys in both
 * overwritten in place when they differ. activate must run before persist, since it builds the
 * LinkRequestUtils from the bound DAOs.
 */
package com.welvera.txa100.link.session.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.exception.AddressingExceptionCode;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.GroupLinkHelper;
import com.welvera.txa100.link.session.GroupLinkPersister;
import com.welvera.txa100.link.session.LinkRequestUtils;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(GroupLinkPersister.class)
public class GroupLinkPersisterImpl implements GroupLinkPersister {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@Reference
	private GroupLinkDAO linkDao;
	
	@Reference
	private ChannelDAO channelDao;
	
	@Reference
	private KnxCouplerDAO knxCouplerDAO;
	
	@Reference
	private GroupLinkHelper groupLinkHelper;
	
	/**
	 * Created in activate from the bound channel and coupler DAOs; null until then.
	 */
	private LinkRequestUtils linkRequestUtils;
	
	@Activate
	protected void activate() {
		linkRequestUtils = new LinkRequestUtilsImpl(channelDao, knxCouplerDAO);
	}
		
	@Override
	public void persist(Collection<Request> requests) throws AddressingException {
		// The requests are copied into a list because the helper methods take a List; a null
		// collection fails here.
		Collection<MappableChannel> impactedChannelsList = getPossiblyImpactedChannels(new ArrayList<Request>(requests));
		createGroupLinksForChannelsAndPersist(impactedChannelsList);
	}
	
	/**
	 * For callers that already hold the channels; an AddressingException is only logged, so the
	 * caller gets no failure signal.
	 */
	public void createGroupLinksAndPersist(Collection<MappableChannel> impactedChannels)  {
		try {
			createGroupLinksForChannelsAndPersist(impactedChannels);
		} catch (AddressingException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	private void createGroupLinksForChannelsAndPersist(Collection<MappableChannel> impactedChannelsList) throws AddressingException {
		// Nothing is read, written or sent when there are no impacted channels.
		if (!CollectionUtils.isNullOrEmpty(impactedChannelsList)) {
			// Ids are taken before the channel set is widened, so the filter and the final event
			// cover only the originally impacted channels, not those added from old links.
			Collection<Long> impactedChannelsListIds = toIdsCollection(impactedChannelsList);
			try {
				Collection<GroupLink> oldGroupLinks = filterGroupLinks(linkDao.findAll(), impactedChannelsListIds);
				// appendOldGroupLinksChannels adds into the collection it is given, so a
				// collection passed to createGroupLinksAndPersist is changed in place.
				Collection<GroupLink> newGroupLinks = groupLinkHelper.createLinks(appendOldGroupLinksChannels(impactedChannelsList, oldGroupLinks));
				// Both maps are keyed by input channel id; if two links share one, the later one
				// in iteration order replaces the earlier.
				Map<Long, GroupLink> newGroupLinkMap = getGroupLinkMap(newGroupLinks);
				Map<Long, GroupLink> oldGroupLinkMap = getGroupLinkMap(oldGroupLinks);
				
				// Changes are written without notification; a single event for all impacted
				// channels is sent afterwards. An exception midway leaves earlier writes in place,
				// sends no event and is thrown to the caller.
				deleteGroupLinks(newGroupLinkMap, oldGroupLinkMap);
				addGroupLinks(newGroupLinkMap, oldGroupLinkMap);
				modifyGroupLinks(newGroupLinkMap, oldGroupLinkMap);	
				
				// Reached only when every delete and update succeeded.
				linkDao.sendEvent(impactedChannelsListIds);
			} catch (GroupLinkException e) {
				throw new AddressingException("error while creating grouplinks", e, AddressingExceptionCode.UNKNOWN_ERROR);
			} catch (DAOException e) {
				throw new AddressingException("error while modifying grouplinks", e, AddressingExceptionCode.UNKNOWN_ERROR);
			}
		}
	}

	private Collection<MappableChannel> appendOldGroupLinksChannels(
			Collection<MappableChannel> impactedChannelsList,
			Collection<GroupLink> oldGroupLinks) {
		
		// One channel query per old group link, returning every channel that link names.
		for (GroupLink gl:oldGroupLinks) {
			ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
			Map<String, Object> filter = channelFilterBuilder.withChannelIds(new ArrayList<Long>(gl.getAllChannelIds())).build();
			impactedChannelsList.addAll(channelDao.getChannels(filter));
		}
		return impactedChannelsList;
	}

	/**
	 * A stored link is kept when any one of its channel ids is among the impacted ids; the Set
	 * drops links equal to one already kept.
	 */
	private Collection<GroupLink> filterGroupLinks(
			List<GroupLink> findAll,
			Collection<Long> impactedChannelsListIds) {
		
		Set<GroupLink> filteredGroupLinks = new HashSet<GroupLink>();
		for (GroupLink gl:findAll) {
			for (Long id:gl.getAllChannelIds())
				if (impactedChannelsListIds.contains(id)) {
					filteredGroupLinks.add(gl);
					break;
				}
		}
		return filteredGroupLinks;
	}

	private Collection<Long> toIdsCollection(
			Collection<MappableChannel> impactedChannelsList) {
		
		Collection<Long> idsCollection = new HashSet<Long>();
		for (MappableChannel channel:impactedChannelsList) {
			idsCollection.add(channel.getId());
		}
		return idsCollection;
	}

	/**
	 * The result is the union of channels holding any requested group address and channels named
	 * directly by the requests, with duplicates collapsed by MappableChannel equality.
	 */
	private Collection<MappableChannel> getPossiblyImpactedChannels(
			List<Request> requests) {
		
		Set<MappableChannel> impactedChannels = new HashSet<MappableChannel>();
		
		//Get Group Addresses from request
		Set<GroupAddress> groupAddresses = linkRequestUtils.getAllGroupAddressesFromRequests(requests);
		//Get Channels from group addresses
		impactedChannels.addAll(channelDao.getChannelsByAddress(groupAddresses));	
		
		//Get other possibly impacted channels
		Set<Long> channelIds = linkRequestUtils.getChannelIds(requests);
		ChannelFilterBuilder channelFilterBuilder = new ChannelFilterBuilder();
		Map<String, Object> filter = channelFilterBuilder.withChannelIds(new ArrayList<Long>(channelIds)).build();
		impactedChannels.addAll(channelDao.getChannels(filter));
		
		return impactedChannels;
	}

	/**
	 * Each modified link is the old stored object refilled with the new content, then saved.
	 */
	private void modifyGroupLinks(Map<Long, GroupLink> newGroupLinkMap, Map<Long, GroupLink> oldGroupLinkMap) throws DAOException {
		Collection<GroupLink> modifiedGroupLinks = getModifiedGroupLinks(newGroupLinkMap, oldGroupLinkMap);
		for (GroupLink modifiedGroupLink:modifiedGroupLinks) {
			linkDao.updateWithoutNotification(modifiedGroupLink);
		}
	}
	
	/**
	 * New links are saved with the same update call used for modified ones.
	 */
	private void addGroupLinks(Map<Long, GroupLink> newGroupLinkMap, Map<Long, GroupLink> oldGroupLinkMap) throws DAOException {
		Collection<GroupLink> addedGroupLinks = getNewGroupLinks(newGroupLinkMap, oldGroupLinkMap);
		for (GroupLink addedGroupLink:addedGroupLinks) {
			linkDao.updateWithoutNotification(addedGroupLink);
		}
	}
	
	/**
	 * Deletions run first, then additions, then modifications, each without notification.
	 */
	private void deleteGroupLinks(Map<Long, GroupLink> newGroupLinkMap, Map<Long, GroupLink> oldGroupLinkMap) throws DAOException {
		Collection<GroupLink> deletedGroupLinks = getDeletedGroupLinks(newGroupLinkMap, oldGroupLinkMap);		
		for (GroupLink deleteGroupLink:deletedGroupLinks) {
			// The DAO deletes by the link id as a string.
			linkDao.deleteWithoutNotification(deleteGroupLink.getId().toString());
		}
	}
	
	private Map<Long, GroupLink> getGroupLinkMap(Collection<GroupLink> groupLinks) {
		Map<Long, GroupLink> glMap = new HashMap<Long, GroupLink>();
		for (GroupLink gl:groupLinks) {
			glMap.put(gl.getInputChannelId(), gl);
		}
		return glMap;
	}

	/**
	 * For example, old {5: A} and new {5: B} with different output channels: A is emptied,
	 * refilled from B's map and returned, while B itself is not saved. A key missing from the old
	 * map is left to getNewGroupLinks.
	 */
	private Collection<GroupLink> getModifiedGroupLinks(Map<Long, GroupLink> newGroupLinkMap,
			Map<Long, GroupLink> oldGroupLinkMap) {
		Collection<GroupLink> modifiedGroupLinks = new ArrayList<GroupLink>();
		for (Long commanderId:newGroupLinkMap.keySet()) {
			GroupLink oldGroupLinkSameInputChannel = oldGroupLinkMap.get(commanderId);
			if (oldGroupLinkSameInputChannel != null) {
				if (!sameGroupLink(newGroupLinkMap.get(commanderId), oldGroupLinkSameInputChannel)) {
					//update old grouplink with new group link
					try {
						//clear oldGroupLink
						oldGroupLinkSameInputChannel.getLinks().clear();
						// The three collections are emptied before fromMap copies the new link's
						// map into the old object.
						oldGroupLinkSameInputChannel.getOutputChannelIds().clear();
						oldGroupLinkSameInputChannel.getInputChannelIds().clear();
						
						oldGroupLinkSameInputChannel.fromMap(newGroupLinkMap.get(commanderId).toMap());
						modifiedGroupLinks.add(oldGroupLinkSameInputChannel);
					} catch (PersistenceException e) {
						// On a mapping failure the partly cleared link is not saved, so its stored form stays.
						logger.error("error while upgrading old grouplink with new grouplink",e);
					}
				}
			}
		}
		return modifiedGroupLinks;
	}
	
	/**
	 * Keys present only in the new map; for old {5, 7} and new {5, 9}, only the link for 9 is
	 * returned.
	 */
	private Collection<GroupLink> getNewGroupLinks(Map<Long, GroupLink> newGroupLinkMap,
			Map<Long, GroupLink> oldGroupLinkMap) {
		Collection<GroupLink> newGroupLinks = new ArrayList<GroupLink>();
		for (Long commanderId:newGroupLinkMap.keySet()) {
			if (!oldGroupLinkMap.containsKey(commanderId))
				newGroupLinks.add(newGroupLinkMap.get(commanderId));
		}
		return newGroupLinks;
	}

	/**
	 * Keys present only in the old map; for old {5, 7} and new {5, 9}, only the link for 7 is
	 * returned.
	 */
	private Collection<GroupLink> getDeletedGroupLinks(Map<Long, GroupLink> newGroupLinkMap,
			Map<Long, GroupLink> oldGroupLinkMap) {
		Collection<GroupLink> deletedGroupLinks = new ArrayList<GroupLink>();
		for (Long commanderId:oldGroupLinkMap.keySet()) {
			if (!newGroupLinkMap.containsKey(commanderId)) {
				deletedGroupLinks.add(oldGroupLinkMap.get(commanderId));
			}
		}
		return deletedGroupLinks;
	}

	/**
	 * Input and output channel id collections are compared with equals, the link counts must
	 * match, and each new link must find a matching old link through sameLink; a count mismatch
	 * returns false before any link is compared.
	 */
	private boolean sameGroupLink(GroupLink groupLink,
			GroupLink oldGroupLinkMap) {
		boolean equals = Objects.equals(groupLink.getOutputChannelIds(), oldGroupLinkMap.getOutputChannelIds());
		equals &= Objects.equals(groupLink.getInputChannelIds(), oldGroupLinkMap.getInputChannelIds());
		if(groupLink.getLinks().size() != oldGroupLinkMap.getLinks().size()) {
			return false;
		}
		for(Link l : groupLink.getLinks()) {
			if (!linkExistIn(l,oldGroupLinkMap.getLinks())) {
				equals = false;
				break;
			}
		}
		return equals;
	}

	private boolean linkExistIn(Link newLink, Collection<Link> oldLinks) {
		for(Link oldLink : oldLinks) {
			if (sameLink(newLink,oldLink)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two links match when their data points and input and output group addresses are equal, with
	 * nulls matching nulls through Objects.equals.
	 */
	private boolean sameLink(Link newLink, Link oldLink) {
		boolean equals = Objects.equals(newLink.getAllDatapoints(), oldLink.getAllDatapoints());
		equals &= Objects.equals(newLink.getInputGroupAddress(), oldLink.getInputGroupAddress());
		equals &= Objects.equals(newLink.getOutputGroupAddress(), oldLink.getOutputGroupAddress());
		return equals;
	}
	
	/**
	 * Bind methods simply replace the reference; the matching unbind clears it.
	 */
	protected void bindLinkDao(GroupLinkDAO linkDao) {
		this.linkDao = linkDao;
	}
	
	protected void unbindLinkDao(GroupLinkDAO dao) {
		// The reference is cleared only if it is still the instance being unbound, so a
		// replacement bound earlier is kept.
		if (linkDao == dao) {
			linkDao = null;
		}
	}
	
	
	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}
	
	/**
	 * Clears only when the instance being unbound is the current one.
	 */
	protected void unbindChannelDao(ChannelDAO dao) {
		if (channelDao == dao) {
			channelDao = null;
		}
	}
	
	protected void bindKnxCouplerDAO(KnxCouplerDAO knxCouplerDAO) {
		this.knxCouplerDAO = knxCouplerDAO;
	}
	
	/**
	 * Clears only when the instance being unbound is the current one.
	 */
	protected void unbindKnxCouplerDAO(KnxCouplerDAO dao) {
		if (knxCouplerDAO == dao) {
			knxCouplerDAO = null;
		}
	}
	
	protected void bindGroupLinkHelper(GroupLinkHelper groupLinkHelper) {
		this.groupLinkHelper = groupLinkHelper;
	}
	
	/**
	 * Clears only when the instance being unbound is the current one.
	 */
	protected void unbindGroupLinkHelper(GroupLinkHelper helper) {
		if (groupLinkHelper == helper) {
			groupLinkHelper = null;
		}
	}
}
