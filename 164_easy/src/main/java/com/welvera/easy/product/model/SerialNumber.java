/*
 * Holds a product serial number as six raw bytes and gives it value semantics. It is built from a
 * 12-character hex string, a 6-byte array (copied) or a persistence map. toMap and fromMap
 * round-trip the raw bytes under "product.serialNumber". toString, and getNodeName through it,
 * render the bytes as uppercase hex. Equality and hashing use the byte contents.
 */
package com.welvera.easy.product.model;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing the serial number of the product.
 * Return the serial number in hex form with the toString().
 */
public class SerialNumber implements MappableEntity {

    private static final String SERIAL_NUMBER = "Serial number";

    private byte[] sn;

    private static final String PROPERTY_IN_THE_MAP_NOT_VALID = "SerialNumber fromMap : A property in the map is not valid.";

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Leaves sn null until fromMap sets it.
     */
    public SerialNumber(){

    }

    public SerialNumber(String serialNumberString){
    	// Only the length is checked here; the adapter turns 12 hex characters into 6 bytes, e.g.
    	// "0A1B2C3D4E5F" gives 0x0A through 0x5F.
    	if (serialNumberString == null || serialNumberString.length() != 12) {
    		throw new ValidationException(SERIAL_NUMBER,
    				"The string passed to the Serial number constructor is not a 12 caracters string.");
    	}
    	HexBinaryAdapter adapter = new HexBinaryAdapter();
    	byte[] result = adapter.unmarshal(serialNumberString);
        this.sn = result;
    }

    public SerialNumber(byte[] serialNumber) {
        setSerialNumber(serialNumber);
    }

    /**
     * A PersistenceException from fromMap is logged and swallowed, so construction succeeds with
     * sn left null.
     */
    public SerialNumber(Map<String, Object> propertyMap) {
        try {
            this.fromMap(propertyMap);
        } catch (PersistenceException e) {
            logger.error("Can't load object from persistence", e);
        }
    }

    /**
     * Rejects null or any length other than 6, then stores a copy so later changes to the caller's
     * array do not alter this serial number.
     */
    private void setSerialNumber(byte[] inSn) {

        if (inSn == null || inSn.length != 6) {
            throw new ValidationException(SERIAL_NUMBER, "The array passed to the Serial number constructor is not a 6 byte length array.");
        }
        this.sn = Arrays.copyOf(inSn, inSn.length);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Each byte is masked to its unsigned value before formatting, so byte -1 prints as "FF"
        // and six bytes always give 12 characters.
        for (byte b : sn) {
            result.append(String.format("%02X", b & 0xFF));
        }
        return result.toString();
    }

    /**
     * @return the byte[]
     */
    public byte[] getBytes() {
        // Returns the internal array itself, so writes through it change this object's equality
        // and hash.
        return sn;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the array contents, matching the content comparison in equals.
        result = prime * result + Arrays.hashCode(sn);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof SerialNumber)) {
            return false;
        }
        SerialNumber other = (SerialNumber) obj;
        return Arrays.equals(sn, other.sn);
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> attributesMap = new HashMap<>();
        // Stores the raw byte array, not the hex text, under the key fromMap reads back.
        attributesMap.put("product.serialNumber", sn);
        return attributesMap;
    }

    @Override
    public final void fromMap(Map<String, Object> propertyMap) throws PersistenceException {
        // The map value must be a byte array; a missing entry becomes a PersistenceException.
        byte[] newSerialNumber = (byte[]) propertyMap.get("product.serialNumber");
        if (newSerialNumber == null) {
            throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
        }
        try {
            this.setSerialNumber(newSerialNumber);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            logger.error("Incorrect value for the serial number" + Arrays.toString(newSerialNumber), e);
            throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
        }
    }

    public String getConfigurable() {
        return "SerialNumber";
    }

    /**
     * The node name is the 12-character hex form of the bytes.
     */
    public String getNodeName() {
        return this.toString();
    }
}
