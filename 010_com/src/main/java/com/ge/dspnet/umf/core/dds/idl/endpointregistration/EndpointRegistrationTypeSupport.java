package com.ge.dspnet.umf.core.dds.idl.endpointregistration;

import com.lornevex.dds.topic.TypeSupportImpl;

/**
 * EndpointRegistration type support: registers the EndpointRegistration type with participants
 * (TopicDDS finds it by class name and calls getInstance).
 */
public class EndpointRegistrationTypeSupport extends TypeSupportImpl {
    /**
     * The one instance is created when the class loads. The private constructor leaves getInstance
     * as the only way to reach it.
     */
    private static final EndpointRegistrationTypeSupport INSTANCE = new EndpointRegistrationTypeSupport();

    private EndpointRegistrationTypeSupport() {
        // The registered name must match the IDL type name that peers use.
        super("EndpointRegistration", EndpointRegistrationTypeCode.VALUE);
    }

    public static EndpointRegistrationTypeSupport getInstance() {
        return INSTANCE;
    }
}
