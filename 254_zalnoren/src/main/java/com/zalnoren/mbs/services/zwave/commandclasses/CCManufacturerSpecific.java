/*
 * Declares the Manufacturer Specific command class: callers either query the device or read the
 * last cached result for its manufacturer, product type and product ids, and for device ID records
 * of a given type. ManufacturerSpecificReport holds the three ids and compares by value.
 * DeviceSpecificReport is either built from given fields or parsed from a raw parameter array. Its
 * text form is UTF-8 text when the format is UTF-8 and lowercase hex otherwise.
 */
package com.zalnoren.mbs.services.zwave.commandclasses;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Manufacturer Specific Command Class.
 * 
 * 
 */
@ProviderType
public interface CCManufacturerSpecific extends ZWaveCommandClass {
  /** Command class id */
	public final static int COMMAND_CLASS_MANUFACTURER_SPECIFIC = 0x72;
	
	/** Class constants */
	public final static int GET = 0x04,
	  REPORT = 0x05,
	  DEVICE_SPECIFIC_GET = 0x06,
	  DEVICE_SPECIFIC_REPORT = 0x07,
	  
	  TYPE_DEVICE_ID_TYPE_OEM = 0x00, 
	  TYPE_DEVICE_ID_TYPE_SERIAL_NUMBER = 0x01,
	  TYPE_DEVICE_ID_TYPE_PSEUDO_RANDOM = 0x02,
	  
	  FORMAT_DEVICE_ID_DATA_UTF8 = 0x00, 
	  FORMAT_DEVICE_ID_DATA_BINARY = 0x01;
	
	/**
	 * Get last cached manufacturer specific report
	 * @return <code>ManufacturerSpecificReport</code>.
	 */
	public ManufacturerSpecificReport getCachedManufacturerSpecificInfo();
	
	/**
	 * Get last Device Specific Report
	 * @param type    type
	 * @return <code>DeviceSpecificReport</code>.
	 */
	public DeviceSpecificReport getCachedDeviceSpecificInfo(int type);
	
	/**
	 * Retrieves the manufacturer specific data from the device
	 * @return <code>ManufacturerSpecificReport</code>.
	 * @exception java.io.IOException
	 * @see ManufacturerSpecificReport
	 */
	public ManufacturerSpecificReport getManufacturerSpecificInfo() throws IOException;
        
    /**
     * Retrieves the device specific data from the device
     * @param type    type
     * @return <code>DeviceSpecificReport</code>.
     * @exception java.io.IOException
     */        
    public DeviceSpecificReport getDeviceSpecificInfo(int type) throws IOException;

	/**
	 * The manufacturer specific report
	 */
	public static class ManufacturerSpecificReport {
		/**
		 * The constructor stores these ints as given, with no check that they fit in 16 bits.
		 */
		public final int manufacturerId,  // 16-bit
				productTypeId, // 16-bit
				productId;	   // 16-bit
	
		public ManufacturerSpecificReport(int manufacturerId,
				int productTypeId, 
				int productId) {
			this.manufacturerId = manufacturerId;
			this.productTypeId = productTypeId;
			this.productId = productId;
		}
		
		public String toString() {
			return "manid: " + this.manufacturerId + " typeid: "+ this.productTypeId + " productid: " + this.productId;
		}
		
		/**
		 * Two reports are equal when all three ids match; the instanceof test also rejects null.
		 */
		public boolean equals(Object o) {
			boolean result = false;
			
			if (o != null && o instanceof ManufacturerSpecificReport) {
				ManufacturerSpecificReport other = (ManufacturerSpecificReport)o;				
				result = other.manufacturerId == this.manufacturerId &&
							other.productId == this.productId &&
							other.productTypeId == this.productTypeId;
			}
						
			return result;
		}
		
		/**
		 * Mixes the same three ids that equals compares, so equal reports always get equal hash
		 * codes.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + manufacturerId;
			result = prime * result + productTypeId;
			result = prime * result + productId;
			return result;
		}
	}

  /**
   * Device Specific Report
   */
public static class DeviceSpecificReport {
    public int type;
    public byte[] id;
    public int format;

    public DeviceSpecificReport(int type, int format, byte[] id) {
        this.type = type;
        this.format = format;
        this.id = id;
    }

    /**
     * Byte 0 holds the type in its low 3 bits. Byte 1 holds the format in bits 5-7 and the ID
     * length (0-31) in bits 0-4, and that many ID bytes follow. For example, {0x01, 0x23, 'A',
     * 'B', 'C'} gives type 1, format 1 and a 3-byte ID. An array shorter than 2 plus the length
     * throws ArrayIndexOutOfBoundsException.
     */
    public DeviceSpecificReport(byte[] parameters) {
        int i = 0;
        this.type = parameters[i++] & 0x07;
        // The format is read before i advances, so format and length come from the same byte.
        this.format = (parameters[i] >>> 5) & 0x07;
        int len = parameters[i++] & 0x1F;
        this.id = new byte[len];
        for (int j = 0; j < len; j++) {
            this.id[j] = parameters[i++];
        }
    }
    
  public String toString() {
        if (this.format == FORMAT_DEVICE_ID_DATA_UTF8) {
			try {
				return new String(this.id, "UTF8");
			} catch (UnsupportedEncodingException e) {
				// Used only if the "UTF8" charset name is rejected; this decodes with the platform
				// default charset.
				return new String(this.id);
			}
		} else {
			// An empty id renders as just "0x"; the capacity given here is only a sizing hint.
			StringBuffer sb = new StringBuffer(id.length + 2);
			sb.append("0x");
			
			for(int i = 0; i < this.id.length; i++) {
				sb.append(byte2hexString(this.id[i])); 
			}
			return sb.toString();
		}
	}
	
	private String byte2hexString(byte b) {
		// Adding this offset maps nibbles 10-15 to 'a'-'f'. For byte 0xB4, hb=11 gives 'b' and
		// lb=4 gives '4', so the result is "b4". The 0x0F mask drops sign-extended bits from
		// negative bytes.
		final char a_plus_10 = 'a' - 10;
		final char zero = '0';
		
		int hb = (b >>> 4) & 0x0F; 
		int lb =  b & 0x0F;

		StringBuffer sb = new StringBuffer(2);
		sb.append((char)(hb + (hb < 10 ? zero : a_plus_10)));
		sb.append((char)(lb + (lb < 10 ? zero : a_plus_10)));
		return sb.toString();
	}
  }
}
