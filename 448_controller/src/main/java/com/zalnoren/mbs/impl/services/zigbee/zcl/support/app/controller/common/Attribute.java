package com.zalnoren.mbs.impl.services.zigbee.zcl.support.app.controller.common;

import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.metadata.provider.AttributeDescription;
import com.zalnoren.util.io.Externalizable;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents a ZCL Attribute.
 * Manages an Attribute content.
 */
public class Attribute implements Externalizable {

	/**
	 *  Connection PID field.
	 */
	private final String connectionPid;
	
	/**
	 * Cluster field.
	 */
	private final Cluster cluster;
	
	/**
	 * The description of the Attribute.
	 */
	private final AttributeDescription description;
	
	/**
	 * The actual value of the Attribute.
	 */
	private Object value;
	
	/**
	 * Flag showing whether the Attribute is persistent or not.
	 */
	private final boolean isPersistent;
	
	/**
	 * Constructor for Attribute.
	 * @param connectionPid Connection PID
	 * @param cluster Cluster reference which is holding the Attribute object
	 * @param config Attribute configuration
	 * @param description Attribute description
	 */
	public Attribute(String connectionPid, Cluster cluster, AttributeConfiguration config, AttributeDescription description) {
		this.connectionPid = connectionPid;
		this.cluster = cluster;
		this.isPersistent = config.isPersistent();
		this.description = description;
		// The configured string is converted once here to the type named by the description, so
		// the stored value matches what readValue and writeObject expect for that type.
		this.value = DataTypes.stringToType(config.getValue(), description.getType());
	}
	
	/**
	 * Returns the Connection PID.
	 * @return the Connection PID
	 */
	public String getConnectionPid() {
		return connectionPid;
	}

	/**
	 * Returns the Attribute Description.
	 * 
	 * @return Attribute Description
	 */
	public AttributeDescription getDescription() {
		return description;
	}
	
	/**
	 * Returns the Attribute Identifier.
	 * 
	 * @return the int Identifier of the Attribute
	 */
	public int getIdentifier() {
		return description.getIdentifier();
	}
	
	/**
	 * Retrieves the Attribute value.
	 * @return Attribute value (data type according to the Attribute Description)
	 */
	public Object getValue() {
		return value;
	}
	
	/**
	 * Sets a new value of the Attribute.
	 * @param value new value
	 */
	public void setValue(Object value) {
		this.value = value;
		// Only persistent attributes are pushed to the cluster's store on every change;
		// non-persistent ones live in memory only.
		if(isPersistent()) {
			cluster.dbStoreAttribute(this);
		}
	}
	
	/**
	 * Reports whether the Attribute is persistent or not.
	 * @return true if the Attribute is persistent, false otherwise
	 */
	public boolean isPersistent() {
		return isPersistent;
	}

	/**
	 * Checks whether the Attribute is Readable.
	 * @return true if the attribute is Readable, false otherwise
	 */
	public boolean isReadable() {
		// Access is a bit mask: bit 0 (value 1) readable, bit 1 (value 2) writable, bit 2 (value
		// 4) eventable. An access of 5 is readable and eventable but not writable.
		return (getDescription().getAccess() & 1) != 0;
	}
	
	/**
	 * Checks whether the Attribute is Writable.
	 * @return true if the attribute is Writable, false otherwise
	 */
	public boolean isWritable() {
		return (getDescription().getAccess() & 2) != 0;
	}
	
	/**
	 * Checks whether the Attribute is Eventable.
	 * @return true if the attribute is Eventable, false otherwise
	 */
	public boolean isEventable() {
		return (getDescription().getAccess() & 4) != 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final void readObject(InputStream stream) throws Exception {
		// A leading 1 means a value follows; any other byte, including 0 or -1 at end of stream,
		// leaves the current value unchanged.
		if (stream.read() == 1) {
			this.value = readValue(getDescription().getType(), stream);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void writeObject(OutputStream stream) throws Exception {
		// The marker byte written here must match the check in readObject, so the two methods must
		// stay in step.
		if (isPersistent) {
			stream.write(1);
			writeObject(value, getDescription().getType(), stream);
		} else {
			stream.write(0);
		}
		stream.flush();
	}
	
	/**
	 * Reads a value from the input stream and constructs the appropriate
	 * object according to the data type type.
	 * @param type the data type of the object to read
	 * @param stream input stream
	 * @return the value of the object
	 * @see DataTypes
	 */
	private static Object readValue(int type, InputStream stream) throws Exception {
		// The length is a single byte, so a stored value can be at most 255 octets; a length of 0
		// or end of stream yields null.
		int ln = stream.read();
		if(ln > 0) {
			byte[] buf = new byte[ln];
			// A single read call may return fewer bytes than the buffer holds, so the value is
			// parsed from whatever it filled.
			stream.read(buf);
			Object[] values = new Object[1];
			DataTypes.parseValue(type, buf, 0, values, 0);
			return values[0];
		}
		return null;		
	}
	
	private static void writeObject(Object value, int type, OutputStream stream) throws Exception {
		// The length is written with write(int), which keeps only the low 8 bits; a value needing
		// 300 octets would be prefixed as 44.
		int ln = DataTypes.getOctetsPerType(type, value);
		byte[] buf = new byte[ln];
		stream.write(ln);
		DataTypes.dataTypeToByteArray(value, type, buf, 0);				
		stream.write(buf);
	}
}
