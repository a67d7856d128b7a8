package org.pellatec.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
* <p>Java class for ExposureOptions20 complex type.
* 
* <p>The following schema fragment specifies the expected content contained within this class.
* 
* <pre>
* &lt;complexType name="ExposureOptions20">
*   &lt;complexContent>
*     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
*       &lt;sequence>
*         &lt;element name="Mode" type="{http://www.pellatec.org/ver10/schema}ExposureMode" maxOccurs="unbounded"/>
*         &lt;element name="Priority" type="{http://www.pellatec.org/ver10/schema}ExposurePriority" maxOccurs="unbounded" minOccurs="0"/>
*         &lt;element name="MinExposureTime" type="{http://www.pellatec.org/ver10/schema}FloatRange" minOccurs="0"/>
*         &lt;element name="MaxExposureTime" type="{http://www.pellatec.org/ver10/schema}FloatRange" minOccurs="0"/>
*         &lt;element name="MinGain" type="{http://www.pellatec.org/ver10/schema}FloatRange" minOccurs="0"/>
*         &lt;element name="MaxGain" type="{http://www.pellatec.org/ver10/schema}FloatRange" minOccurs="0"/>
*         &lt;element name="MinIris" type="{http://www.pellatec.org/ver10/schema}FloatRange" minOccurs="0"/>
*         &lt;element name="MaxIris" type="{http://www.pellatec.org/ver10/schema}FloatRange" minOccurs="0"/>
*         &lt;element name="ExposureTime" type="{http://www.pellatec.org/ver10/schema}FloatRange" minOccurs="0"/>
*         &lt;element name="Gain" type="{http://www.pellatec.org/ver10/schema}FloatRange" minOccurs="0"/>
*         &lt;element name="Iris" type="{http://www.pellatec.org/ver10/schema}FloatRange" minOccurs="0"/>
*       &lt;/sequence>
*     &lt;/restriction>
*   &lt;/complexContent>
* &lt;/complexType>
* </pre>
* 
* 
*/
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExposureOptions20", namespace = "http://www.pellatec.org/ver10/schema", propOrder = {
        "mode",
        "priority",
        "minExposureTime",
        "maxExposureTime",
        "minGain",
        "maxGain",
        "minIris",
        "maxIris",
        "exposureTime",
        "gain",
        "iris"
})
public class ExposureOptions20 {

    // Mode is required with at least one entry in the schema, but nothing here enforces that; an
    // empty list marshals without any Mode element, giving output the schema rejects.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Mode", required = true)
    @XmlSchemaType(name = "string")
    protected List<ExposureMode> mode;
    // Priority may be empty, and repeated values are kept in order because the list does not
    // remove duplicates.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Priority")
    @XmlSchemaType(name = "string")
    protected List<ExposurePriority> priority;
    // Each range is optional, so null means the device did not report that bound; the order of
    // these fields matches propOrder, which fixes element order in the XML.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "MinExposureTime")
    protected FloatRange minExposureTime;
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "MaxExposureTime")
    protected FloatRange maxExposureTime;
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "MinGain")
    protected FloatRange minGain;
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "MaxGain")
    protected FloatRange maxGain;
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "MinIris")
    protected FloatRange minIris;
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "MaxIris")
    protected FloatRange maxIris;
    // These ranges stand alone from the min and max pairs above; any combination of them may be
    // present or absent.
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "ExposureTime")
    protected FloatRange exposureTime;
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Gain")
    protected FloatRange gain;
    @XmlElement(namespace = "http://www.pellatec.org/ver10/schema", name = "Iris")
    protected FloatRange iris;

    /**
     * Gets the value of the mode property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the mode property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMode().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ExposureMode }
     * 
     * 
     */
    public List<ExposureMode> getMode() {
        // Lazy creation keeps the field null until needed, so a freshly built object can be told
        // apart from one whose list was explicitly filled.
        if (mode == null) {
            mode = new ArrayList<ExposureMode>();
        }
        return this.mode;
    }

    /**
     * Gets the value of the priority property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the priority property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPriority().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ExposurePriority }
     * 
     * 
     */
    public List<ExposurePriority> getPriority() {
        // As with mode, the returned list is live, so adding to it changes what is marshalled.
        if (priority == null) {
            priority = new ArrayList<ExposurePriority>();
        }
        return this.priority;
    }

    /**
     * Gets the value of the minExposureTime property.
     * 
     */
    public FloatRange getMinExposureTime() {
        return minExposureTime;
    }

    /**
     * Sets the value of the minExposureTime property.
     * 
     */
    public void setMinExposureTime(FloatRange value) {
        this.minExposureTime = value;
    }

    /**
     * Gets the value of the maxExposureTime property.
     * 
     */
    public FloatRange getMaxExposureTime() {
        return maxExposureTime;
    }

    /**
     * Sets the value of the maxExposureTime property.
     * 
     */
    public void setMaxExposureTime(FloatRange value) {
        this.maxExposureTime = value;
    }

    /**
     * Gets the value of the minGain property.
     * 
     */
    public FloatRange getMinGain() {
        return minGain;
    }

    /**
     * Sets the value of the minGain property.
     * 
     */
    public void setMinGain(FloatRange value) {
        this.minGain = value;
    }

    /**
     * Gets the value of the maxGain property.
     * 
     */
    public FloatRange getMaxGain() {
        return maxGain;
    }

    /**
     * Sets the value of the maxGain property.
     * 
     */
    public void setMaxGain(FloatRange value) {
        this.maxGain = value;
    }

    /**
     * Gets the value of the minIris property.
     * 
     */
    public FloatRange getMinIris() {
        return minIris;
    }

    /**
     * Sets the value of the minIris property.
     * 
     */
    public void setMinIris(FloatRange value) {
        this.minIris = value;
    }

    /**
     * Gets the value of the maxIris property.
     * 
     */
    public FloatRange getMaxIris() {
        return maxIris;
    }

    /**
     * Sets the value of the maxIris property.
     * 
     */
    public void setMaxIris(FloatRange value) {
        this.maxIris = value;
    }

    /**
     * Gets the value of the exposureTime property.
     * 
     */
    public FloatRange getExposureTime() {
        return exposureTime;
    }

    /**
     * Sets the value of the exposureTime property.
     * 
     */
    public void setExposureTime(FloatRange value) {
        this.exposureTime = value;
    }

    /**
     * Gets the value of the gain property.
     * 
     */
    public FloatRange getGain() {
        return gain;
    }

    /**
     * Sets the value of the gain property.
     * 
     */
    public void setGain(FloatRange value) {
        this.gain = value;
    }

    /**
     * Gets the value of the iris property.
     * 
     */
    public FloatRange getIris() {
        return iris;
    }

    /**
     * Sets the value of the iris property.
     * 
     */
    public void setIris(FloatRange value) {
        this.iris = value;
    }

}
