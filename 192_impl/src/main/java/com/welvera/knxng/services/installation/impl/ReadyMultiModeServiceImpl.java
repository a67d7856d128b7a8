package com.welvera.knxng.services.installation.impl;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.installation.ReadyMultiModeService;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.knx.rf.ProductRfService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings bidirectional RF products into the ready mode once they are downloaded: the RF service
 * reads each product's object type and writes the ready mode to those of the multi type.
 */
@Component
@Service
public class ReadyMultiModeServiceImpl implements ReadyMultiModeService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	@Reference
	private ProductDAO productDAO;

	@Reference
	private ProductRfService productRfService;

	@Override
	public void convertToReadyMode(Product product) {
		// Only bidirectional RF products answer the object type read.
		if (product.getMedia() != MediaType.RF || product.isRfUnidir() || product.getIndividualAddress() == null) {
			return;
		}
		try {
			productRfService.convertToReady(product.getIndividualAddress());
		} catch (ProductException e) {
			logger.error("product {} could not be set to ready mode", product.getId(), e);
		}
	}

	@Override
	public void forceConvertToReadyMode() {
		// Covers every stored product; convertToReadyMode skips those that are not bidirectional
		// RF.
		for (Product product : productDAO.findAll()) {
			convertToReadyMode(product);
		}
	}

	protected void bindProductDAO(ProductDAO productDAO) {
		this.productDAO = productDAO;
	}

	protected void unbindProductDAO(ProductDAO productDAO) {
		// Cleared only if it is still the bound instance, so a late unbind of a replaced service
		// does not clear its replacement.
		if (this.productDAO == productDAO) {
			this.productDAO = null;
		}
	}

	protected void bindProductRfService(ProductRfService productRfService) {
		this.productRfService = productRfService;
	}

	protected void unbindProductRfService(ProductRfService productRfService) {
		if (this.productRfService == productRfService) {
			this.productRfService = null;
		}
	}
}
