/*
 * Turns persisted group-link entries into GroupLink objects through the group-link factory, and
 * gives the name under which they are stored, for the caching configuration base. Each entry's key
 * is read as the link id and its value as the property map. This happens both when all links are
 * listed and when one link is cached just before it is changed. The base class uses the listing to
 * rebuild its id list of link node names.
 */
package com.welvera.txa100.easy.configuration.impl;

import com.welvera.easy.link.model.GroupLink;
import com.welvera.txa100.easy.configuration.LinkConfiguration;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.utils.request.RequestProcessingMode;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.caching.CachingManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * Implementation of {@link LinkConfiguration}
 *
 */

public class LinkConfigurationImpl
		extends AbstractConfigurationWithCaching<GroupLink>
		implements LinkConfiguration {

	private EasyFactory easyFactory;

	public LinkConfigurationImpl(final PersistenceService configTreePersistenceService,
			final CachingManager cachingManager, final RequestProcessingMode requestProcessingMode,
			final EasyFactory easyFactory) {
		super(configTreePersistenceService, cachingManager, requestProcessingMode);
		// The base constructor has already run, loading the stored id list with only the caching
		// manager.
		this.easyFactory = easyFactory;
	}

	/* (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.txa100.easy.configuration.impl.AbstractConfigurationWithCaching#getAllEntities()
	 */
	@Override
	public List<GroupLink> getAllEntities() {
		final List<GroupLink> groupLinks = new ArrayList<GroupLink>();
		final Map<String, Map<String, Object>> allProperties = this.configTreePersistenceService
				.getAllEntities(this.getConfigurable());
		// Every stored entry goes to the factory; Long.valueOf throws NumberFormatException on a
		// non-numeric key, and that ends the whole listing.
		for (final Map.Entry<String, Map<String, Object>> entry : allProperties.entrySet()) {
			final GroupLink groupLink = this.easyFactory.getGroupLinkFactory().create(
					Long.valueOf(entry.getKey()), entry.getValue());
			// Entries for which the factory returns null are skipped, so the list can be shorter
			// than the stored map.
			if (groupLink != null) {
				groupLinks.add(groupLink);
			}
		}
		return groupLinks;
	}

	/* (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.txa100.easy.configuration.impl.AbstractConfigurationWithCaching#cacheEntity(java.
	 * util.Map.Entry)
	 */
	@Override
	protected void cacheEntity(final Map.Entry<String, Map<String, Object>> entityMapEntry) throws PersistenceException {
		// The link is built the same way as in the listing, with the entry key parsed as the id:
		// key "7" gives id 7L.
		this.cachingManager.add(this.easyFactory.getGroupLinkFactory().create(
				Long.valueOf(entityMapEntry.getKey()), entityMapEntry.getValue()));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.txa100.easy.configuration.impl.AbstractConfigurationWithCaching#getConfigurable
	 * ()
	 */
	@Override
	protected String getConfigurable() {
		// Persistence key for group links and the caching item type of their id list.
		return "GroupLinks";
	}
}
