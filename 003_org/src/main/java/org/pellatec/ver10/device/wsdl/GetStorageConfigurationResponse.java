/*
 * Reply element holding one required StorageConfiguration from this same package. The service
 * stores it with the setter, and the client reads it with the getter after unmarshalling.
 */
package org.pellatec.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/device/wsdl", propOrder = {"storageConfiguration"})
@XmlRootElement(name = "GetStorageConfigurationResponse", namespace = "http://www.pellatec.org/ver10/device/wsdl")
public class GetStorageConfigurationResponse {

    // With field access, JAXB writes to this field directly while unmarshalling and bypasses the
    // setter. The getter returns the stored object itself.
    @XmlElement(name = "StorageConfiguration", namespace = "http://www.pellatec.org/ver10/device/wsdl", required = true)
    protected StorageConfiguration storageConfiguration;

    public StorageConfiguration getStorageConfiguration() {
        return this.storageConfiguration;
    }

    public void setStorageConfiguration(StorageConfiguration value) {
        this.storageConfiguration = value;
    }
}
