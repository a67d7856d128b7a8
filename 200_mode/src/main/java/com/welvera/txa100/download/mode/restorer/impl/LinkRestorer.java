/*
 * Replays cached group-link data through GroupLinkDAO using hooks overridden from
 * AbstractEntityRestorer. Update and create both rebuild a GroupLink from the cached map with
 * createGroupLink. Existing ids come from findAll, deletes go by id string, and restore runs
 * restoreEntities under "GroupLinks". Every DAO failure is logged and not rethrown.
 */
package com.welvera.txa100.download.mode.restorer.impl;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.link.model.GroupLink;
import com.welvera.txa100.easy.dao.GroupLinkDAO;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.caching.AbstractEntityRestorer;
import com.hg.osgi.fwk.services.caching.CachingManager;
import com.hg.osgi.fwk.services.caching.constants.CachingFilteringConstants;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkRestorer extends AbstractEntityRestorer {

	/** The slf4j logger. */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	private GroupLinkDAO linkDao;

	/**
	 * Constructor of the group link restorer
	 *
	 * @param cachingManager
	 *            the caching manager to use
	 */
	public LinkRestorer(final CachingManager cachingManager, final GroupLinkDAO linkDao) {
		super(cachingManager);
		this.linkDao = linkDao;
	}

	@Override
	protected void updateEntity(final Map<String, Object> entityCached) {
		try {
			this.linkDao.update(this.createGroupLink(entityCached));
		} catch (DAOException exception) {
			this.logger.error("error while updating grouplink", exception);
		}

	}

	private GroupLink createGroupLink(final Map<String, Object> entityCached) {
		// Unlike the channel and product restorers, the caching id stays a String and goes
		// straight to the GroupLink constructor.
		final String cachingId = (String) entityCached.get(CachingFilteringConstants.CACHING_ID.name());
		final GroupLink groupLink = new GroupLink(cachingId);

		try {
			groupLink.fromMap(entityCached);
		} catch (PersistenceException exception) {
			this.logger.error("error while creating grouplink {}", cachingId, exception);
		}
		return groupLink;
	}

	@Override
	protected void createEntity(final Map<String, Object> entityCached) {
		try {
			this.linkDao.create(this.createGroupLink(entityCached));
		} catch (DAOException exception) {
			this.logger.error("error while creating grouplink", exception);

		}

	}

	@Override
	protected List<String> getEntityCurrentlyExistingIds() {
		final List<String> entityIds = new ArrayList<>();

		final List<GroupLink> groupLinks = this.linkDao.findAll();

		// A null or empty result from findAll yields an empty id list.
		if (!CollectionUtils.isNullOrEmpty(groupLinks)) {
			for (final GroupLink gl : groupLinks) {
				entityIds.add(gl.getId().toString());
			}
		}
		return entityIds;

	}

	@Override
	protected void deleteEntity(final String entityId) {
		try {
			this.linkDao.delete(entityId);
		} catch (DAOException exception) {
			this.logger.error("error while deleting group link {}", entityId, exception);
		}

	}

	public void restore() {
		restoreEntities("GroupLinks");
	}

}
