/*
 * Turns a channel parameter change into a device UPDATED event for a domovea v2 device. The
 * parameter name is first looked up in a fixed mapping table. Only when it maps to a device field
 * is the channel loaded and checked for export. The device properties are then rebuilt from the
 * channel and its product, and the mapped field is overwritten with the last dot-separated part of
 * the new value. Mapping failures are logged and produce no event.
 */
package com.welvera.txa100.device.eventhandler.impl.parameter;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.knxng.domovea.mapping.DeviceMapper;
import com.welvera.knxng.domovea.mapping.constants.Txa100TechnicalConstants;
import com.welvera.knxng.domovea.mapping.eventhandler.activator.ActivatableEventHandler;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.txa100.device.eventhandler.impl.activator.AbstractActivatableEventHandler;
import com.welvera.txa100.device.eventhandler.impl.utils.DevicePropertiesUtils;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Handle the set of a channel parameter.
 * post
 * 	<ul>
 * 		<li>com/welvera/knxng/device/UPDATED: if the modified parameter is mapped to a domovea v2 device field and if the channel is an exported device
 * 	</ul>
 *
 */
public class ParameterUpdatedEventHandler extends AbstractActivatableEventHandler implements ActivatableEventHandler, TopicsEventHandler {

	private EventAdmin eventAdmin;
	private ChannelDAO channelDAO;
	private ProductDAO productDAO;
	private DevicePropertiesUtils devicePropertiesUtils;
	private DeviceMapper deviceMapper;
	
	public ParameterUpdatedEventHandler(EventAdmin eventAdmin, ChannelDAO channelDAO, ProductDAO productDAO, DevicePropertiesUtils devicePropertiesUtils, DeviceMapper deviceMapper){
		this.eventAdmin = eventAdmin;
		this.channelDAO = channelDAO;
		this.productDAO = productDAO;
		this.devicePropertiesUtils = devicePropertiesUtils;
		this.deviceMapper = deviceMapper;
	}
	
	@Override
	protected void handleEventIfActivated(Event event) {
		try{
			// A null result means the parameter has no device field, so the event is dropped
			// before any DAO call is made.
			String domoveaParameter = Txa100TechnicalConstants.PARAMETER_NAMES_MAPPING.get(event.getProperty("name"));
			if (domoveaParameter != null){
				// The "channel.id" property must be a Long for this cast to succeed.
				Channel channel = channelDAO.getChannel(((Long) event.getProperty("channel.id")));
				if (deviceMapper.isAnExportedDevice(channel)){
					// The complete property map is rebuilt so the posted event carries the full
					// device state, not only the changed field.
					Map<String, Object> properties = devicePropertiesUtils.getChannelDeviceProperties(channel, productDAO.findById(channel.getProductId()));
					// put replaces any value already built under the same key, so the event value
					// wins over the stored one.
					properties.put(domoveaParameter, getLastPart((String) event.getProperty("value")));
					eventAdmin.postEvent(new Event("com/welvera/knxng/device/UPDATED", properties));
				}
			}
		}catch(DomoveaMappingException e){
			// Only DomoveaMappingException is caught here; when it occurs, no event is posted.
			logger.error("Error during the get of properties", e);
		}
	}
	
	/**
	 * Return the part after the last dot of the value
	 */
	private String getLastPart(String dotSeparatedString){
		// A null value passes through, so the mapped field is posted as null.
		if (dotSeparatedString == null){
			return null;
		}
		// The dot is escaped because split takes a regex. For example, "mode.comfort" gives
		// ["mode","comfort"] and returns "comfort", while a value without a dot is returned whole.
		String[] strings = dotSeparatedString.split("\\.");
		return strings[strings.length - 1];
	}
	
	@Override
	public Collection<String> getTopics() {
		return Arrays.asList("com/welvera/knxng/services/channelparameter/ChannelParameterEvent/UPDATED");
	}
}
