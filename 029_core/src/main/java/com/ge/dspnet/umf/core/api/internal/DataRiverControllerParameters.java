/*
 * A mutable settings holder that is filled in through its setters and then handed to
 * IEntityFactoryInternal.getDataRiverController to build a controller. It has no validation and no
 * logic, so any field left unset keeps the Java default: null for the strings, the endpoint config
 * and the filter array, 0 for the ints and false for the booleans. Callers must set what the
 * controller needs before passing the object on.
 */
package com.ge.dspnet.umf.core.api.internal;

import com.ge.dspnet.umf.core.api.IEndpointConfig;

public class DataRiverControllerParameters {
    private String publicAddress;
    private String initialPeer;
    private int domainId;
    private int bindServerPort;
    private int timeOut;
    private boolean secureTransfer;
    private String networkType;
    private IEndpointConfig endpointConfig;
    private boolean isContentSender;
    private String filterExpression;
    /**
     * Held as the caller's own array: the setter stores the reference it is given and the getter
     * returns that same reference, so later changes by either side are shared.
     */
    private String[] filterParameters;

    /**
     * Does nothing, so every field starts at its Java default until a setter is called.
     */
    public DataRiverControllerParameters() {

    }

    public String getPublicAddress() {
        return publicAddress;
    }

    public void setPublicAddress(String publicAddress) {
        this.publicAddress = publicAddress;
    }

    public String getInitialPeer() {
        return initialPeer;
    }

    public void setInitialPeer(String initialPeer) {
        this.initialPeer = initialPeer;
    }

    public int getDomainId() {
        return domainId;
    }

    public void setDomainId(int domainId) {
        this.domainId = domainId;
    }

    public int getBindServerPort() {
        return bindServerPort;
    }

    public void setBindServerPort(int bindServerPort) {
        this.bindServerPort = bindServerPort;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public boolean isSecureTransfer() {
        return secureTransfer;
    }

    public void setSecureTransfer(boolean secureTransfer) {
        this.secureTransfer = secureTransfer;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public IEndpointConfig getEndpointConfig() {
        return endpointConfig;
    }

    public void setEndpointConfig(IEndpointConfig endpointConfig) {
        this.endpointConfig = endpointConfig;
    }

    /**
     * Reads the field isContentSender, which setContentSender sets, so the getter and setter names
     * differ from the field name.
     */
    public boolean isContentSender() {
        return isContentSender;
    }

    public void setContentSender(boolean isContentSender) {
        this.isContentSender = isContentSender;
    }

    public String getFilterExpression() {
        return filterExpression;
    }

    public void setFilterExpression(String filterExpression) {
        this.filterExpression = filterExpression;
    }

    /**
     * Getter and setter spell the property name as shown, and callers must use this exact
     * spelling.
     */
    public String[] getFilterParamaters() {
        return filterParameters;
    }

    public void setFilterParamaters(String[] filterParameters) {
        this.filterParameters = filterParameters;
    }

}
