package com.zalnoren.mbs.services.zigbee.metadata.provider;

import org.osgi.annotation.versioning.ProviderType;

/**
 * This interface provide information for the attribute.
 */
@ProviderType
public interface AttributeDescription {

	/**
	 * The accessor bit for read operations.
	 */
	public static final int READ_ACCESS = 1;

	/**
	 * The accessor bit for write operations.
	 */
	public static final int WRITE_ACCESS = 2;

	/**
	 * The accessor bit for events.
	 */
	public static final int EVENTABLE = 4;

	/**
	 * Return the identifier for the attribute.
	 *
	 * @return identifier for the attribute
	 */
	public int getIdentifier();

	/**
	 * Returns the name of the attribute.
	 *
	 * @return the name of the attribute
	 */
	public String getName();

	/**
	 * Returns the description of the attribute.
	 *
	 * @return the description of the attribute
	 */
	public String getDescription();

	/**
	 * Returns the attribute type.
	 *
	 * @return one of the types from the <code>ZCLDataTypes</code>
	 * @see ZCLDataTypes
	 */
	public int getType();

	/**
	 * Returns the attribute access. This value be combined with the
	 * access masks: <code>READ_ACCESS</code>,
	 * <code>WRITE_ACCESS</code> and <code>EVENTABLE</code>
	 *
	 * @return the value specifing the attribute access.
	 * @see #READ_ACCESS
	 * @see #WRITE_ACCESS
	 * @see #EVENTABLE
	 */
	public int getAccess();

	/**
	 * Returns whather the attribute is optional.
	 *
	 * @return <code>true</code> if the attribute is optional, otherwise
	 * 		   <code>false</code>
	 */
	public boolean isOptional();

	/**
	 * Returns the default value for the attribute. Null is returned if there
	 * is no default value for this attribute.
	 *
	 * @return object that holds the value, null if there is no default value
	 * 		   for the attribute or the value cannot be represented by
	 * 		   Java.
	 */
	public Object getDefault();
}
