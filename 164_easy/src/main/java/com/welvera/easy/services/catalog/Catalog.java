package com.welvera.easy.services.catalog;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour Catalog complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurer dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="Catalog">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}Products"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}Channels"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}Manufacturers"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}Parameters"/>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}UserFunctions"/>
 *       &lt;/sequence>
 *       &lt;attribute name="mergeDBVersion" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Catalog", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
    "products",
    "channels",
    "manufacturers",
    "parameters",
    "userfunctions"
})
public class Catalog {

    // The propOrder on the class fixes the write order: products, channels, manufacturers,
    // parameters, then userfunctions, as in the schema sequence.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected ProductsCatalog products;
    // Each section is required in the schema, but nothing here enforces it, so a getter can still
    // return null after reading a partial document.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected ChannelsCatalog channels;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected Manufacturers manufacturers;
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected ParametersCatalog parameters;
    // The Java field is all lower case while the schema element is UserFunctions; renaming the
    // field changes the derived element name unless the annotation sets it explicitly.
    @XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true)
    protected UserFunctions userfunctions;
    // Optional attribute kept as an opaque string; it stays null when absent.
    @XmlAttribute(name = "mergeDBVersion")
    protected String mergeDBVersion;

    /**
     * Obtient la valeur de la propriété products.
     * 
     * @return
     *     possible object is
     *     {@link ProductsCatalog }
     *     
     */
    public ProductsCatalog getProducts() {
        // Returns the held reference itself, so changes made through it show up in this catalog.
        return products;
    }

    /**
     * Définit la valeur de la propriété products.
     * 
     * @param value
     *     allowed object is
     *     {@link ProductsCatalog }
     *     
     */
    public void setProducts(ProductsCatalog value) {
        this.products = value;
    }

    /**
     * Obtient la valeur de la propriété channels.
     * 
     * @return
     *     possible object is
     *     {@link ChannelsCatalog }
     *     
     */
    public ChannelsCatalog getChannels() {
        return channels;
    }

    /**
     * Définit la valeur de la propriété channels.
     * 
     * @param value
     *     allowed object is
     *     {@link ChannelsCatalog }
     *     
     */
    public void setChannels(ChannelsCatalog value) {
        this.channels = value;
    }

    /**
     * Obtient la valeur de la propriété manufacturers.
     * 
     * @return
     *     possible object is
     *     {@link Manufacturers }
     *     
     */
    public Manufacturers getManufacturers() {
        return manufacturers;
    }

    /**
     * Définit la valeur de la propriété manufacturers.
     * 
     * @param value
     *     allowed object is
     *     {@link Manufacturers }
     *     
     */
    public void setManufacturers(Manufacturers value) {
        this.manufacturers = value;
    }

    /**
     * Obtient la valeur de la propriété parameters.
     * 
     * @return
     *     possible object is
     *     {@link ParametersCatalog }
     *     
     */
    public ParametersCatalog getParameters() {
        return parameters;
    }

    /**
     * Définit la valeur de la propriété parameters.
     * 
     * @param value
     *     allowed object is
     *     {@link ParametersCatalog }
     *     
     */
    public void setParameters(ParametersCatalog value) {
        this.parameters = value;
    }

    /**
     * Obtient la valeur de la propriété userfunctions.
     * 
     * @return
     *     possible object is
     *     {@link UserFunctions }
     *     
     */
    public UserFunctions getUserfunctions() {
        return userfunctions;
    }

    /**
     * Définit la valeur de la propriété userfunctions.
     * 
     * @param value
     *     allowed object is
     *     {@link UserFunctions }
     *     
     */
    public void setUserfunctions(UserFunctions value) {
        this.userfunctions = value;
    }

    /**
     * Obtient la valeur de la propriété mergeDBVersion.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMergeDBVersion() {
        return mergeDBVersion;
    }

    /**
     * Définit la valeur de la propriété mergeDBVersion.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMergeDBVersion(String value) {
        this.mergeDBVersion = value;
    }

}
