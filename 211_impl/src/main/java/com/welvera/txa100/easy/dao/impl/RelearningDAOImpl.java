/*
 * Gives access to the single relearning entity in the relearning configuration, caching the first
 * stored entity in memory. get loads it lazily, restore reloads it eagerly, and delete removes the
 * Relearning configurable and then drops the cache. update writes straight to the configuration
 * and leaves the cached copy as it is. Configuration failures are wrapped in DAOException with
 * ENTITY_NOT_ADDED or ENTITY_NOT_REMOVED.
 */
package com.welvera.txa100.easy.dao.impl;

import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.installation.model.MappableRelearning;
import com.welvera.txa100.easy.configuration.EasyConfigurationFactory;
import com.welvera.txa100.easy.dao.RelearningDAO;
import com.welvera.txa100.easy.dao.restore.Restorable;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * Implementation of the RelearningDAO
 *
 */
@Component
@Service({ RelearningDAO.class, Restorable.class })
public class RelearningDAOImpl implements RelearningDAO, Restorable {

	@Reference
	private EasyConfigurationFactory easyConfigurationFactory;

	/**
	 * A local copy of the current relearning done. It is loaded from the <code>EasyConfigurationFactory</code>
	 * on the first call for a relearning. A call to <code>delete()</code> releases the local copy.
	 */
	private MappableRelearning mappableRelearning;

	@Override
	public MappableRelearning get() {
		// While nothing is stored the cache stays null, so each call reads the configuration again
		// until an entity exists.
		if (mappableRelearning == null) {
			mappableRelearning = getRelearningInConfiguration();
		}
		return mappableRelearning;
	}

	private MappableRelearning getRelearningInConfiguration() {
		List<MappableRelearning> allEntities = easyConfigurationFactory.getRelearningConfiguration().getAll();
		if (!CollectionUtils.isNullOrEmpty(allEntities)) {
			// Only the first entity is used and any further ones are ignored; a null or empty list
			// gives null.
			return allEntities.get(0);
		}
		return null;
	}

	@Override
	public void update(MappableRelearning obj) throws DAOException {
		try {
			easyConfigurationFactory.getRelearningConfiguration().update(obj);
		} catch (ConfigurationException e) {
			throw new DAOException(e, ConfigurationExceptionCode.ENTITY_NOT_ADDED);
		}
	}

	@Override
	public void delete() throws DAOException {
		try {
			easyConfigurationFactory.getRelearningConfiguration().removeConfigurable("Relearning");
		} catch (ConfigurationException e) {
			throw new DAOException(e, ConfigurationExceptionCode.ENTITY_NOT_REMOVED);
		}
		// Cleared only after the remove succeeds, so a failure keeps the cached copy.
		mappableRelearning = null;
	}

	@Override
	public void restore() {
		// Unlike get, this always rereads and replaces any cached copy, possibly with null.
		mappableRelearning = getRelearningInConfiguration();
	}

	protected void bindEasyConfigurationFactory(EasyConfigurationFactory easyConfigurationFactory) {
		this.easyConfigurationFactory = easyConfigurationFactory;
	}

	protected void unbindEasyConfigurationFactory(EasyConfigurationFactory factory) {
		if (this.easyConfigurationFactory == factory) {
			this.easyConfigurationFactory = null;
		}
	}
}
