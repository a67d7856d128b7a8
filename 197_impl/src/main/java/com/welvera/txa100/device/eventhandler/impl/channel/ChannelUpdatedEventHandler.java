/*
 * Turns a channel UPDATED event into device events for Domovea. It loads the channel and its
 * product; a missing one raises DomoveaMappingException, which is caught and logged. Exactly one
 * branch is then taken. If the product itself is a device, product-level handling posts one event
 * per product device. Otherwise, if a supervisable channel has lost its export or its function,
 * NOT_EXPORTED is posted and its ids are dropped. Otherwise, for an exported channel device, the
 * event's properties choose ADDED, MOVED, USE_CHANGED, FUNCTION_CHANGED or UPDATED.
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
import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelUpdatedEventHandler extends AbstractActivatableEventHandler implements ActivatableEventHandler, TopicsEventHandler {

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	private ProductDAO productDAO;
	private ChannelDAO channelDAO;
	private DeviceMapper deviceMapper;
	private EventAdmin eventAdmin;
	private DeviceIdentifierMapper deviceIdentifierMapper;
	private DevicePropertiesUtils eventHandlerPropertiesUtils;
	
	public ChannelUpdatedEventHandler(ProductDAO productDAO, ChannelDAO channelDAO, DeviceMapper deviceMapper,
			EventAdmin eventAdmin, DeviceIdentifierMapper deviceIdentifierMapper,
			DevicePropertiesUtils eventHandlerPropertiesUtils) {
		super();
		this.productDAO = productDAO;
		this.channelDAO = channelDAO;
		this.deviceMapper = deviceMapper;
		this.eventAdmin = eventAdmin;
		this.deviceIdentifierMapper = deviceIdentifierMapper; 
		this.eventHandlerPropertiesUtils = eventHandlerPropertiesUtils;
	}
	
	@Override
	protected void handleEventIfActivated(final Event event) {
		try {
			final Channel channel = getChannel((Long) event.getProperty("channel.id"));
			final Product product = getProduct(channel.getProductId());
			
			// The product check runs first, so a product-level device never reaches the channel
			// branches, even when the channel lost its export.
			if (deviceMapper.isADevice(product)) {
				handleProductDevice(event, product);
			} else if (isNoMoreExported(event, channel)) {
				eventAdmin.postEvent(new Event("com/welvera/knxng/device/NOT_EXPORTED", getProperties(channel)));
				// getProperties reads the Domovea id before removeTxa100Id runs, so NOT_EXPORTED
				// carries the id still mapped at that moment.
				deviceIdentifierMapper.removeTxa100Id(channel.getId());
			} else if (deviceMapper.isAnExportedDevice(channel)) {
				handleChannelDevice(event, channel, product);
			}
		} catch (DomoveaMappingException e) {
			logger.error("error while dispatching channel update event to DOMOVEA", e);
		}
	}
	
	private boolean isNoMoreExported(final Event event, final Channel channel) {
		// Example: a supervisable channel with isExportable=false, or with
		// channelWithFunction=false, counts as no longer exported; a channel that is not
		// supervisable never does, whatever the flags say.
		return channel.isSupervisable() && (isNoMoreExported(event) || hasNoFunctionNow(event));
	}
	
	private void handleChannelDevice(final Event event, final Channel channel, final Product product) throws DomoveaMappingException {
		// Becoming exportable or gaining a function re-registers the ids and posts ADDED; the
		// change kinds below are checked only when neither holds.
		if (isNewlyExported(event) || hasAFunctionNow(event)) {
			deviceIdentifierMapper.putDeviceIds(channel);
			eventAdmin.postEvent(new Event("com/welvera/knxng/device/ADDED", eventHandlerPropertiesUtils.getChannelDeviceProperties(channel, product)));
		} else {
			// Only the first matching change is posted: with both Location and Use set, only MOVED
			// goes out.
			if (isMoved(event)) {
				final Map<String, Object> properties = getProperties(channel);
				properties.put("deviceLocation", event.getProperty("Location"));
				properties.put("deviceOldLocation", event.getProperty("OldLocation"));
				eventAdmin.postEvent(new Event("com/welvera/knxng/device/MOVED", properties));
			} else if (hasUseChanged(event)) {
				eventAdmin.postEvent(new Event("com/welvera/knxng/device/USE_CHANGED", eventHandlerPropertiesUtils.getChannelDeviceProperties(channel, product)));
			} else if (hasFunctionChanged(event)) {
				eventAdmin.postEvent(new Event("com/welvera/knxng/device/FUNCTION_CHANGED", eventHandlerPropertiesUtils.getChannelDeviceProperties(channel, product)));
			} else if (Boolean.TRUE.equals(event.getProperty("dispatchToDomovea"))) {
				eventAdmin.postEvent(new Event("com/welvera/knxng/device/UPDATED", eventHandlerPropertiesUtils.getChannelDeviceProperties(channel, product)));
			}
		}
	}
	
	private boolean hasFunctionChanged(final Event event) {
		return event.getProperty("com/welvera/knxng/services/channel/ChannelEvent/FUNCTIONUPDATED") != null;
	}
	
	private boolean hasUseChanged(final Event event) {
		return event.getProperty("Use") != null;
	}
	
	private boolean hasAFunctionNow(final Event event) {
		// A missing channelWithFunction makes both this check and hasNoFunctionNow false, so
		// neither branch fires.
		final Boolean hasAFunction = (Boolean) event.getProperty("channelWithFunction");
		return hasAFunction != null && hasAFunction;
	}
	
	private boolean hasNoFunctionNow(final Event event) {
		final Boolean hasAFunction = (Boolean) event.getProperty("channelWithFunction");
		return hasAFunction != null && !hasAFunction;
	}
	
	private Map<String, Object> getProperties(final Channel channel) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("deviceId", deviceIdentifierMapper.getChannelDomoveaV2Id(channel.getId()));
		properties.put("channelId", channel.getId());
		return properties;
	}
	
	private void handleProductDevice(final Event event, final Product product) throws DomoveaMappingException {
		// If the product is still counted as exported, its devices are refreshed with UPDATED.
		// Otherwise each mapped device id gets NOT_EXPORTED and then the product's ids are
		// removed.
		if (isNoMoreExported(event)) {
			if (deviceMapper.isExported(product)) {
				sendEvents(product, "com/welvera/knxng/device/UPDATED");
			} else {
				for (Integer deviceId : deviceIdentifierMapper.getDomoveaV2Ids(product.getId())) {
					final Map<String, Object> properties = new HashMap<String, Object>();
					properties.put("deviceId", deviceId);
					properties.put("productId", product.getId());
					eventAdmin.postEvent(new Event("com/welvera/knxng/device/NOT_EXPORTED", properties));
				}
				// The removal is keyed by the product id and happens after all NOT_EXPORTED events
				// have been posted from the id list.
				deviceIdentifierMapper.removeTxa100Id(product.getId());
			}
		} else if (isNewlyExported(event)) {
			// Example: a count of 1 registers the product's device ids and posts ADDED; a count of
			// 3 posts UPDATED only if isExported(product) holds, and otherwise nothing is posted.
			if (deviceMapper.countExportedChannels(product) == 1) {
				deviceIdentifierMapper.putDeviceIds(product);
				sendEvents(product, "com/welvera/knxng/device/ADDED");
			} else if (deviceMapper.isExported(product)) {
				sendEvents(product, "com/welvera/knxng/device/UPDATED");
			}
		} else if (Boolean.TRUE.equals(event.getProperty("dispatchToDomovea"))) {
			sendEvents(product, "com/welvera/knxng/device/UPDATED");
		}
	}
	
	private void sendEvents(final Product product, final String topic) throws DomoveaMappingException {
		// One event is posted per property map, all with the same topic; an empty collection posts
		// nothing.
		final Collection<Map<String, Object>> allProperties = eventHandlerPropertiesUtils.getProductDevicesProperties(product);
		for (Map<String, Object> properties : allProperties) {
			eventAdmin.postEvent(new Event(topic, properties));
		}
	}
	
	private Product getProduct(final Long productId) throws DomoveaMappingException {
		final Product product = productDAO.findById(productId);
		if (product == null) {
			throw new DomoveaMappingException("no product found with id " + productId);
		}
		return product;
	}
	
	private Channel getChannel(final Long channelId) throws DomoveaMappingException {
		final Channel channel = channelDAO.getChannel(channelId);
		if (channel == null) {
			throw new DomoveaMappingException("no channel found with id " + channelId);
		}
		return channel;
	}
	
	private boolean isMoved(final Event event) {
		// The presence of Location alone marks a move; the String cast fails only if the property
		// holds another type.
		return (String) event.getProperty("Location") != null;
	}
	
	private boolean isNoMoreExported(final Event event) {
		// Both export checks read the three-state isExportable flag: true means newly exported,
		// false means no longer exported, and absent means neither.
		final Boolean isExported = (Boolean) event.getProperty("isExportable");
		return isExported != null && !isExported;
	}

	protected boolean isNewlyExported(final Event event) {
		final Boolean isExported = (Boolean) event.getProperty("isExportable");
		return isExported != null && isExported;
	}
	
	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/services/channel/ChannelEvent/UPDATED");
	}

}
