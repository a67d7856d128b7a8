package com.ge.dspnet.umf.core.api.internal;

/**
 * UMF Endpoint uses this interface to register itself with the UMF
 * Fleet Configuration Service (FCS) and start receiving configuration data.
 */
public interface IEndpointRegistration {
	/*--- Necessary Constants for Topic scopes when using FCS ---*/
	public static final int ENDPOINT_REGISTRATION_TOPICS_LIFESPAN_DURATION = 300;
	
    /**
     * This value must match fcs.topic in fcs.cfg, otherwise registrations are published on a topic
     * the FCS does not read.
     */
    public static final String ENDPOINT_REGISTRATION_TOPIC_NAME = "EndpointRegistrationTopic"; //update fcs.topic=EndpointRegistrationTopic for fcs.cfg
    /**
     * These type strings are fully qualified names of the generated IDL classes, so they must
     * change when those classes are moved.
     */
    public static final String ENDPOINT_REGISTRATION_TOPIC_DATA_TYPE = "com.ge.dspnet.umf.core.dds.idl.endpointregistration.EndpointRegistration";
    public static final String ENDPOINT_REGISTRATION_TOPIC_DATA_TYPE_SUPPORT = "com.ge.dspnet.umf.core.dds.idl.endpointregistration.EndpointRegistrationTypeSupport";

    /**
     * Configuration arrives on its own topic, separate from the registration topic.
     */
    public static final String ENDPOINT_CONFIGURATION_TOPIC_NAME = "EndpointConfigurationTopic";
    public static final String ENDPOINT_CONFIGURATION_TOPIC_DATA_TYPE = "com.ge.dspnet.umf.core.dds.idl.endpointconfiguration.EndpointConfiguration";
    public static final String ENDPOINT_CONFIGURATION_TOPIC_DATA_TYPE_SUPPORT = "com.ge.dspnet.umf.core.dds.idl.endpointconfiguration.EndpointConfigurationTypeSupport";
	
	/**
	 * Registers this endpoint with the FCS
	 * @param callback to be called when a configuration becomes available
	 */
	public void registerWithFcs(IEndpointRegistrationCallback callback);
	
	/**
	 * Cleans up the endpoint registration, including all associated topics/publishers/subscribers
	 */
	public void destroy();
}
