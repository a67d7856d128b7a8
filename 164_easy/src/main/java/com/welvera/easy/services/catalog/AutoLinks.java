package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour AutoLinks complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurer dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="AutoLinks">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}Link" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AutoLinks", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "link"
})
public class AutoLinks {

    // Link elements in document order; the list stays null until read through getLink.
    @XmlElement(name = "Link", namespace = "http://www.welvera.com/knxng/catalog")
    protected List<AutoLinks.Link> link;

    /**
     * Gets the value of the link property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the link property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getLink().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link AutoLinks.Link }
     * 
     * 
     */
    public List<AutoLinks.Link> getLink() {
        // An absent or empty sequence still gives callers an empty list rather than null.
        if (link == null) {
            link = new ArrayList<AutoLinks.Link>();
        }
        return this.link;
    }


    /**
     * <p>Classe Java pour anonymous complex type.
     * 
     * <p>Le fragment de schéma suivant indique le contenu attendu figurer dans cette classe.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://www.welvera.com/knxng/catalog}Addresses"/>
     *       &lt;/sequence>
     *       &lt;attribute name="parameterName" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="parameterValue" type="{http://www.w3.org/2001/XMLSchema}string" />
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "addresses"
    })
    public static class Link {

        // Marked required by the schema, yet the field stays null if a document omits it, so
        // readers should check before use.
        @XmlElement(name = "Addresses", namespace = "http://www.welvera.com/knxng/catalog", required = true)
        protected Addresses addresses;
        // Both parameter attributes are optional strings and stay null when they are absent from
        // the element.
        @XmlAttribute(name = "parameterName")
        protected String parameterName;
        @XmlAttribute(name = "parameterValue")
        protected String parameterValue;

        /**
         * Obtient la valeur de la propriété addresses.
         * 
         * @return
         *     possible object is
         *     {@link Addresses }
         *     
         */
        public Addresses getAddresses() {
            // May be null when the Addresses element is missing from the input.
            return addresses;
        }

        /**
         * Définit la valeur de la propriété addresses.
         * 
         * @param value
         *     allowed object is
         *     {@link Addresses }
         *     
         */
        public void setAddresses(Addresses value) {
            this.addresses = value;
        }

        /**
         * Obtient la valeur de la propriété parameterName.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getParameterName() {
            // Null when the attribute was absent; no default is applied.
            return parameterName;
        }

        /**
         * Définit la valeur de la propriété parameterName.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setParameterName(String value) {
            this.parameterName = value;
        }

        /**
         * Obtient la valeur de la propriété parameterValue.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getParameterValue() {
            // Held as the raw string from the document; it is not converted to any type here.
            return parameterValue;
        }

        /**
         * Définit la valeur de la propriété parameterValue.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setParameterValue(String value) {
            this.parameterValue = value;
        }

    }

}
