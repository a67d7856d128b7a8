/*
 * Reacts to a channel MAMC-updated event by loading the channel and then its product. When the
 * mapper says the channel is an exported device, it stores the channel's device ids and posts a
 * device ADDED event built from the channel and product. A lookup that finds nothing raises
 * DomoveaMappingException, which is caught and logged, so nothing is posted. This work happens
 * only while the handler is activated, through the base class hook.
 */
package com.welvera.txa100.device.eventhandler.impl.channel;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.eventhandler.activator.ActivatableEventHandler;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.device.eventhandler.impl.activator.AbstractActivatableEventHandler;
import com.welvera.txa100.device.eventhandler.impl.utils.DevicePropertiesUtils;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;

import java.util.Arrays;
import java.util.Collection;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class ChannelMamcUpdatedEventHandler extends AbstractActivatableEventHandler implements ActivatableEventHandler, TopicsEventHandler {
	
	private EventAdmin eventAdmin;
	private DeviceIdentifierMapper deviceIdentifierMapper;
	private DevicePropertiesUtils eventHandlerPropertiesUtils;
	private ProductDAO productDAO;
	private ChannelDAO channelDAO;
	private DeviceMapper deviceMapper;
	
	public ChannelMamcUpdatedEventHandler(EventAdmin eventAdmin, DeviceIdentifierMapper deviceIdentifierMapper,
			DevicePropertiesUtils eventHandlerPropertiesUtils, ProductDAO productDAO, ChannelDAO channelDAO,
			DeviceMapper deviceMapper) {
		super();
		this.eventAdmin = eventAdmin;
		this.deviceIdentifierMapper = deviceIdentifierMapper;
		this.eventHandlerPropertiesUtils = eventHandlerPropertiesUtils;
		this.productDAO = productDAO;
		this.channelDAO = channelDAO;
		this.deviceMapper = deviceMapper;
	}
	
	@Override
	protected void handleEventIfActivated(final Event event) {
		try {
			// The event must carry channel.id as a Long; a value of another type fails the cast
			// with ClassCastException, which the catch below does not handle.
			final Channel channel = getChannel((Long) event.getProperty("channel.id"));
			// The product is loaded before the export check, so a channel whose product is missing
			// is logged and skipped even if it would not be exported.
			final Product product = getProduct(channel.getProductId());
			
			if (deviceMapper.isAnExportedDevice(channel)) {
				// The ids are stored before postEvent is called; EventAdmin's postEvent delivers
				// asynchronously.
				deviceIdentifierMapper.putDeviceIds(channel);
				eventAdmin.postEvent(new Event("com/welvera/knxng/device/ADDED", eventHandlerPropertiesUtils.getChannelDeviceProperties(channel, product)));
			}
		} catch (DomoveaMappingException e) {
			logger.error("error while dispatching channel added event to DOMOVEA", e);
		}
	}
	
	/**
	 * Turns a missing channel into a DomoveaMappingException, so one catch block covers both
	 * lookups.
	 */
	private Channel getChannel(final Long channelId) throws DomoveaMappingException {
		final Channel channel = channelDAO.getChannel(channelId);
		if (channel == null) {
			throw new DomoveaMappingException("no channel found with id " + channelId);
		}
		return channel;
	}
	
	private Product getProduct(final Long productId) throws DomoveaMappingException {
		final Product product = productDAO.findById(productId);
		if (product == null) {
			throw new DomoveaMappingException("no product found with id " + productId);
		}
		return product;
	}
	
	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/services/channel/ChannelEvent/MAMCUPDATED");
	}

}
