/*
 * Keeps an in-memory cache of group links, keyed by id, in front of the link configuration store,
 * and posts EventAdmin events when links are added, updated or removed. The cache is filled
 * lazily: initialize and restore raise a reload flag, and the next find, findById or findAll loads
 * every stored link before reading. Writes through create, update and delete go to the store and
 * the cache together. The "WithoutNotification" variants, putInMap and clearMap skip events, and
 * the last two skip the store too.
 */
package com.welvera.txa100.easy.dao.impl;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.link.model.LinkState;
import com.welvera.easy.services.link.filtering.ResourceFilterGroupLink;
import com.welvera.txa100.easy.configuration.EasyConfigurationFactory;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.welvera.txa100.easy.dao.restore.Restorable;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.validation.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
 * {@link GroupLink} DAO
 */
@Component
@Service({ GroupLinkDAO.class, Restorable.class })
public class GroupLinkDAOImpl implements GroupLinkDAO, Restorable {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Reference
	private EventAdmin eventAdminService;

	@Reference
	private EasyConfigurationFactory easyConfigurationFactory;

	@Reference
	private EasyFactory easyFactory;

	/**
	 * Map which contains all persisted GroupLink. Key = groupLink id.
	 */
	private Map<Long, GroupLink> mapGroupLinks;
	// Set by initialize and cleared at the start of loadFromPersistence; only find, findById and
	// findAll check it, so getAllLinks never triggers a reload.
	private boolean isNeedReloadFromPersistence;

	@Activate
	protected void activate() {
		initialize();
	}

	@Deactivate
	protected void deactivate() {
		// Only empties the cache and leaves the reload flag as it is; a later activate builds a
		// fresh map anyway.
		mapGroupLinks.clear();
	}

	private void initialize() {
		// A concurrent map, because reads and writes reach it from several threads and only update
		// is synchronized.
		mapGroupLinks = new ConcurrentHashMap<>();
		isNeedReloadFromPersistence = true;
	}

	// Does not reload at once: the map is emptied and the reload waits for the next find, findById
	// or findAll.
	public void restore() {
		initialize();
	}

	public void loadFromPersistence() {
		// Cleared before loading, so a failing getAll leaves the flag down and no later call
		// retries. The loop merges into the map without clearing it, so entries put earlier with
		// ids absent from the store stay cached.
		isNeedReloadFromPersistence = false;
		for (GroupLink groupLink : easyConfigurationFactory.getLinkConfiguration().getAll()) {
			mapGroupLinks.put(groupLink.getId(), groupLink);
		}
	}

	public GroupLink createGroupLink(List<Long> inputs, List<Long> outputs) throws DAOException {
		Preconditions.getInstance().checkNotNull("inputs", inputs);
		Preconditions.getInstance().checkNotEmpty("inputs", inputs);
		Preconditions.getInstance().checkNotNull("outputs", outputs);
		Preconditions.getInstance().checkNotEmpty("outputs", outputs);

		// Both lists must be non-null and non-empty before the factory is called; the link always
		// starts in the INIT state.
		GroupLink groupLink = easyFactory.getGroupLinkFactory().create(inputs, outputs);
		groupLink.setState(LinkState.INIT);
		logger.debug("Add GroupLink {0}", groupLink.getId());
		try {
			// The link is stored before it is cached or announced. A store failure becomes a
			// DAOException with PERSISTENCE_ERROR, and the link is neither cached nor announced.
			easyConfigurationFactory.getLinkConfiguration().add(groupLink);
		} catch (ConfigurationException e) {
			logger.error("Error when trying to add the link", e);
			throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
		}

		mapGroupLinks.put(groupLink.getId(), groupLink);
		sendEvent("com/welvera/knxng/services/link/GroupLinkEvent/ADDED", groupLink);
		return groupLink;
	}

