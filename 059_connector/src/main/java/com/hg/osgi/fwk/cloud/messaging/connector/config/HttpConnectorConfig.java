package com.hg.osgi.fwk.cloud.messaging.connector.config;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * <code>HttpConnectorConfig</code> Configuration object used to parameter the http connector.
 */
@ObjectClassDefinition(name = "HttpConnectorConfig", description = "Configuration object used to parameter the http connector")
public @interface HttpConnectorConfig {

	/**
	 * @return path The path to which we will connect to to post the content of the messages to send to the cloud.
	 */
	@AttributeDefinition(name = "httpconnector.url", description = "The url of the REST API for messaging.")
	String url() default "https://WELVERA_IOT_DNS_NAME/devices/DEVICE_ID/messages";

	/**
	 * @return readTimeout The time out for read operations in milliseconds.
	 */
	@AttributeDefinition(name = "httpconnector.readtimeout", description = "The http timeout for read operations.")
	int readtimeout() default 15000;

	/**
	 * @return connectTimeout The time out for connect operation in milliseconds.
	 */
	@AttributeDefinition(name = "httpconnector.connecttimeout", description = "The http timeout for connect operation.")
	int connecttimeout() default 60000;

	/**
	 * @return nbOfTry The number of tries before the sending fails.
	 */
	@AttributeDefinition(name = "httpconnector.nboftries", description = "the number of tries before sending an exception.")
	int nbOfTries() default 3;

	/**
	 * @return The connection protocol.
	 */
	@AttributeDefinition(name = "connection.protocol", description = "A string defining the connector type.")
	String protocol() default "https";

	/**
	 * @return The property name used to get the device id, which is used in the URL.
	 */
	@AttributeDefinition(name = "httpconnection.deviceidproperty", description = "The property name used to get the device id.")
	String deviceId() default "com.zalnoren.mbs.deviceId";

	/**
	 * @return The property name used to get the dns name of the remote server.
	 */
	@AttributeDefinition(name = "httpconnection.dnsname", description = "The DNS name of the remote server.")
	String hostName() default "com.hg.cloud.hostname";

	/**
	 * @return Additionnal headers sent with the http requests. Headers have to be formatted as following:
	 *         Header-Name:Header-Value,Header-Name:Header-Value.
	 */
	@AttributeDefinition(name = "httpconnection.httpheaders", description = "A set of headers to add to http requests. "
			+ "The headers have to be formatted as following Header-Name:Header-Value,Header-Name:Header-Value.")
	String[] httpHeaders();

	/**
	 * @return true the gateway header is sent, false otherwise.
	 */
	@AttributeDefinition(name = "cloud.messaging.enablegatewayHeader", description = "True the gateway header is sent, False otherwise.")
	boolean enableGatewayHeader() default false;

	/**
	 * @return the name of the gateway header.
	 */
	@AttributeDefinition(name = "cloud.messaging.gatewayHeader", description = "The name of the gateway header.")
	String gatewayHeader() default "gatewayId";

}
