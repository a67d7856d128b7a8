package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility9;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a DeviceClassOject.
 *
 */
public class ExternalizableDCO9 {
	/**
	 * The mask bits and the section order match ExternalizableDCO14: device class, mask, then
	 * optional type, properties and operations.
	 */
	private static final int MASK_EMPTY = 0x00;
	private static final int MASK_TYPE = 0x01;
	private static final int MASK_PROPERTIES = 0x02;
	private static final int MASK_OPERATIONS = 0x04;
	
	private String dc;
	private String type;
	private String[] propertyNames;
	private String[] operationNames;
	private HashMap properties;
	private HashMap operations;
	
	/**
	 * Clears the object for new reading from <code>InputStream</code>.
	 */
	public void clear() {
		dc = null;
		type = null;
		propertyNames = null;
		operationNames = null;
		properties = null;
		operations = null;
	}
	
	/**
	 * A section is flagged only when its field is non-null. An empty non-null map still sets its
	 * bit and writes a count of zero.
	 */
	private int getMask() {
		int mask = MASK_EMPTY;
		if(type != null) {
			mask |= MASK_TYPE;
		}
		if(properties != null) {
			mask |= MASK_PROPERTIES;
		}
		
		if(operations != null) {
			mask |= MASK_OPERATIONS;
		}
		
		return mask;
	}
	
	/**
	 * Outputs this object to the <code>OutputStream</code> in a format that can be read back by readObject(InputStream is)
	 * 
	 * @param os - <code>OutputStream</code> to serialize data
	 * @param initialUID the initialUID of Initial Client
	 * @param dcoPropertyPool the <code>ExternalizableDCOPropertyPool9</code> instance
	 */
	public void writeObject(OutputStream os, String initialUID, ExternalizableDCOPropertyPool9 dcoPropertyPool) throws Exception {
		int mask = getMask();
		PDataStream.writeUTF(dc, os);
		PDataStream.writeInt(mask, os);
		
		//store device type
		if((mask & MASK_TYPE) == MASK_TYPE) {
			PDataStream.writeUTF(type, os);
		}
		
		//store properties
		if((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
			// The count is the map size, while names without a map entry are skipped. Every key in
			// properties must also be in propertyNames, or the reader would expect more entries
			// than were written.
			PDataStream.writeInt(properties.size(), os);
			for(int i=0;i<propertyNames.length;i++) {
				ExternalizableDCOProperty9 dcoProperty = (ExternalizableDCOProperty9) properties.get(propertyNames[i]);
				if(dcoProperty != null) {
					PDataStream.writeUTF(propertyNames[i], os);
					dcoProperty.writeObject(os, initialUID, dc, propertyNames[i]);
					// The property is released to the pool as soon as it is written, so this
					// object must not be written again without a fresh set of properties.
					dcoPropertyPool.release(dcoProperty);
				}
			}
		}
		
		//store operations
		if((mask & MASK_OPERATIONS) == MASK_OPERATIONS) {
			// Every name in operationNames is written regardless of the map contents, so the names
			// and the map keys must match exactly for the count to agree.
			PDataStream.writeInt(operations.size(), os);
			for(int i=0;i<operationNames.length;i++) {
				PDataStream.writeUTF(operationNames[i], os);
				StorageUtility9.write_String_String((Map) operations.get(operationNames[i]), os, 5, initialUID, dc, operationNames[i]);
			}
		}
	}
	
	/**
	 * Reads the data into this object from the <code>InputStream</code>. Before calling the method on already constructed 
	 * <code>ExternalizableDCO</code> instance it should be cleared (see {@link #clear() clear}).
	 * 
     * @param is <code>InputStream</code> from which to read
	 * @param dcoPropertyPool the <code>ExternalizableDCOPropertyPool9</code> instance
	 */
	public void readObject(InputStream is, ExternalizableDCOPropertyPool9 dcoPropertyPool) throws Exception {
		// Strings are interned so that equal names read from storage share one instance.
		this.dc = PDataStream.readUTF(is).intern();
		int mask = PDataStream.readInt(is);
		
		//read device type
		if((mask & MASK_TYPE) == MASK_TYPE) {
			this.type = PDataStream.readUTF(is).intern();
		}
		
		//read properties
		if((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
			int size = PDataStream.readInt(is);
			this.propertyNames = new String[size];
			this.properties = new HashMap(size, 1.0f);
			for(int i=0;i<size;i++) {
				propertyNames[i] = PDataStream.readUTF(is).intern();
				// Pooled property holders are filled here, and the caller owns their release.
				ExternalizableDCOProperty9 extDCOProperty = dcoPropertyPool.get();
				extDCOProperty.readObject(is);
				properties.put(propertyNames[i], extDCOProperty);
			}
		}
		
		//read operations
		if((mask & MASK_OPERATIONS) == MASK_OPERATIONS) {
			int size = PDataStream.readInt(is);
			this.operationNames = new String[size];
			// Presizing with load factor 1.0 lets exactly the stored count of entries fit without
			// a resize.
			this.operations = new HashMap(size, 1.0f);
			for(int i=0;i<size;i++) {
				operationNames[i] = PDataStream.readUTF(is).intern();
				operations.put(operationNames[i], StorageUtility9.read_String_String(is));
			}
		}
	}

	/**
	 * Returns device class model of this object.
	 * 
	 * @return device class model of this object
	 */
	public String getDeviceClass() {
		return dc;
	}

	/**
	 * Returns device property names of this object.
	 * 
	 * @return device property names of this object
	 */
	public String[] getPropertyNames() {
		return propertyNames;
	}
	
	/**
	 * Returns device operation names of this object.
	 * 
	 * @return device operation names of this object
	 */
	public String[] getOperationNames() {
		return operationNames;
	}
	
	/**
	 * Returns a device type of this object.
	 * 
	 * @return a device type of this object
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Returns device properties of this object.
	 * 
	 * @return device properties of this object
	 */
	public HashMap getProperties() {
		return properties;
	}
	
	/**
	 * Returns device operations of this object.
	 * 
	 * @return device operations of this object
	 */
	public HashMap getOperations() {
		return operations;
	}
}
