/*
 * Carries out and verifies product factory resets for three request types. processRequest
 * validates the request, then sends it to factoryReset, factoryResetBySn or checkFactoryReset.
 * Each path returns a Response whose state is DONE or ERROR. factoryReset asks a
 * MasterResetService chosen by profile and media to reset the product. When a serial number is
 * present and checking is on, it then polls the product through IndividualAddressService until the
 * product answers with a factory address. A reset request whose previous state was WAIT is handed
 * back as a retry event through the inherited eventAdmin instead of being run again.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.address.constants.IndividualAddressConstants;
import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.requestresponse.validator.MasterResetRequestValidator;
import com.welvera.easy.services.common.PropertiesProcessor;
import com.welvera.txa100.easy.knx.product.MasterResetService;
import com.welvera.txa100.easy.knx.product.MasterResetServiceFactory;
import com.welvera.txa100.easy.requestresponse.optimize.OptimizationStep;
import com.welvera.txa100.easy.requestresponse.provider.RequestProvider;
import com.welvera.txa100.knx.communication.service.IndividualAddressService;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.RequestBuilder;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterResetRequestProvider extends AbstractResetRestartRequestProvider implements RequestProvider {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Pause in milliseconds before each read of the product's address, giving it time to finish
     * resetting.
     */
    private static final long CHECK_PRODUCT_RESET_WAITING_TIME = 200L;
    /**
     * Used as numberOfRetry in isFactoryResetDone, where the loop makes 6 attempts, not 5.
     */
    private static final int MAX_FACTORY_RESET_RETRY_NUMBER = 5;
    
    private IndividualAddressService individualAddressService;

    public MasterResetRequestProvider(EventAdmin eventAdmin, MasterResetServiceFactory masterResetServiceFactory, 
    							IndividualAddressService individualAddressService) {
        super(eventAdmin, masterResetServiceFactory);
        this.individualAddressService = individualAddressService;
    }

    public Response processRequest(Request request) throws RequestResponseException {
        // An invalid request makes validate throw, so the switch only sees checked requests; a
        // type no case matches returns an empty Response not tied to the request.
        MasterResetRequestValidator validator = new MasterResetRequestValidator(getSupportedRequests());
        validator.validate(request);

        Response response = new Response();
        switch (request.getType()) {
        case "factoryReset":
            response = factoryReset(request);
            break;
        case "tpResetBySn":
            response = factoryResetBySn(request);
            break;
        case "checkfactoryResetTP":
        	response = checkFactoryReset(request);
        	break;
        default:
            break;
        }
        
        return response;
    }

	private Response factoryResetBySn(Request request) {
		Response response = new Response(request);
		Map<String, Object> properties = request.getProperties();
        // The serial number drives the address read below, and the IndividualAddress property is
        // the address the caller expects the product to have.
        SerialNumber serialNumber = new PropertiesProcessor().process(SerialNumber.class, properties.get("product.serialNumber"));
        IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class, request.getProperties()
                .get("IndividualAddress"));
        
        MediaType reqMediaType = extractMediaType(request);
		try {
			// Asks the product with this serial number for its current address, which may differ
			// from the one in the request.
			IndividualAddress ia = individualAddressService.read(serialNumber);
			if (ia != null) {
				// This response takes the state of the inner factoryReset call, and is DONE when
				// the product is already in factory configuration.
				response.setState(MessageState.DONE);
				if (ia.equals(address)) {
					//No address change
					response.setState(factoryReset(request).getState());
				} else {
					// The address has changed, launch factory reset to be sure
					// everything worked
					if ((MediaType.TP.equals(reqMediaType)
							&& IndividualAddressConstants.TP_FACTORY_ADDRESS.equals(ia))
							|| (MediaType.RF.equals(reqMediaType)
									&& IndividualAddressConstants.RF_FACTORY_ADDRESS.equals(ia))) {
						logger.debug("product of sn {} is already in factory configuration", serialNumber);
					} else {
						logger.debug("product of sn {0} individual address has changed from {1} to {2}",
								serialNumber, address, ia);
						// The reset is sent to the address the product actually answered with, not
						// the stale one from the request.
						RequestBuilder builder = new RequestBuilder(request);
						builder.withProperty("IndividualAddress", ia);
						response.setState(factoryReset(builder.build()).getState());
					}
				}
			} else {
				response.setState(MessageState.ERROR);
				logger.error("null ia from product of sn {}", serialNumber);
			}
		} catch (AddressingException | RequestResponseException e) {
			response.setState(MessageState.ERROR);
			logger.error("error while reading address from product of serial number {}", serialNumber, e);
		}
		return response;
	}



	/**
	 * Returns true as soon as a read of sn's address equals factoryAddress, and false if sn or
	 * factoryAddress is null or every attempt fails. The loop tests i before incrementing it, so
	 * numberOfRetry 5 allows i = 0 to 5: 6 attempts, each preceded by a 200 ms pause, about 1.2 s
	 * of waiting plus read time. A read that throws AddressingException counts as a failed attempt
	 * rather than ending the loop.
	 */
	protected boolean isFactoryResetDone(SerialNumber sn, int numberOfRetry, IndividualAddress factoryAddress) {
		// the product is reading its address and answering with its sn
		if (sn != null && factoryAddress != null) {
			int i = 0;
			while (i++ <= numberOfRetry) {
				try {
					Thread.sleep(CHECK_PRODUCT_RESET_WAITING_TIME);
				} catch (InterruptedException e1) {
					logger.info("Error when waiting for product to perform factory reset " + sn.toString());
				}
				try {
					if (factoryAddress.equals(individualAddressService.read(sn))) {
						return true;
					}
				} catch (AddressingException e) {
					logger.warn(
							"The product {} did not answer when reading its sn. {} tries remaining",
							sn.toString(), numberOfRetry, e);
				}
			}
		}
		return false;
	}

    private MediaType extractMediaType(Request request) {
		// The media id comes from the request group, not from a property. A value that names no
		// MediaType constant makes valueOf throw IllegalArgumentException.
		String mediaAsString = EasyGroupFormatter.getIdOf(request.getGroup(), "media");
		if (mediaAsString != null) {
			return MediaType.valueOf(mediaAsString);
		}
		return null;
	}

	private Response factoryReset(Request request) throws RequestResponseException {
        IndividualAddress address = new PropertiesProcessor().process(IndividualAddress.class, request.getProperties()
                .get("IndividualAddress"));
		
        Response response = new Response(request);
        // Only a request whose own type is factoryReset takes the retry path. When
        // factoryResetBySn passes its tpResetBySn request straight in, this branch is skipped.
        if (MessageState.WAIT.equals(request.getPreviousState()) && "factoryReset".equals(request.getType())) {
            launchFailedReset(request, response);
        } else {
            if (address != null) {
                executeFactoryReset(address, request, response);
            } else {
                response.setState(MessageState.ERROR);
            }
        	// drop the request properties from the response
        	response.getProperties().clear();
        
        }
        return response;
    }

    protected void executeFactoryReset(IndividualAddress address, Request request, Response response) {
        ProductProfile profile = ProductProfile.getEnum((String) request.getProperty("product.profile"));
        SerialNumber serialNumber = new PropertiesProcessor().process(SerialNumber.class, request.getProperty("product.serialNumber"));
        String configurationObjectIndexAsString = (String) request.getProperty("configurationObjectIndex");
        // The index arrives as a String and becomes null when absent, letting the reset service
        // handle products without a configuration object index.
        Integer configurationObjectIndex = configurationObjectIndexAsString != null ? Integer.valueOf(configurationObjectIndexAsString) : null;
        MediaType reqMediaType = extractMediaType(request);

        // Without a serial number the reset is aimed at every product in addressing mode, and none
        // can be checked afterwards, so the outcome is DONE.
        boolean allAddressingModeProductsReset = serialNumber == null;
        Boolean checkResetRaw = (Boolean) request.getProperty("checkReset");
		// An absent checkReset or checkResetCoupler property counts as true, so verification is on
		// unless a caller sets it to false.
		boolean checkReset = checkResetRaw == null || checkResetRaw;
		
        Boolean checkResetCouplerProperty = (Boolean) request.getProperty("checkResetCoupler");
		boolean checkResetCoupler = checkResetCouplerProperty == null || checkResetCouplerProperty;
        try {
	        MasterResetService masterResetService = getMasterResetService(profile, reqMediaType);
            masterResetService.factoryReset(address, serialNumber, configurationObjectIndex);
            if(!allAddressingModeProductsReset && checkReset){
            	checkIfFactoryResetDone(serialNumber, response, checkResetCoupler);
            }else{
            	response.setState(MessageState.DONE);
            }
        } catch (MasterResetException e) {
            // In the no-serial-number or no-check case, a MasterResetException is taken to mean
            // that no product was in addressing mode, and the request still ends DONE.
            if(!allAddressingModeProductsReset && checkReset){
            	response.setState(MessageState.ERROR);
            	logger.error("Error while factory reset", e);
            } else {
            	// profile is null when product.profile is absent or unmatched.
            	logger.info("No "+(profile != null ? profile.name() : "unknown")+" product in addressing mode");
            	response.setState(MessageState.DONE);
            }
        }
    }

	/**
	 * Tries the TP factory address first, then, if checkResetCoupler is set, the RF factory
	 * address. That is up to 12 polling attempts in total, and the reset counts as done if either
	 * address answers.
	 */
	private void checkIfFactoryResetDone(SerialNumber serialNumber, Response response, boolean checkResetCoupler) {
		boolean isFactoryResetDone = isFactoryResetDone(serialNumber, MAX_FACTORY_RESET_RETRY_NUMBER,
				IndividualAddressConstants.TP_FACTORY_ADDRESS);
		if (!isFactoryResetDone && checkResetCoupler) {
		    isFactoryResetDone = isFactoryResetDone(serialNumber, MAX_FACTORY_RESET_RETRY_NUMBER, IndividualAddressConstants.RF_FACTORY_ADDRESS);
		}
		response.setState(isFactoryResetDone ? MessageState.DONE : MessageState.ERROR);
	}

    /**
     * Unlike executeFactoryReset's polling, this makes a single 200 ms wait and one read. It
     * compares only the raw address value with FACTORY_ADRESS_TP, so a product at the RF factory
     * address gives ERROR.
     */
    protected Response checkFactoryReset(Request request) {
        Response response = new Response(request);
        if (isFailedReset(request)) {
        	launchFailedReset(request, response);
        } else {
	        Map<String, Object> properties = request.getProperties();
	        SerialNumber serialNumber = new PropertiesProcessor().process(SerialNumber.class, properties.get("product.serialNumber"));
	
	        if (serialNumber != null) {
	            // wait 200 ms before checking that the product has finished the reset
	            try {
	                Thread.sleep(CHECK_PRODUCT_RESET_WAITING_TIME);
	            } catch (InterruptedException e1) {
	                logger.info("Error when waiting for product to perfom factory reset " + serialNumber.toString());
	            }
	
	            IndividualAddress individualAddress = null;
	            try {
	                individualAddress = individualAddressService.read(serialNumber);
	            } catch (AddressingException e) {
	                // An AddressingException leaves individualAddress null, which makes isOk
	                // false, so a silent product is reported as an ERROR, not thrown.
	                logger.warn("The {0} product did not answer when reading its sn.", new Object[] {serialNumber.toString()}, e);
	            }
	            
	            boolean isOk = individualAddress != null && IndividualAddressConstants.FACTORY_ADRESS_TP.equals(individualAddress.getAddress());
	            if (isOk) {
	                response.setState(MessageState.DONE);
	            } else {
	                response.setState(MessageState.ERROR);
	                logger.error("Check of factory reset unsuccessful");
	            }
	        } else {
	            // the serial number is null
	            response.setState(MessageState.ERROR);
	            logger.error("No SerialNumber to check factory reset");
	        }
        }
        return response;
    }

	private boolean isFailedReset(Request request) {
		return MessageState.WAIT.equals(request.getPreviousState()) && "checkfactoryResetTP".equals(request.getType());
	}

	/**
	 * The event carries the request properties so a listener can retry the reset; the response is
	 * DONE because handing over the retry is the whole job here.
	 */
	private void launchFailedReset(Request request, Response response) {
		eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RESETRETRYFROMFRONT",request.getProperties()));
		response.setState(MessageState.DONE);
	}

    @Override
    protected List<OptimizationStep> getOptimizationSteps() {
        // None of the three reset request types gets an optimization step.
        return Collections.emptyList();
    }

    @Override
    public List<String> getSupportedRequests() {
        String[] requests = new String[] {"factoryReset", "tpResetBySn", "checkfactoryResetTP"};
        return Arrays.asList(requests);
    }

}