	private void sendEvent(String topic, GroupLink groupLink) {
		Map<String, Object> params = new HashMap<>();
		params.put("grouplink.id", groupLink.getId());
		params.put("State", groupLink.getState().toString());
		// postEvent delivers asynchronously, so listeners may run after this method returns. The
		// payload carries the link id and its state name.
		eventAdminService.postEvent(new Event(topic, params));
	}

	public void sendEvent(Collection<Long> impactedChannelsIds) {
		// Announces an update for a set of channels rather than one link: it has no grouplink.id,
		// and its state is always OK, whatever the links' real states are.
		Map<String, Object> params = new HashMap<>();
		params.put("State", LinkState.OK.toString());
		params.put("channels", impactedChannelsIds);
		eventAdminService.postEvent(new Event("com/welvera/knxng/services/link/GroupLinkEvent/UPDATED", params));
	}

	public List<GroupLink> find(Map<String, Object> filters) {
		if (isNeedReloadFromPersistence) {
			loadFromPersistence();
		}
		// The filter runs on a copy of the cached values, so concurrent cache changes do not
		// affect it. The result is copied again into a fresh list.
		ArrayList<GroupLink> groupLinksToFiltered = new ArrayList<>(mapGroupLinks.values());
		Collection<GroupLink> filteredGroupLinks = new ResourceFilterGroupLink().filter(groupLinksToFiltered, filters);
		return new ArrayList<GroupLink>(filteredGroupLinks);
	}

	@Override
	public GroupLink findById(Long id) {
		if (id == null) {
			return null;
		}
		// Triggers the lazy reload like find before reading the map.
		if (isNeedReloadFromPersistence) {
			loadFromPersistence();
		}
		return mapGroupLinks.get(id);
	}

	@Override
	public synchronized GroupLink update(GroupLink groupLink) throws DAOException {
		// A null argument is returned as is, with no store access and no event.
		if (groupLink != null) {
			updateWithoutNotification(groupLink);
			sendEvent("com/welvera/knxng/services/link/GroupLinkEvent/UPDATED", groupLink);
		}
		return groupLink;
	}

	public void updateWithoutNotification(GroupLink groupLink) throws DAOException {
		// The cache is updated before the store. If the store throws, the cache keeps the new
		// value, but no event is sent, because the exception skips the caller's sendEvent.
		mapGroupLinks.put(groupLink.getId(), groupLink);

		try {
			logger.debug("Update GroupLink {0}", groupLink.getId());
			easyConfigurationFactory.getLinkConfiguration().update(groupLink);
		} catch (ConfigurationException e) {
			logger.error("Error when trying to update the link" + groupLink.getId(), e);
			throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
		}
	}

	public void delete(String id) throws DAOException {
		deleteWithoutNotification(id);
		Map<String, Object> params = new HashMap<>();
		params.put("grouplink.id", id);
		eventAdminService.postEvent(new Event("com/welvera/knxng/services/link/GroupLinkEvent/REMOVED", params));
	}

	public void deleteWithoutNotification(String id) throws DAOException {

		try {
			// The id must be the decimal text of a long. Long.valueOf below throws on any other
			// text, and it does so only after the store entry is already gone.
			easyConfigurationFactory.getLinkConfiguration().remove("GroupLinks", id);
		} catch (ConfigurationException e) {
			logger.error("Error when trying to remove the link" + id, e);
			throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
		}

		mapGroupLinks.remove(Long.valueOf(id));
	}

	@Override
	public void delete(GroupLink groupLink) throws DAOException {
		if (groupLink != null) {
			delete(groupLink.getId().toString());
		} else {
			// A null link is only logged: nothing is thrown, and no event is posted.
			logger.error("grouplink to remove is null");
		}
	}

