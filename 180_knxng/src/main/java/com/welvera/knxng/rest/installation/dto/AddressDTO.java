/*
 * Carries a postal address between the REST layer and its serializers as four strings with plain
 * getters and setters. Two addresses are equal when all four fields are equal, nulls included.
 * hashCode hashes the same four fields, so equal addresses always hash alike in hash-based
 * collections.
 */
package com.welvera.knxng.rest.installation.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;

/**
 * DTO representation of a postal address: two lines, postal code and city.
 */
public final class AddressDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String first;

    private String second;

    /**
     * Both annotations give the same name, so XML and JSON use the key "postalcode"; changing only
     * one makes the two forms disagree.
     */
    @XmlElement(name = "postalcode")
    @SerializedName("postalcode")
    private String postalCode;

    private String city;

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, postalCode, city);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Using instanceof makes a null argument return false, and because the class is final, no
        // subclass can make equality one-sided.
        if (!(obj instanceof AddressDTO)) {
            return false;
        }
        AddressDTO other = (AddressDTO) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second)
                && Objects.equals(postalCode, other.postalCode) && Objects.equals(city, other.city);
    }
}
