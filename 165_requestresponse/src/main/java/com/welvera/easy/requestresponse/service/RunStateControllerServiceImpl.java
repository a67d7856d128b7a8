package com.welvera.easy.requestresponse.service;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductRunState;
import com.welvera.txa100.easy.factory.EasyFactory;
import com.welvera.txa100.easy.requestresponse.provider.LocalizationRequestProvider;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.hg.osgi.fwk.utils.validation.EnumUtils;
import com.zalnoren.util.timer.Timer;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops products before a configuration and restarts them through a timer
 * afterwards.
 * 
 */

public class RunStateControllerServiceImpl {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private KnxCommunicator communicator;
	private LocalizationRequestProvider localizationRequestProvider;
	private Timer timer;
	private EasyFactory easyFactory;

	/**
	 * Period passed to the timer for restart; set from configuration by
	 * ConfigurationModeServiceImpl, and 0 until then.
	 */
	protected long timerRefreshTime;
	/**
	 * One listener per product, kept for the service lifetime and reused across configuration
	 * cycles; entries are never removed. Plain HashMap, so access is not synchronized.
	 */
	private Map<Product, ProductTerminated> productTerminatedMap = new HashMap<Product, ProductTerminated>();

	public RunStateControllerServiceImpl(
			KnxCommunicator deviceCommunicatorService,
			LocalizationRequestProvider localizationRequestProvider,
			Timer timer, EasyFactory easyFactory) {
		this.communicator = deviceCommunicatorService;
		this.localizationRequestProvider = localizationRequestProvider;
		this.timer = timer;
		this.easyFactory = easyFactory;
	}

	private byte[] readParameter(IndividualAddress individualAddress,
			Parameter param) throws ProductException {
		byte[] bytes;
		try {
			bytes = communicator.propertyRead(individualAddress,
					param.getObjectIndex(), param.getPropertyID(),
					param.getSize(), param.getStartIndex());
		} catch (KnxCommunicatorException e) {
			throw new ProductException("Error while reading Parameter value", e,
					ProductExceptionCode.PARAMETER_ERROR);
		}
		return bytes;
	}

	/**
	 * Prepare the product to the change of his runStateControl
	 * 
	 * @param product
	 * @throws ProductException
	 */
	public void prepareProduct(Product product) throws ProductException {
		ProductTerminated productTerminated = null;
		// Cancels any pending restart first so the timer cannot start the product during the new
		// configuration.
		if (productTerminatedMap.containsKey(product)) {
			productTerminated = productTerminatedMap.get(product);
			logger.debug("Timer removed " + productTerminated.getId());
			timer.removeListener(productTerminated, productTerminated.getId());

			// Stops the product again only if the last timer restart succeeded; otherwise it is
			// still stopped.
			if (productTerminated.isProductStarted()) {
				stopProductIfRunning(product);
			}
		} else {
			stopProductIfRunning(product);
			// Timer ids are random and not checked for uniqueness, so two products could share an
			// id.
			Random randomGenerator = new Random();

			productTerminated = new ProductTerminated(randomGenerator.nextInt(),
					product, communicator, localizationRequestProvider,
					easyFactory.getParameterFactory());
			productTerminatedMap.put(product, productTerminated);
		}
	}

	/**
	 * Stops the product when it is running; fails when it is neither running
	 * nor terminated.
	 * 
	 * @param product
	 * @throws ProductException
	 */
	private void stopProductIfRunning(Product product) throws ProductException {
		ProductRunState runControllerState = getRunState(product);
		// Writing 2 stops a running product. TERMINATED needs no write; any other state means
		// synchronisation is in progress and the request is refused.
		if (ProductRunState.RUNNING.equals(runControllerState)) {
			Parameter parameter = easyFactory.getParameterFactory()
					.createParameterForProductAMSync();
			writeParameter(product.getIndividualAddress(), parameter,
					new byte[] { 2 });
		} else if (!ProductRunState.TERMINATED.equals(runControllerState)) {
			throw new ProductException(
					"the product is synchronising between BAU and AM and it "
							+ "is not available for the new requests",
					ProductExceptionCode.PRODUCT_IN_BAD_STATE_ERROR);
		}
	}

	/**
	 * Schedules the restart of the product through the timer.
	 * 
	 * @param product
	 * @throws ProductException
	 */
	public void addListenerToStartProductTimer(Product product)
			throws ProductException {
		ProductTerminated productTerminated = productTerminatedMap
				.get(product);
		String message;
		if (productTerminated != null) {
			// Marks the product as not yet restarted until the timer callback succeeds; done before
			// the listener is added, so a timer that fires at once is not overwritten.
			productTerminated.setProductStarted(false);
			// Fires once after the configured refresh time.
			timer.addNotifyListener(productTerminated, 1, 0, timerRefreshTime,
					productTerminated.getId());
			logger.debug("Timer added " + productTerminated.getId());
		} else {
			// Reached when prepareProduct never ran for this product, or its stop threw before the
			// listener was stored.
			message = "product has not been stopped";
			logger.error(message);
			throw new ProductException(message, ProductExceptionCode.REQUEST_ERROR);
		}
	}

	/**
	 * Write a parameter value of an installation Device identified by
	 * individualAddress.
	 * 
	 * @param individualAddress
	 * @param parameter
	 * @param parameterValue
	 * @throws ProductException
	 */
	private void writeParameter(IndividualAddress individualAddress,
			Parameter parameter, byte[] parameterValue) throws ProductException {
		try {
			communicator.propertyWrite(individualAddress,
					parameter.getObjectIndex(), parameter.getPropertyID(),
					parameter.getSize(), parameter.getStartIndex(),
					parameterValue);
		} catch (KnxCommunicatorException e) {
			throw new ProductException("Error while writing Parameter value", e,
					ProductExceptionCode.PARAMETER_ERROR);
		}
	}

	/**
	 * get the runStateController bytes transform in the enum runstate
	 * 
	 * @param product
	 * @return
	 * @throws ProductException
	 */
	private ProductRunState getRunState(Product product)
			throws ProductException {
		Parameter parameter = easyFactory.getParameterFactory()
				.createParameterForProductAMSync();
		byte[] runStateControllerBytes = readParameter(
				product.getIndividualAddress(), parameter);
		return EnumUtils
				.getEnum(ProductRunState.class,
						(runStateControllerBytes[runStateControllerBytes.length - 1]));
	}
}
