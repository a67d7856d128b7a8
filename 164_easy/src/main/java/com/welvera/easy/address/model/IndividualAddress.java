package com.welvera.easy.address.model;

import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.product.model.MediaType;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.validation.ValidationException;
import com.zalnoren.mbs.services.knx.KnxUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The individual address is used to uniquely reference a device on the media. The address is coded on 2 bytes, and is
 * composed in 3 parts. First byte bits 8 to 5 are identifying the "Area", bits 4 to 1 are identifying a line. Second
 * byte represent the device unique number in the line.
 * </p>
 *
 */
public final class IndividualAddress implements Comparable<IndividualAddress>, MappableEntity {

    /**
     * The address coded on 2 bytes. The Individual address is also called IA.
     */
    private byte[] address = new byte[2];

    private static final String PROPERTY_IN_THE_MAP_NOT_VALID = "IndividualAddress fromMap : A property in the map is not valid.";

    /** Logger */
    private Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * For persistence purpose
     */
    public IndividualAddress() {
        // Do nothing
    }

    /**
     * Creates a new IndividualAddress from Area, Line and Device Address.
     *
     * @param area          the individual address area
     * @param line          the individual address line
     * @param deviceAddress the individual address device
     */
    public IndividualAddress(int area, int line, int deviceAddress) {
        // Goes through the dotted string so the area, line and device split is done by the same
        // KnxUtil parsing as text input.
        this(area + "." + line + "." + deviceAddress);
    }

    /**
     * Creates a new IndividualAddress
     *
     * @param individualAddress the individual address value
     */
    public IndividualAddress(int individualAddress) {
        // Keeps the low 2 bytes of the big-endian int, so higher bits are silently dropped:
        // 0x11501 is stored as 0x1501.
        System.arraycopy(ByteBuffer.allocate(4).putInt(individualAddress).array(), 2, address, 0, 2);
    }

    /**
     * Instantiates a new IndividualAddress using a string individualAddress (format x.x.x)
     *
     * @param individualAddress the String formated individual address
     */
    public IndividualAddress(String individualAddress) {
        setAddress(individualAddress);
    }

    /**
     * A map that cannot be loaded is only logged, leaving the address as two zero bytes.
     */
    public IndividualAddress(Map<String, Object> properties) {
        try {
            this.fromMap(properties);
        } catch (PersistenceException e) {
            logger.error("Can't load object from persistence", e);
        }
    }

    /**
     * Instantiates a new IndividualAddress using raw data.
     *
     * @param individualAddress the bytes array of the individual address
     */
    public IndividualAddress(byte[] individualAddress) {
        // Only a 2-byte array is accepted; the input is copied so later changes to the caller's
        // array do not affect this address.
        if (individualAddress == null || individualAddress.length != 2) {
            throw new ValidationException("IndividualAddress",
                                              "The array passed to the Serial number constructor is not a 6 byte length array.");
        }
        this.address = Arrays.copyOf(individualAddress, individualAddress.length);
    }

    private void setAddress(String individualAddress) {

        // Parses three dot-separated fields into one int, which is then truncated to 2 bytes like
        // the int constructor.
        int addr =  KnxUtil.toAddress(individualAddress, 3, '.', false);
        System.arraycopy(ByteBuffer.allocate(4).putInt(addr).array(), 2, address, 0, 2);
    }

    @Override
    public String toString() {
        return KnxUtil.toString(getAddress(), 3, '.', false);
    }

    /**
     * This method returns the unsigned value of the 2 address bytes.
     * 
     * @return the address in int format
     */
    public int getAddress() {
        // Don't use ByteBuffer wrap, because the result is negative cause
        // of the first bit!!
        return new BigInteger(new byte[] { 0, 0, address[0], address[1] }).intValue();
    }

    /**
     * Gets the bytes.
     *
     * @return the bytes
     */
    public byte[] getBytes() {
        // Returns the internal array itself; changing it alters equals, hashCode and the stored
        // address.
        return address;
    }

    /**
     * Gets the media associated with the IndividualAddress address
     * Return null if no correspondent media can be found.
     *
     * @return the media
     */
    public MediaType getMedia() {

        MediaType type = null;
        int addr = getAddress();

        // The RF and TP ranges do not overlap, so at most one branch matches; the factory and
        // coupler addresses return null.
        if (addr <= IndividualAddressConstants.UPPER_BOUND_RF && addr >= IndividualAddressConstants.LOWER_BOUND_RF) {
            type = MediaType.RF;
        }
        if (addr <= IndividualAddressConstants.UPPER_BOUND_TP && addr >= IndividualAddressConstants.LOWER_BOUND_TP) {
            type = MediaType.TP;
        }
        return type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(address);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof IndividualAddress)) {
            return false;
        }
        IndividualAddress other = (IndividualAddress) obj;
        return Arrays.equals(this.address, other.address);

    }

    @Override
    public int compareTo(IndividualAddress o) {
        int addr = getAddress();
        int otherAddr = o.getAddress();
        // Subtraction cannot overflow since both values are in 0..65535.
        return (addr - otherAddr);
    }

    @Override
    public Map<String, Object> toMap() {

        Map<String, Object> attributesMap = new HashMap<>();

        // Stored as the dotted string so fromMap can parse it back through setAddress.
        attributesMap.put("IndividualAddress", this.toString());

        return attributesMap;
    }

    @Override
    public void fromMap(Map<String, Object> properties) throws PersistenceException {

        String addressFromProps = ((String) properties.get("IndividualAddress"));
        if (addressFromProps == null) {
            throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
        }
        try {
            setAddress(addressFromProps);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            logger.error("AbstractProduct isValidProperties: incorrect value for the individualAddress" + addressFromProps, e);
            throw new PersistenceException(PROPERTY_IN_THE_MAP_NOT_VALID);
        }

    }

    public String getConfigurable() {
        return "IndividualAddresses";
    }

    public String getNodeName() {
        return String.valueOf(getAddress());
    }

}
