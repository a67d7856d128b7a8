/*
 * Restores location data by telling the bound LocationsService to reload from persistence; the
 * reference is set and cleared through the bind and unbind methods.
 */
package com.welvera.txa100.easy.dao.restore.impl;

import com.welvera.txa100.easy.dao.restore.Restorable;
import com.hg.osgi.fwk.services.topology.LocationsService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class LocationRestorable implements Restorable {

	@Reference
	private LocationsService locationsService;

	@Override
	public void restore() {
		this.locationsService.loadFromPersistence();
	}

	protected void bindLocationsService(LocationsService locationsService) {
		this.locationsService = locationsService;
	}

	protected void unbindLocationsService(LocationsService locationsService) {
		// Clears only when the departing service is the one held, so a stale unbind keeps a newer
		// binding.
		if (this.locationsService == locationsService) {
			this.locationsService = null;
		}
	}

}
