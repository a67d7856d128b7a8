/*
 * Holds an operation name and its parameter list as a mutable pair; the list is stored and
 * returned as the same reference, so changes to it by either side are seen by the other.
 */
package com.zalnoren.mbs.impl.services.da.daapi.config.data;

import java.util.List;

/**
 * An item operation that a device configuration invokes, with its parameters.
 */
public class OperationConfigurationDataImpl {
    private String operationName;
    private List<Object> operationParameters;

    public String getOperationName()
    {
        return operationName;
    }

    public void setOperationName(String operationName)
    {
        this.operationName = operationName;
    }

    public List<Object> getOperationParameters()
    {
        return operationParameters;
    }

    public void setOperationParameters(List<Object> operationParameters)
    {
        this.operationParameters = operationParameters;
    }
}
