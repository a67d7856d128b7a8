/*
 * Handles link requests that add or remove a group address on a product's communication object.
 * processRequest validates the type and runs the inherited pre-request callback. It then reads the
 * address, profile, offset, datapoint, object index and direction from the request properties into
 * a LinkServiceContext. Add types go to the inherited addGroupAddress; remove types go to the
 * local removeGroupAddress, which calls the link service picked by media and product profile. The
 * post-request callback runs last and the response ends DONE or ERROR, while queued requests are
 * optimized by an opposite-operations step followed by a duplicate step.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.link.model.LinkServiceContext;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.requestresponse.optimize.DuplicateOptimizer;
import com.welvera.easy.requestresponse.optimize.LinkRequestKeyFactory;
import com.welvera.easy.requestresponse.optimize.OppositeLinkOperationsOptimizer;
import com.welvera.easy.requestresponse.validator.LinkRequestValidator;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.knx.link.LinkServiceFactory;
import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.easy.requestresponse.service.ConfigurationModeService;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.EventAdmin;

/**
 * The provider for services manipulations.
 *
 */
public class LinkRequestProvider extends AbstractRequestProvider implements RequestProvider {

	/**
	 * LinkRequestProvider constructor.
	 *
	 * @param eventAdmin
	 * @param productDAO
	 * @param configurationModeService
	 * @param linkServiceFactory
	 */
	public LinkRequestProvider(final EventAdmin eventAdmin, final ProductDAO productDAO,
			final ConfigurationModeService configurationModeService, final LinkServiceFactory linkServiceFactory) {
		super(eventAdmin, productDAO, configurationModeService, linkServiceFactory);
	}

	/**
	 * Builds a new list on each call. The opposite-operations step is added before the duplicate
	 * step, and each step gets its own key factory and the supported request types.
	 */
	@Override
	protected List<OptimizationStep> getOptimizationSteps() {
		final List<OptimizationStep> optimizationSteps = new ArrayList<>();
		optimizationSteps.add(new OppositeLinkOperationsOptimizer(getSupportedRequests(), new LinkRequestKeyFactory()));
		optimizationSteps.add(new DuplicateOptimizer(getSupportedRequests(), new LinkRequestKeyFactory()));
		return optimizationSteps;
	}

	@Override
	public Response processRequest(final Request request) throws RequestResponseException {
		// A new validator is built on each call from the supported types, so it and the switch
		// below read the same list.
		final LinkRequestValidator linkRequestValidator = new LinkRequestValidator(getSupportedRequests());
		linkRequestValidator.validate(request);
		// Runs only after type validation passes. If a later step throws, such as a missing
		// property or a bad cast, the postRequestCallback at the end is never reached.
		super.preRequestCallBack(request);
		Response response = new Response(request);
		final Map<String, Object> properties = request.getProperties();
		// Checks only datapoint, groupAddress, individualAddress and datapointCatalogId.
		// productProfile, baseOffset, objectIndex and isOutputDataPoint are cast and unboxed below
		// without a check, so they must be present with Integer or Boolean values.
		this.validateProperties(properties);
		final IndividualAddress individualAddress = new IndividualAddress((String) properties.get("individualAddress"));
		final ProductProfile productProfile = ProductProfile
				.getEnum(((Integer) properties.get("productProfile")).intValue());
		final int baseOffset = ((Integer) properties.get("baseOffset")).intValue();
		final int dptNumber = ((Integer) properties.get("datapoint")).intValue();
		final int objectIndex = ((Integer) properties.get("objectIndex")).intValue();
		// isOutputDataPoint becomes the transmit flag of the context.
		final boolean transmit = ((Boolean) properties.get("isOutputDataPoint")).booleanValue();
		final String groupAddressStr = (String) properties.get("groupAddress");
		final GroupAddress groupAddress;
		// Extended group addresses are written as 12 hex digits, a colon and 4 hex digits
		if (groupAddressStr.matches("([0-9|A-F]{12}):([0-9|A-F]{4})")) {
			groupAddress = new ExtendedGroupAddress(groupAddressStr);
		} else {
			groupAddress = new GroupAddress(groupAddressStr);
		}
		// The media id comes from the request's group, not its properties, and together with the
		// product profile it selects the link service.
		final String mediaType = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
		final LinkServiceContext context = LinkServiceContext.newLinkServiceContextForAddOrDeleteGroupAddressService(
				productProfile, individualAddress, objectIndex, baseOffset, dptNumber, transmit);
		// The three add variants share the inherited add path and the three remove variants share
		// the local remove path; here they differ only in type name. Any other type logs and sets
		// ERROR without calling a link service.
		switch (request.getType()) {

			case "addGroupAddress":
			case "addGroupAddressSupervision":
			case "addGroupAddressLocalization":
				response = super.addGroupAddress(context, groupAddress, mediaType, response);
				break;

			case "removeGroupAddress":
			case "removeGroupAddressSupervision":
			case "removeGroupAddressDefaultLink":
				response = this.removeGroupAddress(context, groupAddress, mediaType, response);
				break;

			default:
				logger.error("LinkRequestProvider : no type found to do the operation " + request.getType());
				response.setState(MessageState.ERROR);
				break;

		}
		super.postRequestCallback(request);
		return response;
	}

