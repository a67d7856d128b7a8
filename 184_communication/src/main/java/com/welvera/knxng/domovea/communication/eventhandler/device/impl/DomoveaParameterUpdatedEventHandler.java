/*
 * Converts a DOMOVEA timerDuration into an update of a TXA100 channel parameter. handleEvent maps
 * the deviceId to a channel id, getTxa100Parameter finds the channel parameter whose name matches
 * the mapped TXA100 name, and getTxa100ParameterValue builds and checks the catalog label for the
 * new value. ParameterChannelManager.updateParameter then writes the id, name and value. The
 * handler subscribes to no topic and is reached through DomoveaDeviceUpdatedEventHandler.
 */
package com.welvera.knxng.domovea.communication.eventhandler.device.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.eventhandler.TopicsEventHandler;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.knxng.domovea.communication.constants.DomoveaCommunicationConstants;
import com.welvera.knxng.domovea.communication.exception.DomoveaCommunicationException;
import com.welvera.knxng.domovea.mapping.exception.DomoveaMappingException;
import com.welvera.knxng.domovea.mapping.identifier.DeviceIdentifierMapper;
import com.welvera.txa100.easy.channel.ParameterChannelManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomoveaParameterUpdatedEventHandler implements TopicsEventHandler {
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Joined with the raw DOMOVEA value to form the catalog label.
	 */
	private static final String TXA100_PARAMETER_VALUE_PREFIX = "catalog.parameters.value.PART_Time_Delay.";

	private ParameterChannelManager parameterChannelManager;

	private DeviceIdentifierMapper deviceIdentifierMapper;

	private CatalogService catalogService;

	public DomoveaParameterUpdatedEventHandler(ParameterChannelManager parameterChannelManager,
			DeviceIdentifierMapper deviceIdentifierMapper, CatalogService catalogService) {
		this.parameterChannelManager = parameterChannelManager;
		this.deviceIdentifierMapper = deviceIdentifierMapper;
		this.catalogService = catalogService;
	}

	@Override
	public void handleEvent(Event event) {

		// TODO : handle different DOMOVEA parameters, not only "timerDuration"

		String domoveaParameterValue = (String) event.getProperty("timerDuration");
		// Events without timerDuration are ignored, so a device update that carries only name and
		// description changes does nothing here.
		if (domoveaParameterValue != null) {
			try {

				Integer domoveaId = (Integer) event.getProperty("deviceId");
				String txa100Id = this.deviceIdentifierMapper.getTxa100Id(domoveaId);
				// A mapped id that is not numeric raises NumberFormatException, which is caught
				// below along with the other failures.
				Long txa100IdL = Long.valueOf(txa100Id);

				Map<String, Object> txa100ParameterProperties = getTxa100ParameterProperties(txa100IdL,
						domoveaParameterValue);

				this.parameterChannelManager.updateParameter(txa100IdL, txa100ParameterProperties);

			} catch (ChannelException | DomoveaCommunicationException | NumberFormatException | DomoveaMappingException e) {
				this.logger.error("error while handling DOMOVEA parameter updated event", e);
			}
		}
	}

	private Map<String, Object> getTxa100ParameterProperties(Long channelId, String domoveaParameterValue)
			throws DomoveaCommunicationException {

		Map<String, Object> properties = new HashMap<String, Object>();

		String txa100ParameterName = DomoveaCommunicationConstants.PARAMETER_NAMES_MAPPING.get("timerDuration");

		Parameter txa100Parameter = getTxa100Parameter(channelId, txa100ParameterName);

		properties.put("id", txa100Parameter.getId());
		properties.put("name", txa100ParameterName);

		properties.put("value",
				getTxa100ParameterValue(txa100Parameter.getNameRef(), domoveaParameterValue));

		return properties;
	}

	private Parameter getTxa100Parameter(Long channelId, String txa100ParameterName)
			throws DomoveaCommunicationException {
		List<Parameter> parameters = this.parameterChannelManager.getParameters(channelId, null);

		// The first parameter with a matching non-null name wins; if none matches, a
		// DomoveaCommunicationException is thrown, and handleEvent logs it.
		for (Parameter parameter : parameters) {
			if (parameter.getName() != null && parameter.getName().equals(txa100ParameterName)) {
				return parameter;
			}
		}
		throw new DomoveaCommunicationException(
				"no parameter of name " + txa100ParameterName + " found in channel " + channelId);
	}

	private String getTxa100ParameterValue(String parameterName, String value) throws DomoveaCommunicationException {
		// For example, a timerDuration of "30" gives the label
		// catalog.parameters.value.PART_Time_Delay.30, which is looked up against the parameter's
		// nameRef.
		String parameterValueCatalogLabel = TXA100_PARAMETER_VALUE_PREFIX + value;

		String parameterValue = this.catalogService.getParameterValue(parameterName, parameterValueCatalogLabel);
		// A null catalog result rejects the value, so updateParameter is never reached for a
		// duration the catalog does not know.
		if (parameterValue == null) {
			throw new DomoveaCommunicationException(
					"parameter value " + parameterValueCatalogLabel + " not found in catalog for parameter " + parameterName);
		}

		return parameterValueCatalogLabel;
	}

	@Override
	public Collection<String> getTopics() {
		// not subscribed to any DOMOVEA topic
		return new ArrayList<String>();
	}
}
