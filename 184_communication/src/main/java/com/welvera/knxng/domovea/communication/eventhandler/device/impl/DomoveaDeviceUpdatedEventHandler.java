/*
 * Handles the DOMOVEA device UPDATED topic by copying the new name and description to TXA100. For
 * a channel, it first runs the parameter handler on the same event to apply any timerDuration,
 * then updates the channel's Name and Description. For a product, it calls updateProductLight with
 * product.name and product.usage.
 */
package com.welvera.knxng.domovea.communication.eventhandler.device.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.easy.channel.ChannelManager;
import com.welvera.txa100.easy.product.ProductManagerExposed;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomoveaDeviceUpdatedEventHandler implements TopicsEventHandler {
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	private ChannelManager channelManager;

	private DomoveaParameterUpdatedEventHandler parameterUpdatedEventHandler;

	private DeviceIdentifierMapper deviceIdentifierMapper;

	private ProductManagerExposed productManager;

	public DomoveaDeviceUpdatedEventHandler(ChannelManager channelManager,
			DomoveaParameterUpdatedEventHandler parameterUpdatedEventHandler,
			DeviceIdentifierMapper deviceIdentifierMapper, ProductManagerExposed productManager) {
		this.channelManager = channelManager;
		this.parameterUpdatedEventHandler = parameterUpdatedEventHandler;

		this.deviceIdentifierMapper = deviceIdentifierMapper;

		this.productManager = productManager;
	}

	@Override
	public void handleEvent(Event event) {
		try {
			String txa100Id = this.deviceIdentifierMapper.getTxa100Id((Integer) event.getProperty("deviceId"));
			Long txa100IdLong = Long.valueOf(txa100Id);

			if (this.deviceIdentifierMapper.isChannel(txa100IdLong)) {

				// The parameter handler catches and logs its own failures, so a bad timer value
				// does not stop the name and description update that follows.
				this.parameterUpdatedEventHandler.handleEvent(event);
				this.channelManager.updateChannel(txa100IdLong, getChannelProperties(event));
			} else {
				// for products
				this.productManager.updateProductLight(txa100IdLong, getProductProperties(event), false);
			}
		} catch (ChannelException | ProductException | DomoveaMappingException e) {
			// Channel, product and mapping failures share one log line, and the event is dropped
			// without a retry.
			this.logger.error("error while handling DOMOVEA device updated event", e);
		}
	}

	/**
	 * The product keys differ from the channel keys; any event property that is missing becomes a
	 * null value in the map.
	 */
	private Map<String, Object> getProductProperties(Event event) {
		Map<String, Object> properties = new HashMap<String, Object>();

		properties.put("product.name", event.getProperty("deviceName"));
		properties.put("product.usage", event.getProperty("deviceDescription"));

		return properties;
	}

	/**
	 * Name and Description are the channel property keys; the same two event fields feed both
	 * maps.
	 */
	private Map<String, Object> getChannelProperties(Event event) {
		Map<String, Object> properties = new HashMap<String, Object>();

		properties.put("Name", event.getProperty("deviceName"));
		properties.put("Description", event.getProperty("deviceDescription"));

		return properties;
	}

	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/domovea/device/UPDATED");
	}
}
