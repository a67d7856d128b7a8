package org.pellatec.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.pellatec.ver10.schema.VideoAnalyticsConfiguration;

/**
 * <p>
 * Java class for anonymous complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}Configurations" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "", propOrder = { "configurations" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetCompatibleVideoAnalyticsConfigurationsResponse")
public class GetCompatibleVideoAnalyticsConfigurationsResponse {

    // Each VideoAnalyticsConfiguration is written as a separate Configurations element in the
    // media wsdl namespace, with no wrapper around the group. Because minOccurs is zero in the
    // schema, an empty list is valid and writes nothing.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "Configurations")
    protected List<VideoAnalyticsConfiguration> configurations;

    /**
     * Gets the value of the configurations property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make
     * to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the configurations property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getConfigurations().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link VideoAnalyticsConfiguration }
     *
     *
     */
    public List<VideoAnalyticsConfiguration> getConfigurations() {
        // The list is created lazily on first access, so this getter never hands back null to
        // callers. The returned list is live, so any edit to it changes the marshalled content
        // directly, and no setter exists to swap in another list.
        if (configurations == null) {
            configurations = new ArrayList<VideoAnalyticsConfiguration>();
        }
        return this.configurations;
    }

}
