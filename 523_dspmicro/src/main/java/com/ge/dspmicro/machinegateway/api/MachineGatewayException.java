package com.ge.dspmicro.machinegateway.api;

/**
 * Raised by the machine gateway; unchecked, as the gateway's ping throws it without declaring it.
 */
public class MachineGatewayException extends RuntimeException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable while the class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    public MachineGatewayException(String message) {
        super(message);
    }

    public MachineGatewayException(String message, Throwable cause) {
        super(message, cause);
    }
}
