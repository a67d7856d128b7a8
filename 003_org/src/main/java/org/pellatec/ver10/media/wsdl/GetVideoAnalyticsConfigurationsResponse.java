/*
 * JAXB root element holding a sequence of VideoAnalyticsConfiguration entries under the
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

import org.pellatec.ver10.schema.VideoAnalyticsConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", namespace = "http://www.pellatec.org/ver10/media/wsdl", propOrder = {
    "configurations"
})
@XmlRootElement(name = "GetVideoAnalyticsConfigurationsResponse", namespace = "http://www.pellatec.org/ver10/media/wsdl")
public class GetVideoAnalyticsConfigurationsResponse {

    @XmlElement(name = "Configurations", namespace = "http://www.pellatec.org/ver10/media/wsdl")
    protected List<VideoAnalyticsConfiguration> configurations;

    // Builds an empty ArrayList on the first call so the result is never null. With no setter,
    // entries are added to the returned list itself.
    public List<VideoAnalyticsConfiguration> getConfigurations() {
        if (configurations == null) {
            configurations = new ArrayList<VideoAnalyticsConfiguration>();
        }
        return this.configurations;
    }

}
