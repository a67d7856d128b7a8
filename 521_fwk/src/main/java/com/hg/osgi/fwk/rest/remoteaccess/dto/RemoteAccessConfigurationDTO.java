/*
 * Carries the remote access settings between the REST layer and JAXB. Every element is optional,
 * so a missing one leaves its field null, or false for active.
 */
package com.hg.osgi.fwk.rest.remoteaccess.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The remote access configuration as REST clients see it: the login and password of the remote
 * access, the public hostname and protocol it is reached by, and whether it is active.
 */
@XmlRootElement(name = "remoteaccessconfiguration")
@XmlType(name = "remoteaccessconfiguration")
public class RemoteAccessConfigurationDTO {

    private String login;

    private String password;

    private String remoteHostname;

    private String protocol;

    private boolean active;

    /**
     * JAXB needs this no-argument constructor to create instances when reading a request body.
     */
    public RemoteAccessConfigurationDTO() {

    }

    @XmlElement(name = "login", required = false)
    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    @XmlElement(name = "password", required = false)
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The element name is all lower case, unlike the field.
     */
    @XmlElement(name = "remotehostname", required = false)
    public String getRemoteHostname() {
        return remoteHostname;
    }

    public void setRemoteHostname(String remoteHostname) {
        this.remoteHostname = remoteHostname;
    }

    @XmlElement(name = "protocol", required = false)
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Being primitive, active is always written on output, while string fields left null are
     * omitted.
     */
    @XmlElement(name = "active", required = false)
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
