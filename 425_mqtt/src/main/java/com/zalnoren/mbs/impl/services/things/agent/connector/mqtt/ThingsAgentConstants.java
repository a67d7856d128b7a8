/*
 * Shared names for the MQTT things agent: the events prefix, gateway, device and tenant id keys,
 * the agent id, request and response topics, and a timeout.
 */
package com.zalnoren.mbs.impl.services.things.agent.connector.mqtt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ThingsAgentConstants {

	String EVENTS_PREFIX = "events/";

	String GATEWAY_ID = "gatewayId";
	String DEVICE_ID = "deviceId";
	String TENANT_ID = "tenantId";

	String THINGS_AGENT_ID = "mbs.things.agent";

	/**
	 * Any class using this logger logs under the ThingsAgent category.
	 */
	Logger LOGGER = LoggerFactory.getLogger(ThingsAgent.class);

	String TOPIC_THING_REQUEST = "edge/thing/request";
	String TOPIC_THING_RESPONSE = "edge/thing/response";

	long TIMEOUT = 5000L;

}
