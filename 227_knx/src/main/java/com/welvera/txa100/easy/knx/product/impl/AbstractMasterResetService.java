package com.welvera.txa100.easy.knx.product.impl;

import com.welvera.easy.address.model.DD0;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for master reset services: holds the communicator and the restart timeout, and offers a
 * polling wait that treats a readable DD0 as proof the product has restarted.
 */
public abstract class AbstractMasterResetService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /** The communicator. */
    protected KnxCommunicator communicator;

    /** Product restart OSGi configuration */
    private int restartTimeoutTime;

    public AbstractMasterResetService(KnxCommunicator communicator,
                    int restartTimeoutTime) {
        this.communicator = communicator;
        this.restartTimeoutTime = restartTimeoutTime;
    }

    public int getRestartTimeoutTime() {
        return restartTimeoutTime;
    }

    /**
     * Wait for restart to finish.
     *
     * @param addr
     *            the addr
     * @param timeout
     *            Maximum time to wait for a response from the controlled
     *            device, in milliseconds
     * @param maximumTime
     *            This is the timestamp of the maximum time that this barrier is
     *            waiting for the products to response
     * @throws MasterResetException
     *             the reset exception
     */
    protected void waitForRestartToFinish(IndividualAddress addr, int timeout, long maximumTime)
                    throws MasterResetException {

        DD0 dd0 = null;
        DateTime dd0ReadTime = null;
        // The first pass always runs because the read time starts null; later passes run only
        // while the last read began at or before maximumTime, so one read may finish past the
        // deadline.
        while ((dd0 == null) && dd0ReadTimeIsBeforeMaxTime(dd0ReadTime, maximumTime)) {
            try {
                // The time is taken before the read, so a slow read that starts in time still
                // counts as in time.
                dd0ReadTime = DateTime.now();
                dd0 = communicator.readDD0(addr, timeout);
            } catch (KnxCommunicatorException e) {
                logger.debug(
                                "Tried to wait {} ms for a product to be restarted, but was interrupted while checking the DD0",
                                timeout, e);
            }
        }

        // dd0ReadTime cannot be null here when dd0 is null, since the loop runs at least once and
        // sets it before each read.
        if (dd0 == null || dd0ReadTime.isAfter(maximumTime)) {
            throw new MasterResetException(
                            "Timeout while restarting the product with address : "
                                            + addr
                                            + ", or could not wait long enough to check the address.");
        }
    }

    /**
     * Null counts as before the deadline so that at least one read is always attempted.
     */
    protected boolean dd0ReadTimeIsBeforeMaxTime(DateTime dd0readTime, long maximumTime) {
        return dd0readTime == null || dd0readTime.isBefore(maximumTime) || dd0readTime.isEqual(maximumTime);
    }

}
