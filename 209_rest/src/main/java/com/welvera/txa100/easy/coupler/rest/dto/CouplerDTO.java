/*
 * Carries the coupler's serial number, availability and conflict status to REST clients through
 * plain getters and setters, with no logic of its own.
 */
package com.welvera.txa100.easy.coupler.rest.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * The KNX coupler as the REST API shows it: its serial number, whether it is available, and its
 * conflict status (int value and name).
 */
public final class CouplerDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Gson and JAXB both write this field as "serialnumber", and statusName as "statusname".
     */
    @SerializedName("serialnumber")
    @XmlElement(name = "serialnumber")
    private String serialNumber;

    private boolean available;

    /**
     * status and statusName are set separately, and nothing here keeps them consistent, so whoever
     * fills the DTO must set both.
     */
    private int status;

    @SerializedName("statusname")
    @XmlElement(name = "statusname")
    private String statusName;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(final boolean available) {
        this.available = available;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(final String statusName) {
        this.statusName = statusName;
    }
}