	/**
	 * Validate properties on request
	 *
	 * @param properties
	 */
	private void validateProperties(final Map<String, Object> properties) {
		// Throws on the first missing key in this order, so a request missing both datapoint and
		// groupAddress reports only datapoint. datapointCatalogId is required here, although
		// processRequest never reads it.
		if (properties.get("datapoint") == null) {
			throw new ValidationException("datapoint", "datapoint number is null");
		} else if (properties.get("groupAddress") == null) {
			throw new ValidationException("groupAddress", "groupaddress is null");
		} else if (properties.get("individualAddress") == null) {
			throw new ValidationException("individualAddress", "individualAddress is null");
		} else if (properties.get("datapointCatalogId") == null) {
			throw new ValidationException("datapointCatalogId", "datapoint catalogID is null");
		}
	}

	/**
	 * Remove a group address link from a specific product and group address
	 *
	 * @param context
	 * @param groupAddress
	 * @param mediaType
	 * @param response
	 */
	private Response removeGroupAddress(final LinkServiceContext context, final GroupAddress groupAddress,
			final String mediaType, Response response) {
		// On success the datapoint number is echoed in the response properties and the state is
		// set to DONE. On a link or channel failure the state becomes ERROR and no exception
		// reaches the caller.
		try {
			super.getLinkService(mediaType, context.getProductProfile()).removeGroupAddress(context, groupAddress);
			response.getProperties().put("datapoint", context.getDptNumber());
			response.setState(MessageState.DONE);
		} catch (GroupLinkException | ChannelException e) {
			logger.error("LinkRequestProvider : error occurs during the operation removeGroupAddress", e);
			// Both caught exception types carry an exception code that is cast to
			// GroupLinkExceptionCode; any other code type would throw ClassCastException from
			// inside this handler.
			final GroupLinkExceptionCode groupLinkExceptionCode = (GroupLinkExceptionCode) e.getExceptionCode();
			// errorSource is set only when the exception code carries an underlying cause code.
			if (groupLinkExceptionCode.getCauseExceptionCode() != null) {
				response.getProperties().put("errorSource", groupLinkExceptionCode.getCauseExceptionCode());
			}
			response.setState(MessageState.ERROR);
		}
		return response;
	}

	@Override
	public List<String> getSupportedRequests() {
		// Builds a fixed-size list on each call. The same list feeds the validator and both
		// optimizers.
		return Arrays.asList("addGroupAddress", "removeGroupAddress", "addGroupAddressSupervision",
				"removeGroupAddressSupervision", "addGroupAddressLocalization", "removeGroupAddressDefaultLink");
	}
}
