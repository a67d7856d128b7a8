package com.welvera.domovea.helper.service;

/**
 * Command to execute on a device
 */
public interface Operation {

    /**
     * @return operation method to call
     */
    String getMethod();

    /**
     * @return Arguments use to call operation method
     */
    Argument[] getArgs();

    /**
     * @param arguments Arguments use to call operation method
     */
    void setArgs(Argument[] arguments);
}
