package com.ge.dspnet.umf.core.dds.idl.endpointconfiguration;

import com.lornevex.dds.topic.TypeSupportImpl;

/**
 * EndpointConfiguration type support: registers the EndpointConfiguration type with participants
 * (TopicDDS finds it by class name and calls getInstance).
 */
public class EndpointConfigurationTypeSupport extends TypeSupportImpl {
    /**
     * The one instance is created when the class loads. The private constructor leaves getInstance
     * as the only way to reach it.
     */
    private static final EndpointConfigurationTypeSupport INSTANCE = new EndpointConfigurationTypeSupport();

    private EndpointConfigurationTypeSupport() {
        // The registered name must match the IDL type name that peers use.
        super("EndpointConfiguration", EndpointConfigurationTypeCode.VALUE);
    }

    public static EndpointConfigurationTypeSupport getInstance() {
        return INSTANCE;
    }
}
