package com.welvera.easy.requestresponse.model;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the individual address, serial number and domain address of a device.
 */
public class DoaResponse implements MappableEntity {

    /** The individual address */
    private IndividualAddress individualAddress;

    /** The serial number of the device */
    private SerialNumber serialNumber;

    /** Domain address of the device */
    private byte[] domainAddress;

    /**
     * Empty constructor.
     */
    public DoaResponse() {
        ;
    }

    /**
     * Constructs a new DoaResponse.
     * 
     * @param ia
     *            the individual address of the device.
     * @param sn
     *            the serial number of the device.
     * @param da
     *            the 6 byte domain address of the device.
     */
    public DoaResponse(final IndividualAddress ia, final SerialNumber sn, final byte[] da) {
        individualAddress = ia;
        serialNumber = sn;
        // Goes through the setter so the 6-byte length check and the defensive copy also apply at
        // construction.
        setDomainAddress(da);
    }

    public IndividualAddress getIndividualAddress() {
        return individualAddress;
    }

    public void setIndividualAddress(final IndividualAddress individualAddress) {
        this.individualAddress = individualAddress;
    }

    public SerialNumber getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(final SerialNumber serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Returns the stored array itself, so callers that change it change this entity.
     */
    public byte[] getDomainAddress() {
        return domainAddress;
    }

    public final void setDomainAddress(final byte[] domainAddress) {
        // Only exactly 6 bytes are accepted; null or any other length throws ValidationException
        // and the old value is kept.
        if ((domainAddress != null) && (domainAddress.length == 6)) {
            // Copy the 6 byte length array.
            this.domainAddress = Arrays.copyOf(domainAddress, domainAddress.length);
        } else {
            throw new ValidationException("DomainAddress",
                    "The string passed for the DomainAddress constructor is not a 6 byte length array.");
        }
    }

    @Override
    public Map<String, Object> toMap() {
        final Map<String, Object> attributesMap = new HashMap<>();

        // Throws NullPointerException if the address or serial number was never set, for example
        // after the empty constructor.
        attributesMap.put("IndividualAddress", individualAddress.toMap());
        attributesMap.put("SerialNumber", serialNumber.toMap());
        attributesMap.put("DomainAddress", domainAddress);
        return attributesMap;
    }

    @Override
    public void fromMap(final Map<String, Object> properties) throws PersistenceException {
        individualAddress = new PropertiesProcessor().process(IndividualAddress.class,
                properties.get("IndividualAddress"));
        serialNumber = new PropertiesProcessor().process(SerialNumber.class, properties.get("SerialNumber"));
        // Assigned directly, so the 6-byte check and the copy in setDomainAddress are not applied
        // to persisted values.
        domainAddress = (byte[]) properties.get("DomainAddress");

    }

    public String getConfigurable() {
        return "DoaResponse";
    }

    public String getNodeName() {
        return "DoaResponse";
    }
}