	@Override
	public GroupLink create(GroupLink groupLink) throws DAOException {
		// A store failure is logged and rethrown, so the link is neither cached nor announced.
		try {
			// Unlike createGroupLink, this takes an already built link and neither checks nor sets
			// its state.
			easyConfigurationFactory.getLinkConfiguration().add(groupLink);
		} catch (ConfigurationException e) {
			logger.error("error while adding group link", e);
			throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
		}
		mapGroupLinks.put(groupLink.getId(), groupLink);
		sendEvent("com/welvera/knxng/services/link/GroupLinkEvent/ADDED", groupLink);
		return groupLink;
	}

	public Collection<Link> getAllLinks() {
		Collection<Link> links = new ArrayList<>();
		// The null check covers calls made before activate has created the map. The result holds
		// every Link of every cached group link, and duplicates are kept.
		if (mapGroupLinks != null && !mapGroupLinks.isEmpty()) {
			for (GroupLink groupLink : mapGroupLinks.values()) {
				links.addAll(groupLink.getLinks());
			}
		}
		return links;
	}

	public void deleteAll() throws DAOException {
		// The cache is emptied before the store call, so it stays empty even if the store removal
		// fails. The reload flag is not raised, so finds return nothing until restore.
		mapGroupLinks.clear();
		try {
			easyConfigurationFactory.getLinkConfiguration().removeConfigurable("GroupLinks");
		} catch (ConfigurationException e) {
			throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
		}
	}

	// Cache-only operations: the store is not touched and no event is posted.
	public void putInMap(GroupLink groupLink) {
		mapGroupLinks.put(groupLink.getId(), groupLink);
	}

	public void clearMap() {
		mapGroupLinks.clear();
	}

	public List<GroupLink> findAll() {
		if (isNeedReloadFromPersistence) {
			loadFromPersistence();
		}
		return new ArrayList<>(mapGroupLinks.values());
	}

	/**
	 * Returns the <code>GroupLink</code> that contains the Link
	 * 
	 * @param link
	 *            the Link
	 * @return the groupLink or null if the link is attach to no groupLink
	 * @throws DAOException
	 *             if the link is null
	 */
	public GroupLink getGroupLink(Link link) throws DAOException {
		if (link == null) {
			throw new DAOException("null link in parameter", GroupLinkExceptionCode.BAD_ARGUMENT);
		}

		Map<String, Object> filters = new HashMap<>();
		// The filter key "linkId" is read by ResourceFilterGroupLink. If several group links
		// match, the first one returned by the unordered map iteration wins.
		filters.put("linkId", link.getId());
		List<GroupLink> groupLinks = find(filters);

		if (!CollectionUtils.isNullOrEmpty(groupLinks)) {
			return groupLinks.iterator().next();
		}
		return null;
	}

	public void update(Collection<GroupLink> groupLinks) throws DAOException {
		// Stops at the first failure. The links before it are already stored, cached and
		// announced. The rethrown exception keeps the original message and code and wraps the
		// original as its cause.
		for (GroupLink groupLink : groupLinks) {
			try {
				update(groupLink);
			} catch (DAOException e) {
				throw new DAOException(e.getMessage(), e, e.getExceptionCode());
			}
		}
	}

	protected void bindEventAdminService(EventAdmin eventAdminService) {
		this.eventAdminService = eventAdminService;
	}

	protected void unbindEventAdminService(EventAdmin admin) {
		// The field is cleared only when the service being unbound is the one held, so an unbind
		// that arrives after a rebind does not wipe the new reference.
		if (eventAdminService == admin) {
			eventAdminService = null;
		}
	}

	protected void bindEasyConfigurationFactory(EasyConfigurationFactory easyConfigurationFactory) {
		this.easyConfigurationFactory = easyConfigurationFactory;
	}

	protected void unbindEasyConfigurationFactory(EasyConfigurationFactory factory) {
		if (easyConfigurationFactory == factory) {
			easyConfigurationFactory = null;
		}
	}

	protected void bindEasyFactory(EasyFactory easyFactory) {
		this.easyFactory = easyFactory;
	}

	protected void unbindEasyFactory(EasyFactory factory) {
		if (easyFactory == factory) {
			easyFactory = null;
		}
	}

}
