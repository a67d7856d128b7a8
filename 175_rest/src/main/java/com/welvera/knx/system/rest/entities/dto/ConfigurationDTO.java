/*
 * Carries the KNX device configuration as a JSON and XML payload: a physical address string, a
 * domain address and a pin code, each bound to a lowercase wire name, with value equality over all
 * three fields.
 */
package com.welvera.knx.system.rest.entities.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

public final class ConfigurationDTO {

    private static final long serialVersionUID = 5812938227812606935L;

    /**
     * Serialized as "physicaladdress" by both JAXB and Gson, so renaming the Java field leaves the
     * wire format unchanged.
     */
    @XmlElement(name="physicaladdress")
    @SerializedName("physicaladdress")
    private String physicalAddress;

    @XmlElement(name="domainaddress")
    @SerializedName("domainaddress")
    private long domainAddress;

    @XmlElement(name="pincode")
    @SerializedName("pincode")
    private int pinCode;

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public long getDomainAddress() {
        return domainAddress;
    }

    public void setDomainAdress(long domainAdress) {
        this.domainAddress = domainAdress;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit domain address into an int by XOR of its two halves, e.g. 0x100000002
        // gives 1 ^ 2 = 3.
        result = prime * result + (int) (domainAddress ^ (domainAddress >>> 32));
        result = prime * result + ((physicalAddress == null) ? 0 : physicalAddress.hashCode());
        // Mixes the upper 16 bits of the pin into the lower ones, e.g. 0x00010002 gives
        // 0x00010003; equal pins still hash alike, matching equals.
        result = prime * result + (pinCode ^ (pinCode >>> 16) );
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ConfigurationDTO other = (ConfigurationDTO) obj;
        // Primitive fields are boxed for Objects.equals, which compares them by value; the
        // physical address may be null on both sides.
        return Objects.equals(this.domainAddress, other.domainAddress) && Objects.equals(this.physicalAddress, other.physicalAddress)
                                                                       && Objects.equals(this.getPinCode(), other.getPinCode());
    }

    public int getPinCode() {
        return pinCode;
    }

    public void setPinCode(int pinCode) {
        this.pinCode = pinCode;
    }

}
