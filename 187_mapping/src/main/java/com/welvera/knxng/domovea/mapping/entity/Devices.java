/*
 * JAXB wrapper holding the Device elements of the configuration in document order.
 */
package com.welvera.knxng.domovea.mapping.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The devices of the exported house configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "device"
})
public class Devices {

    @XmlElement(name = "Device")
    protected List<Device> device;

    // Creates the list on first call, so it never returns null; it returns the live list, so
    // adding to it adds devices to this wrapper.
    public List<Device> getDevice() {
        if (device == null) {
            device = new ArrayList<Device>();
        }
        return this.device;
    }
}
