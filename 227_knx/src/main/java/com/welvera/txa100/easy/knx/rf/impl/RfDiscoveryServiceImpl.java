/*
 * Runs RF product discovery through the coupler and configures the products it finds.
 * startRfDiscovery sends a start frame built from a PIN or from a default constant and then
 * sleeps. readProductsFromCoupler reads the coupler's result buffer one product at a time, parses
 * each entry into a Product, and posts an OSGi event for products not already remembered. The
 * pin-code methods write the coupler's serial-number property and the product's PIN property.
 * Every bus operation except the first write in configureProductWithPinCodeForDiscovery sits
 * between startAndLockFilters and a finally unlockAndStopFilters. That method relies on
 * configureProductWithPinCode to do its own locking.
 */
package com.welvera.txa100.easy.knx.rf.impl;

import com.google.common.primitives.Bytes;
import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.coupler.constants.KnxCommunicationConstants;
import com.welvera.easy.dao.coupler.model.Coupler;
import com.welvera.easy.installation.exception.RfException;
import com.welvera.easy.installation.exception.RfExceptionCode;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.productdiscovery.DiscoveryConstants;
import com.welvera.knxng.common.AbstractKnxException;
import com.welvera.txa100.easy.dao.KnxCouplerDAO;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.txa100.easy.knx.rf.RfDiscoveryService;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.welvera.txa100.knx.communication.coupler.CouplerFiltersControllerService;
import com.welvera.txa100.knx.communication.coupler.RfFilterBuilder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code Service} to discover RF devices.
 * @see RfDiscoveryService
 */
@Component
@Service
public class RfDiscoveryServiceImpl implements RfDiscoveryService {

    Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private KnxCommunicator communicator;

    @Reference
    private KnxCouplerDAO couplerDAO;

    @Reference
    private CouplerFiltersControllerService couplerFiltersControllerService;

    @Reference
    private EventAdmin eventAdmin;

    @Reference
    private EasyFactory easyFactory;
    
    @Reference
    private ProductMemoryService productMemoryService;

    /**
     * After the start request, startRfDiscovery blocks the calling thread for this many
     * milliseconds.
     */
    private long waitTime = KnxCommunicationConstants.MAX_WAIT_TIME_RF;

