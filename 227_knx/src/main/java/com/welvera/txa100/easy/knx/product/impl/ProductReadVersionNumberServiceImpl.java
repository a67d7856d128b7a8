package com.welvera.txa100.easy.knx.product.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.txa100.easy.knx.product.ProductReadVersionNumberService;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.txa100.knx.communication.coupler.RfFilterBuilder;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ProductReadVersionNumberServiceImpl.
 */
@Component
@Service
public class ProductReadVersionNumberServiceImpl implements ProductReadVersionNumberService {

    /** The logger. */
    Logger logger = LoggerFactory.getLogger(getClass());

    /** The coupler filters controller service. */
    @Reference
    CouplerFiltersControllerService couplerFiltersControllerService;

    /** The communicator. */
    @Reference
    private KnxCommunicator communicator;

    @Override
    public Integer readVersionNumber(final IndividualAddress ia, final MediaType mediatype,
            final Integer configurationObjectIndex) {

        if (ia == null || mediatype == null) {
            // invalid parameters
            return null;
        }

        // RF needs the coupler filters, every other media is read directly
        if (MediaType.RF.equals(mediatype)) {
            return readRfVersionNumber(ia, configurationObjectIndex);
        } else {
            // A null configurationObjectIndex throws NullPointerException here on non-RF media.
            return readVersionNumber(ia, configurationObjectIndex.intValue());
        }
    }

    /**
     * Helper method that implements logic for read version number in RF media. Since coupler filter locking is
     * necessary this method also sets these filters to local mode (p2b and loc and lock).
     *
     * @param ia the ia
     * @param configurationObjectIndex the configuration object index
     * @return the integer
     */
    private Integer readRfVersionNumber(final IndividualAddress ia, final Integer configurationObjectIndex) {
        Integer versionNumber = null;
        try {
            // RF reads need the coupler filters started and locked; the finally block releases
            // them even when reading fails or throws.
            couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder()
                    .withP2pBroadcastRouted().withLocalizationMode().build());
            versionNumber = readVersionNumber(ia, configurationObjectIndex.intValue());
        } catch (AbstractKnxException e) {
            logger.error("Error while reading version number from product with ia {}", ia, e);
        } finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
        return versionNumber;
    }

    /**
     * Reads version number for devices with address and object index passed as parameters.
     *
     * @param addr the concerned address
     * @param objectIndex the concerned object index
     * @return the version number or null if reading fails
     */
    private Integer readVersionNumber(final IndividualAddress addr, final int objectIndex) {
        Integer versionNumber = null;
        byte[] propertyRead;
        try {

            if (addr == null) {
                // address should not be null
                return null;
            }

            byte[] data = new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };
            // Ten zero bytes are written to property 0xF4 (count 1, start 1) before reading it
            // back; the read result depends on this write.
            communicator.propertyWrite(addr, objectIndex, 0xF4, 0x01, 0x01, data);

            propertyRead = communicator.propertyRead(addr, objectIndex, 0xF4, 0x01, 0x01);
            versionNumber = extractVersionNumber(propertyRead);
        } catch (KnxCommunicatorException e) {
            // Any communicator failure, including a bad reply format, gives null.
            logger.warn("Error while reading version number from product with ia {} {}", addr, e.getMessage());
        }

        return versionNumber;
    }

    /**
     * Extract version number from bytes read from device.
     *
     * @param data the data
     * @return the int
     * @throws KnxCommunicatorException the knx communicator exception
     */
    private int extractVersionNumber(final byte[] data) throws KnxCommunicatorException {
        // response is 4 (header) + 10 (content)
        if (data.length != 14) {
            throw new KnxCommunicatorException(
                    "Tried to read a version number from a byte array with a length != 14. : " + Arrays.toString(data),
                    KnxCommunicationExceptionCode.FORMAT_ERROR);
        }
        // content starts at index 4, after the header
        byte[] versionBytes = Arrays.copyOfRange(data, 4, 8);
        // first byte should be 0
        if (versionBytes[0] != 0x00) {
            throw new KnxCommunicatorException(
                    "Tried to read a version number from a byte array which first byte was not 0x00 : "
                            + Arrays.toString(versionBytes), KnxCommunicationExceptionCode.FORMAT_ERROR);
        }
        // Bytes 4 to 7 are read as a big-endian signed integer; the remaining six content bytes
        // are ignored.
        BigInteger b = new BigInteger(versionBytes);
        return b.intValue();
    }

    /**
     * Bind coupler filters controller service.
     *
     * @param couplerFiltersControllerService the coupler filters controller service
     */
    protected void bindCouplerFiltersControllerService(
            final CouplerFiltersControllerService couplerFiltersControllerService) {
        this.couplerFiltersControllerService = couplerFiltersControllerService;
    }

    /**
     * Unbind coupler filters controller service.
     *
     * @param service the service
     */
    protected void unbindCouplerFiltersControllerService(final CouplerFiltersControllerService service) {
        // Clears only if the unbound service is the one held, so a newer binding is kept.
        if (couplerFiltersControllerService == service) {
            couplerFiltersControllerService = null;
        }
    }

    /**
     * Bind communicator.
     *
     * @param communicator the communicator
     */
    protected void bindCommunicator(final KnxCommunicator communicator) {
        this.communicator = communicator;
    }

    /**
     * Unbind communicator.
     *
     * @param communicator the communicator
     */
    protected void unbindCommunicator(final KnxCommunicator communicator) {
        if (this.communicator == communicator) {
            this.communicator = null;
        }
    }

}
