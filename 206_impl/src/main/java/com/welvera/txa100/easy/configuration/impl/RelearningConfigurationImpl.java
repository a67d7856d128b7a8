/*
 * Reads relearning records from persisted configuration: the constructor stores the persistence
 * service, and getAll fetches every "Relearning" entity and converts each stored property map into
 * a relearning object. Entries that fail conversion are logged and left out instead of failing the
 * whole list.
 */
package com.welvera.txa100.easy.configuration.impl;

import com.welvera.easy.installation.model.MappableRelearning;
import com.welvera.easy.installation.model.MappableRelearningImpl;
import com.welvera.txa100.easy.configuration.RelearningConfiguration;
import com.hg.osgi.fwk.persistence.service.AbstractConfiguration;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelearningConfigurationImpl extends AbstractConfiguration<MappableRelearning> implements RelearningConfiguration {

	private Logger logger = org.slf4j.LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Sets the inherited service field that getAll reads, so getAll works only after this runs.
	 */
	public RelearningConfigurationImpl(PersistenceService configTreePersistenceService) {
		this.configTreePersistenceService = configTreePersistenceService;
	}
	
	@Override
	public List<MappableRelearning> getAll() {
		List<MappableRelearning> result = new ArrayList<>();
		
		Map<String, Map<String, Object>> allProperties = configTreePersistenceService.getAllEntities("Relearning");
		for (Map.Entry<String, Map<String, Object>> entry : allProperties.entrySet()) {
			// A fresh object per entry; it is added only once fromMap returns, so a half-filled
			// failure is dropped.
			MappableRelearning relearning = new MappableRelearningImpl();
			try {
				relearning.fromMap(entry.getValue());
				result.add(relearning);
			} catch (NumberFormatException | PersistenceException e) {
				logger.info("Impossible to create relearning from values stored in persistence", e);
			}
		}
		
		return result;
	}

	@Override
	public void doHandleEvent(Event event) {
	}
}
