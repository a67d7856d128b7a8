/*
 * Handles a product request in three steps. It checks the request against the request names the
 * subclass supports, converts its parameter property into a Parameter object, then hands it to the
 * subclass's treatRequest and returns that response. Batch optimization comes from the inherited
 * optimizer.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.requestresponse.properties.ProductRequestPropertiesProcessor;
import com.welvera.easy.requestresponse.validator.ProductRequestValidator;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.List;

import org.osgi.service.event.EventAdmin;

public abstract class AbstractProductRequestProvider extends AbstractRequestOptimizer {
	
	public AbstractProductRequestProvider(EventAdmin eventAdmin) {
		super(eventAdmin);
	}

	public Response processRequest(Request request) throws RequestResponseException{
		ProductRequestValidator validator = new ProductRequestValidator(getSupportedRequests());
		validator.validate(request);	
		try {
			new ProductRequestPropertiesProcessor().process(request);
		} catch (PersistenceException e) {
			// A persistence failure while converting properties reaches callers as a
			// RequestResponseException with the VALIDATION_ERROR code.
			throw new RequestResponseException("Unable to process properties of request", e, ConfigurationExceptionCode.VALIDATION_ERROR);
		}  
		return treatRequest(request);
	}
	
	protected abstract List<String> getSupportedRequests();
	public abstract Response treatRequest(Request request) throws RequestResponseException;

}
