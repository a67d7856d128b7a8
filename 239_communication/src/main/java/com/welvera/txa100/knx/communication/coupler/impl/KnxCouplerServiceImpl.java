/*
 * Drives a KNX coupler through a KnxCommunicator, and takes the coupler's address, serial number,
 * pin code, domain address and translation table from KnxCouplerDAO. Translations between RF and
 * TP group addresses are written, deleted or cleared with function property commands on object 2,
 * PID 62, and can be read back into the DAO. configureFilters merges the requested RfFilter into
 * activeFilter and switches on only the modes not yet on. configureFiltersEnd switches them off,
 * clears activeFilter and wakes threads blocked in waitForFilterEnd. The class also sends
 * domain-address (DoA) commands and polls their replies, relearns a coupler's pin code and domain
 * address, replays the stored configuration to the bus, and marks the coupler unavailable when a
 * factory-reset event reports done or failed.
 */
package com.welvera.txa100.knx.communication.coupler.impl;

import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.constants.KnxCommunicationConstants;
import com.welvera.easy.dao.coupler.exception.KnxCouplerException;
import com.welvera.easy.dao.coupler.model.CouplerConfiguration;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.model.DoaResponse;
import com.welvera.knxng.common.KnxCommunicationExceptionCode;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.txa100.knx.communication.coupler.KnxCouplerService;
import com.welvera.txa100.knx.communication.coupler.RfFilter;
import com.welvera.txa100.knx.communication.coupler.RfFilterBuilder;
import com.welvera.txa100.knx.communication.coupler.TranslationModeEnum;
import com.welvera.txa100.knx.communication.service.DD2ReaderService;
import com.welvera.txa100.knx.communication.service.IndividualAddressService;
import com.welvera.txa100.knx.communication.service.ProductSNReaderService;
import com.welvera.utils.events.AbstractAsyncEventHandler;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles communication with the KNX coupler.
 * <p>
 * It is possible to write and remove translation
 * </p>
 */
@Component
@Service
@Properties({
	    // The component subscribes to these three topics only; doHandleEvent acts on the done and
	    // fail topics and ignores the start topic.
	    @Property(name = "event.topics", value = { "resetFactoryCouplerStart",
	            "resetFactoryCouplerFail", "resetFactoryCouplerDone" })
	    
})
public class KnxCouplerServiceImpl extends AbstractAsyncEventHandler implements KnxCouplerService {

    // One shared instance is thrown by writeTranslationInCoupler, removeTranslation and
    // writeDoACommand when the DAO reports no usable coupler.
    private static final KnxCouplerException KNX_COUPLER_EXCEPTION =
            new KnxCouplerException("The coupler doesn't exist.", KnxCommunicationExceptionCode.NO_COUPLER_ERROR);
    
    // Length of one wait slice in waitForFilterEnd; the loop checks activeFilter and the deadline
    // again after every slice.
    private static final long WAITING_FOR_FILTER_END_TIMEOUT_MS = 1000l; // 1 s
    // Total time the no-argument waitForFilterEnd blocks before it gives up with an error log.
    private static final int MAX_WAITING_FOR_FILTER_END_MS = 5000; // 5 s

    // Pause before each poll of the DoA response count; together with WAIT_TIME_RF it bounds how
    // many polls readDoAResponse makes.
    private static long DOA_READ_WAIT_TIME = 1000l;
    private static long WAIT_TIME_RF = KnxCommunicationConstants.MAX_WAIT_TIME_RF;
    // Fixed delay applied before every DoA command write in writeDoACommand.
    private static long DOA_WRITE_WAIT_TIME = 2000l;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The communicator used to send requests to the coupler
     */
    @Reference
    private KnxCommunicator knxCommunicator;

    /**
     * The individual address service (to check whether the coupler address is used)
     */
    @Reference
    private IndividualAddressService individualAddressService;

    @Reference
    private ProductSNReaderService productSNReaderService;

    @Reference
    private DD2ReaderService dd2ReaderService;

    @Reference
    private EventAdmin eventAdmin;
    
	/**
     * the coupler dao which is in charge of retrieving the information about the coupler.
     */
    @Reference
    private KnxCouplerDAO knxCouplerDAO;

