/*
 * Relearns one TP product on a worker run; its product, a shared result collection and the
 * progress info arrive as factory properties in activate. isKnownProduct reads the serial number
 * and then the DD2 descriptor, converts the product to its SEC or FEC form, fills catalog data,
 * creates its channels and stores it as KO. doRun relearns the channels from the bus, reads the
 * version and labels, and saves the product as OK with the progress counter raised. onFinally adds
 * the product to the shared collection and posts a per-product FINISHED event, and stopThread also
 * stops the channel relearning service.
 */
package com.welvera.txa100.easy.installation.relearning.impl.step;

import com.welvera.easy.address.model.DD2;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.common.exception.RunnableException;
import com.welvera.easy.installation.exception.DDReaderException;
import com.welvera.easy.installation.model.RelearningProgressInfo;
import com.welvera.easy.installation.model.RelearningState;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.model.FecProduct;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.product.model.SecProduct;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.common.AbstractRunnable;
import com.welvera.easy.services.installation.DD2Utils;
import com.welvera.txa100.easy.channel.ProductKnxService;
import com.welvera.txa100.easy.dao.utils.ProductChannelsCreator;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.easy.installation.relearning.step.RelearningChannelsOfProductService;
import com.hg.osgi.fwk.services.topology.TopologyConstants;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component(factory = TPProductRelearningRunnable.FACTORY)
public class TPProductRelearningRunnable extends AbstractRunnable {
	
	public static final String FACTORY = "RelearningTPProductImplFactory";
	
	/**
	 * Replaced by a SecProduct or FecProduct in readDD2, so later steps and onFinally work on that
	 * new object rather than the one passed to activate.
	 */
	private Product product;
	
	/**
	 * Shared result collection supplied by the creator; onFinally adds the final product object to
	 * it.
	 */
	private Collection<Product> products;
		
    /** Relearning progress info */
    private RelearningProgressInfo relearningProgressInfo;
	
	@Reference
	private EventAdmin eventAdmin;
	
	@Reference
	private CatalogService catalogService;
	
	@Reference
	private ProductMemoryService productService;
	
	@Reference
	private ProductKnxService productKnxService;
	
	@Reference
	private RelearningChannelsOfProductService relearningChannelsOfProductService;
	
	@Reference
	private ProductChannelsCreator productChannelsCreator;

	boolean readDD2 = false;
		
	@Activate
	protected void activate(Map<String, Object> properties) {
		// Missing properties leave the matching fields null.
		product = (Product) properties.get("product");
		products = (Collection<Product>) properties.get("products");
		relearningProgressInfo = (RelearningProgressInfo) properties.get("relearningProgressInfo");
	}
	
	private void readProductVersion() throws RunnableException{
		checkIfShouldStop();
		logger.debug("Thread id : {0} - Read Version product {1}", logInfo);
		try {
			productKnxService.readVersion(product, false);
		} catch (ProductException e) {
			// The ProductException goes to interruptThread instead of being rethrown here.
			interruptThread(e);			
		}
	}

	/**
	 * Read DD2 product. 
	 * If the profile is SEC, convert the product in secProduct.
	 * If the profile is FEC, convert the product in fecProduct.
	 * Else the reading failed.
	 * @return true if the reading succeed and the profile is recognize, else false.
	 */
	private boolean readDD2(RelearningProgressInfo relearningProgressInfo){
		logger.debug("Thread id : {0} - Read DD2 product {1}", logInfo);
		try {
			DD2 dd2 = productKnxService.readDD2(product);
			// The DD2 is stored on the product before validation, so it stays on the product even
			// when false is returned.
			product.setDD2(dd2);
			if (!isValid(dd2)){
				return false;
			}
			// SEC and FEC wrap the current product in a new object; any other profile returns
			// false before catalog data or channels are touched.
			switch (dd2.getProfile()) {
				case SEC: 
					product = new SecProduct(product);
					break;
				case FEC: 
					product = new FecProduct(product); 
					break;
				default:
					logger.error("unknown profile for product {}" , product.getIndividualAddress().toString());
					return false;
			}	
			// Catalog info and the configuration object index are filled on the converted product
			// before its channels are created.
			DD2Utils.fillInfoFromCatalog(product, catalogService);
			DD2Utils.fillConfigurationObjectIndex(product, catalogService);
			productChannelsCreator.createChannelsSynchronously(product, relearningProgressInfo);
			
			return true;
		} catch (DDReaderException e) {
			logger.error("An error occurs during DD2 reading from IndividualAddress " + product.getIndividualAddress().toString(), e);
			return false;
		}
	}
	
	/**
	 * Checks the dd2 has a profile and the product is found on the catalog
	 */
	private boolean isValid (DD2 dd2){
		// Requires a descriptor, a profile on it and a catalog match; the checks are ordered so
		// getProfile is never called on a null descriptor.
		return ( (dd2 != null) && (dd2.getProfile()!=null) && (DD2Utils.getProductInCatalog(product, catalogService) != null));
	}
	
