package org.pellatec.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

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
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}TotalNumber"/&gt;
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}JPEG" minOccurs="0"/&gt;
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}H264" minOccurs="0"/&gt;
 *         &lt;element ref="{http://www.pellatec.org/ver10/media/wsdl}MPEG4" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "", propOrder = { "totalNumber", "jpeg", "h264", "mpeg4" })
@XmlRootElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "GetGuaranteedNumberOfVideoEncoderInstancesResponse")
public class GetGuaranteedNumberOfVideoEncoderInstancesResponse {

    // TotalNumber is a primitive int, so it cannot be null and defaults to 0 when unset. That
    // means a response that was never filled in still reads as zero guaranteed instances, and a
    // real count of 0 cannot be told apart from a missing element.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "TotalNumber")
    protected int totalNumber;
    // The per-codec counts are Integer rather than int because their elements are optional in the
    // schema. Null means the element was absent, which is different from an explicit count of 0;
    // for example, JPEG null with H264 2 carries only an H264 figure.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "JPEG")
    protected Integer jpeg;
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "H264")
    protected Integer h264;
    @XmlElement(namespace = "http://www.pellatec.org/ver10/media/wsdl", name = "MPEG4")
    protected Integer mpeg4;

    /**
     * Gets the value of the totalNumber property.
     *
     */
    public int getTotalNumber() {
        // Returns 0 when no TotalNumber element was unmarshalled, because the primitive field
        // keeps its default value.
        return totalNumber;
    }

    /**
     * Sets the value of the totalNumber property.
     *
     */
    public void setTotalNumber(int value) {
        this.totalNumber = value;
    }

    /**
     * Gets the value of the jpeg property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getJPEG() {
        // Returns null when the JPEG element was absent from the response; callers must check for
        // null before unboxing, or they get a NullPointerException.
        return jpeg;
    }

    /**
     * Sets the value of the jpeg property.
     *
     * @param value
     *            allowed object is {@link Integer }
     *
     */
    public void setJPEG(Integer value) {
        // Passing null drops the JPEG element from the marshalled response entirely, rather than
        // writing a value of zero.
        this.jpeg = value;
    }

    /**
     * Gets the value of the h264 property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getH264() {
        // Returns null when the H264 element was absent; callers must check for null before
        // unboxing the value.
        return h264;
    }

    /**
     * Sets the value of the h264 property.
     *
     * @param value
     *            allowed object is {@link Integer }
     *
     */
    public void setH264(Integer value) {
        this.h264 = value;
    }

    /**
     * Gets the value of the mpeg4 property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getMPEG4() {
        // Returns null when the MPEG4 element was absent; callers must check for null before
        // unboxing the value.
        return mpeg4;
    }

    /**
     * Sets the value of the mpeg4 property.
     *
     * @param value
     *            allowed object is {@link Integer }
     *
     */
    public void setMPEG4(Integer value) {
        this.mpeg4 = value;
    }

}
