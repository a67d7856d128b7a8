/*
 * JAXB root element wrapping one VideoSourceConfigurationOptions under the Options element name.
 * It is reached through a getter and setter that only store and return the reference.
 */
package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.VideoSourceConfigurationOptions;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "options"
})
@XmlRootElement(name = "GetVideoSourceConfigurationOptionsResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetVideoSourceConfigurationOptionsResponse {

    // Required in the binding but not checked here; it stays null until setOptions runs or JAXB
    // fills the field while unmarshalling.
    @XmlElement(name = "Options", namespace = "http://www.pellatec.org/ver10/media/wsdl", required = true)
    protected VideoSourceConfigurationOptions options;

    public VideoSourceConfigurationOptions getOptions() {
        return options;
    }

    public void setOptions(VideoSourceConfigurationOptions value) {
        this.options = value;
    }

}
