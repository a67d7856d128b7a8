/*
 * Holds a single integer status that JAXB and Gson both serialize under the key
 * iscurrentinstallationonbus. Its getter and setter read and write the value unchanged, and it is
 * 0 until set.
 */
package com.welvera.knxng.rest.installation.dto;

import com.google.gson.annotations.SerializedName;

import javax.xml.bind.annotation.XmlElement;

public class StatusInstallationOnBusDTO {

    @XmlElement(name = "iscurrentinstallationonbus")
    @SerializedName("iscurrentinstallationonbus")
    private int statusCurrentInstallationOnBus;

    public int getCurrentInstallationOnBus() {
        return statusCurrentInstallationOnBus;
    }

    public void setCurrentInstallationOnBus(int statusCurrentInstallationOnBus) {
        this.statusCurrentInstallationOnBus = statusCurrentInstallationOnBus;
    }

}
