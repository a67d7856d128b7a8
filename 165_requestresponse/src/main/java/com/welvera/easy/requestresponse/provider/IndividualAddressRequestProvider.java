/*
 * Serves individual address requests for products. treatRequest dispatches on the request type to
 * handlers that write an address by serial number, check availability and then write, write or
 * read addresses of devices in programming mode, or start an availability check. Each handler
 * reads its inputs from the request properties, calls the injected IndividualAddressService, and
 * reports DONE or ERROR in a new Response bound to the request. The availability check runs on a
 * separate thread that is started without being awaited. No optimization steps are applied.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.service.IndividualAddressRunnable;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.knx.communication.service.IndividualAddressService;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.EventAdmin;

/**
 * This class defines the provider which manages the individual address requests.
 *
 */
public class IndividualAddressRequestProvider extends
		AbstractProductRequestProvider implements RequestProvider {

	/** the individual address service. */
	private IndividualAddressService individualAddressService;

	/**
	 * Instantiates a new individual address request provider.
	 * 
	 * @param eventAdmin
	 *            the event admin service
	 * @param individualAddressService
	 *            the individual address service
	 */
	public IndividualAddressRequestProvider(EventAdmin eventAdmin,
			IndividualAddressService individualAddressService) {
		super(eventAdmin);
		this.individualAddressService = individualAddressService;
	}

	@Override
	public Response treatRequest(Request request)
			throws RequestResponseException {
		// An unknown type falls to the default and returns this Response, built without the
		// request and with no state set here.
		Response response = new Response();
		switch (request.getType()) {
		case "writeIndividualAddress":
			response = writeIndividualAddress(request);
			break;
		case "availableIndividualAddress":
			response = isAddressAvailable(request);
			break;
		case "checkAndWriteAddress":
			response = checkAndWriteIndividualAddress(request);
			break;
		case "writeAddressProgMode":
			response = writeAddressProgMode(request);
			break;

		case "readAddressesProgMode":
			response = readAddressesProgMode(request);
			break;

		default:
			break;
		}
		return response;
	}

	/**
	 * To read individual addresses in Prog Mode.
	 *
	 * @param request the request
	 * @return the response
	 */
	private Response readAddressesProgMode(Request request) {
		Response response = new Response(request);

		try {

			Collection<IndividualAddress> individualAddresses = individualAddressService.readAddressesProgMode();
			// Stored under the plural key IndividualAddresses, while the other handlers use the
			// singular IndividualAddress.
			response.getProperties().put("IndividualAddresses", individualAddresses);
			response.setState(MessageState.DONE);

		} catch (AddressingException e) {
			logger.error("ProductRequestProvider : error occurs during the operation readIndividualAddresses", e);
			response.setState(MessageState.ERROR);
		}
		return response;
	}


	/**
	 * To Check and Write individual address
	 *
	 * @param request the request
	 * @return the response
	 */
	private Response checkAndWriteIndividualAddress(Request request) {
		Response response = new Response(request);
		Map<String, Object> properties = request.getProperties();
		
		// Both inputs are converted through PropertiesProcessor, whereas writeAddressProgMode and
		// isAddressAvailable cast the property directly.
		IndividualAddress address = new PropertiesProcessor().process(
				IndividualAddress.class, properties.get("IndividualAddress"));
		
		SerialNumber sn = new PropertiesProcessor().process(
				SerialNumber.class, properties.get("SerialNumber"));
		
		if(address != null && sn != null) {
			// Availability is checked synchronously before writing; an unavailable address gives
			// ERROR and nothing is written.
			if(individualAddressService.isAddressAvailable(address)) {
				try {
					individualAddressService.writeAddress(sn, address);
					response.setState(MessageState.DONE);
				} catch (AddressingException e) {
					logger.error("error while writing address {0} on product of sn {1}", new Object[]{address, sn}, e);
					response.setState(MessageState.ERROR);
				}
			} else {
				logger.error("address {0} is not available for product {1}", new Object[]{address, sn});
				response.setState(MessageState.ERROR);
			}
		} else {
			logger.error("null address or serial number");
			response.setState(MessageState.ERROR);
		}
		
		return response;
	}


	/**
	 * To write individual address in Prog Mode.
	 *
	 * @param request the request
	 * @return the response
	 */
	private Response writeAddressProgMode(Request request) {

		Map<String, Object> properties = request.getProperties();
		// A value of another type throws ClassCastException. It is not caught in this method
		// because only addressing and interrupt errors are handled.
		IndividualAddress address = (IndividualAddress) properties.get("IndividualAddress");

		Response response = new Response(request);
		Map<String, Object> responseProperties = new HashMap<>();
		try {
			if (address == null) {
				response.setState(MessageState.ERROR);
			} else {
				individualAddressService.writeAddressProgMode(address);
				responseProperties.put("IndividualAddress", address);
				response.setState(MessageState.DONE);
				// Waits 400 ms after a successful write before answering. An interrupt during this
				// wait is only logged, and the state stays DONE.
				Thread.sleep(400);
			}

		} catch (AddressingException e) {
			response.setState(MessageState.ERROR);
			logger.error("Error while writing address in Prog Mode", e);
		} catch (InterruptedException e) {
			logger.error("Error when waiting for writeAddressProdMode finish", e);
		}
		// Replaces the response properties with the local map, which holds the written address
		// only on success and is empty otherwise.
		response.setProperties(responseProperties);
		return response;
	}

	/**
	 * Write individual address.
	 * 
	 * @param request
	 *            the request
	 * @return the response
	 * @throws RequestResponseException
	 *             the request response exception
	 */
	private Response writeIndividualAddress(Request request)
			throws RequestResponseException {
		Map<String, Object> properties = request.getProperties();
		// Unlike the other handlers, both values arrive as strings and are turned into objects by
		// the SerialNumber and IndividualAddress constructors.
		String snString = (String) properties.get("SerialNumber");
		String addressString = (String) properties.get("IndividualAddress");
		Response response = new Response(request);
		Map<String, Object> responseProperties = new HashMap<>();
		try {
			if (addressString == null || snString == null) {
				response.setState(MessageState.ERROR);
			} else {
				SerialNumber serialNumber = new SerialNumber(snString);
				IndividualAddress address = new IndividualAddress(addressString);
				individualAddressService.writeAddress(serialNumber, address);
				responseProperties.put("IndividualAddress", address);
				response.setState(MessageState.DONE);
			}

		} catch (AddressingException e) {
			response.setState(MessageState.ERROR);
			logger.error("Error while writing individual Address", e);
		}
		response.setProperties(responseProperties);
		return response;
	}

	/**
	 * Checks if is address available.
	 * 
	 * @param request
	 *            the request
	 * @return the response
	 * @throws RequestResponseException
	 *             the request response exception
	 */
	private Response isAddressAvailable(Request request)
			throws RequestResponseException {
		Map<String, Object> properties = request.getProperties();
		IndividualAddress address = (IndividualAddress) properties
				.get("IndividualAddress");
		Response response = new Response(request);
		Map<String, Object> responseProperties = new HashMap<>();

		if (address == null) {
			response.setState(MessageState.ERROR);
		} else {
			// The check runs on a new thread that is not awaited. DONE only means the thread was
			// started, and no result is put in this response.
			new Thread(new IndividualAddressRunnable(individualAddressService,
					address)).start();
			response.setState(MessageState.DONE);
		}

		// The response properties are always empty for this request type.
		response.setProperties(responseProperties);
		return response;
	}

	@Override
	protected List<OptimizationStep> getOptimizationSteps() {
		// No optimization is applied, so every request is handled as received.
		return Collections.emptyList();
	}

	@Override
	public List<String> getSupportedRequests() {
		// Each entry is matched by a case in treatRequest, so adding a type needs both.
		return Arrays.asList("writeIndividualAddress",
				"availableIndividualAddress",
				"writeAddressProgMode",
				"checkAndWriteAddress",
				"readAddressesProgMode");
	}
}
