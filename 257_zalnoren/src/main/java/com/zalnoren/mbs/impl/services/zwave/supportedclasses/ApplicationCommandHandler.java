package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.services.zwave.ZWaveMessage;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.Map;

/**
 * Base for one local command class handler. The provider stores each handler at the slot given by
 * getCommandClassId, so that id must be in 0..255.
 */
@LogSource
public abstract class ApplicationCommandHandler {
    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ApplicationCommandHandler.class);
    /**
     * One instance is shared by every handler and caller. Never add messages to its result list,
     * because every later caller would see them.
     */
    public static final ApplicationCommandHandlerResult BASIC_NO_RESPONSE = new ApplicationCommandHandlerResult(ApplicationCommandHandlerResult.STATUS_PROCESSED_NO_RESPONSE);
    
    /**
     * 
     * @return the version of the supported command class
     */
    public int getVersion() {
        // Handlers that support a later class version override this. Association returns 2.
        return 1;
    }
    /**
     * Returns the command class id service by this instance of {@link ApplicationCommandHandler }
     * @return the command class id service by this instance of {@link ApplicationCommandHandler }
     */
    public abstract int getCommandClassId();
    
    /**
     * Indicates where the command allows insecure commands to be processed.
     * @return returns {@code true} for unrestricted read operation. Such operation could be Basic get, Battery level get, etc.
     * Return {@code false} for restricted write operations. Such operations could be Basic set, thermostat mode set, etc.
     */
    public abstract boolean allowInsecure();
    
    /**
     * Forwards the incoming message to ApplicationCommandHandler for processing.
     * @param msg the message to be processed
     * @param secure flag indicating if the message should be sent through a secured channel
     * @return ApplicationCommandHandlerResult.STATUS_PASS_THROUGH in case the message is to be ignored.<br/>
     *         ApplicationCommandHandlerResult.STATUS_PROCESSED_NO_RESPONSE in case the request is to be accepted but no response is needed<br/>
     *         ApplicationCommandHandlerResult.STATUS_PROCESSED_HAS_RESPONSE in case the message must be handled with application 
     *         command handler and there is a response available. <br/> The actual response messages should be filled in ApplicationCommandHandlerResult.result
     *         list. 
     */
    public abstract ApplicationCommandHandlerResult handleMessage(ZWaveMessage msg, boolean secure);
    
    /**
     * This method is called when the node configuration has changed and the new
     * values need to be applied in the provided node.
     * @param config the map representing node configuration
     */
    public abstract void updateConfig(Map config) throws Exception;
}
