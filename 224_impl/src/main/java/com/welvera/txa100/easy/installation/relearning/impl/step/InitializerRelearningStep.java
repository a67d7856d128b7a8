package com.welvera.txa100.easy.installation.relearning.impl.step;

import com.welvera.easy.installation.model.DiscoveryState;
import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.installation.model.RelearningState;
import com.welvera.easy.installation.model.RelearningStepEnum;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.filter.ProductFilterBuilder;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.rf.workflow.AbstractGenericLinearWorkflowStep;
import com.welvera.txa100.rf.workflow.RelearningStep;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;

/**
 * Initializer step of the relearning. This step prepares the installation for relearning. So this step will
 * <ul>
 * <li>get all products with relearning status KO
 * <li>remove all KO products and channels</li>
 * </ul>
 * 
 */
@Component(factory = "InitializerRelearningStepFactory")
public class InitializerRelearningStep extends AbstractGenericLinearWorkflowStep implements RelearningStep, Runnable {
	@Reference
	private ProductMemoryService productService;
	
	@Reference
	private ChannelDAO channelDao;
	
	@Override
	protected void process(ListIterator<Product> iterator) {
	}

	@Override
	protected void processList(List<Product> list) {
		// Progress info may be absent, in which case the step is not reported.
		if (relearningProgressInfo != null) {
			relearningProgressInfo.setRelearningStep(RelearningStepEnum.INITIALIZING);
		}

		removeNonRelearningOKProducts();
	}

	/**
	 * Remove all products in configuration which relearning status was KO.
	 */
	private void removeNonRelearningOKProducts() {
		// Products are read from persistence with a relearning state of KO, not taken from the
		// list passed in.
		List<Product> nonOKProductpreviouslyKOProducts = productService.getProductsFromPersistence(new ProductFilterBuilder().withRelarningState(RelearningState.KO).build());
		for (Product product : nonOKProductpreviouslyKOProducts) {
			removeProductFromPersistence(product);
		}
	}

	/**
	 * Remove all channels belonging to the given product and then remove the given product from persistence. After that post the
	 * product REMOVED event.
	 * 
	 * @param product
	 *            the product to remove.
	 */
	private void removeProductFromPersistence(Product product) {
		// Channels are removed before the product, and this runs even if removing the product then
		// fails.
		channelDao.removeChannelsByProductId(product.getId(), true);
		try {
			productService.removeProduct(product);
			Map<String, Object> params = product.getParamsFromProduct(false);
			// The REMOVED event is posted only when the product was removed without error.
			eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/REMOVED", params));
		} catch (ProductException e) {
			logger.error("Error when trying to remove product", e);
		}
	}

	

	@Override
	protected String getEventPrefix() {
		return "com/welvera/knxng/services/product/ProductEvent/RELEARNING/relearningInitializerEvent/";
	}

	
	@Override
	protected String getServiceDescription() {
		return "Product Relearning Process - Initializer Process";
	}
	
	
	@Override
	public void run() {
		// Lets the step run directly on a thread; it simply starts the workflow.
		start();
	}
	
	@Override
	public DiscoveryState stop() {
		// The state is set to CANCELED before the parent stop runs, so the stop is seen as a
		// cancel.
		setState(DiscoveryState.CANCELED);
		return super.stop();
	}

	@Override
	public RelearningProgressInfo getProgressInfo() {
		return relearningProgressInfo;
	}

	protected void bindProductService(ProductMemoryService productService) {
		this.productService = productService;
	}

	protected void unbindProductService(ProductMemoryService service) {
		if (this.productService == service) {
			this.productService = null;
		}
	}

	protected void bindChannelDao(ChannelDAO channelDao) {
		this.channelDao = channelDao;
	}

	protected void unbindChannelDao(ChannelDAO dao) {
		if (this.channelDao == dao) {
			this.channelDao = null;
		}
	}

}
