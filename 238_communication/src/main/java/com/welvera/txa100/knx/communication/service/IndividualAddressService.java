package com.welvera.txa100.knx.communication.service;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.SerialNumber;

import java.util.Collection;

/**
 * Allows to handle individual address within KNX protocol.
 */
public interface IndividualAddressService {

    /**
     * Write individual address on the GroupObject.
     *
     * @param serialNumber      SerialNumber of the receiver product.
     * @param individualAddress to write on the GroupObject.
     * @throws AddressingException Unable to write the address due to any cause
     */
    void writeAddress(SerialNumber serialNumber, IndividualAddress individualAddress) throws AddressingException;

    /**
     * Check if the product is using an individual address or not.
     *
     * @param serialNumber      to read.
     * @param individualAddress Expected address.
     * @return {@link Boolean#TRUE} if the address is the same as param address, {@link Boolean#FALSE} if not.
     * @throws AddressingException Unable to read the address due to any cause
     */
    boolean checkAddress(SerialNumber serialNumber, IndividualAddress individualAddress) throws AddressingException;

    /**
     * Tell if the given address is available or not along KNX bus.
     *
     * @param individualAddress to test.
     */
    boolean isAddressAvailable(IndividualAddress individualAddress);

    /**
     * Tell if the given address is available or not along KNX bus.
     *
     * @param individualAddress to test.
     */
    void isAddressAvailableAsync(IndividualAddress individualAddress);

    /**
     * Read the address of the given product. If an error happen during reading the address, the method throws an exception.
     *
     * @param serialNumber to read
     * @return IndividualAddress associated to the product.
     * @throws AddressingException The operation has failed
     */
    IndividualAddress read(SerialNumber serialNumber) throws AddressingException;

    /**
     * Write the address of the given product. If an error happen during writing the address, the method throws an exception.
     *
     * @param individualAddress to write
     * @throws AddressingException The operation has failed
     */
    void writeAddressProgMode(IndividualAddress individualAddress) throws AddressingException;

    /**
     * Read all addresses of products available along KNX bus that are in programming mode.
     * If an error occurs while reading addresses, the method throws an exception.
     *
     * @return a collection of IndividualAddress associated to the product.
     */
    Collection<IndividualAddress> readAddressesProgMode() throws AddressingException;

}
