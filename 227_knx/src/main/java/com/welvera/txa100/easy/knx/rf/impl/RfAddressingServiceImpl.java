/*
 * Sets up an RF coupler over KNX, writes and verifies addresses on RF products, and reads their
 * serial numbers. Every method except configureCouplerEnd places its bus calls between
 * startAndLockFilters and an unlockAndStopFilters in a finally block, so the filters are released
 * even when a call throws. configureCouplerStart points the coupler's domain address and filter 83
 * at one product's serial number, and configureCouplerEnd restores the stored domain address and
 * an empty serial number. The write and check methods share private helpers that choose their
 * behaviour from a signed command byte, and KNX failures are rethrown as RfException with a code.
 */
package com.welvera.txa100.easy.knx.rf.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.constants.KnxCommunicationConstants;
import com.welvera.easy.groupaddress.constants.GroupAddressConstants;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.installation.exception.RfExceptionCode;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.model.DoaResponse;
import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.knx.rf.RfAddressingService;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.txa100.knx.communication.coupler.KnxCouplerService;
import com.welvera.txa100.knx.communication.coupler.RfFilterBuilder;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code Service} to manage addressing for RF products.
 * @see RfAddressingService
 */
@Component
@Service
public class RfAddressingServiceImpl implements RfAddressingService {

    Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private KnxCommunicator communicator;

    @Reference
    private KnxCouplerDAO couplerDAO;

    @Reference
    private KnxCouplerService couplerService;

    @Reference
    private CouplerFiltersControllerService couplerFiltersControllerService;

    private static final String ACTION_WRITE = "write";
    private static final String ACTION_CHECK = "check";
    /**
     * Placeholder {0} takes ACTION_WRITE or ACTION_CHECK, {1} the individual address and {2} the
     * serial number; MessageFormat prints a null argument as "null", so the null-parameter
     * messages still format.
     */
    private static final String MESSAGE_ERROR = "The {0} of an address {1} on sn {2} failed";

