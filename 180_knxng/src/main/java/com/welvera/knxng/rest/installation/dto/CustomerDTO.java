/*
 * Carries an installation's customer between the REST layer and its serializers: name, email,
 * phone number and a nested AddressDTO. The phone number is named "phonenumber" in both XML and
 * JSON. Equality and hashCode cover all four fields, and the address is compared through
 * AddressDTO.equals, so two customers built with separate but identical addresses are equal.
 */
package com.welvera.knxng.rest.installation.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

/**
 * DTO representation of the customer of an installation.
 */
public final class CustomerDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Held by reference, so changing the AddressDTO after setAddress also changes this customer's
     * equality and hash code, which matters if the customer sits in a hash set.
     */
    private AddressDTO address;

    private String email;

    @XmlElement(name = "phonenumber")
    @SerializedName("phonenumber")
    private String phoneNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AddressDTO getAddress() {
        return address;
    }

    public void setAddress(AddressDTO address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, address, email, phoneNumber);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CustomerDTO)) {
            return false;
        }
        CustomerDTO other = (CustomerDTO) obj;
        return Objects.equals(name, other.name) && Objects.equals(address, other.address)
                && Objects.equals(email, other.email) && Objects.equals(phoneNumber, other.phoneNumber);
    }
}
