package com.welvera.txa100.knx.communication.service;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.DDReaderException;

/**
 * Allows to read a DD2 file from products.
 */
public interface DD2ReaderService {
    /**
     * Get DD2 content.
     *
     * @param address source address within bus.
     * @return byte array of DD2 file.
     * @throws DDReaderException throw if sending request to the address or read response fails.
     */
    byte[] readDD2(IndividualAddress address) throws DDReaderException;

}
