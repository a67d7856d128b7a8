/*
 * Handles channel-level product requests and reports each outcome as a DONE or ERROR state on a
 * Response. processRequest validates the request type against the supported list, runs the base
 * pre-request hook and passes the request through a channel properties processor. It then
 * dispatches on the type to handlers for parameters, labels, group addresses and init parameter
 * frames, with the post-request hook in a finally block. Each handler reads typed values from the
 * request property map and picks its service by the media id taken from the request group.
 * Parameter services are matched from an injected set, group address work goes through the base
 * class link service, and duplicate requests are merged by one optimization step.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.model.LinkServiceContext;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.PropertyId;
import com.welvera.easy.requestresponse.optimize.ChannelRequestKeyFactory;
import com.welvera.easy.requestresponse.optimize.DuplicateOptimizer;
import com.welvera.easy.requestresponse.properties.ChannelRequestPropertiesProcessor;
import com.welvera.easy.requestresponse.validator.ChannelRequestValidator;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.knx.link.LinkServiceFactory;
import com.welvera.txa100.easy.knx.product.LabelService;
import com.welvera.txa100.easy.knx.product.ParameterService;
import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.easy.requestresponse.service.ConfigurationModeService;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.event.EventAdmin;

public class ChannelRequestProvider extends AbstractRequestProvider implements
        RequestProvider {

	/**
	 * Candidate parameter services, searched by getParameterService on every parameter request; if
	 * no media property matches, that request ends in ERROR.
	 */
	private Set<ParameterService> parameterServices;

	private LabelService labelService;

	/**
	 * Resolves the channelId property of label requests to a channel, once per label read or
	 * written.
	 */
	private ChannelDAO channelDao;

	public ChannelRequestProvider(EventAdmin eventAdmin, ProductDAO daoProduct,
			ConfigurationModeService configurationModeService,
			LinkServiceFactory linkServiceFactory,
			Set<ParameterService> parameterServices,
			LabelService labelService, ChannelDAO channelDao) {
		// The first four arguments go unchanged to the base provider.
		super(eventAdmin, daoProduct, configurationModeService,
				linkServiceFactory);
		this.parameterServices = parameterServices;
		this.labelService = labelService;
		this.channelDao = channelDao;
	}

	public Response processRequest(Request request)
			throws RequestResponseException {
		// Validation comes before the pre-request hook, so a rejected request throws before either
		// hook runs.
		ChannelRequestValidator validator = new ChannelRequestValidator(
				getSupportedRequests());
		validator.validate(request);
		
		super.preRequestCallBack(request);
		
		try {
			// A PersistenceException is rethrown with a validation error code; at this point the
			// pre-request hook has run but the finally block that calls the post hook has not been
			// entered.
			new ChannelRequestPropertiesProcessor().process(request);
		} catch (PersistenceException e) {
			throw new RequestResponseException("Unable to process properties of request", e, ConfigurationExceptionCode.VALIDATION_ERROR);
		}
		
		Response response = new Response(request);
		// Any unexpected exception from an action is logged and swallowed. The caller then gets a
		// fresh Response in the ERROR state.
		try {
			response = doActionAccordingToRequestType(request);
		} catch (Exception e) {
			logger.error(
					"The request {0} has returned an unexpected error: {1}",
					new Object[] { request, e.getMessage() }, e);
			response.setState(MessageState.ERROR);
			return response;
		} finally {
			// Runs on normal completion and also on the early return from the catch block.
			super.postRequestCallback(request);
		}

		return response;
	}

	/**
	 * Each handler receives a new Response bound to the request and returns the one that is sent.
	 * An unknown type is logged and answered with ERROR.
	 */
	private Response doActionAccordingToRequestType(Request request) {
		Response response = new Response(request);
		switch (request.getType()) {
		// These strings must match getSupportedRequests exactly, or the validator and this switch
		// disagree.
		case "writeParameter":
			response = writeParameter(request, response);
			break;

		case "readParameter":
			response = readParameter(request, response);
			break;

		case "writeLocalizationGroupAddresses":
			response = addLocalizationModeGroupAddress(request, response);
			break;

		case "writeLocalizationModePersoGroupAddress":
			response = addLocalizationModePersoGroupAddress(request, response);
			break;

		case "writeChannelActivationGroupAddress":
			response = addChannelActivationGroupAddress(request, response);
			break;

		case "writeChannelActivationPersoGroupAddress":
			response = addChannelActivationPersoGroupAddress(request, response);
			break;

		case "readGroupAddresses":
			response = readGroupAddresses(request, response);
			break;

		case "requestChannelWriteLabel":
			response = writeLabels(request, response);
			break;

		case "writeInitParameterFrames":
			response = writeInitParameterFrame(request, response);
			break;
			
		case "requestChannelReadLabels":
			response = readLabels(request, response);
			break;

		default:
			logger.error("ChannelRequestProvider : no type found to do the operation "
					+ request.getType());
			response.setState(MessageState.ERROR);
			break;
        }
		return response;
	}

	private Response readLabels(Request request, Response response) {
		IndividualAddress individualAddress = new PropertiesProcessor().process(
				IndividualAddress.class, request.getProperties().get("individualAddress"));
		// Unboxing cast: a missing channelId throws NullPointerException, which processRequest
		// catches and turns into an ERROR response.
		long channelId = (Long) request.getProperties().get("channelId");
		try {
			// One label per channel property id is read and stored under that id's name. The
			// channel is fetched again from the DAO on each iteration.
			for (PropertyId propertyId : PropertyId.getChannelValues()) {
				String labelValue = labelService.readLabel(
						individualAddress, channelDao.getChannel(channelId),
						propertyId); 
				response.getProperties().put(propertyId.getName(), labelValue);
			}
		} catch (ChannelException e) {
			logger.error(
					"ChannelRequestProvider : error occurs during the operation readLabels",
					e);
		}
		response.setState(MessageState.DONE);
		return response;
	}

	@SuppressWarnings("unchecked")
	private Response writeLabels(Request request, Response response) {
		IndividualAddress individualAddress = new PropertiesProcessor().process(
				IndividualAddress.class, request.getProperties().get("individualAddress"));
		long channelId = (Long) request.getProperties().get("channelId");
		Map<String, Object> labels = (Map<String, Object>) request
				.getProperties().get("channelLabels");
		try {
			for (Map.Entry<String, Object> label : labels.entrySet()) {
				labelService.writeLabel(individualAddress, channelDao.getChannel(channelId), label);
			}
			response.setState(MessageState.DONE);
		} catch (ChannelException e) {
			// Entries written before the failing one are not undone; only the state reports the
			// failure.
			logger.error(
					"ChannelRequestProvider : error occurs during the operation writeLabels",
					e);
			response.setState(MessageState.ERROR);
		}
		return response;

	}

	/**
	 * The response properties map data point numbers to sets of group addresses. On success the
	 * state is set to DONE.
	 */
	private Response readGroupAddresses(Request request, Response response) {
		// Unboxing cast: a missing objectIndex throws NullPointerException, caught by
		// processRequest.
		int objectIndex = (Integer) request.getProperties().get("objectIndex");
		IndividualAddress individualAddress = (IndividualAddress) request
				.getProperties().get("individualAddress");
		Long channelId = (Long) request.getProperties().get("channelId");
		// valueOf needs the exact enum constant name; an unknown or null name throws an exception
		// that is not caught here and ends in processRequest's catch.
		ProductProfile profile = ProductProfile.valueOf((String) request.getProperties().get("productProfile"));
		Integer baseOffset = (Integer) request.getProperties().get("offset");
		int[] dpNumbers = (int[] )request.getProperties().get("dataPointsList");
		try {
			String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
			LinkServiceContext context = LinkServiceContext.newLinkServiceContextForReadGroupAddress(
					profile, individualAddress, objectIndex ,baseOffset ,false);
			// The link service is chosen by both media id and product profile. The result maps
			// each requested datapoint number to its set of group addresses.
			Map<Integer, Set<GroupAddress>> groupAddress = super
					.getLinkService(mediaType, profile).readGroupAddresses(context,
							channelId, dpNumbers);
			response.getProperties().put("groupAddress", groupAddress);
			response.setState(MessageState.DONE);
		} catch (GroupLinkException | ChannelException e) {
			logger.error(
					"ChannelRequestProvider : error occurs during the operation readGroupAddresses",
					e);
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	/**
	 * Links the channel's own individual group address to its channel activation datapoint. A
	 * missing channel property gives ERROR.
	 */
	private Response addChannelActivationPersoGroupAddress(Request request,
			Response response) {
		LocalizationChannel localizationChannel = getLocalizationChannel(request);
		if (localizationChannel != null) {
			String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
			// Perso context with the final flag true, whereas the two fixed-address handlers below
			// build a service context with false.
			LinkServiceContext context = LinkServiceContext.newLinkServiceContextForAddOrDeleteGroupAddressLocalizationPerso(
					localizationChannel.getProductProfile(),
					localizationChannel.getProductIndividualAddress(), 
					localizationChannel.getObjectIndex(), localizationChannel.getBaseOffset(),
					localizationChannel.getChannelActivationDatapoint()
							.getDptNumber(), true);

			response = super.addGroupAddress(context,
					localizationChannel.getIndividualGroupAddress(), mediaType,
					response);

		} else {
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	private Response addLocalizationModePersoGroupAddress(Request request,
			Response response) {
		LocalizationChannel localizationChannel = getLocalizationChannel(request);
		// Unlike the channel activation perso handler, this one also requires the perso group
		// address to be present before linking.
		if (localizationChannel != null
				&& localizationChannel.getLocalizationModePersoGroupAddress() != null) {
			String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
			LinkServiceContext context = LinkServiceContext.newLinkServiceContextForAddOrDeleteGroupAddressLocalizationPerso(
					localizationChannel.getProductProfile(),
					localizationChannel.getProductIndividualAddress(), 
					localizationChannel.getObjectIndex(), localizationChannel.getBaseOffset(),
					localizationChannel.getLocalizationModeDatapoint()
							.getDptNumber(), true);

			response = super.addGroupAddress(context,
					localizationChannel.getLocalizationModePersoGroupAddress(),
					mediaType, response);

		} else {
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	private Response addChannelActivationGroupAddress(Request request,
			Response response) {
		LocalizationChannel localizationChannel = getLocalizationChannel(request);
		if (localizationChannel != null) {
			String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
			// Same context shape as addLocalizationModeGroupAddress; only the datapoint and the
			// fixed group address differ.
			LinkServiceContext context = LinkServiceContext
					.newLinkServiceContextForAddOrDeleteGroupAddressService(
							localizationChannel.getProductProfile(),
							localizationChannel.getProductIndividualAddress(),
							localizationChannel.getObjectIndex(),
							localizationChannel.getBaseOffset(),
							localizationChannel.getChannelActivationDatapoint()
									.getDptNumber(), false);

			// fixed group address reserved for channel activation
			response = super.addGroupAddress(context, new GroupAddress(
					49407), mediaType,
					response);

		} else {
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	private Response addLocalizationModeGroupAddress(Request request,
			Response response) {
		LocalizationChannel localizationChannel = getLocalizationChannel(request);
		if (localizationChannel != null) {
			String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
			LinkServiceContext context = LinkServiceContext
					.newLinkServiceContextForAddOrDeleteGroupAddressService(
							localizationChannel.getProductProfile(),
							localizationChannel.getProductIndividualAddress(),
							localizationChannel.getObjectIndex(),
							localizationChannel.getBaseOffset(),
							localizationChannel.getLocalizationModeDatapoint()
									.getDptNumber(), false);

			// fixed group address reserved for localization mode
			response = super.addGroupAddress(context, new GroupAddress(
					49152), mediaType, response);

		} else {
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	/**
	 * Returns null when the channel property is absent, which every caller treats as ERROR; a
	 * value of another type throws ClassCastException.
	 */
	private LocalizationChannel getLocalizationChannel(Request request) {
		Map<String, Object> properties = request.getProperties();
		return (LocalizationChannel) properties.get("channel");
	}

	private Response readParameter(Request request, Response response) {
		Map<String, Object> properties = request.getProperties();
		IndividualAddress individualAddress = (IndividualAddress) properties
				.get("individualAddress");
		Parameter parameter = (Parameter) properties.get("parameter");
		// Both inputs are required; the parameter object is sent to the device and the returned,
		// read-back parameter replaces it.
		if (individualAddress != null && parameter != null) {
			String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
			try {
				logger.debug("Read Parameter in Provider");
				parameter = getParameterService(mediaType).readParameter(
						individualAddress, parameter);
				// The read parameter is stored under the key parameter and the state becomes DONE.
				createResponseDone(parameter, response);

			} catch (ChannelException e) {
				logger.error(
						"ChannelRequestProvider : error occurs during the operation readParameter",
						e);
				response.setState(MessageState.ERROR);
			}
		} else {
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	@SuppressWarnings("unchecked")
	private Response writeParameter(Request request, Response response) {
		Map<String, Object> properties = request.getProperties();
		IndividualAddress individualAddress = (IndividualAddress) properties
				.get("individualAddress");
		Map<String, Parameter> parameters = (Map<String, Parameter>) properties
				.get("channel.params");
		// Defaults to a normal write when the flag property is absent.
		boolean isPrivateParameter = false;
		if (properties.get("isPrivateParameter") != null) {
			isPrivateParameter = (Boolean) properties.get("isPrivateParameter");
		}
		// The map values are copied into a list and passed to the service in the map's iteration
		// order. A missing channel.params map throws NullPointerException here, before the
		// emptiness check.
		ArrayList<Parameter> parameterList = new ArrayList<>(
				parameters.values());
		if (individualAddress != null
				&& !CollectionUtils.isNullOrEmpty(parameterList)) {
			String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
			try {
				if (isPrivateParameter) {

					// Throws ValidationException, which is not a ChannelException. It escapes this
					// catch, and processRequest turns it into an ERROR response.
					checkPropertiesToWritePrivateParameters(properties);
					byte[] privateParameterDefaultValue = (byte[]) properties
							.get("privateParameterDefaultValue");
					// Only read after the check above, so the unboxing cannot meet a null.
					int count = (Integer) properties.get("privateParameterSize");

					getParameterService(mediaType).writePrivateParameters(
							individualAddress, privateParameterDefaultValue,
							count, parameterList);
				} else {
					getParameterService(mediaType).writeParameters(
							individualAddress, parameterList);
				}
				// Passing null only sets DONE; no parameter is added to the response.
				createResponseDone(null, response);

			} catch (ChannelException e) {
				logger.error(
						"ChannelRequestProvider : error occurs during the operation writeParameter",
						e);
				response.setState(MessageState.ERROR);
			}
		} else {
			response.setState(MessageState.ERROR);
		}

		return response;
	}

	/**
	 * Only the individual address is checked. The other properties are passed on as they are,
	 * possibly null, to the parameter service. On success the state is set to DONE.
	 */
	private Response writeInitParameterFrame(Request request, Response response) {
		Map<String, Object> properties = request.getProperties();
		IndividualAddress individualAddress = (IndividualAddress) properties.get("individualAddress");
		Integer objectIndex = (Integer) properties.get("objectIndex");
		Integer propertyId = (Integer) properties.get("propertyId");
		Integer count = (Integer) properties.get("count");
		Integer startIndex = (Integer) properties.get("startIndex");
		byte[] data = (byte[]) properties.get("data");
		// The media id is computed before the address check, so it is taken even for requests that
		// are then rejected.
		String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");

		if (individualAddress == null) {
			response.setState(MessageState.ERROR);
			return response;
		}
		try {
			// objectIndex, propertyId, count, startIndex and data are forwarded as they are, so
			// the service sees any absent value as null.
			getParameterService(mediaType).writeParameter(individualAddress, objectIndex, propertyId, count, startIndex, data);
			response.setState(MessageState.DONE);
		} catch (ChannelException e) {
			logger.error("ChannelRequestProvider : error occurs during the operation writeInitParameterFrame", e);
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	/**
	 * Requires both private-parameter properties; either missing throws the unchecked
	 * ValidationException.
	 */
	private void checkPropertiesToWritePrivateParameters(
			Map<String, Object> properties) {
		if (properties.get("privateParameterDefaultValue") == null
				|| properties.get("privateParameterSize") == null) {
			throw new ValidationException(
					"sec private parameters",
					"the default value of the prviate parameters or the count of the privates parameters is null");
		}
	}

	/**
	 * Shared by readParameter, which passes the read value, and writeParameter, which passes null.
	 */
	private void createResponseDone(Parameter parameter, Response response) {
		if (parameter != null) {
			response.getProperties().put("parameter", parameter);
		}
		response.setState(MessageState.DONE);
	}

	@Override
	protected List<OptimizationStep> getOptimizationSteps() {
		List<OptimizationStep> optimizationSteps = new ArrayList<>();
		// One step only: duplicates among the supported request types are merged, with equality
		// decided by keys from ChannelRequestKeyFactory.
		optimizationSteps.add(new DuplicateOptimizer(getSupportedRequests(),
				new ChannelRequestKeyFactory()));
		return optimizationSteps;
	}

	/**
	 * Finds the parameter service handling the given media type.
	 */
	private ParameterService getParameterService(String mediaType)
			throws ChannelException {
		// The first match in the set's iteration order wins. A null mediaType makes this equals
		// call throw NullPointerException instead of a ChannelException.
		for (ParameterService parameterService : parameterServices) {
			if (mediaType.equals(parameterService.getMediaProperty())) {
				return parameterService;
			}
		}
		// Reported as a ChannelException so that every caller maps a missing service to an ERROR
		// state.
		throw new ChannelException("parameter service is null",
				ChannelExceptionCode.REQUEST_ERROR);
	}

	@Override
	public List<String> getSupportedRequests() {
		// Also feeds the validator and the duplicate optimizer. Each entry has a matching case in
		// doActionAccordingToRequestType, so a new type needs both.
		return Arrays.asList("writeParameter",
				"readParameter",
				"writeLocalizationGroupAddresses",
				"writeChannelActivationPersoGroupAddress",
				"writeLocalizationModePersoGroupAddress",
				"writeChannelActivationGroupAddress",
				"readGroupAddresses",
				"requestChannelWriteLabel",
				"requestChannelReadLabels",
				"writeInitParameterFrames");
	}

}
