package com.welvera.easy.services.catalog;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.HexBinaryAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for ChannelOfProduct complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChannelOfProduct", namespace = "http://www.welvera.com/knxng/catalog", propOrder = { "channelref",
		"index", "displayIndex", "objectIndex", "localizationIndex", "functionObjectIndexes", "propertyId",
		"mamcParameterRef", "privateDatapoints", "privateParameters", "picture", "asciiCode", "defaultLinks",
		"initParameterFrames", "availableFunctionsIds" })
public class ChannelOfProduct {

	// With FIELD access, JAXB binds each field directly and the getters and setters are never used
	// for XML, so renaming a field changes nothing in the document but removing it drops the
	// element. The propOrder list in the class annotation must name every element field exactly,
	// or JAXB context creation fails.
	@XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] channelref;
	// Being a primitive int, index is always written on marshal, defaulting to 0 when never set,
	// and a missing element unmarshals as 0, so absence cannot be told apart from zero.
	@XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
	protected int index;
	// Wrapper types such as Integer stay null when the element is absent, and a null field is left
	// out of the output entirely.
	@XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
	protected Integer displayIndex;
	// HexBinaryAdapter turns these bytes into a hex string and back, so two bytes 0x0A 0xFF are
	// written as "0AFF". The type = String.class attribute is needed because the adapter's
	// XML-side type is String, not byte[].
	@XmlElement(namespace = "http://www.welvera.com/knxng/catalog", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] objectIndex;
	@XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
	protected Integer localizationIndex;
	@XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
	protected FunctionObjectIndex functionObjectIndexes;
	// Unmarshalling hex text with an odd number of digits, or with a character outside 0-9 and
	// A-F, fails inside the adapter, not in this class.
	@XmlElement(namespace = "http://www.welvera.com/knxng/catalog", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] propertyId;
	// The element name is given explicitly here because it differs in case from the field name. If
	// the name attribute is removed, JAXB falls back to the field name and existing documents no
	// longer bind.
	@XmlElement(name = "MAMCParameterRef", namespace = "http://www.welvera.com/knxng/catalog")
	protected MAMCCatalog mamcParameterRef;
	@XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
	protected PrivateDatapoints privateDatapoints;
	@XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
	protected PrivateParameters privateParameters;
	@XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
	protected String picture;
	// Despite the name, asciiCode is carried as raw bytes in hex form, not as text, so its
	// characters are not readable in the XML.
	@XmlElement(namespace = "http://www.welvera.com/knxng/catalog", type = String.class)
	@XmlJavaTypeAdapter(HexBinaryAdapter.class)
	@XmlSchemaType(name = "hexBinary")
	protected byte[] asciiCode;
	// These three element names start with a capital letter, while the Java fields start with a
	// lower-case one. The name attribute keeps the two aligned.
	@XmlElement(name = "DefaultLinks", namespace = "http://www.welvera.com/knxng/catalog")
	protected DefaultLinks defaultLinks;
	@XmlElement(name = "InitParameterFrames", namespace = "http://www.welvera.com/knxng/catalog")
	protected InitParameterFrames initParameterFrames;
	@XmlElement(name = "AvailableFunctionsIds", namespace = "http://www.welvera.com/knxng/catalog")
	protected AvailableFunctionsIds availableFunctionsIds;
	// Attributes are not part of propOrder and may appear in any order. A null Boolean means the
	// attribute was absent, which differs from false, so callers must check for null before
	// unboxing.
	@XmlAttribute(name = "isSensor")
	protected Boolean isSensor;
	@XmlAttribute(name = "isFpl")
	protected Boolean isFpl;
	@XmlAttribute(name = "battery")
	protected Boolean battery;
	@XmlAttribute(name = "ledcontrol")
	protected Boolean ledcontrol;
	@XmlAttribute(name = "masterslave")
	protected Boolean masterslave;
	@XmlAttribute(name = "logical")
	protected Boolean logical;
	@XmlAttribute(name = "infrared")
	protected Boolean infrared;
	@XmlAttribute(name = "isNoRocker")
	protected Boolean isNoRocker;

	/**
	 * Gets the value of the channelref property.
	 * 
	 * @return byte[]
	 */
	public byte[] getChannelref() {
		// The internal array is returned itself, not a copy, so a caller who changes its bytes
		// changes this object.
		return channelref;
	}

	/**
	 * Sets the value of the channelref property.
	 * 
	 * @param value
	 *            allowed object is byte[]
	 */
	public void setChannelref(byte[] value) {
		// The array reference is kept as given, so later changes made by the caller to that array
		// show up here too.
		this.channelref = value;
	}

	/**
	 * Gets the value of the index property.
	 * 
	 */
	public int getIndex() {
		// Returns 0 both when the element held 0 and when it was never set.
		return index;
	}

	/**
	 * Sets the value of the index property.
	 * 
	 */
	public void setIndex(int value) {
		this.index = value;
	}

	/**
	 * Gets the value of the displayIndex property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getDisplayIndex() {
		return displayIndex;
	}

	/**
	 * Sets the value of the displayIndex property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setDisplayIndex(Integer value) {
		this.displayIndex = value;
	}

	/**
	 * Gets the value of the objectIndex property.
	 * 
	 * @return possible object is byte[]
	 */
	public byte[] getObjectIndex() {
		return objectIndex;
	}

	/**
	 * Sets the value of the objectIndex property.
	 * 
	 * @param value
	 *            allowed object is byte[]
	 */
	public void setObjectIndex(byte[] value) {
		this.objectIndex = value;
	}

	/**
	 * Gets the value of the localizationIndex property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getLocalizationIndex() {
		return localizationIndex;
	}

	/**
	 * Sets the value of the localizationIndex property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setLocalizationIndex(Integer value) {
		this.localizationIndex = value;
	}

	/**
	 * Gets the value of the functionObjectIndexes property.
	 * 
	 * @return possible object is {@link FunctionObjectIndex }
	 * 
	 */
	public FunctionObjectIndex getFunctionObjectIndexes() {
		return functionObjectIndexes;
	}

	/**
	 * Sets the value of the functionObjectIndexes property.
	 * 
	 * @param value
	 *            allowed object is {@link FunctionObjectIndex }
	 * 
	 */
	public void setFunctionObjectIndexes(FunctionObjectIndex value) {
		this.functionObjectIndexes = value;
	}

	/**
	 * Gets the value of the propertyId property.
	 * 
	 * @return possible object is byte[]
	 */
	public byte[] getPropertyId() {
		return propertyId;
	}

	/**
	 * Sets the value of the propertyId property.
	 * 
	 * @param value
	 *            allowed object is byte[]
	 */
	public void setPropertyId(byte[] value) {
		this.propertyId = value;
	}

	/**
	 * Gets the value of the mamcParameterRef property.
	 * 
	 * @return possible object is {@link MAMCCatalog }
	 * 
	 */
	public MAMCCatalog getMAMCParameterRef() {
		// The accessor names use the MAMC casing of the element, not of the field. Tools that look
		// up bean properties by name see the property as MAMCParameterRef.
		return mamcParameterRef;
	}

	/**
	 * Sets the value of the mamcParameterRef property.
	 * 
	 * @param value
	 *            allowed object is {@link MAMCCatalog }
	 * 
	 */
	public void setMAMCParameterRef(MAMCCatalog value) {
		this.mamcParameterRef = value;
	}

	/**
	 * Gets the value of the privateDatapoints property.
	 * 
	 * @return possible object is {@link PrivateDatapoints }
	 * 
	 */
	public PrivateDatapoints getPrivateDatapoints() {
		return privateDatapoints;
	}

	/**
	 * Sets the value of the privateDatapoints property.
	 * 
	 * @param value
	 *            allowed object is {@link PrivateDatapoints }
	 * 
	 */
	public void setPrivateDatapoints(PrivateDatapoints value) {
		this.privateDatapoints = value;
	}

	/**
	 * Gets the value of the privateParameters property.
	 * 
	 * @return possible object is {@link PrivateParameters }
	 * 
	 */
	public PrivateParameters getPrivateParameters() {
		return privateParameters;
	}

	/**
	 * Sets the value of the privateParameters property.
	 * 
	 * @param value
	 *            allowed object is {@link PrivateParameters }
	 * 
	 */
	public void setPrivateParameters(PrivateParameters value) {
		this.privateParameters = value;
	}

	/**
	 * Gets the value of the picture property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPicture() {
		return picture;
	}

	/**
	 * Sets the value of the picture property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPicture(String value) {
		this.picture = value;
	}

	/**
	 * Gets the value of the asciiCode property.
	 * 
	 * @return possible object is byte[]
	 */
	public byte[] getAsciiCode() {
		return asciiCode;
	}

	/**
	 * Sets the value of the asciiCode property.
	 * 
	 * @param value
	 *            allowed object is byte[]
	 */
	public void setAsciiCode(byte[] value) {
		this.asciiCode = value;
	}

	/**
	 * Gets the value of the defaultLinks property.
	 * 
	 * @return possible object is {@link DefaultLinks }
	 * 
	 */
	public DefaultLinks getDefaultLinks() {
		return defaultLinks;
	}

	/**
	 * Sets the value of the defaultLinks property.
	 * 
	 * @param value
	 *            allowed object is {@link DefaultLinks }
	 * 
	 */
	public void setDefaultLinks(DefaultLinks value) {
		this.defaultLinks = value;
	}

	/**
	 * Gets the value of the initParameterFrames property.
	 * 
	 * @return possible object is {@link InitParameterFrames }
	 * 
	 */
	public InitParameterFrames getInitParameterFrames() {
		return initParameterFrames;
	}

	/**
	 * Sets the value of the initParameterFrames property.
	 * 
	 * @param value
	 *            allowed object is {@link InitParameterFrames }
	 * 
	 */
	public void setInitParameterFrames(InitParameterFrames value) {
		this.initParameterFrames = value;
	}

	/**
	 * Gets the value of the availableFunctionsIds property.
	 * 
	 * @return possible object is {@link AvailableFunctionsIds }
	 * 
	 */
	public AvailableFunctionsIds getAvailableFunctionsIds() {
		return availableFunctionsIds;
	}

	/**
	 * Sets the value of the availableFunctionsIds property.
	 * 
	 * @param value
	 *            allowed object is {@link AvailableFunctionsIds }
	 * 
	 */
	public void setAvailableFunctionsIds(AvailableFunctionsIds value) {
		this.availableFunctionsIds = value;
	}

	/**
	 * Gets the value of the isSensor property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isIsSensor() {
		// The wrapper is returned directly, so it is null when the attribute is absent.
		// Auto-unboxing it, as in if (isIsSensor()), then throws a NullPointerException.
		return isSensor;
	}

	/**
	 * Sets the value of the isSensor property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setIsSensor(Boolean value) {
		this.isSensor = value;
	}

	/**
	 * Gets the value of the isFpl property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isIsFpl() {
		return isFpl;
	}

	/**
	 * Sets the value of the isFpl property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setIsFpl(Boolean value) {
		this.isFpl = value;
	}

	/**
	 * Gets the value of the battery property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isBattery() {
		return battery;
	}

	/**
	 * Sets the value of the battery property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setBattery(Boolean value) {
		this.battery = value;
	}

	/**
	 * Gets the value of the ledcontrol property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isLedcontrol() {
		return ledcontrol;
	}

	/**
	 * Sets the value of the ledcontrol property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setLedcontrol(Boolean value) {
		this.ledcontrol = value;
	}

	/**
	 * Gets the value of the masterslave property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isMasterslave() {
		return masterslave;
	}

	/**
	 * Sets the value of the masterslave property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setMasterslave(Boolean value) {
		this.masterslave = value;
	}

	/**
	 * Gets the value of the logical property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isLogical() {
		return logical;
	}

	/**
	 * Sets the value of the logical property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setLogical(Boolean value) {
		this.logical = value;
	}

	/**
	 * Gets the value of the infrared property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isInfrared() {
		return infrared;
	}

	/**
	 * Sets the value of the infrared property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setInfrared(Boolean value) {
		this.infrared = value;
	}

	/**
	 * Gets the value of the isNoRocker property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isIsNoRocker() {
		return isNoRocker;
	}

	/**
	 * Sets the value of the isNoRocker property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setIsNoRocker(Boolean value) {
		this.isNoRocker = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "functionId" })
	public static class AvailableFunctionsIds {

		// Each FunctionId element becomes one list entry, and the order of the document is kept.
		// An empty list writes no FunctionId elements at all.
		@XmlElement(name = "FunctionId", namespace = "http://www.welvera.com/knxng/catalog", type = Integer.class)
		protected List<Integer> functionId;

		/**
		 * Gets the value of the functionId property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a
		 * snapshot. Therefore any modification you make to the returned list
		 * will be present inside the JAXB object. This is why there is not a
		 * <CODE>set</CODE> method for the functionId property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getFunctionId().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list
		 * {@link Integer }
		 * 
		 * 
		 */
		public List<Integer> getFunctionId() {
			// The list is created on first access, so this getter never returns null. Calling it
			// only to read still allocates an empty list, and that empty list then produces no
			// elements on marshal.
			if (functionId == null) {
				functionId = new ArrayList<Integer>();
			}
			return this.functionId;
		}

	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "initParameterFrame" })
	public static class InitParameterFrames {

		// Although required = true, unmarshalling does not reject a wrapper with no
		// InitParameterFrame children unless schema validation is switched on; the list is then
		// just empty.
		@XmlElement(name = "InitParameterFrame", namespace = "http://www.welvera.com/knxng/catalog", required = true)
		protected List<InitParameterFrame> initParameterFrame;

		/**
		 * Gets the value of the initParameterFrame property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a
		 * snapshot. Therefore any modification you make to the returned list
		 * will be present inside the JAXB object. This is why there is not a
		 * <CODE>set</CODE> method for the initParameterFrame property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getInitParameterFrame().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list
		 * {@link InitParameterFrame }
		 * 
		 * 
		 */
		public List<InitParameterFrame> getInitParameterFrame() {
			// The live list is created on first access. Adding to the returned list is the only
			// way to fill it, since there is no setter.
			if (initParameterFrame == null) {
				initParameterFrame = new ArrayList<InitParameterFrame>();
			}
			return this.initParameterFrame;
		}

		/**
		 * <p>
		 * Java class for anonymous complex type.
		 * 
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "objectIndex", "propertyId", "startIndex", "nbElement", "data" })
		public static class InitParameterFrame {

			// objectIndex, propertyId and data are required hex elements. If one of them is left
			// null, the marshalled frame lacks that element and will not pass validation against
			// the schema.
			@XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
			@XmlJavaTypeAdapter(HexBinaryAdapter.class)
			@XmlSchemaType(name = "hexBinary")
			protected byte[] objectIndex;
			@XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
			@XmlJavaTypeAdapter(HexBinaryAdapter.class)
			@XmlSchemaType(name = "hexBinary")
			protected byte[] propertyId;
			// startIndex and nbElement are primitive ints, so they are always written, with 0 as
			// the default. Nothing here checks that nbElement agrees with the length of data.
			@XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
			protected int startIndex;
			@XmlElement(namespace = "http://www.welvera.com/knxng/catalog")
			protected int nbElement;
			@XmlElement(namespace = "http://www.welvera.com/knxng/catalog", required = true, type = String.class)
			@XmlJavaTypeAdapter(HexBinaryAdapter.class)
			@XmlSchemaType(name = "hexBinary")
			protected byte[] data;

			/**
			 * Gets the value of the objectIndex property.
			 * 
			 * @return possible object is byte[]
			 */
			public byte[] getObjectIndex() {
				return objectIndex;
			}

			/**
			 * Sets the value of the objectIndex property.
			 * 
			 * @param value
			 *            allowed object is byte[]
			 */
			public void setObjectIndex(byte[] value) {
				this.objectIndex = value;
			}

			/**
			 * Gets the value of the propertyId property.
			 * 
			 * @return possible object is byte[]
			 */
			public byte[] getPropertyId() {
				return propertyId;
			}

			/**
			 * Sets the value of the propertyId property.
			 * 
			 * @param value
			 *            allowed object is byte[]
			 */
			public void setPropertyId(byte[] value) {
				this.propertyId = value;
			}

			/**
			 * Gets the value of the startIndex property.
			 * 
			 */
			public int getStartIndex() {
				return startIndex;
			}

			/**
			 * Sets the value of the startIndex property.
			 * 
			 */
			public void setStartIndex(int value) {
				this.startIndex = value;
			}

			/**
			 * Gets the value of the nbElement property.
			 * 
			 */
			public int getNbElement() {
				return nbElement;
			}

			/**
			 * Sets the value of the nbElement property.
			 * 
			 */
			public void setNbElement(int value) {
				this.nbElement = value;
			}

			/**
			 * Gets the value of the data property.
			 * 
			 * @return possible object is byte[]
			 */
			public byte[] getData() {
				return data;
			}

			/**
			 * Sets the value of the data property.
			 * 
			 * @param value
			 *            allowed object is byte[]
			 */
			public void setData(byte[] value) {
				this.data = value;
			}

		}

	}

}
