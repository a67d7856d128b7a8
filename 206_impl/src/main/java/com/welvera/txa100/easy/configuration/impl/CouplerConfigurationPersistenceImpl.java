/*
 * Keeps the RF coupler settings as one persisted entity and exposes it to the caching
 * configuration base. Reading the configuration rebuilds a CouplerConfiguration from the stored
 * property map. When that map holds translations, the read also initializes the group address
 * repository from them, so every read, listing or caching call sets up that repository again.
 * Caching and listing ignore their arguments and reload the whole configuration.
 */
package com.welvera.txa100.easy.configuration.impl;

import com.welvera.easy.dao.coupler.model.CouplerConfiguration;
import com.welvera.txa100.easy.configuration.CouplerConfigurationPersistence;
import com.welvera.txa100.easy.repository.GroupAddressRepository;
import com.welvera.utils.request.RequestProcessingMode;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.services.caching.CachingManager;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 *
 * Implementation of {@link CouplerConfigurationPersistence}
 *
 */
public class CouplerConfigurationPersistenceImpl
		extends AbstractConfigurationWithCaching<CouplerConfiguration>
		implements CouplerConfigurationPersistence {

	/** repository of the group addresses, initialized from the coupler translations */
	private GroupAddressRepository repository;

	public CouplerConfigurationPersistenceImpl(
			final PersistenceService configTreePersistenceService, final CachingManager cachingManager,
			final RequestProcessingMode requestProcessingMode,
			final GroupAddressRepository repository) {
		super(configTreePersistenceService, cachingManager, requestProcessingMode);
		this.repository = repository;
	}

	/**
	 * @return the coupler configuration read from the persistence
	 */
	public CouplerConfiguration getConfiguration() {
		final CouplerConfiguration couplerConfiguration = new CouplerConfiguration();
		final Map<String, Map<String, Object>> entitiesMap = this.configTreePersistenceService
				.getAllEntities(this.getConfigurable());
		// Only the node keyed "CouplerConfiguration" is read; if it is absent, the returned object
		// keeps its default state.
		if (entitiesMap.containsKey("CouplerConfiguration")) {
			couplerConfiguration.fromMap(entitiesMap.get("CouplerConfiguration"));
		}
		// With null or empty translations the repository is left as it was.
		if (!CollectionUtils.isMapNullOrEmpty(couplerConfiguration.getTranslations())) {
			// The repository gets the translation values, not their keys, together with false as
			// its second argument.
			this.repository.initialize(couplerConfiguration.getTranslations().values(), false);
		}
		return couplerConfiguration;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.welvera.txa100.easy.configuration.impl.AbstractConfigurationWithCaching#cacheEntity(java
	 * .util.Map.Entry)
	 */
	@Override
	protected void cacheEntity(final Map.Entry<String, Map<String, Object>> entityMapEntry) throws PersistenceException {
		// The entry handed in by the base class is not used; the full configuration is read from
		// persistence again, which also initializes the repository again.
		this.cachingManager.add(this.getConfiguration());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.welvera.txa100.easy.configuration.impl.AbstractConfigurationWithCaching#getAllEntities()
	 */
	@Override
	public List<CouplerConfiguration> getAllEntities() {
		// Always a one-element, fixed-size list, so the base class records the node name of that
		// single configuration as its only id to cache.
		return Arrays.asList(this.getConfiguration());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.welvera.txa100.easy.configuration.impl.AbstractConfigurationWithCaching#getConfigurable
	 * ()
	 */
	@Override
	protected String getConfigurable() {
		// Persistence key of the coupler entity and the caching item type used for its id list.
		return "RfCoupler";
	}

}
