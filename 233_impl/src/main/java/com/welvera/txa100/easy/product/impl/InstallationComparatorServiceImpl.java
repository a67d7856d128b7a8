/*
 * Decides whether a stored set of products matches the devices actually present on the bus, by
 * reading each product's serial number and comparing it with the stored one, then posts an OSGi
 * event with the verdict. compareProducts resets the counters and checks the first list; it checks
 * the RF list only if that list is non-empty and no verdict is settled yet, and only after waiting
 * for the coupler discoverer. Counters are instance fields shared by all helper methods and reused
 * across calls. stop() sets a volatile flag that ends the read loop and suppresses the event.
 */
package com.welvera.txa100.easy.product.impl;

import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.product.filter.ProductIndividualAddressComparator;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductStatusOnBus;
import com.welvera.easy.product.model.SerialNumber;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.coupler.CouplerConflictCauseEnum;
import com.welvera.txa100.easy.coupler.CouplerDiscoverer;
import com.welvera.txa100.easy.product.InstallationComparatorService;
import com.welvera.txa100.request.factory.ProductRequestFactory;
import com.welvera.txa100.request.factory.RfRequestFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
@Service(InstallationComparatorService.class)
public class InstallationComparatorServiceImpl implements
		InstallationComparatorService {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Two matches settle compatibility and two mismatches settle incompatibility; once either
	 * count is reached, checkProducts stops reading further products.
	 */
	private static int COUNT_OF_MATCHING_PRODUCTS_FOR_COMPATIBILITY = 2;
	private static int COUNT_OF_UNMATCHING_PRODUCTS_FOR_INCOMPATIBILITY = 2;
	/**
	 * Six unanswered products settle incompatibility, and this is tested before the match count,
	 * so six silent products outweigh any number of matches.
	 */
	private static final int COUNT_OF_WITHOUT_RESPONSE_PRODUCTS_LIMIT = 6;
	private static final int WAITING_FOR_CONFLICT_TIMEOUT_SEC = 15;

	// services
	@Reference
	private EventAdmin eventAdmin;
	@Reference
	private RequestManager requestManager;
	@Reference
	private CouplerDiscoverer couplerDiscoverer;

	// attributes
	private int countOfMatchingProducts;
	private int countOfUnmatchingProducts;
	private int countOfProductsInConfiguration;
	private int countOfWithoutResponseProducts;
	/**
	 * Volatile so that a stop() call from another thread is seen by a running read loop.
	 */
	private volatile boolean isStopping;

	@Activate
	protected void activate() {
		initComparator();
	}

	private void initComparator() {
		this.countOfMatchingProducts = 0;
		this.countOfUnmatchingProducts = 0;
		this.countOfProductsInConfiguration = 0;
		this.countOfWithoutResponseProducts = 0;
		this.isStopping = false;
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void compareProducts(final List<Product> tpProducts, final List<Product> rfProducts) {
		// The counters persist between calls, so without this reset the results of a previous
		// comparison would leak into this verdict.
		initComparator();
		checkProducts(tpProducts);
		if (!CollectionUtils.isNullOrEmpty(rfProducts)
				&& !isCompatibilityDefined()) {
			// Blocks up to the timeout before deciding whether RF products can be read at all.
			this.couplerDiscoverer.waitForConflictResolution(WAITING_FOR_CONFLICT_TIMEOUT_SEC);
			if (CouplerConflictCauseEnum.COUPLER_FOUND.equals(this.couplerDiscoverer.getCouplerStatus())) {
				checkProducts(rfProducts);
			} else {
				// Without a found coupler the RF products cannot be queried, so each counts as
				// unanswered; for example six RF products alone reach the limit and force an
				// incompatible verdict.
				this.countOfProductsInConfiguration += rfProducts.size();
				this.countOfWithoutResponseProducts += rfProducts.size();
			}
		}

		sendComparisonResult();
	}

	private void sendComparisonResult() {
		// A stopped comparison posts no event at all, neither found nor not found.
		if (!this.isStopping) {
			if (checkInstallationCompatibility()) {
				this.eventAdmin.postEvent(new Event("productsFoundOnBus", new HashMap<>()));
			} else {
				this.eventAdmin.postEvent(new Event("productsNotFoundOnBus", new HashMap<>()));
				this.logger.warn("installation is not compatible with bus");
			}
		}
	}

	/**
	 * Order decides ties: one match and no mismatch gives compatible, one match and one mismatch
	 * gives incompatible because mismatches are tested first, a non-empty configuration with no
	 * answers gives incompatible, and an empty configuration gives compatible.
	 */
	private boolean checkInstallationCompatibility() {
		boolean isInstallationCompatibleWithBus = false;
		if (this.countOfWithoutResponseProducts >= COUNT_OF_WITHOUT_RESPONSE_PRODUCTS_LIMIT) {
			isInstallationCompatibleWithBus = false;
		} else if (this.countOfMatchingProducts >= COUNT_OF_MATCHING_PRODUCTS_FOR_COMPATIBILITY) {
			isInstallationCompatibleWithBus = true;
		} else if (this.countOfUnmatchingProducts >= COUNT_OF_UNMATCHING_PRODUCTS_FOR_INCOMPATIBILITY) {
			isInstallationCompatibleWithBus = false;
		} else if (this.countOfUnmatchingProducts > 0) {
			isInstallationCompatibleWithBus = false;
		} else if (this.countOfMatchingProducts > 0) {
			isInstallationCompatibleWithBus = true;
		} else if (this.countOfProductsInConfiguration > 0) {
			isInstallationCompatibleWithBus = false;
		} else {
			isInstallationCompatibleWithBus = true;
		}
		return isInstallationCompatibleWithBus;
	}

	private boolean isCompatibilityDefined() {
		return this.countOfMatchingProducts >= COUNT_OF_MATCHING_PRODUCTS_FOR_COMPATIBILITY
				|| this.countOfUnmatchingProducts >= COUNT_OF_UNMATCHING_PRODUCTS_FOR_INCOMPATIBILITY
				|| this.countOfWithoutResponseProducts >= COUNT_OF_WITHOUT_RESPONSE_PRODUCTS_LIMIT;
	}

	private void checkProducts(final List<Product> products) {
		if (!CollectionUtils.isNullOrEmpty(products)) {
			// Sorts the caller's list in place, so products are read in the order the comparator
			// defines.
			Collections.sort(products, new ProductIndividualAddressComparator());
			// The whole list size is counted even when the loop ends early, which is why zero
			// matches and mismatches with a non-zero configuration count means incompatible.
			this.countOfProductsInConfiguration += products.size();
			Iterator<Product> productIterator = products.iterator();
			// Each iteration performs a synchronous bus read, so ending as soon as a verdict is
			// settled spares the remaining reads; two matching first products mean only two reads.
			while (productIterator.hasNext() && !isCompatibilityDefined() && !this.isStopping) {
				final Product product = productIterator.next();
				switch (checkExistenceOnBus(product)) {
				case NOT_RESPONDING:
					this.countOfWithoutResponseProducts++;
					break;
				case MATCHED:
					this.countOfMatchingProducts++;
					break;
				case UNMATCHED:
					this.countOfUnmatchingProducts++;
					break;
				// Any other status leaves every counter unchanged.
				default:
					this.logger.debug("product with id {} is not responding", product == null ? null : Long.valueOf(product.getId()));
					break;
				}
			}
		}
	}

	private ProductStatusOnBus checkExistenceOnBus(final Product product) {
		if (product == null) {
			return ProductStatusOnBus.NOT_RESPONDING;
		} else {
			Request request = null;
			String key = null;
			// RF products use a different request factory and put the serial number under a
			// different response key, so the key must stay paired with its request.
			switch (product.getMedia()) {
			case RF:
				request = RfRequestFactory.createReadSerialNumberRequest(product.getIndividualAddress(), false);
				key = "SerialNumber";
				break;
			default:
				request = ProductRequestFactory.createReadSerialNumberRequest(product.getIndividualAddress());
				key = "product.serialNumber";
				break;
			}
			SerialNumber serialNumber = null;
			try {
				serialNumber = readSerialNumber(request, key);
			} catch (ProductException e) {
				this.logger.error("error while reading serial number of product id {}", Long.valueOf(product.getId()), e);
				return ProductStatusOnBus.NOT_RESPONDING;
			}
			return getProductStatusOnBus(product, serialNumber);
		}
	}

	private ProductStatusOnBus getProductStatusOnBus(final Product product, final SerialNumber serialNumber) {
		// A missing or zero-length serial number means the device gave no usable answer; only a
		// present one is compared with the stored serial number.
		if(serialNumber == null || serialNumber.getBytes() == null || serialNumber.getBytes().length == 0) {
			return ProductStatusOnBus.NOT_RESPONDING;
		} else if(serialNumber.equals(product.getSerialNumber())) {
			return ProductStatusOnBus.MATCHED;
		} else {
			return ProductStatusOnBus.UNMATCHED;
		}
	}

	private SerialNumber readSerialNumber(final Request request, final String serialNumberKey) throws ProductException {
		SerialNumber serialNumber = null;
		Map<String, Object> properties = new HashMap<>();
		try {
			Event event = this.requestManager.processRequestSynchronously(request);
			// An error topic from the request manager is turned into a ProductException, which the
			// caller maps to no response.
			if ("com/welvera/knxng/services/requestEvent/Request/ERROR".equals(event.getTopic())) {
				throw new ProductException("Impossible to get serialNumber of the product", ProductExceptionCode.REQUEST_ERROR);
			}
			properties = (Map<String, Object>) event.getProperty("responseProperties");
		} catch (RequestResponseException e) {
			throw new ProductException("Impossible to get serialNumber of the product", e, ProductExceptionCode.REQUEST_ERROR);
		}
		// A null or empty property map leaves the serial number null, which later yields no
		// response.
		if (!CollectionUtils.isMapNullOrEmpty(properties)) {
			serialNumber = (SerialNumber) properties.get(serialNumberKey);
		}
		return serialNumber;
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public void stop() {
		// The flag stays set until the next compareProducts or activation resets it.
		this.isStopping = true;
	}

	protected void bindEventAdmin(final EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(final EventAdmin eventAdmin) {
		// Clears the field only if the departing service is the bound one, so a late unbind of a
		// replaced service does not remove its successor.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

	protected void bindRequestManager(final RequestManager requestManager) {
		this.requestManager = requestManager;
	}

	protected void unbindRequestManager(final RequestManager requestManager) {
		if (this.requestManager == requestManager) {
			this.requestManager = null;
		}
	}

	protected void bindCouplerDiscoverer(final CouplerDiscoverer coupler) {
		this.couplerDiscoverer = coupler;
	}

	protected void unbindCouplerDiscoverer(final CouplerDiscoverer coupler) {
		if (this.couplerDiscoverer == coupler) {
			this.couplerDiscoverer = null;
		}
	}

}