    // Filters states
    private RfFilter activeFilter = null;
    // Each flag records that its mode was switched on in the coupler. The configure methods set
    // it, and configureFiltersEnd clears it only when switching off succeeds, so a repeated
    // configureFilters call never resends a mode that is already on.
    private boolean systemBroadcastAllowed = false;
    private boolean p2pBroadcastRouted = false;
    private boolean groupMulticastRoute = false;
    private boolean localizationMode = false;
    
    // Monitor for handing activeFilter over to null between configureFiltersEnd and the threads
    // waiting in waitForFilterEnd.
    private final Object filterSync = new Object();

    @Override
    public void doHandleEvent(Event event) {
    	String eventTopic = event.getTopic();
        // A finished or a failed factory reset both leave the coupler marked unavailable; the
        // start topic changes nothing.
        if ("resetFactoryCouplerDone".equals(eventTopic)
                || "resetFactoryCouplerFail".equals(eventTopic)) {
            knxCouplerDAO.setCouplerAvailable(false);
        }
    }

	public boolean isConnected() {
        // The coupler counts as connected when the address service reports the fixed coupler
        // individual address as not available.
        return !individualAddressService.isAddressAvailable(IndividualAddressConstants.COUPL_ADDRESS);
    }

    /**
     * Write translation into the coupler. The command is retried up to 3 times.
     */
    @Override
    public void writeTranslationInCoupler(ExtendedGroupAddress rfAddress, GroupAddress tpAddress)
            throws KnxCouplerException {
        // Availability is checked only on this public path; loadTranslations calls
        // writeTranslation directly and skips this check.
        if (!knxCouplerDAO.isCouplerAvailable()) {
            throw KNX_COUPLER_EXCEPTION;
        }
        writeTranslation(rfAddress,tpAddress);
    }
    
