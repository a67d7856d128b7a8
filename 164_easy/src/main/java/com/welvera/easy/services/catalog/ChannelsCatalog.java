package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ChannelsCatalog complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChannelsCatalog", namespace = "http://www.welvera.com/knxng/catalog", propOrder = { "channel" })
public class ChannelsCatalog {

	// The channel elements keep their document order in the list. Because the field is not
	// required, a catalog with no channels marshals with no channel elements.
	@XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
	protected List<ChannelCatalog> channel;

	/**
	 * Gets the value of the channel property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the channel property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getChannel().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ChannelCatalog }
	 * 
	 * 
	 */
	public List<ChannelCatalog> getChannel() {
		// The list is created lazily, so getChannel always returns a non-null live list. Any
		// change made to the returned list becomes part of this object and appears when it is
		// marshalled.
		if (channel == null) {
			channel = new ArrayList<ChannelCatalog>();
		}
		return this.channel;
	}

}