	/**
	 * Stores the product with state KO; saveRelearnedProduct, at the end of doRun, writes OK over
	 * it.
	 */
	private void updateRelearnedProduct() {
		product.setRelearningState(RelearningState.KO);
		productService.updateDiscoveredProduct(product);
	}
	
	private boolean readSerialNumber() {
		logger.debug("Thread id : {0} - Read Serial Number product {1}", logInfo);
		try {
			SerialNumber serialNumber = productKnxService.readSerialNumber(product);
			logger.debug("SerialNumber found : {0}", serialNumber);
			product.setSerialNumber(serialNumber);
			return true;
		} catch (ProductException e) {
			logger.error("error while reading product serial number", e);
			return false;
		}
	}
	
	private void readLabels() throws RunnableException {
		checkIfShouldStop();
		logger.debug("Thread id : {0} - Read Labels product {1}", logInfo);
		// Only FEC products have labels read: the name from object index 0, and location and
		// landmark from the index returned by geteModeObjectIndex. Any other profile gets the
		// topology root as location and keeps its name and landmark.
		if (ProductProfile.FEC.equals(product.getProfile())) {			
			String name = productKnxService.readLabel(product, "product.name", 0);
			String location = productKnxService.readLabel(product, "product.location", product.geteModeObjectIndex());
			String landmark = productKnxService.readLabel(product, "product.landmark", product.geteModeObjectIndex());
			product.setName(name);
			product.setLocation(location);
			product.setLandmark(landmark);
		} else {
			product.setLocation(TopologyConstants.ROOT_ID.toString());
		}
	}
	
	protected void doRun() throws RunnableException {
		// logInfo is set first because the debug messages in each step use it. The product is
		// saved as OK only when every earlier step returns normally.
		logInfo = new Object[] {Thread.currentThread().getId(), product.getIndividualAddress().toString()};
		// Relearn product channels
		relearnProductChannels();
		readProductVersion();
		readLabels();
		saveRelearnedProduct();
	}

	private void saveRelearnedProduct() {
		product.setRelearningState(RelearningState.OK);
		productService.updateDiscoveredProduct(product);
		if (relearningProgressInfo != null) {
			// The progress counter rises only here, for a product that reached the end of doRun.
			relearningProgressInfo.setRelearnedProductsCount(relearningProgressInfo.getRelearnedProductsCount()+1);
		}
	}
	
	public boolean isKnownProduct(RelearningProgressInfo relearningProgressInfo) {
		// The && skips the DD2 read after a failed serial number read; only when both succeed is
		// the product stored and true returned.
		if (readSerialNumber() && readDD2(relearningProgressInfo)) {
			updateRelearnedProduct();
			return true;
		}
		return false;
	}

	@Override
	protected void onFinally() {
		super.onFinally();
		// Adds the product held at this point, possibly its SEC or FEC form, to the shared
		// collection, then posts a FINISHED event with no properties.
		logger.debug("End of relearning - "+product.getIndividualAddress().toString());
		products.add(product);
		eventAdmin.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/RELEARNING/PRODUCT/FINISHED", new HashMap<String, Object>()));
	}

	private void relearnProductChannels() throws RunnableException {
		// Checked just before the service call, since that call clears any earlier stop request of
		// the service at its start.
		checkIfShouldStop();
		try {
			// Relearning product channel configuration from bus
			relearningChannelsOfProductService.relearnProductConfigurationFromBus(product);
		} catch (ChannelException e) {
			interruptThread(e);			
		}
	}

	public String getName() {
		return product.getIndividualAddress().toString();
	}

	@Override
	public void stopThread() {
		// Also signals the channel relearning service, whose loop ends before its next channel;
		// the channel in progress still completes.
		super.stopThread();
		relearningChannelsOfProductService.stopRelearning();
	}
	
	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}
	
	/**
	 * Clears the field only when it holds the service being removed; the other unbind methods
	 * follow the same rule.
	 */
	protected void unbindEventAdmin(EventAdmin admin) {
		if (eventAdmin == admin) {
			eventAdmin = null;
		}
	}
	
	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}
	
	protected void unbindCatalogService(CatalogService service) {
		if (catalogService == service) {
			catalogService = null;
		}
	}
	
	protected void bindProductService(ProductMemoryService productService) {
		this.productService = productService;
	}
	
	protected void unbindProductService(ProductMemoryService service) {
		if (productService == service) {
			productService = null;
		}
	}
	
	protected void bindProductKnxService(ProductKnxService productKnxService) {
		this.productKnxService = productKnxService;
	}
	
	protected void unbindProductKnxService(ProductKnxService service) {
		if (productKnxService == service) {
			productKnxService = null;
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
	
	protected void bindProductChannelsCreator(ProductChannelsCreator productChannelsCreator) {
		this.productChannelsCreator = productChannelsCreator;
	}
	
	protected void unbindProductChannelsCreator(ProductChannelsCreator creator) {
		if (productChannelsCreator == creator) {
			productChannelsCreator = null;
		}
	}
	
	

}