    private void writeTranslation(ExtendedGroupAddress rfAddress, GroupAddress tpAddress) throws KnxCouplerException{
    	// isFromTp is true when the RF address carries the coupler's own serial number, and it
    	// reaches the builder through withUseCouplerSN.
    	boolean isFromTp = rfAddress.getSerialNumber().equals(knxCouplerDAO.getCouplerSn());
    	// Prepare the byte[] data message
    	byte[] data = new TranslationDataBuilder().withTpAddress(tpAddress).withRfAddress(rfAddress)
    			.withSerialNumber(rfAddress.getSerialNumber()).withTranslationMode(TranslationModeEnum.SET_RF_TRANSLATION).withUseCouplerSN(isFromTp)
                .build();

        // Up to three attempts: each failure decrements retries, and success sets it to -1 to
        // leave the loop. Trace: fail (2), fail (1), fail (0) throws; fail (2), success (-1) ends
        // without error.
        int retries = 3;
        while(retries > 0){
        	retries--;
            try {
                // Sends the message to the device (object type 2, PID 62: filter table)
                knxCommunicator.functionPropertyCommand(
                		knxCouplerDAO.getCouplerAddress(), 2,
                        62, data);
            	// Stop loop when succeed
            	retries = -1;
            } catch (KnxCommunicatorException e) {
                // Failures before the last attempt are only logged, and the exception thrown after
                // the last one carries no cause, so the communicator error shows up only in these
                // logs.
                logger.warn("Error when trying to write a translation" + rfAddress , e, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
				if(retries == 0){
					throw new KnxCouplerException("Could not add a new translation with the TP group address " + tpAddress + " and RF group address "
							+ rfAddress, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
				}
            }
		}
    }

    /**
     * Remove translation from the coupler.
     * 
     * @throws KnxCouplerException In case of error
     */
    @Override
    public void removeTranslation(ExtendedGroupAddress rfAddress, GroupAddress tpAddress) throws KnxCouplerException {
        if (!knxCouplerDAO.isCouplerAvailable()) {
            throw KNX_COUPLER_EXCEPTION;
        }

        // Same serial comparison as writeTranslation, which selects the coupler serial flag for
        // the delete command.
        boolean isFromTp = rfAddress.getSerialNumber().equals(knxCouplerDAO.getCouplerSn());

        // Prepare the byte[] data message
        byte[] data = new TranslationDataBuilder().withTpAddress(tpAddress).withRfAddress(rfAddress)
                .withSerialNumber(rfAddress.getSerialNumber()).withTranslationMode(TranslationModeEnum.DELETE_RF_TRANSLATION).withUseCouplerSN(isFromTp)
                .build();
        // Unlike writeTranslation, only one attempt is made, and the communicator error is kept as
        // the cause.
        try {
            // Sends the message
            knxCommunicator.functionPropertyCommand(knxCouplerDAO.getCouplerAddress(),
                    2, 62, data);
        } catch (KnxCommunicatorException e) {
            throw new KnxCouplerException("Could not remove a translation with the TP group address " + tpAddress
                    + " and RF group address " + rfAddress, e, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }


    /* (non-Javadoc)
	 * @see com.welvera.txa100.knx.communication.coupler.KnxCouplerService#removeAllTranslations()
	 */
	@Override
	public void removeAllTranslations() throws KnxCouplerException {
		// The device is cleared first, and the DAO is cleared only if that call returns, because
		// an exception skips the DAO removal; with no coupler object nothing happens.
		if(knxCouplerDAO.getCoupler() != null){
			removeAllTranslationsKnxOnly();	
			knxCouplerDAO.removeTranslations();
		}
	}

	/* (non-Javadoc)
	 * @see com.welvera.txa100.knx.communication.coupler.KnxCouplerService#removeAllTranslationsKnxOnly()
	 */
	@Override
	public void removeAllTranslationsKnxOnly() throws KnxCouplerException {
		// This guard checks only that a coupler object exists, not isCouplerAvailable, and when
		// none exists it returns without error.
		if(knxCouplerDAO.getCoupler() != null){
			// Only the mode is set, so the builder gets no addresses or serial number for this
			// delete-all command.
			byte[] data = new TranslationDataBuilder().withTranslationMode(TranslationModeEnum.DELETE_ALL_RF_TRANSLATIONS).build();
	        try {
	            // Sends the message
	            knxCommunicator.functionPropertyCommand(knxCouplerDAO.getCouplerAddress(),
	                    2, 62, data);
	        } catch (KnxCommunicatorException e) {
	            throw new KnxCouplerException("Could not remove All the translations", e, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
	        }
		}

	}

	@Override
	public synchronized void configureFilters(RfFilter filter) throws KnxCouplerException {
        // Throws before activeFilter is touched, so an unavailable coupler leaves the merged
        // filter and the flags unchanged.
        if (!knxCouplerDAO.isCouplerAvailable()) {
			throw new KnxCouplerException("No Couple Available to start filters", KnxCommunicationExceptionCode.NO_COUPLER_ERROR);
        }

        // The steps below read the merged activeFilter, so modes requested by an earlier call stay
        // requested.
        setActiveFilter(filter);

        try{
        	// Modes are switched on in this order, and each step throws on failure, so later steps
        	// are not attempted.
        	configureSystemBroadcastAllowed();
        	configureP2PBroadcastRouted();
        	configureGroupMulticastRoute();
        	configureLocalizationModeOn();
        }catch (KnxCouplerException e) {
        	// configureFiltersEnd switches off every mode whose flag is set, including modes set
        	// by earlier calls, and clears activeFilter before the error is rethrown.
        	logger.debug("rolling back filters successfully set");
			configureFiltersEnd();
			throw new KnxCouplerException("Could not setup properly the coupler filters", e,
					KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
		}
	}


	private void setActiveFilter(RfFilter filter) {
		if(activeFilter == null){
        	activeFilter = filter;
        }else{
        	// A later filter is combined with the current one through RfFilterBuilder, so
        	// activeFilter stays non-null until configureFiltersEnd.
        	activeFilter = new RfFilterBuilder(activeFilter).withFilter(filter).build();
        } 
	}

	private void configureGroupMulticastRoute() throws KnxCouplerException {
		// The write is skipped when the mode is already on or not requested; the other three
		// configure methods follow the same pattern.
		if(!groupMulticastRoute && activeFilter.isGroupMulticastRoute()){
			if(configureMulticastMessages(KnxCommunicationConstants.GROUP_MULTICAST_ROUTE)){
				groupMulticastRoute = true;
			}else{
				throw new KnxCouplerException("error while configuring coupler with group multicast route",
						KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
			}
		}
	}

	private void configureP2PBroadcastRouted() throws KnxCouplerException {
		if(!p2pBroadcastRouted && activeFilter.isP2pBroadcastRouted()){
			// The flag is set only when both P2P broadcast PIDs were written.
			if(configureP2PBroadcastMessages(KnxCommunicationConstants.P2P_BROADCAST_ROUTED)){
				p2pBroadcastRouted = true;
			}else{
				throw new KnxCouplerException("error while configuring coupler with P2P broadcast routed",
						KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
			}
		}
	}

	private void configureSystemBroadcastAllowed() throws KnxCouplerException  {
        if (!systemBroadcastAllowed && activeFilter.isSystemBroadcastAllowed()) {
            // Sent to object 1, PID 60 by configureSystemBroadcastMessages.
            if (configureSystemBroadcastMessages(KnxCommunicationConstants.SYSTEM_BROADCAST_ALLOWED)) {
				systemBroadcastAllowed = true;
			} else{
				throw new KnxCouplerException("error while configuring coupler with system broadcast allowed",
						KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
			}
        }
	}

	private void configureLocalizationModeOn() throws KnxCouplerException  {
        // Switching localization on gets a single attempt, while configureFiltersEnd allows three
        // attempts to switch it off.
        if (!localizationMode && activeFilter.isLocalizationMode()) {
    		// 66: localization mode on, 1 attempt
    		if (setConfigurationMode((byte) 66, 1)) {
    			localizationMode = true;
    		} else {
				throw new KnxCouplerException("error while setting configuration mode on coupler",
						KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
			}
		}
	}

    private boolean configureSystemBroadcastMessages(byte[] value) {
        try {

            // Returns false instead of throwing, so each caller decides whether to raise an error
            // or leave its flag untouched.
            knxCommunicator.propertyWrite(knxCouplerDAO.getCouplerAddress(), 1, 60, 1,1, value);
            return true;
        } catch (KnxCommunicatorException e) {
            logger.error("error while configuring coupler system broadcast mode with value {}", value, e);
            return false;
        }
    }

	@Override
	public synchronized void configureFiltersEnd() throws KnxCouplerException {
        // The check sits outside the try, so with no coupler activeFilter is not cleared and
        // waiting threads are not woken; they wait until their timeout.
        if (!knxCouplerDAO.isCouplerAvailable()) {
			throw new KnxCouplerException("No Coupler Available to stop filters",
					KnxCommunicationExceptionCode.NO_COUPLER_ERROR);
		}
        try {
	        // Localization mode off (67), up to 3 attempts
	        if (localizationMode && setConfigurationMode((byte) 67, 3)) {
	        		localizationMode = false;
	        }
	        
	        
	        // system broadcast
	        if (systemBroadcastAllowed && configureSystemBroadcastMessages(KnxCommunicationConstants.SYSTEM_BROADCAST_BLOCKED)) {
				systemBroadcastAllowed = false;
			}
	
			
	        // P2P Broadcast routed
	        if (p2pBroadcastRouted && configureP2PBroadcastMessages(KnxCommunicationConstants.P2P_BROADCAST_BLOCKED)) {
				p2pBroadcastRouted = false;
			}
	
	
	        // Group multicast routed
	        if (groupMulticastRoute && configureMulticastMessages(KnxCommunicationConstants.GROUP_MULTICAST_TABLE)) {
				groupMulticastRoute = false;
			}
        } finally {
        	// This runs whenever the try is entered, even if a step throws, so waiters are
        	// released; notifyAll wakes every thread waiting in waitForFilterEnd.
        	synchronized (filterSync) {
        		activeFilter = null;
        		// notify that filters are all off
        		filterSync.notifyAll();
			}
        }
	}
	

	// Writes four bytes to object 2, PID 81: 0x00, the first two install pin code bytes from the
	// DAO and the mode byte. It returns true on the first successful write and false after count
	// failures; with count 3 and three failures it logs three errors and returns false. The
	// address comes from getCoupler(), so a coupler object must exist.
	private boolean setConfigurationMode(byte param, int count){
		for (int i = 0; i < count; i++) {
            try {
                    knxCommunicator.propertyWrite(knxCouplerDAO.getCoupler().getAddress(), 2, 81, 1,1,
                                    new byte[] { 0x00, knxCouplerDAO.getInstallPinCode()[0], knxCouplerDAO.getInstallPinCode()[1], param });
                    return true;
            } catch (KnxCommunicatorException e) {
                logger.error("error while configuring coupler localization mode with value {}", param, e);
            }
		}
		return false;
	}

	
    // The same value goes to PIDs 52 and 53. If the first write succeeds and the second fails, the
    // method returns false and the caller's flag stays unchanged although one PID was written.
    private boolean configureP2PBroadcastMessages(byte[] value) {
        try {
            knxCommunicator.propertyWrite(knxCouplerDAO.getCouplerAddress(), 1, 52, 1,1, value);
            knxCommunicator.propertyWrite(knxCouplerDAO.getCouplerAddress(), 1, 53, 1,1, value);
            return true;
        } catch (KnxCommunicatorException e) {
            logger.error("error while configuring coupler P2P Broadcast mode with value {}", value, e);
            return false;
        }
    }
	
    // Same two-write pattern on PIDs 54 and 55; configureFiltersEnd uses it with
    // GROUP_MULTICAST_TABLE to switch routing back.
    private boolean configureMulticastMessages(byte[] value) {
        try {
            knxCommunicator.propertyWrite(knxCouplerDAO.getCouplerAddress(), 1, 54, 1,1, value);
            knxCommunicator.propertyWrite(knxCouplerDAO.getCouplerAddress(), 1, 55, 1,1, value);
            return true;
        } catch (KnxCommunicatorException e) {
            logger.error("error while configuring coupler P2P Broadcast mode with value {}", value, e);
            return false;
        }
    }

    
    /**
     * Set the domain address in the coupler
     * 
     * @param bytes the 6 bytes representing the domainAddress
     * @throws KnxCouplerException if the configuration cannot be set
     */
    public void configureCouplerDomainAddress(byte[] bytes) throws KnxCouplerException {
        // Writes object 0, PID 82 on the coupler, the property that relearnConfiguration reads
        // back.
        try {
            knxCommunicator.propertyWrite(knxCouplerDAO.getCouplerAddress(),
 0, 82, 1, 1, bytes);
        } catch (KnxCommunicatorException e) {
            throw new KnxCouplerException("Could not configure Coupler DomainAddress", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

    /**
     * Set the installation pin code in the coupler
     * 
     * @param bytes the 2 bytes representing the install pin code
     * @throws KnxCouplerException if the configuration cannot be set
     */
    public void configureCouplerPinCode(byte[] bytes) throws KnxCouplerException {
        // Sent to the fixed coupler individual address rather than the DAO's address; object 1,
        // PID 255 is the property that readPinCode reads.
        try {
            knxCommunicator.propertyWrite(IndividualAddressConstants.COUPL_ADDRESS,
                    1, 255, 1, 1, bytes);
        } catch (KnxCommunicatorException e) {
            throw new KnxCouplerException("Could not configure Coupler pin code ", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }
    
    /**
     * Set the given filter to the coupler
     * 
     * @param pid PID to use to set the filter
     * @param bytes encoded filter to set to the coupler
     * @throws KnxCouplerException if the configuration cannot be set
     */
    public void configureCouplerFilter(int pid, byte[] bytes) throws KnxCouplerException {
        // The caller chooses the PID on object 2; a failure is wrapped with the communicator error
        // as its cause.
        try {
            knxCommunicator.propertyWrite(knxCouplerDAO.getCouplerAddress(),
 2, pid, 1, 1, bytes);
        } catch (KnxCommunicatorException e) {
            throw new KnxCouplerException("Could not configure Coupler DomainAddress", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }


    /**
     * Write into the coupler the translations stored in the coupler configuration.
     * @throws KnxCouplerException 
     */
    private void loadTranslations() throws KnxCouplerException {
        // Each entry goes through writeTranslation with its three attempts. The first entry that
        // still fails aborts the loop, and the entries written before it stay in the coupler.
        if(!knxCouplerDAO.getTranslations().isEmpty()){
            for (Map.Entry<ExtendedGroupAddress, GroupAddress> translation : knxCouplerDAO.getTranslations().entrySet()) {
                writeTranslation(translation.getKey(), translation.getValue());
			}
        }
	}
    
    // Reads sizeResponse bytes in one request and splits them into records of recordLength bytes.
    // With sizeResponse 28 and recordLength 14 the result is two records, bytes 0–13 and 14–27;
    // with 30 the trailing 2 bytes are dropped because the record count uses integer division.
    private List<byte[]> readFrames(int sizeResponse, int pid, int recordLength) throws KnxCommunicatorException {
        List<byte[]> listResult = new ArrayList<byte[]>();
        byte[] allResponse = knxCommunicator.propertyReadStandardFrame(knxCouplerDAO.getCouplerAddress(),
                2, pid, sizeResponse, 1);
        int nbResponse = sizeResponse / recordLength;
        for (int i = 0; i < nbResponse; i++) {
            int startIndex = i * recordLength;
            listResult.add(Arrays.copyOfRange(allResponse, startIndex, startIndex + recordLength));
        }
        return listResult;
    }
    
    @Override
    public void writeDoACommand(byte command, SerialNumber serialNumber, IndividualAddress ia1) throws KnxCouplerException {
        // Checks only that a coupler object exists, not that it is available.
        if (knxCouplerDAO.getCoupler() == null) {
            throw KNX_COUPLER_EXCEPTION;
        }
            try {
                // The fixed pause comes before every write; an interruption during it is wrapped
                // as a communicator error.
                Thread.sleep(DOA_WRITE_WAIT_TIME);
                byte[] data = TR131DoAUtils.createDataForDoACommand(command, serialNumber, ia1);       
                knxCommunicator.propertyWrite(knxCouplerDAO.getCouplerAddress(),
                        2, 70,
                        1, 1, data);
            } catch (KnxCommunicatorException | InterruptedException e) {
                throw new KnxCouplerException("The write of domain adressing failed", e, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
            }
    }
    
    @Override
    public List<DoaResponse> readDoAResponse() throws KnxCouplerException{
        // Polls with the class's default timing constants.
        return this.readDoAResponse(DOA_READ_WAIT_TIME, WAIT_TIME_RF);
    }
    
    @Override
    public List<DoaResponse> readDoAResponse(long requestTimeout, long maxTimeout)
            throws KnxCouplerException {

        final List<DoaResponse> records = new ArrayList<DoaResponse>();

        try {
            // Read Response nb of table
            byte[] propertyResponse;
            int sizeResponse = 0;
            int count = 0;
            // At most WAIT_TIME_RF / DOA_READ_WAIT_TIME + 1 polls, each preceded by a 1 s sleep; a
            // ratio of 4 allows up to five polls, about five seconds.
            while (sizeResponse == 0 && count <= WAIT_TIME_RF / DOA_READ_WAIT_TIME) {
                logger.info("Read DOA Loop " + count);
                Thread.sleep(DOA_READ_WAIT_TIME);
                propertyResponse = knxCommunicator.propertyRead(knxCouplerDAO.getCouplerAddress(),
                        2, 71, 1, 0);

                // The last two bytes of the response are read as a signed big-endian count of
                // response bytes; 0x00 0x1C gives 28.
                sizeResponse = new BigInteger(Arrays.copyOfRange(propertyResponse, propertyResponse.length - 2,
                        propertyResponse.length)).intValue();
                count++;
            }
            // If polling ends with a zero count, the method returns an empty list instead of
            // failing.
            if (sizeResponse > 0) {
                // Each DoA record is 14 bytes, so a count of 28 yields two DoaResponse entries.
                List<byte[]> readFrames = readFrames(sizeResponse, 71, 14);
                for (byte[] response : readFrames) {
                    DoaResponse doaResponse = TR131DoAUtils.parseDoAResponse(response);
                    records.add(doaResponse);
                }
            }

            return records;
        } catch (KnxCommunicatorException | InterruptedException e) {
            throw new KnxCouplerException("The read of DOA response failed", e,
                    KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
        }
    }

      
    @Override
    public void writeCouplerConfigurationToBus() throws KnxCouplerException {
        // Nothing is sent when the DAO holds no configuration or an empty one.
        if(knxCouplerDAO.getConfiguration()!= null && !knxCouplerDAO.getConfiguration().isEmpty()){
            
            // The pin code is written first, then the domain address by serial number. The
            // coupler's table is then cleared before the stored translations are replayed, so if
            // every step succeeds the coupler holds exactly the DAO's translations.
            try {
                // configure installer pin code
                configureCouplerPinCode(knxCouplerDAO.getInstallPinCode());
                
                // Configure the domainAddress
                knxCommunicator.domainAddressSerialNumberWrite(knxCouplerDAO.getCouplerSn(), knxCouplerDAO.getDomainAddress());
                
                // remove all translations from the coupler's memory
                removeAllTranslationsKnxOnly();
                // load translations from the coupler configuration
                loadTranslations();
            } catch (KnxCouplerException |KnxCommunicatorException e) {
              // Coupler and communicator failures are both rewrapped; the steps done before the
              // failure stay applied.
              throw new KnxCouplerException("Can't load Coupler configuration on Bus", e,KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
            }
        }
        
    }

    
    
    @Override
    public CouplerConfiguration relearnConfiguration(IndividualAddress address, SerialNumber sn)
            throws KnxCouplerException {
        CouplerConfiguration configuration = null;
        
    
        try {
            // The first four bytes of each read response are skipped: bytes 4–5 give the two-byte
            // pin code and bytes 4–9 of the domain read give the six-byte domain address, the
            // sizes the configure methods write.
            byte[] installPinCode = Arrays.copyOfRange(readPinCode(address), 4,6);
            byte[] domainAddress = Arrays.copyOfRange(readDomainAddress(address), 4,10);
            // The relearned configuration starts with an empty translation map;
            // loadTranslations(IndividualAddress) reads the translations separately.
            configuration = new CouplerConfiguration(installPinCode, domainAddress, new HashMap<ExtendedGroupAddress,GroupAddress>(), sn);
        } catch (KnxCommunicatorException e) {
            throw new KnxCouplerException("Can't load configuration of coupler", e,KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
          }
        
        return configuration;
    }
    
    private byte[] readPinCode(IndividualAddress address) throws KnxCommunicatorException{
            return knxCommunicator.propertyRead(address, 1,
                            255, 1, 1);
    }
    
    private byte[] readDomainAddress(IndividualAddress address) throws KnxCommunicatorException{
            return knxCommunicator.propertyRead(address, 0,
                            82, 1, 1);
    }
    
    @Override
    public void loadTranslations(IndividualAddress address) throws KnxCouplerException {

        try {
        // Translations are collected here and passed to the DAO only after the loop ends, so a
        // failed read leaves the DAO untouched.
        Map<ExtendedGroupAddress, GroupAddress> loadedTranslations = new HashMap<ExtendedGroupAddress, GroupAddress>();


            // 32767 is the maximum integer for a relative address
            for (short count = 0; count < 32767; count+=8) {
                // The index is sent as two big-endian bytes, ByteBuffer's default order; it starts
                // at 0 and grows by 8 per request.
                byte[] data = knxCommunicator.functionPropertyStateRead(address,
                        2, 62,
                        ByteBuffer.allocate(2).putShort(count).array());

                // A non-zero byte 2 in the reply ends the scan.
                if (data[2] != 0) {
                    logger.debug("No more translation to read in coupler");
                    break;
                }
                // Reply layout as parsed: bytes 4–9 are the serial number, 10–11 the RF group
                // address and 12–13 the TP group address, and each address is read as a signed
                // big-endian number.
                SerialNumber sn = new SerialNumber(Arrays.copyOfRange(data, 4, 10));
                ExtendedGroupAddress rfAddress = new ExtendedGroupAddress(new BigInteger(Arrays.copyOfRange(data, 10, 12)).intValue(), sn);
                GroupAddress tpAddress = new GroupAddress(new BigInteger(Arrays.copyOfRange(data, 12, 14)).intValue());
                // A repeated RF address replaces the earlier TP address in the map.
                loadedTranslations.put(rfAddress, tpAddress);
            }     
            knxCouplerDAO.loadTranslations(loadedTranslations);
            // The success event is posted only after the DAO has the new map; a communicator error
            // posts the failure event instead.
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/coupler/TRANSLATIONS_LOADED", (Map) null));
        } catch (KnxCommunicatorException e) {
            eventAdmin.postEvent(new Event("com/welvera/knxng/services/coupler/TRANSLATIONS_FAILED", (Map) null));
            throw new KnxCouplerException("Can't load translations of coupler", e, KnxCommunicationExceptionCode.COMMUNICATOR_ERROR);
          }

    }
    
    @Override
    public void startCouplerDiscovery(){
        try {
            // Sends a broadcast network parameter read for object 0, PID 11 with no test data;
            // replies are not collected here.
            knxCommunicator.networkParameterReadBroadcast(
                    0,
                    11, 
                    new byte[0]);
        } catch (KnxCommunicatorException e) {
            // No reply is expected when there is no coupler, so the error is logged at info level
            // and not rethrown.
            logger.info("We did not receive a response after sending the knx request to discover the couplers on the installation. This can happen if there is no coupler. {}", e.getMessage());
        }
    }
    
    
    @Override
    public void waitForFilterEnd() {
    	waitForFilterEnd(MAX_WAITING_FOR_FILTER_END_MS);
    }
    
    
    // Blocks until configureFiltersEnd clears activeFilter or timeoutMs elapses. Waiting in 1 s
    // slices means the deadline is checked again even without a notify; an interrupt is logged and
    // the loop keeps waiting.
    protected void waitForFilterEnd(int timeoutMs) {
    	synchronized (filterSync) {
        	DateTime timeout = DateTime.now().plusMillis(timeoutMs);
        	while(activeFilter != null && DateTime.now().isBefore(timeout)){
        		try {
        			filterSync.wait(WAITING_FOR_FILTER_END_TIMEOUT_MS);
        		} catch (InterruptedException e) {
        			logger.error("thread interrupted while waiting", e);
        		}
        	}
        	// Reaching the deadline is not reported to the caller; it is only logged.
        	if(activeFilter != null){
        		logger.error("timeout is reached before coupler filters are off");
        	}
		}
		
	}


	// The OSGi runtime uses these bind and unbind pairs to swap references. Each unbind clears its
	// field only if the field still holds the instance being removed, so an unbind that arrives
	// after a rebind keeps the new reference.
	protected void bindKnxCommunicator(KnxCommunicator knxCommunicator) {
        this.knxCommunicator = knxCommunicator;
    }

    protected void unbindKnxCommunicator(KnxCommunicator communicator) {
        if (this.knxCommunicator == communicator) {
            this.knxCommunicator = null;
        }
    }

    protected void bindIndividualAddressService(IndividualAddressService individualAddressService) {
        this.individualAddressService = individualAddressService;
    }

    protected void unbindIndividualAddressService(IndividualAddressService service) {
        if (this.individualAddressService == service) {
            this.individualAddressService = null;
        }
    }

    protected void bindProductSNReaderService(ProductSNReaderService productSNReaderService) {
        this.productSNReaderService = productSNReaderService;
    }

    protected void unbindProductSNReaderService(ProductSNReaderService service) {
        if (this.productSNReaderService == service) {
            this.productSNReaderService = null;
        }
    }

    protected void bindDd2ReaderService(DD2ReaderService dd2ReaderService) {
        this.dd2ReaderService = dd2ReaderService;
    }

    protected void unbindDd2ReaderService(DD2ReaderService service) {
        if (this.dd2ReaderService == service) {
            this.dd2ReaderService = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }


    protected void bindKnxCouplerDAO(KnxCouplerDAO knxCouplerDAO) {
        this.knxCouplerDAO = knxCouplerDAO;
    }

    protected void unbindKnxCouplerDAO(KnxCouplerDAO dao) {
        if (this.knxCouplerDAO == dao) {
            this.knxCouplerDAO = null;
        }
    }
}
