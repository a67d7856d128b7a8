/*
 * Declares access to one cyclic discovery configuration: find reads it, and update and the two
 * setters may throw PersistenceException when they store it.
 */
package com.welvera.txa100.easy.dao;

import com.welvera.easy.installation.model.CyclicDiscoveryConfiguration;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

public interface CyclicDiscoveryDAO {

	CyclicDiscoveryConfiguration find();

	void update(CyclicDiscoveryConfiguration configuration) throws PersistenceException;

	void updateDiscoveryPeriod(Long discoveryPeriod) throws PersistenceException;

	void enableCyclicDiscovery(boolean enabled) throws PersistenceException;
}
