package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Classe Java pour Addresses complex type.
 *
 * <p>
 * Le fragment de schéma suivant indique le contenu attendu figurer dans cette
 * classe.
 *
 * <pre>
 * &lt;complexType name="Addresses">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.welvera.com/knxng/catalog}Address" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Addresses", namespace = "http://www.welvera.com/knxng/catalog", propOrder = {
	"address"
})
public class Addresses {

	// Each Address element carries an int as its text content and an optional send attribute; the
	// list keeps document order.
	@XmlElement(name = "Address", namespace = "http://www.welvera.com/knxng/catalog")
	protected List<Address> address;

	/**
	 * Gets the value of the address property.
	 *
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the address property.
	 *
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getAddress().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Address }
	 *
	 *
	 */
	public List<Address> getAddress() {
		// Created lazily so a document with no Address elements still yields an empty list, never
		// null.
		if (address == null) {
			address = new ArrayList<>();
		}
		// The live list is returned, so callers edit this object's content directly; there is no
		// setter for it.
		return this.address;
	}


	/**
	 * <p>
	 * Classe Java pour anonymous complex type.
	 *
	 * <p>
	 * Le fragment de schéma suivant indique le contenu attendu figurer dans cette
	 * classe.
	 *
	 * <pre>
	 * &lt;complexType>
	 *   &lt;simpleContent>
	 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>int">
	 *       &lt;attribute name="send" type="{http://www.w3.org/2001/XMLSchema}boolean" />
	 *     &lt;/extension>
	 *   &lt;/simpleContent>
	 * &lt;/complexType>
	 * </pre>
	 *
	 *
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {
			"value"
	})
	public static class Address {

		// The int becomes the element's text, so an empty or non-numeric text cannot map onto it.
		@XmlValue
		protected int value;
		// Left null when the attribute is absent, so callers must tell "not set" apart from false.
		@XmlAttribute(name = "send")
		protected Boolean send;

		/**
		 * Obtient la valeur de la propriété value.
		 *
		 */
		public int getValue() {
			return value;
		}

		/**
		 * Définit la valeur de la propriété value.
		 *
		 */
		public void setValue(int value) {
			this.value = value;
		}

		/**
		 * Obtient la valeur de la propriété send.
		 *
		 * @return possible object is {@link Boolean }
		 *
		 */
		public Boolean isSend() {
			// May return null when the send attribute was not present; unboxing it straight into a
			// boolean would throw.
			return send;
		}

		/**
		 * Définit la valeur de la propriété send.
		 *
		 * @param value allowed object is {@link Boolean }
		 *
		 */
		public void setSend(Boolean value) {
			send = value;
		}

	}

}
