/*
 * JAXB root element holding a sequence of VideoEncoderConfiguration entries under the
 * Configurations name. JAXB fills the list field directly, and Java code reaches it only through
 * the lazily created list from getConfigurations.
 */
package org.pellatec.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.VideoEncoderConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "configurations"
})
@XmlRootElement(name = "GetVideoEncoderConfigurationsResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetVideoEncoderConfigurationsResponse {

    @XmlElement(name = "Configurations", namespace = "http://www.pellatec.org/ver10/media/wsdl")
    protected List<VideoEncoderConfiguration> configurations;

    // Builds an empty ArrayList on the first call so the result is never null. With no setter,
    // entries are added to the returned list itself.
    public List<VideoEncoderConfiguration> getConfigurations() {
        if (configurations == null) {
            configurations = new ArrayList<VideoEncoderConfiguration>();
        }
        return this.configurations;
    }

}
