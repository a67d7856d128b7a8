package com.zalnoren.syncml.common.elements;

import com.zalnoren.syncml.impl.common.elements.printable.PrintUtils;

import java.util.Vector;

/**
 * Represents the base class for CTCap elements and CTType.PropParam element
 * 
 * 
 */
public abstract class AbstractCTPropParam implements Element {
	/**
	 * Specifies the enumeration values. 
	 */
	private final Vector<String> valEnum = new Vector<String>();

	/**
	 * Optionally specifies a human readable short name. 
	 */
	private final String displayName;

	/**
	 * Optionally specifies the data type of the value. 
	 */
	private final String dataType;
	/**
	 * Optionally specifies the maximum size of the value. 
	 */
	private final Long   size;
	
	/**
	 * The enumeration form carries no data type or size. A null array leaves the value list empty.
	 */
	public AbstractCTPropParam(final String [] valEnum, final String displayName) {
		this(null, null, displayName);
		// The list is already empty after the delegated constructor runs, so this clear has no
		// effect on a new object.
		this.valEnum.removeAllElements();
		if (valEnum != null) {
			int size = valEnum.length;
			for (int i = 0; i < size; i++) {
				this.valEnum.add(valEnum[i]);
			}
		}
	}

	public AbstractCTPropParam(final String dataType, final Long size, final String displayName) {
		this.dataType = dataType;
		this.size   = size;
		this.displayName = displayName;
	}

	/**
	 * Returns the live internal vector, so changes made by the caller show up in this element.
	 */
	public Vector<String> getValEnum() {
		return valEnum;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDataType() {
		return dataType;
	}

	public Long getSize() {
		return size;
	}
	
	/**
	 * Get element name of the object
	 * 
	 * @return element name of the object
	 */
	abstract String getPrintableName();

	StringBuffer print (StringBuffer buf) {
		if (displayName != null) {
			PrintUtils.printField("DisplayName", displayName, buf);
		}
		if (dataType != null) {
			PrintUtils.printField("DataType", dataType, buf);
		}
		if (size != null) {
			PrintUtils.printField("Size", size, buf);
		}
		// The enumeration values are always printed, even when the list is empty, while the fields
		// above are printed only when they are not null.
		PrintUtils.printItems("ValEnum", valEnum, buf);
		
		return buf; 	
	}
	
	/**
	 * Creates string representation of the <code>AbstractCTPropParam</code>.
	 */
	public String toString() {
		return PrintUtils.print(getPrintableName(), print(new StringBuffer()));
	}

}
