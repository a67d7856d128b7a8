package com.zalnoren.mbs.impl.services.da.internal.db.versions.hdmapi.devices;

import com.zalnoren.mbs.impl.services.da.internal.db.versions.internal.StorageUtility14;
import com.zalnoren.util.io.PDataStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class which encapsulates all the info for client Storage of DeviceClassOject.
 */
public class ExternalizableDCO14 {
	/**
	 * Each presence flag takes its own bit, so one int written after the device class tells the
	 * reader which optional sections follow, in the order type, properties, operations.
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
	 * Sets info to the object.
	 * 
	 * @param dc DeviceClass
	 * @param type device type (or null)
	 * @param propertyNames array of property names (or null)
	 * @param operationNames array of operation names (or null)
	 * @param properties the properties stored as ExternalizableDCOProperty objects (or null)
	 * @param operations the operations stored as HashMap objects (or null) 
	 */
	public void set(String dc, String type, String[] propertyNames, String[] operationNames, HashMap properties, HashMap operations) {
		this.dc = dc;
		this.type = type;
		this.propertyNames = propertyNames;
		this.operationNames = operationNames;
		this.properties = properties;
		this.operations = operations;
	}
	
	/**
	 * Clears the info.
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
	 * A section is flagged only when its field is non-null. An empty but non-null map still sets
	 * its bit and is written as a count of zero.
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
	 * Writes the <code>this</code> object.
	 * 
	 * @param os the <code>OutputStream</code> to be used to write data.
	 * @param initialUID the initialUID of Initial Client 
	 * @param dcoPropertyPool the <code>ExternalizableDCOPropertyPool14</code> instance. 
	 * @throws Exception if an error occurs
	 */
	public void writeObject(OutputStream os, String initialUID, ExternalizableDCOPropertyPool14 dcoPropertyPool) throws Exception {
		// The mask is computed once before anything is written, so the flags in the stream always
		// match the sections that follow.
		int mask = getMask();
		PDataStream.writeUTF(dc, os);
		PDataStream.writeInt(mask, os);
		
		//store device type
		if((mask & MASK_TYPE) == MASK_TYPE) {
			PDataStream.writeUTF(type, os);
		}
		
		//store properties
		if((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
			// The count comes from the map size, but entries are written by walking propertyNames
			// and skipping names with no map entry. The reader trusts this count, so every key in
			// properties must also appear in propertyNames.
			PDataStream.writeInt(properties.size(), os);
			for(int i=0;i<propertyNames.length;i++) {
				ExternalizableDCOProperty14 dcoProperty = (ExternalizableDCOProperty14) properties.get(propertyNames[i]);
				if(dcoProperty != null) {
					PDataStream.writeUTF(propertyNames[i], os);
					dcoProperty.writeObject(os, initialUID, dc, propertyNames[i]);
					// Each property is handed back to the pool right after it is written, so this
					// object's properties map holds released instances afterwards. Writing the
					// same object twice would reuse cleared properties.
					dcoPropertyPool.release(dcoProperty);
				}
			}
		}
		
		//store operations
		if((mask & MASK_OPERATIONS) == MASK_OPERATIONS) {
			// Unlike properties, every operation name is written even when the map has no entry
			// for it. The count read back assumes operationNames and the operations keys match one
			// to one.
			PDataStream.writeInt(operations.size(), os);
			for(int i=0;i<operationNames.length;i++) {
				PDataStream.writeUTF(operationNames[i], os);
				StorageUtility14.write_String_String((Map) operations.get(operationNames[i]), os, 5, initialUID, dc, operationNames[i]);
			}
		}
	}
	
	/**
	 * Reads one object in this instance from the <code>InputStream</code>. Before calling the method on already constructed 
	 * <code>ExternalizableDCO14</code> instance it should be cleared (see clear() method).
	 * 
	 * @param is the <code>InputStream</code> containing the object to be read
	 * @param dcoPropertyPool the <code>ExternalizableDCOPropertyPool14</code> instance. 
	 * @throws Exception if an error occurs
	 */
	public void readObject(InputStream is, ExternalizableDCOPropertyPool14 dcoPropertyPool) throws Exception {
		// Names are interned so that repeated device class, type and member names read from
		// storage share one String instance.
		this.dc = PDataStream.readUTF(is).intern();
		int mask = PDataStream.readInt(is);
		
		//read device type
		if((mask & MASK_TYPE) == MASK_TYPE) {
			this.type = PDataStream.readUTF(is).intern();
		}
		
		//read properties
		if((mask & MASK_PROPERTIES) == MASK_PROPERTIES) {
			// The arrays and maps are presized from the stored count with load factor 1.0. For
			// example, a count of 3 gives a map that holds 3 entries without rehashing.
			int size = PDataStream.readInt(is);
			this.propertyNames = new String[size];
			this.properties = new HashMap(size, 1.0f);
			for(int i=0;i<size;i++) {
				propertyNames[i] = PDataStream.readUTF(is).intern();
				// Property holders come from the pool. Whoever consumes this object is expected to
				// release them, as writeObject does.
				ExternalizableDCOProperty14 extDCOProperty = dcoPropertyPool.get();
				extDCOProperty.readObject(is);
				properties.put(propertyNames[i], extDCOProperty);
			}
		}
		
		//read operations
		if((mask & MASK_OPERATIONS) == MASK_OPERATIONS) {
			int size = PDataStream.readInt(is);
			this.operationNames = new String[size];
			this.operations = new HashMap(size, 1.0f);
			for(int i=0;i<size;i++) {
				operationNames[i] = PDataStream.readUTF(is).intern();
				operations.put(operationNames[i], StorageUtility14.read_String_String(is));
			}
		}
	}

	/**
	 * Returns device class of this object.
	 * 
	 * @return device class of this object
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
