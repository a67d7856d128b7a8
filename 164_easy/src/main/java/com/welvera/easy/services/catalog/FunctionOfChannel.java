package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java-Klasse für FunctionOfChannel complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FunctionOfChannel", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "datapoints",
    "parameters",
    "userFunctions"
})
public class FunctionOfChannel {

    // propOrder fixes the output order as datapoints, parameters, then userFunctions; reordering
    // fields does not change it.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected FunctionOfChannel.Datapoints datapoints;
    // Null when the element is absent; unlike the list getters, this getter never creates a
    // default.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected FunctionOfChannel.Parameters parameters;
    // May be null when absent, just as datapoints and parameters may.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
    protected FunctionOfChannel.UserFunctions userFunctions;
    // Bound to the uppercase attribute "AJS"; a lowercase "ajs" attribute on this element is
    // ignored.
    @XmlAttribute(name = "AJS")
    protected Integer ajs;

    /**
     * Ruft den Wert der datapoints-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link FunctionOfChannel.Datapoints }
     *     
     */
    public FunctionOfChannel.Datapoints getDatapoints() {
        // Returns null when the XML had no datapoints element, so callers must check before
        // calling getDatapoint().
        return datapoints;
    }

    /**
     * Legt den Wert der datapoints-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link FunctionOfChannel.Datapoints }
     *     
     */
    public void setDatapoints(FunctionOfChannel.Datapoints value) {
        this.datapoints = value;
    }

    /**
     * Ruft den Wert der parameters-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link FunctionOfChannel.Parameters }
     *     
     */
    public FunctionOfChannel.Parameters getParameters() {
        return parameters;
    }

    /**
     * Legt den Wert der parameters-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link FunctionOfChannel.Parameters }
     *     
     */
    public void setParameters(FunctionOfChannel.Parameters value) {
        this.parameters = value;
    }

    /**
     * Ruft den Wert der userFunctions-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link FunctionOfChannel.UserFunctions }
     *     
     */
    public FunctionOfChannel.UserFunctions getUserFunctions() {
        return userFunctions;
    }

    /**
     * Legt den Wert der userFunctions-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link FunctionOfChannel.UserFunctions }
     *     
     */
    public void setUserFunctions(FunctionOfChannel.UserFunctions value) {
        this.userFunctions = value;
    }

    /**
     * Ruft den Wert der ajs-Eigenschaft ab.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getAJS() {
        return ajs;
    }

    /**
     * Legt den Wert der ajs-Eigenschaft fest.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setAJS(Integer value) {
        this.ajs = value;
    }


    /**
     * define datapoints of a channel
     * 
     * <p>Java-Klasse für anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "datapoint"
    })
    public static class Datapoints {

        // required only affects the schema and marshalling; unmarshalling does not reject a
        // wrapper with no datapoint children, which ends up as an empty list.
        @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
        protected List<DatapointOfChannel> datapoint;

        /**
         * Gets the value of the datapoint property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the datapoint property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getDatapoint().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link DatapointOfChannel }
         * 
         * 
         */
        public List<DatapointOfChannel> getDatapoint() {
            // Lazily created so callers can add items without a setter, as the list getters in
            // this package do.
            if (datapoint == null) {
                datapoint = new ArrayList<DatapointOfChannel>();
            }
            return this.datapoint;
        }

    }


    /**
     * parameters of the channel
     * 
     * <p>Java-Klasse für anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "parameter"
    })
    public static class Parameters {

        @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
        protected List<ParameterOfChannel> parameter;

        /**
         * Gets the value of the parameter property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the parameter property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getParameter().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link ParameterOfChannel }
         * 
         * 
         */
        public List<ParameterOfChannel> getParameter() {
            // An empty parameters wrapper gives an empty list here, not null.
            if (parameter == null) {
                parameter = new ArrayList<ParameterOfChannel>();
            }
            return this.parameter;
        }

    }


    /**
     * user functions of the channel
     * 
     * <p>Java-Klasse für anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "userFunction"
    })
    public static class UserFunctions {

        @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
        protected List<UserFunctionOfChannel> userFunction;

        /**
         * Gets the value of the userFunction property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the userFunction property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getUserFunction().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link UserFunctionOfChannel }
         * 
         * 
         */
        public List<UserFunctionOfChannel> getUserFunction() {
            // The same lazy creation is used, so callers can't tell a missing list from an empty
            // one.
            if (userFunction == null) {
                userFunction = new ArrayList<UserFunctionOfChannel>();
            }
            return this.userFunction;
        }

    }

}