    /**
     * {@inheritDoc}
     */
    @Override
	public void startRfDiscovery(byte[] pincode) throws RfException {
        try {
        	// Localization filters are stopped before the discovery filter set is locked.
        	couplerFiltersControllerService.stopLocalizationFilters();
        	couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withSystemBroadcastAllowed().withLocalizationMode().build());
            final byte[] data;
            if (pincode != null) {
                // The frame is a zero byte, the two PIN bytes and the mode byte PIN_CODE_N_ACCESS_ALL;
                // setRfProductsInProgMode uses the same layout with PIN_CODE_N_ENTER_CONFIG. The PIN must have at least
                // two bytes, or this throws ArrayIndexOutOfBoundsException, which is not caught
                // here.
                data = new byte[] { 0, pincode[0], pincode[1], KnxCommunicationConstants.PIN_CODE_N_ACCESS_ALL };
            } else {
                // With no PIN, a fixed frame from KnxCommunicationConstants is sent instead of the
                // built one.
                data = KnxCommunicationConstants.DATA_PIN_CODE_ACCESS_NEW;
            }
            // Uses the coupler from the DAO directly, without the availability check in
            // getCoupler; setRfProductsInProgMode writes to the same object 2 property 81.
            communicator.propertyWrite(couplerDAO.getCoupler().getAddress(), 2, 81, 1, 1, data);
            // An interrupt during this sleep is caught below and turned into an RfException.
            Thread.sleep(waitTime);
            logger.debug("Request to start the RF discovery sent.");
        } catch (AbstractKnxException | InterruptedException e) {
        	throw new RfException("The coupler could not be configured and the discovery started", e, RfExceptionCode.MEDIA_ERROR);
        } finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public List<Product> readProductsFromCoupler(boolean ignoreFactoryProducts, boolean sendEvent)
			throws RfException {
        List<Product> products = new ArrayList<>();
        try{
        	couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withSystemBroadcastAllowed().withLocalizationMode().build());
            Coupler coupler = getCoupler();
            // Bytes 4 and 5 of the response to the read of object 2 property 80 at index 0 hold
            // the buffer size.
            byte[] sizeBytes = Arrays.copyOfRange(communicator.propertyRead(coupler.getAddress(), 2, 80, 1, 0), 4, 6);
            // BigInteger reads the two bytes as a signed big-endian number, and each product takes
            // 88 bytes. For example, bytes 0x01 0x60 give 352, and 352 / 88 = 4 products. A size
            // with the high bit set is negative, so the loop does not run.
            int nbResults = new BigInteger(sizeBytes).intValue()/88;
            logger.debug("Number of RF products discovered is {}.", nbResults);
            for (int i = 0; i < nbResults; i++) {
                Product product = readProduct(coupler,i);
                // A null product comes from a failed read in readProduct and is skipped. When
                // ignoreFactoryProducts is set, products still at RF_PRODUCT_FACTORY_ADRESS are
                // also left out of the list.
                if(product != null && (!ignoreFactoryProducts || product.getIndividualAddress().getAddress() != IndividualAddressConstants.RF_PRODUCT_FACTORY_ADRESS)){
                    products.add(product);
                    boolean sendProductEvent = sendEvent;
                    // A product that was already found is still returned in the list; only its
                    // event is suppressed.
                    if(productMemoryService.isProductAlreadyFound(product.getIndividualAddress())){
                    	//if the product already exists, we don't display it again
                    	sendProductEvent = false;
                    }
                    sendDiscoveryEvent(product, sendProductEvent);
                }
            }
        }catch (AbstractKnxException e1) {
            // RfException from getCoupler is not caught here and propagates as is; the finally
            // block unlocks the filters either way.
            throw new RfException("Can't read discovery result", e1, RfExceptionCode.MEDIA_ERROR);
        } finally {
            couplerFiltersControllerService.unlockAndStopFilters();
        }
        return products;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void configureProductWithPinCodeForDiscovery(Product product,
			IndividualAddress individualAddress) throws RfException {
        //Ecriture du serial number dans le coupler
        try {
            Coupler coupler = getCoupler();
            // Writes the product's serial number to the coupler's object 0 property 82 with no
            // filter lock around this write.
            communicator.propertyWrite(coupler.getAddress(), 0, 82, 1, 1, product.getSerialNumber().getBytes());
            logger.debug("Coupler configured with the SN of the discovered product: {}", product.getSerialNumber());
            //Ecriture du pin code dans le produit trouve temporaire
            configureProductWithPinCode(product, couplerDAO.getInstallPinCode(), individualAddress);
            logger.info("1 new RF product discovered : {}",product);
        } catch (AbstractKnxException e) {
            logger.error("Could not configure the coupler or product " + product.getSerialNumber(), e);
            throw new RfException("Could not configure the coupler or product " + product.getSerialNumber(), e, RfExceptionCode.UNKNOWN_ERROR);
        }
    }

    /**
     * Returns null when a communicator read fails, and readProductsFromCoupler then skips that
     * index.
     */
    private Product readProduct(Coupler coupler,int index) {
        Product product = null;
        try {
            List<Byte> productByteArray = new ArrayList<>();

            //chargement du buffer en 3 coups de 8 bytes
            byte[] results = communicator.propertyRead(coupler.getAddress(), 2, 80, 8, index*88+1);
            productByteArray.addAll(Bytes.asList((Arrays.copyOfRange(results, 4, 12))));
            results = communicator.propertyRead(coupler.getAddress(), 2, 80, 8, index*88+1+8);
            productByteArray.addAll(Bytes.asList((Arrays.copyOfRange(results, 4, 12))));
            results = communicator.propertyRead(coupler.getAddress(), 2, 80, 8, index*88+1+8+8);
            productByteArray.addAll(Bytes.asList((Arrays.copyOfRange(results, 4, 12))));
            // A new parser is created for each product, using the factory's product factory.
            RfResultsParser rfResultsParser = new RfResultsParser(easyFactory.getProductFactory());
            product = rfResultsParser.parseRfDiscoveryResult(Bytes.toArray(productByteArray));
        }catch (KnxCommunicatorException e1) {
            logger.error("Could not read the discovery result for 1 product", e1);
        }
        return product;
    }

