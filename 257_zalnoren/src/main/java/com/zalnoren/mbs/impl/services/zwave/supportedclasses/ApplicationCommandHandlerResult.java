package com.zalnoren.mbs.impl.services.zwave.supportedclasses;

import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.LinkedList;
import java.util.List;

/**
 * Instance of this class is created as a result of processing a command by ApplicationCommandHandler.
 * It encloses the action that should be taken as well the list of incoming messages that should be replied.
 *
 */
@LogSource
public class ApplicationCommandHandlerResult {
	
	private final static ManagedLoggerV2 logger = new ManagedLoggerV2(ApplicationCommandHandlerResult.class);

	
	/**
	 * Status codes are plain ints and neither constructor checks them. Only the values below have
	 * a meaning.
	 */
	public static final int STATUS_PASS_THROUGH = 0;
    public static final int STATUS_PROCESSED_NO_RESPONSE = 1;
    public static final int STATUS_PROCESSED_HAS_RESPONSE = 2;
    public static final int STATUS_DEENCAPSULATED = 3;
    
    public final int status;
    /**
     * Each instance starts with its own empty list. It carries the response messages when status
     * is STATUS_PROCESSED_HAS_RESPONSE.
     */
    public final List result = new LinkedList();
    public final MessageEncapsulator encap;
    
    /**
     * Instantiates an instance with the specified status and a MessageEncapsulator
     * that belongs to the MessageEncapsulator chain of a multiple encapsulation message
     * @param status one of the status codes defined in this class
     * @param encap MessageEncapsulator whose parent (if any) is already processed (executed) 
     * and none is left to process (execute) at the moment
     */
    public ApplicationCommandHandlerResult(int status, MessageEncapsulator encap){   	
        this.status = status;
        this.encap = encap;
    }
    
    /**
     * Instantiates an instance with the specified status and no MessageEncapsulator attached.
     * @param status one of the status codes defined in this class
     */
    public ApplicationCommandHandlerResult(int status){
        this.status = status;
        // A null encap means the result belongs to no encapsulation chain.
        this.encap = null;
    }       
}
