package com.welvera.txa100.easy.knx.product.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.easy.knx.product.MasterResetService;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;

import org.joda.time.DateTime;

/**
 * The {@link MasterResetService} implementation for TP SEC products: the products are reset and
 * restarted point to point, and the unknown ones are those that answer an individual address read
 * (the products in addressing mode).
 */
public class MasterResetServiceTPSECImpl
                extends AbstractMasterResetService
                implements MasterResetService {

    /** Per-read DD0 timeout while waiting for a restart, in milliseconds. */
    private static final int DD0_READ_TIMEOUT = 300;

    public MasterResetServiceTPSECImpl(KnxCommunicator communicator, int restartTimeoutTime) {
        super(communicator, restartTimeoutTime);
    }

    @Override
    public void factoryReset(IndividualAddress addr,
                             SerialNumber serialNumber,
                             Integer timeOutObjectIndex)
                    throws MasterResetException {
        try {
            communicator.factoryReset(addr);
        } catch (KnxCommunicatorException e) {
            throw new MasterResetException("Error while Factory Reset for : " + addr, e);
        }
    }

    @Override
    public void restart(IndividualAddress addr,
                        Integer timeOutObjectIndex,
                        SerialNumber serialNumber)
                    throws MasterResetException {
        // The deadline is fixed before the restart, so setting up the connected session counts
        // against the restart timeout.
        long maximumTime = DateTime.now().plusMillis(getRestartTimeoutTime()).getMillis();
        try {
            // SEC products are restarted through a connected session.
            communicator.restartInConnectedMode(addr);
        } catch (KnxCommunicatorException e) {
            throw new MasterResetException("Error while restarting : " + addr, e);
        }
        // The wait is outside the try, so its exceptions are not wrapped in the restart error
        // message.
        waitForRestartToFinish(addr, DD0_READ_TIMEOUT, maximumTime);
    }

    /**
     * Resets every product that answers the broadcast individual address read.
     */
    @Override
    public void factoryResetUnknownProducts() throws MasterResetException {
        try {
            // The first failed reset ends the loop, and the products after it are not reset. An
            // empty answer resets nothing.
            for (IndividualAddress addr : communicator.individualAddressesRead()) {
                communicator.factoryReset(addr);
            }
        } catch (KnxCommunicatorException e) {
            throw new MasterResetException("Error while resetting the products in addressing mode", e);
        }
    }

    @Override
    public String getProfileProperty() {
        return "SEC";
    }

    @Override
    public String getMediaTypeProperty() {
        return "TP";
    }

}
