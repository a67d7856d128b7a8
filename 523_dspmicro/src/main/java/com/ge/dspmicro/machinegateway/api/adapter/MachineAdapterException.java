package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * Raised by a machine adapter when a read or write fails.
 */
public class MachineAdapterException extends Exception {

    /**
     * Checked, so every caller of readData and writeData must handle failures.
     */
    private static final long serialVersionUID = 1L;

    public MachineAdapterException(String message) {
        super(message);
    }

    public MachineAdapterException(String message, Throwable cause) {
        super(message, cause);
    }
}
