package com.welvera.txa100.knx.communication.service;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.SerialNumberReaderException;
import com.welvera.easy.product.model.SerialNumber;

import java.util.Collection;

/**
 * Allows to read serial number of a KNX product following a KNX telegram sent on the network.
 */
public interface ProductSNReaderService {

    /**
     * Get the serial number of a single KNX product with the given address.
     *
     * @param individualAddress source address of the request to read.
     * @return the product serial number.
     * @throws SerialNumberReaderException if sending request or read response fails.
     */
    SerialNumber readProductSerialNumber(IndividualAddress individualAddress) throws SerialNumberReaderException;

    /**
     * Sends request to read serial number to all products that have the same address.
     * If several answer with the same address, the method returns all associated serial numbers.
     *
     * @param individualAddress source address of the request to read.
     * @return the product serial numbers.
     * @throws SerialNumberReaderException if sending request or read response fails.
     */
    Collection<SerialNumber> readProductSerialNumbers(IndividualAddress individualAddress) throws SerialNumberReaderException;

}
