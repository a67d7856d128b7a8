package com.zalnoren.util.dmt;

import org.osgi.service.dmt.DmtData;
import org.osgi.service.dmt.MetaNode;

/**
 * This class is a simple implementation of <code>MetaNode</code>.
 * It implements  the OSGi MetaNode interface that defines metainformation for a leaf node in the OSGi MM.
 * 
 */
public class SimpleMetaNode implements MetaNode {
	/**
	 * Shared by every instance and handed out as is by getValidValues, so their contents must not
	 * be changed.
	 */
	private static final DmtData[] ALLOW_BOOLEAN = { DmtData.TRUE_VALUE, DmtData.FALSE_VALUE };
	private static final DmtData[] ALLOW_NULL = { DmtData.NULL_VALUE };

	private boolean leaf;
	private String description;
	private int scope;
	private int format;
	private boolean deletable;
	private boolean extendable;
	private boolean executable;
	private boolean replaceable;
	private boolean retrievable;
	private int maxOccurrence;
	private boolean zeroOccurrenceAllowed;
	private double max;
	private double min;
	
	private DmtData defaultValue;
	private DmtData[] validValues;
	private String[] validNames;
	private String[] mimeTypes;
	
	/**
	 * The metanode will be interior (of format node), otherwise set up as by
	 * {@link #SimpleMetaNode(String, boolean, int)}.
	 * 
	 * @param description
	 * @param allowInfinite
	 */
	public SimpleMetaNode(String description, boolean allowInfinite) {
		this(description, allowInfinite, DmtData.FORMAT_NODE);
	}

	/**
	 * The metanode will have a specified format. The metanode with this constructor is PERMANENT with only the get and replace operations allowed.
	 * If <code>allowInfinite</code> is <code>true</code> the number of occurrences is infinite, the operation delete is allowed as well as zero occurrencies and the scope is DYNAMIC. 
	 * If <code>allowInfinite</code> is <code>false</code> exactly one occurrence is required.
	 * When <code>format</code> is node the metanode is interior (without value).
	 * 
	 * @param description
	 */
	public SimpleMetaNode(String description, boolean allowInfinite, int format) {
		// Format first; setCommon then fills scope, occurrences, range and operations, none of
		// which setFormat touches.
		setFormat(format);
		setCommon(description, allowInfinite);
	}
	 
	
	
