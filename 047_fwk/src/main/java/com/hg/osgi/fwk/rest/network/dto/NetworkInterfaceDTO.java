/*
 * Describes one network interface's address, gateway and DNS settings for XML, Gson and Jackson.
 * XML binds the fields directly, and Gson uses the SerializedName keys. Jackson goes through the
 * annotated getters, so the two DNS arrays appear to it as single comma-separated strings. The DNS
 * setters split such a string back into an array, so a value like "x,y" makes a round trip through
 * getter and setter.
 */
package com.hg.osgi.fwk.rest.network.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the Network Interface DTO.
 * 
 */
@XmlRootElement(name = "networkinterfaceDTO")
@XmlType(name = "networkinterfaceDTO")
@XmlAccessorType(XmlAccessType.FIELD)
public final class NetworkInterfaceDTO implements Serializable {

    private static final long serialVersionUID = 7966415749880888457L;

    private String name;

    @SerializedName(value = "ipautoconfiguration")
    @XmlElement(name = "ipautoconfiguration")
    private boolean ipAutoConfiguration;

    @SerializedName(value = "dnsautoconfiguration")
    @XmlElement(name = "dnsautoconfiguration")
    private boolean dnsAutoConfiguration;

    @SerializedName(value = "ipaddress")
    @XmlElement(name = "ipaddress")
    private String ipAddress;

    /**
     * The external name is macaddress, even though the field and accessors say serverMACAddress.
     */
    @SerializedName(value = "macaddress")
    @XmlElement(name = "macaddress")
    private String serverMACAddress;

    @SerializedName(value = "subnetmask")
    @XmlElement(name = "subnetmask")
    private String subnetMask;

    @SerializedName(value = "defaultgateway")
    @XmlElement(name = "defaultgateway")
    private String defaultGateway;

    /**
     * Stored as an array, although the accessors take and return one comma-joined string.
     */
    @SerializedName(value = "dnsserver")
    @XmlElement(name = "dnsserver")
    private String[] dnsServer;

    @SerializedName(value = "alternatedns")
    @XmlElement(name = "alternatedns")
    private String[] alternateDns;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIpAutoConfiguration() {
        return ipAutoConfiguration;
    }

    public void setIpAutoConfiguration(boolean ipAutoConfiguration) {
        this.ipAutoConfiguration = ipAutoConfiguration;
    }

    public boolean isDnsAutoConfiguration() {
        return dnsAutoConfiguration;
    }

    public void setDnsAutoConfiguration(boolean dnsAutoConfiguration) {
        this.dnsAutoConfiguration = dnsAutoConfiguration;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getServerMACAddress() {
        return serverMACAddress;
    }

    public void setServerMACAddress(String serverMACAddress) {
        this.serverMACAddress = serverMACAddress;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    /**
     * Joins the entries with commas and skips null entries, so {"a", null, "b"} gives "a,b".
     * Returns null when no array has been set.
     */
    @JsonProperty("dnsserver")
    public String getDnsServer() {
        String str = null;
        if (dnsServer != null) {
            str = Joiner.on(",").skipNulls().join(dnsServer);
        }
        return str;
    }

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b", and trailing empty parts
     * are dropped, so "a,," gives just "a". A null argument leaves the previous array in place
     * instead of clearing it.
     */
    public void setDnsServer(String dnsServer) {
        if (dnsServer != null) {
            this.dnsServer = dnsServer.split(",");
        }
    }

    /**
     * Joins with commas and skips nulls, the same as getDnsServer.
     */
    @JsonProperty("alternatedns")
    public String getAlternateDns() {
        String str = null;
        if (alternateDns != null) {
            str = Joiner.on(",").skipNulls().join(alternateDns);
        }
        return str;
    }

    /**
     * Splits the same way as setDnsServer, and null likewise keeps the old array.
     */
    public void setAlternateDns(String alternateDns) {
        if (alternateDns != null) {
            this.alternateDns = alternateDns.split(",");
        }
    }

    /**
     * Adds the array content hashes to the hash of the scalar fields, which matches equals
     * comparing the arrays element by element. Integer overflow in the sum simply wraps.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, ipAutoConfiguration, dnsAutoConfiguration, ipAddress, subnetMask, defaultGateway,
                serverMACAddress) + Arrays.hashCode(dnsServer) + Arrays.hashCode(alternateDns);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof NetworkInterfaceDTO)) {
            return false;
        }
        NetworkInterfaceDTO other = (NetworkInterfaceDTO) obj;
        // Accumulates with &= instead of returning early, so every comparison runs, and the result
        // is true only if all fields match. The arrays are compared by content.
        boolean result = Objects.equals(serverMACAddress, other.serverMACAddress);
        result &= Objects.equals(name, other.name);
        result &= Objects.equals(ipAutoConfiguration, other.ipAutoConfiguration);
        result &= Objects.equals(dnsAutoConfiguration, other.dnsAutoConfiguration);
        result &= Objects.equals(ipAddress, other.ipAddress);
        result &= Objects.equals(subnetMask, other.subnetMask);
        result &= Objects.equals(defaultGateway, other.defaultGateway);
        result &= Arrays.equals(dnsServer, other.dnsServer);
        result &= Arrays.equals(alternateDns, other.alternateDns);
        return result;
    }
}
