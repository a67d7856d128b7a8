/*
 * Decides what a failed request leads to, from its event's "group", "IgnoreMode" and other
 * properties. If the group names a product, the product is blacklisted through
 * ProductMemoryService and a BLACKLISTED event is posted. If the device is gone, or the mode is
 * ALLOW_REQUEST_FAILURE, a Request FINISHED event is posted instead. Events whose group has no
 * product id are re-posted with all their properties on the Request ERROR topic. blacklistProduct
 * returns true only when the blacklist state update succeeds.
 */
package com.welvera.knxng.services.requestresponse.impl;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.ErrorRequestHandler;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.requestresponse.common.constants.IgnoreMode;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ErrorRequestHandler.class)
public class ErrorRequestHandlerImpl implements ErrorRequestHandler
{

    private Logger logger = LoggerFactory.getLogger(ErrorRequestHandlerImpl.class);


    @Reference
    private ProductMemoryService productService;

    @Reference
    private ProductDAO productDAO;

    @Reference
    private EventAdmin eventAdmin;

    @Reference
    private ChannelDAO channelDao;


    @Override
    public boolean blacklistProduct(Event event)
    {
	logger.debug("request {} in error", event.getProperty("id"));

	if (isFromRequestOnProduct(event))
	{

	    // A missing IgnoreMode gives null, which is not ALLOW_REQUEST_FAILURE, so blacklisting
	    // goes ahead when the device exists.
	    if (deviceStillExists(event)
		    && !IgnoreMode.ALLOW_REQUEST_FAILURE.equals(extractIgnoreMode(event)))
	    {
		try
		{
		    Long productId = Long.valueOf(getProductId(event));

		    // Written straight to ProductMemoryService, without the pending-request or
		    // current-state checks that DownloadItemDAOImpl applies.
		    productService.updateProductState(productId, ProductState.BLACKLISTED);
		    logger.debug("The product {} has had its status successfully set to blacklisted."
			    , productId);
		    return true;
		} catch (ProductException e)
		{
		    logger.error("Could not blacklist product {}", getProductId(event), e);
		}
		finally
		{
		    // The finally block posts the BLACKLISTED event whether the update succeeded or threw
		    // ProductException, and it runs before the true is returned.
		    sendBlacklistedEvents(event);
		}
	    } else
	    {
		postRequestFinishedEvent(event);
	    }

	} else
	{
	    sendRequestError(event);
	}
	// Reached on every path except a successful blacklist, including a failed update.
	return false;
    }

    private boolean deviceStillExists(Event event)
    {
	boolean fromRequestOnChannel = isFromRequestOnChannel(event);
	// A channel id in the group takes priority. For example, a group with a channel id is judged
	// only by that channel existing, and a group without one by the product id existing.
	return fromRequestOnChannel && channelDao.isChannelExists(Long.parseLong(getChannelId(event)))
		|| !fromRequestOnChannel && productDAO.idExists(Long.valueOf(getProductId(event)));
    }

    private boolean isFromRequestOnProduct(Event event)
    {
	return getProductId(event) != null;
    }

    private boolean isFromRequestOnChannel(Event event)
    {
	return getChannelId(event) != null;
    }

    private void postRequestFinishedEvent(Event event)
    {
	Map<String, Object> properties = new HashMap<>();
	// Only these three properties are carried over, not the whole failed event.
	properties.put("responseProperties", event.getProperty("responseProperties"));
	properties.put("id", event.getProperty("id"));
	properties.put("requestErrorMode", event.getProperty("requestErrorMode"));

	eventAdmin.postEvent(new Event("com/welvera/knxng/services/requestEvent/Request/FINISHED", properties));
    }

    private String getProductId(Event event)
    {
	// The id is taken from the "product" part of the group string; isFromRequestOnProduct treats a
	// null result as a request that is not on a product.
	return EasyGroupFormatter.getIdOf((String) event.getProperty("group"),
		"product");
    }

    private String getChannelId(Event event)
    {
	return EasyGroupFormatter.getIdOf((String) event.getProperty("group"),
		"channel");
    }

    private void sendRequestError(Event event)
    {
	Map<String, Object> eventProperties = new HashMap<>();
	// Copies every property unchanged, so listeners of the ERROR topic see the failed event as it
	// was.
	for (String propertyName : event.getPropertyNames())
	{
	    eventProperties.put(propertyName, event.getProperty(propertyName));
	}
	eventAdmin.postEvent(new Event("com/welvera/knxng/services/requestEvent/Request/ERROR", eventProperties));
    }

    private IgnoreMode extractIgnoreMode(Event event)
    {
	IgnoreMode ignoreMode = null;
	if (event.getProperty("IgnoreMode") != null)
	{
	    // IgnoreMode.valueOf throws IllegalArgumentException for a name that matches no constant.
	    ignoreMode = IgnoreMode.valueOf((String) event.getProperty("IgnoreMode"));
	}

	return ignoreMode;
    }

    /**
     * Posts the blacklisted event, with the product details and the original event properties.
     */
    private void sendBlacklistedEvents(Event event)
    {
	Map<String, Object> eventProperties = new HashMap<>();
	Long productId = Long.valueOf(getProductId(event));

	eventProperties.put("productId", productId);
	final Product product = productDAO.findById(productId);

	// The name and serial number are added only when the product is found and has a serial number;
	// otherwise only productId is set before the copy.
	if (product != null && product.getSerialNumber() != null)
	{
	    eventProperties.put("product.name", product.getDiplayedName());
	    eventProperties.put("product.serialNumber", product.getSerialNumber().toString());
	}
	// The original properties are copied last, so an event property with the same key, such as
	// "productId", overwrites the value set above.
	for (String propertyName : event.getPropertyNames())
	{
	    eventProperties.put(propertyName, event.getProperty(propertyName));
	}
	eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/BLACKLISTED", eventProperties));
    }

    // ================================================================================
    // ================================ S E R V I C E S ===============================
    // ================================================================================
    // ================================= Reference to product service =================
    protected void bindProductService(ProductMemoryService productService)
    {
	this.productService = productService;
    }

    protected void unbindProductService(ProductMemoryService productService)
    {
	// Clears the field only for the bound instance, so a late unbind of a replaced service keeps
	// the new one; the other unbind methods follow the same rule.
	if (this.productService == productService)
	{
	    this.productService = null;
	}
    }

    protected void bindProductDAO(ProductDAO productDAO)
    {
	this.productDAO = productDAO;
    }

    protected void unbindProductDAO(ProductDAO productDAO)
    {
	if (this.productDAO == productDAO)
	{
	    this.productDAO = null;
	}
    }

    protected void bindEventAdmin(EventAdmin eventAdmin)
    {
	this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin)
    {
	if (this.eventAdmin == eventAdmin)
	{
	    this.eventAdmin = null;
	}
    }

    protected void bindChannelDao(ChannelDAO channelDao)
    {
	this.channelDao = channelDao;
    }

    protected void unbindChannelDao(ChannelDAO channelDao)
    {
	if (this.channelDao == channelDao)
	{
	    this.channelDao = null;
	}
    }
}
