/*
 * Provides shared handling for providers that act on a product. It resolves the product named in a
 * request's group, puts that product into configuration mode before the request and takes it out
 * after, and adds group addresses through the link service that matches a media type and product
 * profile. preRequestCallBack and postRequestCallback form a pair around a request's work, and
 * both do nothing when the group names no product or the request asks to skip configuration mode.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.exception.ChannelExceptionCode;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.link.exception.GroupLinkException;
import com.welvera.easy.link.exception.GroupLinkExceptionCode;
import com.welvera.easy.link.model.LinkServiceContext;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.knx.link.LinkService;
import com.welvera.txa100.easy.knx.link.LinkServiceFactory;
import com.welvera.txa100.easy.requestresponse.service.ConfigurationModeService;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseExceptionCode;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;
import com.hg.osgi.fwk.utils.exception.ExceptionCode;

import org.osgi.service.event.EventAdmin;

public abstract class AbstractRequestProvider extends AbstractRequestOptimizer {

	protected ProductDAO productDAO;
	private ConfigurationModeService configurationModeService;
	private LinkServiceFactory linkServiceFactory;

	public AbstractRequestProvider(EventAdmin eventAdmin, ProductDAO productDAO, ConfigurationModeService configurationModeService, LinkServiceFactory linkServiceFactory) {
		super(eventAdmin);
		this.productDAO = productDAO;
		this.configurationModeService = configurationModeService;
		this.linkServiceFactory = linkServiceFactory;
	}
		
	protected void preRequestCallBack(Request request) throws RequestResponseException {
		Product product = getProduct(request);
		if(product!=null && !request.isSkipConfigurationMode() ){
			try {
				configurationModeService.beginConfigurationMode(product);
			} catch (ProductException e) {
				// Every ProductException becomes SERVICE_ERROR except PRODUCT_IN_BAD_STATE_ERROR,
				// whose code is kept so callers can tell that case apart.
				ExceptionCode code = RequestResponseExceptionCode.SERVICE_ERROR;
				if(ProductExceptionCode.PRODUCT_IN_BAD_STATE_ERROR.equals(e.getExceptionCode())){
					code = ProductExceptionCode.PRODUCT_IN_BAD_STATE_ERROR;
				}
				throw new RequestResponseException("failed to do callback before processing the request " + request.getId(), e, code);
			}
		}
	}
	
	/**
	 * Returns the same response it was given, marked DONE on success or ERROR on failure; errors
	 * are logged, not thrown. When no link service matches, the ChannelException from
	 * getLinkService is caught here as well and gives ERROR.
	 */
	protected Response addGroupAddress( LinkServiceContext context, GroupAddress groupAddress, String mediaType, Response response){
		try{ 
			getLinkService(mediaType, context.getProductProfile()).addGroupAddress(context,groupAddress);
			response.setState(MessageState.DONE);
		} catch (GroupLinkException | ChannelException e) {
			logger.error("AbstractRequestProvider : error occurs during the operation treatLink" ,e );
			response.setState(MessageState.ERROR);
			if (e.getExceptionCode() instanceof GroupLinkExceptionCode) {
				GroupLinkExceptionCode groupLinkExceptionCode =(GroupLinkExceptionCode) e.getExceptionCode();
				// The inner cause code, when present, is passed to the caller as the errorSource
				// property.
				if (groupLinkExceptionCode.getCauseExceptionCode() != null) {
					response.getProperties().put("errorSource", groupLinkExceptionCode.getCauseExceptionCode());
				}
			}
		}
		return response;
	}
	
	
	protected void postRequestCallback(Request request) throws RequestResponseException {
		Product product = getProduct(request);
		if(product!=null && !request.isSkipConfigurationMode() ){
			try {
				configurationModeService.endConfigurationMode(product);
			} catch (ProductException e) {
				// Unlike the pre-request callback, every failure here maps to SERVICE_ERROR, and
				// the message names the product id rather than the request id.
				throw new RequestResponseException("failed to do callback after processing the request " + product.getId(), e, RequestResponseExceptionCode.SERVICE_ERROR);
			}	
		}
	}

	
	private Product getProduct(Request request) {
		// The product id is read from the request's group under the product key; without one, no
		// product is involved.
		String stringId = EasyGroupFormatter.getIdOf(request.getGroup(), "product");
		if(stringId == null){
			return null;
		}
		// A non-numeric id makes Long.valueOf throw NumberFormatException.
		long productId = Long.valueOf(stringId);
		return productDAO.findById(productId);
	}
	
	protected LinkService getLinkService(String mediaType, ProductProfile productProfile) throws ChannelException {
		// The first service whose media and profile both match is returned. mediaType and
		// productProfile must be non-null, because equals is called on them.
		for (LinkService linkService : linkServiceFactory.getLinkservices()) {
			if (mediaType.equals(linkService.getMediaProperty()) && productProfile.equals(linkService.getProductProfileProperty())) {
				return linkService;
			}
		}
		throw new ChannelException("link service is null",ChannelExceptionCode.REQUEST_ERROR );	
	}
}
