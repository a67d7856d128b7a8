/*
 * Runs the RF part of product relearning as a linear workflow step. processList sorts the products
 * with RfMixteAndIAProductComparator before passing them on, and process handles one product from
 * the iterator it receives. A product whose discovery failed becomes KO; other RF products have
 * their channels relearned from the bus, plus their repeater flag if they are repeatable.
 * beforeProcess marks the progress info with the RF step, and afterProcess lets the duplicate
 * helper ignore channels of duplicated products before posting the RF FINISHED event.
 */
package com.welvera.txa100.easy.installation.relearning.impl.step;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.installation.model.RelearningState;
import com.welvera.easy.installation.model.RelearningStepEnum;
import com.welvera.easy.product.filter.RfMixteAndIAProductComparator;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.installation.discovery.ParticularDuplicatedProductsHelper;
import com.welvera.txa100.easy.installation.relearning.step.RelearningChannelsOfProductService;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep;
import com.welvera.txa100.rf.workflow.RelearningStep;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;

/**
 * Step for products channels relearning
 */
@Component(factory="RfProductChannelRelearningStepFactory")
public class RfProductChannelRelearningStep extends AbstractGenericLinearWorkflowStep implements RelearningStep {
		
	/**
	 * Service to ignore particular duplicated products
	 */
	@Reference
	private ParticularDuplicatedProductsHelper particularDuplicatedProductsHelper;
	
	/**
	 * Service to relearn channels of RF Products
	 */
	@Reference
	private RelearningChannelsOfProductService relearningChannelsOfProductService;
	
	/**
	 * Service to send readers requests
	 */
	@Reference
	private RequestManager requestManager;
	
	/**
	 * Comparator to sort products according to their individual address.
	 * It compares only RF MIXTE and MA_IA Products together
	 */
	private static Comparator<Product> PRODUCT_INDIVIDUALADDRESS_COMPARATOR = new RfMixteAndIAProductComparator();
	
	protected String getServiceDescription() {
		return "Product Relearning Process - Rf product channels reading";
	}

	protected String getEventPrefix() {
		return "com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningChannelsEvent/";
	}

	/**
	 * Duplicates are handled on the base step's products field before the finished event is
	 * posted.
	 */
	@Override
	protected void afterProcess() {
		particularDuplicatedProductsHelper.ignoreChannelsIfDuplicateProducts(products);
		sendEventRelearningFinished();
	}
	
	private void sendEventRelearningFinished() {
		Map<String, Object> properties = new HashMap<String, Object>();
		Event event = new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/RF/FINISHED", properties);
		eventAdmin.postEvent(event);
	}
	
	/**
	 * Collections.sort reorders the caller's list in place and is stable, so products the
	 * comparator ranks equal keep their incoming order.
	 */
	@Override
	protected void processList(List<Product> products) {
		/* Order products list according to individual address,
		 * RF Mixte and MA_IA products are compared together
		 */
		Collections.sort(products, PRODUCT_INDIVIDUALADDRESS_COMPARATOR);
		super.processList(products);
	}

	/**
	 * Takes one product per call. Products of other media are skipped but still counted and still
	 * get a finished event, so the counter covers every product passed here, not only RF ones.
	 */
	protected void process(ListIterator<Product> iterator) {
		if (iterator != null) {
			Product product = iterator.next();
			if (MediaType.RF.equals(product.getMedia())) {
				// A product whose discovery already failed is set to KO with no bus access.
				if (RelearningState.DISCOVERY_KO.equals(product.getRelearningState())) {
					product.setRelearningState(RelearningState.KO);
				} else {
					processProduct(product);
				}
			}
			if (relearningProgressInfo != null) {
				relearningProgressInfo.setRelearnedProductsCount(relearningProgressInfo.getRelearnedProductsCount()+1);
			}
			sendEventProductFinished(product);
		}
	}

	/**
	 * Only a ChannelException from channel relearning marks the product KO; repeater read errors
	 * are logged in relearnRepeater and the product still ends OK.
	 */
	private void processProduct(Product product) {
		try {
			// Relearning product channel configuration from bus
			relearningChannelsOfProductService.relearnProductConfigurationFromBus(product);
			// For Rf Channels product, we must relearn Repeater status
			if (product.isRepeatable()) {
				relearnRepeater(product);
			}
			product.setRelearningState(RelearningState.OK);
		} catch (ChannelException e) {
			logger.error("An error occurs when relearning channel configuration", e);
			product.setRelearningState(RelearningState.KO);
		}
	}
	/**
	 * Relearn repeater state of product
	 * @param product product to relearn
	 */
	private void relearnRepeater(Product product) {
		Request request = RfRequestFactory.createReadRepeaterRequest(product);
		try {
			// The request runs synchronously, so this step waits for the response event. When
			// responseProperties is missing or empty, the product's repeater flag keeps its
			// previous value.
			Event event = requestManager.processRequestSynchronously(request);
			@SuppressWarnings("unchecked")
			Map<String, Object> props = (Map<String, Object>) event.getProperty("responseProperties");
			if (props != null && !props.isEmpty()) {
				boolean isRepeater = (Boolean) props.get("repeater");
				product.setRepeater(isRepeater);			
			}			
		} catch (RequestResponseException e) {
			logger.error("Error during relearning Repeater request of product " + product.getId(), e);
		}	
	}
	
	private void sendEventProductFinished(Product product) {
		Map<String, Object> properties = new HashMap<String, Object>();
		// The serial number is sent as a string, or null when the product has none.
		properties.put("serialNumber", product.getSerialNumber()==null?null:product.getSerialNumber().toString());
		Event event = new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningRfEvent/FINISHED", properties);
		eventAdmin.postEvent(event);
	}

	@Override
	public RelearningProgressInfo getProgressInfo() {
		return relearningProgressInfo;
	}
	
	@Override
	protected void beforeProcess() {
		// Base preparation runs first; the progress info, when present, is then set to the RF
		// step.
		super.beforeProcess();
		if (relearningProgressInfo != null) {
			relearningProgressInfo.setRelearningStep(RelearningStepEnum.RF_RELEARNING);
		}
	}
	
	protected void bindParticularDuplicatedProductsHelper(ParticularDuplicatedProductsHelper particularDuplicatedProductsHelper) {
		this.particularDuplicatedProductsHelper = particularDuplicatedProductsHelper;
	}

	/**
	 * Clears the field only when it holds the helper being removed; the other unbind methods
	 * follow the same rule.
	 */
	protected void unbindParticularDuplicatedProductsHelper(ParticularDuplicatedProductsHelper helper) {
		if (particularDuplicatedProductsHelper == helper) {
			particularDuplicatedProductsHelper = null;
		}
	}
	
	protected void bindRelearningChannelsOfProductService(RelearningChannelsOfProductService relearningChannelsOfProductService) {
		this.relearningChannelsOfProductService = relearningChannelsOfProductService;
	}

	protected void unbindRelearningChannelsOfProductService(RelearningChannelsOfProductService service) {
		if (relearningChannelsOfProductService == service) {
			relearningChannelsOfProductService = null;
		}
	}
	
	protected void bindRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(RequestManager manager) {
		if (requestManager == manager) {
			requestManager = null;
		}
	}
}