    /**
     * {@inheritDoc}
     */
    @Override
    public void configureCouplerStart(SerialNumber serialNumber) throws RfException {
    	// The check runs before any filter is locked, so throwing here needs no unlock.
    	if (serialNumber == null) {
    		throw new RfException("The coupler could not be configured, parameter null", RfExceptionCode.COUPLER_ERROR);
    	}
        try {
        	// Unlike the other methods, this filter set also allows system broadcast.
        	couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withSystemBroadcastAllowed().withP2pBroadcastRouted().withLocalizationMode().build());
            // The product's serial number bytes serve as the coupler's domain address until
            // configureCouplerEnd writes the stored one back.
            couplerService.configureCouplerDomainAddress(serialNumber.getBytes());
            // configureCouplerEnd sets this same filter 83 to an empty serial number.
            couplerService.configureCouplerFilter(83, serialNumber.getBytes());
        } catch (AbstractKnxException e) {
        	throw new RfException("The coupler could not be configured", e, RfExceptionCode.COUPLER_ERROR);
        } finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void writeDoA(SerialNumber serialNumber, IndividualAddress individualAddress) throws RfException {
        // -18 is the only command value for which writeAddress first configures the coupler domain
        // address.
        writeAddress((byte) -18, serialNumber, individualAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void writeIndividualAddress(SerialNumber serialNumber, IndividualAddress individualAddress) throws RfException {
        // -34 skips the domain-address step in writeAddress and sends the command directly.
        writeAddress((byte) -34, serialNumber, individualAddress);
    }

    /**
     * Shared by writeDoA and writeIndividualAddress; a null argument is rejected with MEDIA_ERROR
     * before any filter is touched.
     */
    private void writeAddress(byte command, SerialNumber serialNumber, IndividualAddress individualAddress) throws RfException {
    	if (serialNumber == null || individualAddress == null) {
    		throw new RfException(MessageFormat.format(MESSAGE_ERROR, ACTION_WRITE, individualAddress, serialNumber), RfExceptionCode.MEDIA_ERROR);
    	}
        try {
            couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
            // The DoA write command needs the coupler domain address configured first
            if (command == -18) {
                // The domain address comes from the DAO, so a write after configureCouplerStart
                // replaces the serial-number domain that method set.
                couplerService.configureCouplerDomainAddress(couplerDAO.getDomainAddress());
            }
            couplerService.writeDoACommand(command, serialNumber, individualAddress);
        } catch (AbstractKnxException e) {
			throw new RfException(MessageFormat.format(MESSAGE_ERROR, ACTION_WRITE, individualAddress, serialNumber),
					e, RfExceptionCode.MEDIA_ERROR);
        } finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
    }

    /**
     * Checks if the address is correctly written on the product.
     * @param command is the command to use to check the address write on the product, either with DOA or IA.
     * @param serialNumber is the serial number of the product.
     * @param individualAddress is the IA you want to check the writing.
     * @return true if the address is correctly written on the product else false
     * @throws RfException
     */
    private boolean checkDoAResponse(byte command, SerialNumber serialNumber, IndividualAddress individualAddress) throws RfException {
    	if (serialNumber == null || individualAddress == null) {
    		throw new RfException(MessageFormat.format(MESSAGE_ERROR, ACTION_CHECK, individualAddress, serialNumber), RfExceptionCode.MEDIA_ERROR);
    	}
    	// Stays false when no response record matches, and also when the command is neither -36
    	// nor -20.
    	boolean result = false;
        try {
            couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
        	// Verification sends the command again and then reads the responses the coupler
        	// collected; the answer comes only from searching that list.
        	couplerService.writeDoACommand(command, serialNumber, individualAddress);
            List<DoaResponse> records = couplerService.readDoAResponse();
            // -36 requires both the serial number and the individual address to match, while -20
            // compares the domain address with the DAO's value and ignores the individualAddress
            // argument.
            if (command == -36) {
            	result = isRecordsContainsSnAndIA(serialNumber, individualAddress, records);
            } else if (command == -20) {
            	result = isRecordsContainsSnAndDoA(serialNumber, records);
            }
        } catch (AbstractKnxException e) {
			// Bus failures during a check carry CHECK_FAILED, unlike the MEDIA_ERROR used for null
			// arguments.
			throw new RfException(
					MessageFormat.format(MESSAGE_ERROR, ACTION_CHECK, individualAddress, serialNumber), e,
					RfExceptionCode.CHECK_FAILED);
		} finally {
			couplerFiltersControllerService.unlockAndStopFilters();
		}
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean checkIndividualAddress(SerialNumber serialNumber, IndividualAddress individualAddress) throws RfException {
    	// Verifies the individual address with command -36.
    	return checkDoAResponse((byte) -36, serialNumber, individualAddress);
    }

    private boolean isRecordsContainsSnAndIA(SerialNumber serialNumber, IndividualAddress individualAddress, List<DoaResponse> records) {
        // Returns on the first record that matches both fields; an empty list gives false.
        for (DoaResponse doaResponse : records) {
            if (doaResponse.getIndividualAddress().equals(individualAddress) && doaResponse.getSerialNumber().equals(serialNumber)) {
                return true;
            }
        }
        return false;
    }

    private boolean isRecordsContainsSnAndDoA(SerialNumber serialNumber, List<DoaResponse> records) {
        for (DoaResponse doaResponse : records) {
            // Arrays.equals compares the contents of the two arrays, and the DAO's domain address
            // is fetched again for each record.
            if (Arrays.equals(doaResponse.getDomainAddress(), couplerDAO.getDomainAddress()) && doaResponse.getSerialNumber().equals(serialNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean checkDoA(SerialNumber serialNumber, IndividualAddress individualAddress) throws RfException {
    	// Verifies with command -20, which matches on the serial number and the DAO's domain
    	// address.
    	return checkDoAResponse((byte) -20, serialNumber, individualAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void configureCouplerEnd() throws RfException {
    	// This method checks that a coupler is available rather than checking arguments, and it
    	// locks no filters.
    	if (!couplerDAO.isCouplerAvailable()) {
    		throw new RfException("The coupler doesn't exist.", RfExceptionCode.NO_COUPLER);
    	}
        try {
            couplerService.configureCouplerDomainAddress(couplerDAO.getDomainAddress());
            // Clears the serial number that configureCouplerStart put in filter 83.
            couplerService.configureCouplerFilter(83, GroupAddressConstants.EMPTY_SERIAL_NUMBER);
        } catch (AbstractKnxException e) {
        	throw new RfException("The coupler could not be configured", e, RfExceptionCode.COUPLER_ERROR);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void setRfProductConfigType(IndividualAddress individualAddress) throws RfException {
		if (individualAddress == null) {
    		throw new RfException("Theset of product in Mode TX100 failed : parameter null", RfExceptionCode.MEDIA_ERROR);
    	}
        try {
        	couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
            // Writes PID_CONFIG_TYPE_TX100 to the product's property 238 of object 1.
            communicator.propertyWrite(individualAddress, 1, 238, 1, 1, KnxCommunicationConstants.PID_CONFIG_TYPE_TX100);
        } catch (AbstractKnxException e) {
            // Bus failures are only logged at warn level, so the caller gets a normal return even
            // when the write did not succeed.
            logger.warn("Can't Configure Product on address " + individualAddress, e);
        } finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public SerialNumber readSerialNumber(IndividualAddress individualAddress) throws RfException {
        byte[] serialNumberAsByteArray;
		SerialNumber serialNumber = null;
        try {
        	couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
            // The null check comes after the filters are locked, so a null address still passes
            // through the finally block and unlocks them.
            if (individualAddress == null) {
                return null;
            }
            serialNumberAsByteArray = communicator.propertyRead(individualAddress, 0, 11, 1, 1);
			// Bytes 4 to 9 form the six-byte serial number. A response shorter than 4 bytes makes
			// copyOfRange throw ArrayIndexOutOfBoundsException, which becomes an RfException. A
			// response of 4 to 9 bytes is padded with zeros instead.
			serialNumber = new SerialNumber(Arrays.copyOfRange(serialNumberAsByteArray, 4, 10));
        } catch (AbstractKnxException | ArrayIndexOutOfBoundsException e) {
           throw new RfException("Can't read serial number on address " + individualAddress, e, RfExceptionCode.MEDIA_ERROR);
        } finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
        return serialNumber;
    }


    /**
     * Each unbind method clears its field only if the same instance is being unbound, so a late
     * unbind of a replaced service leaves the newer binding in place.
     */
    protected void bindCommunicator(KnxCommunicator communicator) {
        this.communicator = communicator;
    }
    protected void unbindCommunicator(KnxCommunicator communicator) {
        if (this.communicator == communicator) {
            this.communicator = null;
        }
    }
    protected void bindCouplerDAO(KnxCouplerDAO couplerDAO) {
        this.couplerDAO = couplerDAO;
    }
    protected void unbindCouplerDAO(KnxCouplerDAO dao) {
        if (couplerDAO == dao) {
            couplerDAO = null;
        }
    }
    protected void bindCouplerService(KnxCouplerService couplerService) {
        this.couplerService = couplerService;
    }
    protected void unbindCouplerService(KnxCouplerService service) {
        if (couplerService == service) {
            couplerService = null;
        }
    }
    protected void bindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
		this.couplerFiltersControllerService = couplerFiltersControllerService;
	}
	protected void unbindCouplerFiltersControllerService(CouplerFiltersControllerService service) {
		if (couplerFiltersControllerService == service) {
			couplerFiltersControllerService = null;
		}
	}
}
