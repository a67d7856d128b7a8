package com.hg.hagerpilot.myhager.data;

import java.util.List;

/**
 * Request setting the gateway's information on the account service: owner account, serial
 * number, state, software version, subscriptions, remote URL and roles.
 */
public class InfoIoTRequest {

    private String myWelveraId;

    private String serialNumber;

    /**
     * Boxed, so it may stay null; roles, a primitive, defaults to 0 instead.
     */
    private Boolean state;

    private String version;

    private List<String> subscriptions;

    private String url;

    private int roles;

    public void setMyWelveraId(String myWelveraId) {
        this.myWelveraId = myWelveraId;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setState(Boolean state) {
        this.state = state;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show here.
     */
    public void setSubscriptions(List<String> subscriptions) {
        this.subscriptions = subscriptions;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRoles(int roles) {
        this.roles = roles;
    }
}
