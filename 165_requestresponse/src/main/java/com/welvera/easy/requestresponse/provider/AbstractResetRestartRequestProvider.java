/*
 * Lets reset and restart providers pick the master reset service that matches a product's media
 * type and profile; request optimization is inherited.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.txa100.easy.knx.product.MasterResetService;
import com.welvera.txa100.easy.knx.product.MasterResetServiceFactory;

import org.osgi.service.event.EventAdmin;

public abstract class AbstractResetRestartRequestProvider extends AbstractRequestOptimizer {
	
	private MasterResetServiceFactory masterResetServiceFactory;
	
	public AbstractResetRestartRequestProvider(EventAdmin eventAdmin, MasterResetServiceFactory masterResetServiceFactory) {
		super(eventAdmin);
		this.masterResetServiceFactory = masterResetServiceFactory;
	}
	
	protected MasterResetService getMasterResetService(ProductProfile profile, MediaType media) throws MasterResetException {
		for(MasterResetService service : masterResetServiceFactory.getMasterResetServices()){
			// Matching compares strings: media.toString() and String.valueOf(profile) against the
			// service's properties. The first match is returned, and if none matches a
			// MasterResetException is thrown. media must be non-null.
			if(media.toString().equals(service.getMediaTypeProperty()) && String.valueOf(profile).equals(service.getProfileProperty())){
				return service;
			}
		}
		throw new MasterResetException("No service found for masterReset");
	}
	
}
