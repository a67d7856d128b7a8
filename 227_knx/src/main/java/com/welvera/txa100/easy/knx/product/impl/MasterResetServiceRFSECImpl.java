package com.welvera.txa100.easy.knx.product.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.installation.constants.MasterResetServiceConstants;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.installation.exception.RfExceptionCode;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.model.DoaResponse;
import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.knx.eventhandler.impl.KnxFrameEventHandler;
import com.welvera.txa100.easy.knx.product.MasterResetServiceRFSEC;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.txa100.knx.communication.coupler.KnxCouplerService;
import com.welvera.txa100.knx.communication.coupler.RfFilterBuilder;
import com.welvera.txa100.rf.workflow.RfWorkflowService;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.hg.osgi.fwk.utils.workflow.WorkflowResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.osgi.service.event.Event;

/**
 * The {@link MasterResetServiceRFSEC} implementation for RF SEC products, through the RF coupler.
 * An unknown product is found by the pin code frame it sends while the gateway listens; it is
 * reached in its own domain (the coupler takes the product's pin code and domain address), reset,
 * checked at its factory domain (its serial number) and the coupler gets the installation's pin
 * code and domain address back at the end.
 */
public class MasterResetServiceRFSECImpl
                extends AbstractMasterResetService
                implements MasterResetServiceRFSEC {

    /** How long the pin code frames of the products are collected, in milliseconds. */
    private static final long PIN_CODE_LISTENING_TIME = 3000;

    /** Per-read DD0 timeout while waiting for a restart, in milliseconds. */
    private static final int DD0_READ_TIMEOUT = 300;

    /** The DoA check command of the coupler (0xEC). */
    private static final byte DOA_CHECK_COMMAND = (byte) -20;

    private final KnxCouplerDAO couplerDAO;
    private final KnxCouplerService couplerService;
    private final CouplerFiltersControllerService couplerFiltersControllerService;
    private final RfWorkflowService rfWorkflowService;
    private final KnxFrameEventHandler knxFrameEventHandler;

    public MasterResetServiceRFSECImpl(KnxCommunicator communicator, int restartTimeoutTime,
                    KnxCouplerDAO couplerDAO, KnxCouplerService couplerService,
                    CouplerFiltersControllerService couplerFiltersControllerService,
                    RfWorkflowService rfWorkflowService, KnxFrameEventHandler knxFrameEventHandler) {
        super(communicator, restartTimeoutTime);
        this.couplerDAO = couplerDAO;
        this.couplerService = couplerService;
        this.couplerFiltersControllerService = couplerFiltersControllerService;
        this.rfWorkflowService = rfWorkflowService;
        this.knxFrameEventHandler = knxFrameEventHandler;
    }

    /**
     * Resets a known product through the RF reset workflow, which checks the reset and restores
     * the coupler at its end. Without a serial number no RF product can be reached.
     */
    @Override
    public void factoryReset(IndividualAddress addr, SerialNumber serialNumber, Integer timeOutObjectIndex)
                    throws MasterResetException {
        if (serialNumber == null) {
            throw new MasterResetException("An RF product is reset by its serial number, none given for " + addr);
        }
        // A false return means the workflow did not start. Any failure inside the workflow is not
        // seen here.
        if (!rfWorkflowService.launchRfResetWorkflow(addr, serialNumber, true)) {
            throw new MasterResetException("The RF reset workflow could not start for " + addr);
        }
    }

    @Override
    public void restart(IndividualAddress addr, Integer timeOutObjectIndex, SerialNumber serialNumber)
                    throws MasterResetException {
        // The deadline is fixed before the filters and the restart command, so the time they take
        // counts against the restart timeout.
        long maximumTime = DateTime.now().plusMillis(getRestartTimeoutTime()).getMillis();
        try {
            // The filters stay locked through the restart and the wait. The finally block unlocks
            // them on every exit, including a failed wait.
            couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted()
                            .withLocalizationMode().build());
            communicator.restart(addr);
            waitForRestartToFinish(addr, DD0_READ_TIMEOUT, maximumTime);
        } catch (AbstractKnxException e) {
            throw new MasterResetException("Error while restarting : " + addr, e);
        } finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
    }

    /**
     * Runs the RF reset workflow of the unknown products.
     */
    @Override
    public void factoryResetUnknownProducts() throws MasterResetException {
        WorkflowResponse response = rfWorkflowService.launchRfResetWorkflowUnknownProduct();
        // A null response counts as a failure. Its message then shows null instead of the failure
        // reasons.
        if (response == null || !response.isSuccess()) {
            throw new MasterResetException("The RF reset of the unknown products failed: "
                            + (response == null ? null : response.getFailureReasons()));
        }
    }

    /**
     * Listens to the pin code frames the products send, and returns the pin code, the address and
     * the serial number of the one product heard.
     */
    @Override
    public Map<String, Object> readProductInformation() throws RfException {
        List<Event> events;
        try {
            // Of all the filters in this class, only this one also lets system broadcast through.
            couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withSystemBroadcastAllowed()
                            .withP2pBroadcastRouted().withLocalizationMode().build());
            knxFrameEventHandler.startListening();
            // Listening is a fixed 3000 ms sleep on the caller's thread. Only frames received in
            // that window are used.
            Thread.sleep(PIN_CODE_LISTENING_TIME);
        } catch (KnxCouplerException e) {
            throw new RfException("The coupler could not listen to the pin codes", e, RfExceptionCode.COUPLER_ERROR);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before throwing, so callers up the stack still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new RfException("Interrupted while listening to the pin codes", e, RfExceptionCode.UNKNOWN_ERROR);
        } finally {
            // Listening stops before the filters unlock, so no frame is taken after the filter
            // settings are gone.
            knxFrameEventHandler.stopListening();
            couplerFiltersControllerService.unlockAndStopFilters();
        }
        // Copies the events so the loop works on a snapshot taken after listening stopped.
        events = new ArrayList<Event>(knxFrameEventHandler.getEvents());

        byte[] pinCode = null;
        IndividualAddress address = null;
        for (Event event : events) {
            Object frame = event.getProperty("frame");
            // Skips events that are not cEMI data frames and frames with fewer than two data
            // bytes.
            if (!(frame instanceof L_Data_cEMI) || ((L_Data_cEMI) frame).getDataLong().length < 2) {
                continue;
            }
            // The pin code is the first two data bytes. For example, data {0x12, 0x34, 0x56} gives
            // {0x12, 0x34}.
            byte[] framePinCode = Arrays.copyOf(((L_Data_cEMI) frame).getDataLong(), 2);
            // The address is taken from the first frame only. Later frames with the same pin code
            // are accepted even if their source differs.
            if (pinCode == null) {
                pinCode = framePinCode;
                address = new IndividualAddress(((L_Data_cEMI) frame).getSource());
            } else if (!Arrays.equals(pinCode, framePinCode)) {
                throw new RfException("More than one code pin was detected",
                                RfExceptionCode.MORE_THAN_ONE_CODEPIN_DETECTED_ERROR);
            }
        }
        if (pinCode == null) {
            throw new RfException("No RF product sent its pin code", RfExceptionCode.CHECK_FAILED);
        }

        Map<String, Object> results = new HashMap<String, Object>();
        results.put(MasterResetServiceConstants.PIN_CODE, pinCode);
        // These two keys are plain strings, unlike the pin code key. Readers of the map must use
        // the exact same text.
        results.put("product.address", address);
        // The serial number is read after the listening filters are released. The read locks its
        // own filters.
        results.put("product.serialNumber", readSerialNumber(address));
        return results;
    }

    /** Reads the serial number property of the product (bytes 4 to 9 of the answer). */
    private SerialNumber readSerialNumber(IndividualAddress address) throws RfException {
        try {
            couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted()
                            .withLocalizationMode().build());
            byte[] answer = communicator.propertyRead(address, 0, 11, 1, 1);
            // copyOfRange throws only when the answer has fewer than 4 bytes. An answer of 4 to 9
            // bytes is padded with zero bytes. For example, an 8-byte answer gives bytes 4 to 7
            // followed by two zeros.
            return new SerialNumber(Arrays.copyOfRange(answer, 4, 10));
        } catch (AbstractKnxException | ArrayIndexOutOfBoundsException e) {
            throw new RfException("Can't read serial number on address " + address, e, RfExceptionCode.MEDIA_ERROR);
        } finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
    }

    /**
     * With the product's pin code in the coupler, asks the product for its DoA and returns the
     * record that the product of this serial number answered.
     */
    @Override
    public DoaResponse getDoARecord(byte[] newDoA, IndividualAddress individualAddressDevice, SerialNumber serialNumber)
                    throws MasterResetException {
        try {
            couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted()
                            .withLocalizationMode().build());
            // The pin code must be in the coupler before the DoA command is sent. It stays there
            // after this method returns, until wrapUpRfResetUnknownProducts restores the
            // installation's pin code.
            couplerService.configureCouplerPinCode(newDoA);
            couplerService.writeDoACommand(DOA_CHECK_COMMAND, serialNumber, individualAddressDevice);
            // Returns the first record whose serial number matches and ignores the rest. The
            // finally block still unlocks the filters on this return.
            for (DoaResponse record : couplerService.readDoAResponse()) {
                if (serialNumber.equals(record.getSerialNumber())) {
                    return record;
                }
            }
        } catch (KnxCouplerException e) {
            throw new MasterResetException("Could not read the DoA of " + individualAddressDevice, e);
        } finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
        // Reached when no record matches, including when the list of responses is empty.
        throw new MasterResetException("The product " + serialNumber + " did not answer with its DoA");
    }

    /**
     * Puts the coupler in the product's domain (the installation's one when the record has none)
     * and sends the factory reset to the product's address.
     */
    @Override
    public void sendResetToFactoryRequest(DoaResponse doaResponse) throws MasterResetException {
        byte[] domainAddress = doaResponse.getDomainAddress();
        // A domain address made only of zero bytes, of any length, counts as no domain address,
        // the same as null.
        if (domainAddress == null || Arrays.equals(domainAddress, new byte[domainAddress.length])) {
            domainAddress = couplerDAO.getDomainAddress();
        }
        try {
            couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted()
                            .withLocalizationMode().build());
            // The domain must be set before the reset is sent. The coupler stays in that domain
            // after this method returns.
            couplerService.configureCouplerDomainAddress(domainAddress);
            communicator.factoryReset(doaResponse.getIndividualAddress());
        } catch (AbstractKnxException e) {
            throw new MasterResetException("Error while Factory Reset for : " + doaResponse.getIndividualAddress(), e);
        } finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
    }

    /**
     * A reset product is back in its factory domain, its serial number: the coupler goes there and
     * reads the address of the product by its serial number.
     */
    @Override
    public IndividualAddress checkProductReset(SerialNumber serialNumber) throws MasterResetException {
        try {
            couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted()
                            .withLocalizationMode().build());
            // The serial number bytes serve as the domain address, which is the product's factory
            // domain.
            couplerService.configureCouplerDomainAddress(serialNumber.getBytes());
            return communicator.individualAddressSerialNumberRead(serialNumber);
        } catch (AbstractKnxException e) {
            throw new MasterResetException("Could not read the address of the product " + serialNumber, e);
        } finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
    }

    /**
     * Gives the coupler the installation's domain address and pin code back.
     */
    @Override
    public void wrapUpRfResetUnknownProducts() throws MasterResetException {
        try {
            // The domain address is restored first. If that fails, the pin code is not restored
            // either. No filters are locked here.
            couplerService.configureCouplerDomainAddress(couplerDAO.getDomainAddress());
            couplerService.configureCouplerPinCode(couplerDAO.getInstallPinCode());
        } catch (KnxCouplerException e) {
            throw new MasterResetException("Could not restore the coupler configuration", e);
        }
    }

    @Override
    public String getProfileProperty() {
        return "SEC";
    }

    @Override
    public String getMediaTypeProperty() {
        return "RF";
    }

}
