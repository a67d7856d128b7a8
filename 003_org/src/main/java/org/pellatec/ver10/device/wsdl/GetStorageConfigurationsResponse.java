/*
 * Reply element that carries a list of StorageConfiguration entries. The element is not marked
 * required. With no setter, entries are added through the live list the getter returns.
 */
package org.pellatec.ver10.device.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"storageConfigurations"})
@XmlRootElement(name = "GetStorageConfigurationsResponse", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetStorageConfigurationsResponse {

    @XmlElement(name = "StorageConfigurations", namespace = "http://www.pellatec.org/ver10/device/wsdl")
    protected List<StorageConfiguration> storageConfigurations;

    // Creates an empty list on first call and keeps returning that same instance, so this never
    // returns null and changes made by callers show up when the reply is marshalled.
    public List<StorageConfiguration> getStorageConfigurations() {
        if (this.storageConfigurations == null) {
            this.storageConfigurations = new ArrayList<StorageConfiguration>();
        }
        return this.storageConfigurations;
    }
}
