/*
 * Timer listener that restarts one product after configuration. When the timer fires with this
 * listener's id, it writes the AM-sync parameter, marks itself started and refreshes localization
 * mode and items. RunStateControllerServiceImpl creates one listener per product with a random id
 * and clears the started flag before adding it to the timer. prepareProduct reads that flag to
 * decide whether the product must be stopped again. The flag getter and the timer callback both
 * synchronize on the instance.
 */
package com.welvera.easy.requestresponse.service;

import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.factory.ParameterFactory;
import com.welvera.txa100.easy.requestresponse.provider.LocalizationRequestProvider;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicator;
import com.welvera.txa100.knx.communication.communicator.KnxCommunicatorException;
import com.zalnoren.util.timer.TimerListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductTerminated implements TimerListener {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private KnxCommunicator communicator;

	/**
	 * The same id is used to register and remove this listener on the timer, and timer() ignores
	 * callbacks that carry any other id.
	 */
	private final int id;
	private final Product product;
	private boolean isProductStarted = false;
	private LocalizationRequestProvider localizationRequestProvider;
	private ParameterFactory parameterFactory;

	public synchronized boolean isProductStarted() {
		return isProductStarted;
	}

	public ProductTerminated(int id, Product product,
			KnxCommunicator communicator,
			LocalizationRequestProvider localizationRequestProvider,
			ParameterFactory parameterFactory) {
		// The localization provider and parameter factory are not checked, so if either is null
		// the failure only shows when the timer fires.
		if (product == null || communicator == null)
			throw new IllegalArgumentException(
					"the parameters can not be null");

		this.id = id;
		this.product = product;
		this.communicator = communicator;
		this.localizationRequestProvider = localizationRequestProvider;
		this.parameterFactory = parameterFactory;

	}

	@Override
	public void timer(int productTerminatedId) {
		logger.debug("Timer launched " + productTerminatedId + " id is " + id);
		// A callback for another id is only logged.
		if (productTerminatedId == id) {

			synchronized (this) {
				try {
					startProduct(product);
					// The flag is set only after the write succeeds; if startProduct throws, it
					// stays false and the localization refresh is skipped, so the next
					// prepareProduct does not try to stop the product.
					this.setProductStarted(true);
					localizationRequestProvider.refreshLocalizationModeAndItems();
				} catch (ProductException e) {
					logger.error(
							"failed to restart runStateControl of the product",
							e);
				}
			}

		}
	}

	public int getId() {
		return id;
	}

	/**
	 * Start a product on the installation.
	 * 
	 * @param product
	 * @throws ProductException
	 */
	private void startProduct(Product product) throws ProductException {
		// The single byte 1 goes to the same AM-sync parameter that the controller writes 2 to
		// when it stops a running product.
		Parameter parameter = parameterFactory.createParameterForProductAMSync();

		try {
			communicator.propertyWrite(product.getIndividualAddress(),
					parameter.getObjectIndex(), parameter.getPropertyID(),
					parameter.getSize(), parameter.getStartIndex(),
					new byte[] { 1 });
		} catch (KnxCommunicatorException e) {
			// Inside timer() this exception is caught and only logged, so a failed restart never
			// reaches the timer.
			throw new ProductException("Error while writing Parameter value", e,
					ProductExceptionCode.PARAMETER_ERROR);
		}
	}

	public void setProductStarted(boolean isProductStarted) {
		this.isProductStarted = isProductStarted;
	}
}
