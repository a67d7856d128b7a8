/*
 * Handles factory reset and restart of devices with profile "FEC" and media type "TP" by calling
 * the communicator directly. Restart sends the request, then sets a deadline from the configured
 * timeout and lets waitForRestartToFinish in AbstractMasterResetService poll the device until it
 * answers or time runs out. Factory reset of unknown products is not offered.
 */
package com.welvera.txa100.easy.knx.product.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.txa100.easy.knx.product.MasterResetService;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;

import org.joda.time.DateTime;

/**
 * The {@link com.welvera.txa100.easy.knx.product.MasterResetService} implementation for FEC products.
 */
public class MasterResetServiceFECImpl
                extends AbstractMasterResetService
                implements MasterResetService {

    public MasterResetServiceFECImpl(KnxCommunicator communicator, int restartTimeoutTime) {
        super(communicator, restartTimeoutTime);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void factoryReset(IndividualAddress addr,
                             SerialNumber serialNumber,
                             Integer timeOutObjectIndex)
                    throws MasterResetException {
        try {
            // Only the address is used; serialNumber and timeOutObjectIndex are ignored.
            communicator.factoryReset(addr);
        } catch (KnxCommunicatorException e) {
            throw new MasterResetException("Error while Factory Reset for : "
                            + addr.getAddress(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart(IndividualAddress addr,
                        Integer timeOutObjectIndex,
                        SerialNumber serialNumber)
                        throws MasterResetException {
        // Each readDD0 attempt waits at most 300 ms, and attempts repeat until one answers or the
        // deadline passes.
        int timeout = 300;
        // The restart timeout is added as milliseconds; with the default 20000 the deadline is 20
        // s after this call.
        long maximumTime = DateTime.now().plusMillis(getRestartTimeoutTime()).getMillis();
        try {
            communicator.restart(addr);
            // Runs only if the restart request returned normally; a timeout throws
            // MasterResetException from here, which passes through the catch unchanged.
            waitForRestartToFinish(addr, timeout, maximumTime);
        } catch (KnxCommunicatorException e) {
            throw new MasterResetException("Error while restarting : "
                            + addr.getAddress(), e);
        }
    }

    /**
     * The FEC product do not provide factory reset on unknown products.
     * This will throw UnsupportedOperationException.
     *
     * @throws MasterResetException not thrown
     * @throws {@link UnsupportedOperationException}
     *             if the method is not supported
     */
    @Override
    public void factoryResetUnknownProducts() throws MasterResetException {
        // Unchecked, so callers get it even though only MasterResetException is declared.
        throw new UnsupportedOperationException("factoryResetUnknownProducts not implemented for MasterResetServiceFECImpl.");
    }

	@Override
	public String getProfileProperty() {
		return "FEC";
	}

	@Override
	public String getMediaTypeProperty() {
		return "TP";
	}

}