	/**
	 * Constructor with scope settings. The metanode will be of a format <code>format</code> and with scope <code>scope</code>
	 * @param description
	 * @param format
	 * @param scope
	 */
	public SimpleMetaNode(String description, boolean allowInfinite, int format, int scope) {
		this(description, allowInfinite, format);
		// Overrides the scope chosen by setCommon; an unknown scope throws
		// IllegalArgumentException out of the constructor.
		setScope(scope);
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#can(int)
	 */
	public boolean can(int operation) {
		switch (operation) {
		case CMD_ADD: return extendable;
		case CMD_DELETE: return deletable;
		case CMD_EXECUTE: return executable;
		case CMD_REPLACE: return replaceable;
		case CMD_GET: return retrievable;
		}
		// Any operation code other than the five above is reported as not allowed.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#isLeaf()
	 */
	public boolean isLeaf() {
		return leaf;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getScope()
	 */
	public int getScope() {
		return scope;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getDescription()
	 */
	public String getDescription() {
		return description;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getMaxOccurrence()
	 */
	public int getMaxOccurrence() {
		return maxOccurrence;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#isZeroOccurrenceAllowed()
	 */
	public boolean isZeroOccurrenceAllowed() {
		return zeroOccurrenceAllowed;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getDefault()
	 */
	public DmtData getDefault() {
		return defaultValue;
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getMimeTypes()
	 */
	public String[] getMimeTypes() {
		return mimeTypes;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getMax()
	 */
	public double getMax() {
		return max;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getMin()
	 */
	public double getMin() {
		return min;
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getValidValues()
	 */
	public DmtData[] getValidValues() {
		return validValues;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getFormat()
	 */
	public int getFormat() {
		return format;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#isValidValue(org.osgi.service.dmt.DmtData)
	 */
	public boolean isValidValue(DmtData value) {
		int valueFormat = value.getFormat();
		// format is tested as a bit mask, so a node whose format combines several formats accepts
		// a value of any of them. A null value throws NullPointerException.
		if ((valueFormat & format) == 0)
			return false;

		// Int and long values are widened to double for the range check; longs beyond 2^53 may
		// round before comparing.
		if (valueFormat == DmtData.FORMAT_INTEGER) {
			int intValue = value.getInt();
			if (!isInMinMaxRange(intValue)) {
			    return false;
			}
		}
		
		if (valueFormat == DmtData.FORMAT_LONG) {
			long longValue = value.getLong();
			if (!isInMinMaxRange(longValue)) {
			    return false;
			}
		}

		if (valueFormat == DmtData.FORMAT_FLOAT) {
			float floatValue = value.getFloat();
			if (!isInMinMaxRange(floatValue)) {
			    return false;
			}
		}
		
		// Without a valid-values list, any value passing the format and range checks is accepted.
		if (this.validValues == null)
			return true;
		for (int i = 0; i < validValues.length; i++)
			if (validValues[i].equals(value))
				return true;
		return false;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getValidNames()
	 */
	public String[] getValidNames() {
		return validNames;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#isValidName(java.lang.String)
	 */
	public boolean isValidName(String name) {
		// A null list accepts every name.
		if (validNames == null)
			return true;
		for (int i = 0; i < validNames.length; i++)
			if (validNames[i].equals(name))
				return true;
		return false;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getRawFormatNames()
	 */
	public String[] getRawFormatNames() {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getExtensionPropertyKeys()
	 */
	public String[] getExtensionPropertyKeys() {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.osgi.service.dmt.MetaNode#getExtensionProperty(java.lang.String)
	 */
	public Object getExtensionProperty(String key) {
		return null;
	}
	
	// ---- rest mutation methods ------------------------------------------------------
	
	/**
	 * Sets the range of allowed values when the metanode format is <code>DmtData.FORMAT_INTEGER</code>, <code>DmtData.FORMAT_LONG</code> or <code>DmtData.FORMAT_FLOAT</code> 
	 */
	public void setValidRange(double min, double max) {
		this.min = min;
		this.max = max;
	}
	
	/**
	 * Sets the default value and the list of valid values. The method can be applied when the format is <strong>not</strong> node
	 */
	public void setValidValues(DmtData defaultValue, DmtData[] validValues) {
		// Requires exact equality with format, not the bit test used by isValidValue. Everything
		// is checked before assigning, so a rejected call leaves the previous default and list in
		// place.
		if (defaultValue != null && defaultValue.getFormat() != format)
			throw new IllegalArgumentException(Messages.DEFAULT_VALUE_INVAL_FORMAT);
		
		if (validValues != null) {
			for (int i = 0; i < validValues.length; i++) {
				if (validValues[i].getFormat() != format) {
					throw new IllegalArgumentException(Messages.VALID_VALUES_INVAL_FORMAT);
				}
			}
		}

		this.defaultValue = defaultValue;
		this.validValues = validValues;
	}
	
	/**
	 * Sets the array of valid child names to nodes. For more than one occurrence use {@link #setOccurrenceFlags}.
	 */
	public void setValidNames(String[] validNames) {
		this.validNames = validNames;
	}
	
	/**
	 * Sets the format of the metanode. If the new format is node then a leaf will be set to false
	 */
	public void setFormat(int format) {
		// leaf is reset on every call. NODE, NULL and BOOLEAN replace the valid values (BOOLEAN
		// also sets the default to FALSE); any other format keeps whatever default and valid
		// values were set before, so going from BOOLEAN to INTEGER keeps TRUE and FALSE as valid
		// values.
		this.format = format;
		leaf = true;
		switch (format) {
		case DmtData.FORMAT_NODE:
			validValues = null;
			leaf = false;
			break;
		case DmtData.FORMAT_NULL:
			validValues = ALLOW_NULL;
			break;
		case DmtData.FORMAT_BOOLEAN:
			defaultValue = DmtData.FALSE_VALUE;
			validValues = ALLOW_BOOLEAN;
			break;
		}
	}

	/**
	 * Sets the description of the metanode
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets the scope of the metanode. 
	 * @throws IllegalArgumentException if the scope is not equal to one of the predefined constants (PERMANENT, DYNAMIC, or AUTOMATIC) 
	 */
	public void setScope(int scope) {
		// Only these three constants are accepted; on an exception the field keeps its old value.
		switch (scope) {
		case MetaNode.AUTOMATIC:
		case MetaNode.DYNAMIC:
		case MetaNode.PERMANENT:
			this.scope = scope;
		break;
		default: throw new IllegalArgumentException(Messages.ILLEGAL_SCOPE_VALUE);
		}
	}
	
	/**
	 * Sets the max number of occurrences for a metanode and if a node can have zero occurrencies.Zero occurrencies 
	 * indicates that a node (the leaf or its parent for interior nodes) could be created through the DMT API. 
	 */
	public void setOccurrenceFlags(int maxOccurrence, boolean zeroOccurrenceAllowed) {
		this.maxOccurrence = maxOccurrence;
		this.zeroOccurrenceAllowed = zeroOccurrenceAllowed;
	}
	
	/**
	 * Sets the allowed operations for metanode; unless the scope is AUTOMATIC it is
	 * derived from them
	 */
	public void setOperationFlags(boolean canDelete, boolean canAdd, boolean canGet, boolean canReplace, boolean canExec) {
		this.deletable = canDelete;
		this.extendable = canAdd;
		this.retrievable = canGet;
		this.replaceable = canReplace;
		this.executable = canExec;
		// Delete allowed gives DYNAMIC; neither add nor replace gives PERMANENT; otherwise scope
		// stays as it was. AUTOMATIC is never changed. Flags (false, false, true, false, false)
		// give PERMANENT.
		if (scope != AUTOMATIC) {
			if (canDelete)
				scope = DYNAMIC;
			else if (!canAdd && !canReplace)
				scope = PERMANENT;
		}
	}

	/**
	 * Sets the list of valid mime types 
	 */
	public void setMimeTypes(String[] mimeTypes) {
		this.mimeTypes = mimeTypes;
	}
	
	// == private part ==
	private void setCommon(String description, boolean infinite) {
		this.description = description;
		
		// Scope must be set before setOperationFlags, which only changes it conditionally; with
		// replace allowed below, it leaves PERMANENT in place.
		scope = PERMANENT;
		maxOccurrence = 1;
		zeroOccurrenceAllowed = false;
		// Double.MAX_VALUE and Double.MIN_VALUE mark "no bound": isInMinMaxRange skips the check
		// and toString prints '*'. Double.MIN_VALUE is the smallest positive double, so
		// setValidRange with exactly that min also means unbounded.
		max = Double.MAX_VALUE;
		min = Double.MIN_VALUE;
		setOperationFlags(false, false, true, true, false);
		// deletable and scope are set directly rather than through setOperationFlags, giving
		// occurrences 0..* and DYNAMIC scope.
		if (infinite) {
			maxOccurrence = Integer.MAX_VALUE;
			zeroOccurrenceAllowed = true;
			deletable = true;
			scope = DYNAMIC;
		}
	}
	
	private boolean isInMinMaxRange(double value) {
		if (min != Double.MIN_VALUE && value < min)
			return false;
		if (max != Double.MAX_VALUE && value > max) 
			return false;
		return true;
	}

	/**
	 * An INTEGER leaf built with allowInfinite false and description "d" prints
	 * "MetaNode[GET,REPLACE,PERMANENT scope, occurance [1..1],[INT[-*..*]], d]".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(100);
		sb.append("MetaNode[");
		if (deletable) sb.append("DELETE,");
		if (extendable) sb.append("ADD,");
		if (retrievable) sb.append("GET,");
		if (replaceable) sb.append("REPLACE,");
		if (executable) sb.append("EXEC,");
		
		switch (scope) {
			case PERMANENT: sb.append("PERMANENT"); break;
			case DYNAMIC: sb.append("DYNAMIC"); break;
			case AUTOMATIC: sb.append("AUTOMATIC"); break;
			default: sb.append("unknown"); break;
		}
		// The lower bound shown is 0 when zero occurrences are allowed, else 1; Integer.MAX_VALUE
		// is shown as '*'.
		sb.append(" scope, occurance [").
			append(zeroOccurrenceAllowed ? 0 : 1).append("..");
		if (maxOccurrence == Integer.MAX_VALUE)
			sb.append('*');
		else
			sb.append(maxOccurrence);

		sb.append("],");
		
		if (leaf) {
			sb.append('[');
			boolean sep = false;
			if (appendNumericFormats(sb, sep))
				sep = true;
			if (appendNonNumericFormats(sb, sep))
				sep = true;
			sb.append("], ");
			if (defaultValue != null) {
				sb.append(Messages.DEFAULT_VALUE).append(defaultValue).append(',');
			}
			if (validValues != null) {
				sb.append(Messages.VALID_VALUES);
				for (int i = 0; i < validValues.length; i++) {
					sb.append(validValues[i]);
					if (i < validValues.length - 1)
						sb.append('|');
				}
				sb.append(',');
			}
		} else {
			sb.append("*INTERIOR*,");
		}		

		if (validNames != null) {
			sb.append(Messages.VALID_NAMES);
			for (int i = 0; i < validNames.length; i++) {
				sb.append(validNames[i]);
				if (i < validNames.length - 1)
					sb.append('|');
			}
			sb.append(',');
		}		
		sb.append(description).append(']');

		return sb.toString();
	}

	
	/**
	 * The range text is built once and repeated after each numeric format present, for example
	 * "INT[-*..*]|LONG[-*..*]". Returns whether anything was written, so the next writer starts
	 * with '|'.
	 */
	private boolean appendNumericFormats(StringBuffer numericFormatsBuffer, boolean addSeparator) {
		StringBuffer minMaxRangeBuffer = new StringBuffer();
		int[] numericFormats = {DmtData.FORMAT_INTEGER, DmtData.FORMAT_LONG, DmtData.FORMAT_FLOAT};
		String[] numericFormatNames = {"INT", "LONG", "FLOAT"};		
		for (int i = 0; i < numericFormats.length; i++) {
			if (appendNumericFormat(numericFormats[i], numericFormatNames[i], numericFormatsBuffer, minMaxRangeBuffer, addSeparator))
				addSeparator = true;
		}
		return addSeparator;
	}
	
	private boolean appendNonNumericFormats(StringBuffer formatsBuffer, boolean addSeparator) {
		int[] nonNumericFormats = { DmtData.FORMAT_BINARY, DmtData.FORMAT_BASE64,
				DmtData.FORMAT_RAW_BINARY, DmtData.FORMAT_BOOLEAN,
				DmtData.FORMAT_DATE, DmtData.FORMAT_TIME,
				DmtData.FORMAT_DATE_TIME, DmtData.FORMAT_NODE,
				DmtData.FORMAT_NULL, DmtData.FORMAT_STRING,
				DmtData.FORMAT_RAW_STRING, DmtData.FORMAT_XML };
		String[] nonNumericFormatNames = {
				"BIN", "BASE64", "RAW BIN", 
				"BOOLEAN",
				"DATE", "TIME", "DATE TIME", 
				"NODE", "NULL", "STRING",
				"RAW STRING", "XML" };
		for (int i = 0; i < nonNumericFormats.length; i++) {
			if (appendNonNumericFormat(nonNumericFormats[i],
					nonNumericFormatNames[i], formatsBuffer, addSeparator))
				addSeparator = true;
		}
		return addSeparator;
	}
	
	private boolean appendNumericFormat(int numericFormat, String numericFormatStr, StringBuffer numFormatsBuffer, StringBuffer minMaxRangeBuffer, boolean addSeparator) {
		if (!appendNonNumericFormat(numericFormat, numericFormatStr, numFormatsBuffer, addSeparator)) {
			return false;
		}
		if (0 == minMaxRangeBuffer.length()) {
			initMinMaxRangeBuffer(minMaxRangeBuffer);
		}
		
		numFormatsBuffer.append(minMaxRangeBuffer);
		return true;
	}
	
	/**
	 * Appends the name only when its bit is set in format, after '|' if something came before;
	 * returns whether it appended.
	 */
	private boolean appendNonNumericFormat(int formatType, String formatStr, StringBuffer formatsBuffer, boolean addSeparator) {
		if ((format & formatType) == 0) {
			return false;
		}
		if (addSeparator) {
			formatsBuffer.append('|');
		}
		formatsBuffer.append(formatStr);
		return true;
	}
	
	private void initMinMaxRangeBuffer(StringBuffer maxMinRangeBuffer) {
		final char infinity = '*';
		maxMinRangeBuffer.append('[');
		if (min == Double.MIN_VALUE) {
			maxMinRangeBuffer.append('-').append(infinity);
		} else {
			maxMinRangeBuffer.append(min);
		}
		maxMinRangeBuffer.append("..");
		if (max == Double.MAX_VALUE) {
			maxMinRangeBuffer.append(infinity);
		} else {
			maxMinRangeBuffer.append(max);
		}
		maxMinRangeBuffer.append(']');
	}
}
