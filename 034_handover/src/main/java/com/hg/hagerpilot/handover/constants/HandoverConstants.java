package com.hg.hagerpilot.handover.constants;

import com.hg.osgi.fwk.utils.cobertura.CoverageIgnore;

/**
 * The Class HandoverConstants.
 */
public class HandoverConstants {

    /** Key telling whether the gateway is associated with a MyWelvera account. */
    public static final String MY_WELVERA_ASSOCIATED = "myWelveraAssociated";

    /** The Constant PREFIX_TOPICS_FRAMEWORK_SERVER. */
    private static final String PREFIX_TOPICS_FRAMEWORK_SERVER = "com/welvera/server/handover/HandoverEvent/";

    /** Topic to reinitialize all the handover bundle. */
    public static final String TOPIC_SERVER_HANDOVER_TO_REINITIALIZE = PREFIX_TOPICS_FRAMEWORK_SERVER
            + "HANDOVER_TO_REINITIALIZE";

    /**
     * Private so this holder of shared keys and topic names is never instantiated. It is excluded
     * from coverage because no code path can reach it.
     */
    @CoverageIgnore(reason = "trivial")
    private HandoverConstants(){}

}
