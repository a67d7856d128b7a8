/*
 * Starts and ends configuration mode for products that need AM sync, handing the work to
 * RunStateControllerServiceImpl: beginConfigurationMode prepares or stops the product, and
 * endConfigurationMode schedules its restart through the timer. For a given product, begin must
 * come before end, because the controller throws a ProductException when asked to restart a
 * product it never prepared.
 */
package com.welvera.easy.requestresponse.service;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.requestresponse.service.ConfigurationModeService;

import java.util.Map;

public class ConfigurationModeServiceImpl implements ConfigurationModeService {
	private RunStateControllerServiceImpl runStateControllerService;

	public ConfigurationModeServiceImpl(
			RunStateControllerServiceImpl runStateControllerService) {
		this.runStateControllerService = runStateControllerService;
	}

	@Override
	public void modified(Map<String, Object> config) {
		// Only a String value is parsed, so a missing key or a value of another type keeps the
		// current time, and a non-numeric string throws NumberFormatException; the new time only
		// applies to timers added after this call.
		if (config.get("productAMTimerRefreshTime") instanceof String) {
			runStateControllerService.timerRefreshTime = Long
					.valueOf((String) config
							.get("productAMTimerRefreshTime"));
		}
	}

	@Override
	public void beginConfigurationMode(Product product)
			throws ProductException {
		if (product.isNeedsAMSync()) {
			this.runStateControllerService.prepareProduct(product);
		}

	}

	@Override
	public void endConfigurationMode(Product product) throws ProductException {
		if (product.isNeedsAMSync()) {
			runStateControllerService.addListenerToStartProductTimer(product);
		}
	}

}
