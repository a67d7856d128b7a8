/*
 * Restarts a single product in response to productRestart requests, through a MasterResetService
 * chosen by the product's profile and media. processRequest validates first and turns a validation
 * failure into an ERROR response. Otherwise productRestart builds the address, serial number and
 * configuration object index from the request properties and calls the service. After a successful
 * restart it refreshes the localization provider's mode and items. restart(Product) lets code call
 * this path directly and logs a failure instead of throwing it.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.optimize.DuplicateOptimizer;
import com.welvera.easy.requestresponse.optimize.ProductRestartRequestKeyFactory;
import com.welvera.easy.requestresponse.validator.AbstractRequestValidator;
import com.welvera.easy.requestresponse.validator.ProductRestartRequestValidator;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.welvera.txa100.easy.knx.product.MasterResetService;
import com.welvera.txa100.easy.knx.product.MasterResetServiceFactory;
import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.easy.requestresponse.provider.LocalizationRequestProvider;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.request.factory.MasterResetRequestFactory;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.EventAdmin;

public class ProductRestartRequestProvider extends AbstractResetRestartRequestProvider implements RequestProvider {

	private LocalizationRequestProvider localizationRequestProvider;

	public ProductRestartRequestProvider(EventAdmin eventAdmin, MasterResetServiceFactory masterResetServiceFactory,
			LocalizationRequestProvider localizationRequestProvider) {
		super(eventAdmin, masterResetServiceFactory);
		this.localizationRequestProvider = localizationRequestProvider;
	}

	public Response processRequest(Request request) throws RequestResponseException {

		AbstractRequestValidator validator = new ProductRestartRequestValidator(getSupportedRequests());
		// Stays null unless validation fails, so for a valid request of a type other than
		// productRestart this method returns null.
		Response response = null;
		try {
			validator.validate(request);
		} catch (ValidationException e) {
			logger.error("An error occurred while validating a request. ", e);
			response = new Response(request);
			response.setState(MessageState.ERROR);
		}

		if (request.getType().equals("productRestart")
				&& (response == null || !response.getState().equals(MessageState.ERROR))) {
			response = productRestart(request);
		}
		return response;
	}

	private Response productRestart(Request request) throws RequestResponseException {

		Map<String, Object> properties = request.getProperties();

		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// a missing one, so product.profile and product.media must both be present and exact.
		ProductProfile profile = ProductProfile.valueOf((String) properties.get("product.profile"));
		IndividualAddress address = new IndividualAddress((String) properties.get("IndividualAddress"));
		SerialNumber serialNumber = new PropertiesProcessor().process(SerialNumber.class, properties.get("product.serialNumber"));
		
		// Media is read from the product.media property here, not from the request group as the
		// master reset provider does.
		MediaType mediaType = MediaType.valueOf((String)properties.get("product.media"));
		
		String configurationObjectIndexAsString  =(String) properties.get("configurationObjectIndex");
		Integer configurationObjectIndex =configurationObjectIndexAsString!= null? Integer.valueOf(configurationObjectIndexAsString):null;

		Response response = new Response(request); 
		try {
			MasterResetService masterResetService = getMasterResetService(profile, mediaType);
			masterResetService.restart(address, configurationObjectIndex,serialNumber);
			// The localization refresh runs only after restart returns normally; when a
			// MasterResetException is thrown, it is skipped and the state is ERROR.
			localizationRequestProvider.refreshLocalizationModeAndItems();
			response.setState(MessageState.DONE);
		} catch (MasterResetException e) {
			response.setState(MessageState.ERROR);
			logger.error("Error while product restart", e);
		}
		return response;
	}
	@Override
	protected List<OptimizationStep> getOptimizationSteps() {
		List<OptimizationStep> optimizationSteps = new ArrayList<>();
		// Duplicate productRestart requests are merged using keys from
		// ProductRestartRequestKeyFactory.
		optimizationSteps.add(new DuplicateOptimizer(getSupportedRequests(), new ProductRestartRequestKeyFactory()));
		return optimizationSteps;
	}

	@Override
	public List<String> getSupportedRequests() {
		return Arrays.asList(new String[] { "productRestart" });
	}

	/**
	 * The Response from processRequest is dropped, so an ERROR state is lost and only a thrown
	 * RequestResponseException is logged.
	 */
	public void restart(Product product) {

		try {
			processRequest(MasterResetRequestFactory.createProductRestartRequest(product, null, true));
		} catch (RequestResponseException e) {
			logger.error("failed to restart product", e);
		}
	}

}