    /**
     *  Publish en OSGI un event de nouveau produit decouvert.
     *
     * @param product    the discovered {@link Product}.
     * @param sendEvent  whether the event is posted.
     */
    private void sendDiscoveryEvent(Product product, boolean sendEvent) {
        if(sendEvent) {
            Map<String, Object> params = new HashMap<>();
            // A product without a serial number is posted with a null value under this key.
            params.put(DiscoveryConstants.SERIAL_NUMBER_LABEL.getValue(), product.getSerialNumber() == null ? null : product.getSerialNumber().toString());
            params.put(DiscoveryConstants.MEDIA_LABEL.getValue(), MediaType.RF.toString());
    		Event event = new Event(DiscoveryConstants.TOPIC_PREFIX.getValue()+DiscoveryConstants.NEWDISCOVEREDPRODUCT.getValue(), params);
    		// EventAdmin.postEvent delivers the event asynchronously, so this call does not wait
    		// for handlers.
    		this.eventAdmin.postEvent(event);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void setRfProductsInProgMode() throws RfException {
        byte[] installPinCode = couplerDAO.getInstallPinCode();
        // Only a two-byte install PIN is used; if the PIN is missing or has another length, the
        // method returns without sending anything and without an error.
        if (installPinCode != null && installPinCode.length == 2) {
            try {
            	couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
                // Uses the same frame layout as startRfDiscovery, but with the
                // PIN_CODE_N_ENTER_CONFIG mode byte.
                communicator.propertyWrite(couplerDAO.getCoupler().getAddress(), 2, 81, 1, 1, new byte[]{0, installPinCode[0], installPinCode[1], KnxCommunicationConstants.PIN_CODE_N_ENTER_CONFIG});
            } catch (AbstractKnxException e) {
				throw new RfException("Could not configure the products in prog mode.", e,
						RfExceptionCode.MEDIA_ERROR);
			} finally {
				couplerFiltersControllerService.unlockAndStopFilters();
            }
        }
    }

    /**
     * Used by the read and pin-code paths; it throws NO_COUPLER when the DAO reports that no
     * coupler is available.
     */
    private Coupler getCoupler() throws RfException {
    	if (!couplerDAO.isCouplerAvailable()) {
    		throw new RfException("The RF coupler is not connected", RfExceptionCode.NO_COUPLER);
    	}
        return couplerDAO.getCoupler();
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public void configureProductWithPinCode(Product product, byte[] pincode, IndividualAddress individualAddress) throws RfException {
        try {
        	couplerFiltersControllerService.startAndLockFilters(new RfFilterBuilder().withP2pBroadcastRouted().withLocalizationMode().build());
        	// Writes the PIN unchanged to property 255 of object 1 on the product's address; its
        	// length is not checked here.
        	communicator.propertyWrite(individualAddress, 1, 255, 1, 1, pincode);
            logger.debug("The pin code has been written to the product {}", product.getSerialNumber());

        } catch (AbstractKnxException e) {
            logger.error("Could not write pinCode in product " + product.getSerialNumber(), e);
            throw new RfException("Could not write pinCode in product " + product.getSerialNumber(), e, RfExceptionCode.UNKNOWN_ERROR);
        } finally {
			couplerFiltersControllerService.unlockAndStopFilters();
        }
    }

    /**
     * As in the addressing service, each unbind method clears its field only when the same
     * instance is unbound.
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
    protected void bindCouplerFiltersControllerService(CouplerFiltersControllerService couplerFiltersControllerService) {
		this.couplerFiltersControllerService = couplerFiltersControllerService;
	}
	protected void unbindCouplerFiltersControllerService(CouplerFiltersControllerService service) {
		if (couplerFiltersControllerService == service) {
			couplerFiltersControllerService = null;
		}
	}
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }
    protected void unbindEventAdmin(EventAdmin admin) {
        if (eventAdmin == admin) {
            eventAdmin = null;
        }
    }
    protected void bindEasyFactory(EasyFactory easyFactory) {
		this.easyFactory = easyFactory;
	}
	protected void unbindEasyFactory(EasyFactory factory) {
		if (easyFactory == factory) {
            easyFactory = null;
        }
	}
	protected void bindProductMemoryService(ProductMemoryService productMemoryService) {
		this.productMemoryService = productMemoryService;
	}
	protected void unbindProductMemoryService(ProductMemoryService service) {
		if (productMemoryService == service) {
            productMemoryService = null;
        }
	}
}
