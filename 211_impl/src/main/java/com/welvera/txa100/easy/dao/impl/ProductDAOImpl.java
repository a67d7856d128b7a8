/*
 * Serves products from a synchronized in-memory map that is filled lazily from the product
 * configuration on the first read, with catalog data added to each product at that time. create,
 * update, delete and updateLocation write to the configuration through EasyConfigurationFactory
 * first and change the map or the cached product only after the write succeeds, whereas
 * updateState changes the product's state before writing. Most public methods are synchronized on
 * the instance, which serializes the lazy load with the writes. restore and deleteAll reset the
 * loaded flag, so the next read rebuilds the map from persistence. ChannelDAO is used to collect a
 * product's group addresses.
 */
package com.welvera.txa100.easy.dao.impl;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.filter.ResourceFilterProduct;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.easy.services.installation.DD2Utils;
import com.welvera.txa100.easy.configuration.EasyConfigurationFactory;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.dao.restore.Restorable;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationException;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.utils.validation.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the service which manages the products
 */
@Component
@Service({ ProductDAO.class, Restorable.class })
public class ProductDAOImpl implements ProductDAO, Restorable {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	private static final String PRODUCT_REMOVE_LOG_MESSAGE = "Product {0} removed";
	private static final String ERROR_WHEN_TRYING_TO_REMOVE_PRODUCT_LOG_MESSAGE = "Error when trying to remove the product";

	@Reference
	private EasyConfigurationFactory easyConfigurationFactory;

	@Reference
	private ChannelDAO channelDAO;

	@Reference
	private EventAdmin eventAdmin;

	@Reference
	private CatalogService catalogService;

	private Map<Long, Product> mapProducts;
	// Guards the one-time load: false after initialize, deleteAll or findAllWithReload, and true
	// once loadFromPersistence has finished its loop.
	private volatile boolean alreadyLoadedFromPersistence = false;

	@Activate
	protected void activate() {
		initialize();
	}

	@Deactivate
	protected void deactivate() {
		// Empties the map only; the loaded flag is not reset here.
		mapProducts.clear();
	}

	private void initialize() {
		// A new map together with the reset flag makes the next read load everything from
		// persistence again.
		mapProducts = Collections.synchronizedMap(new HashMap<Long, Product>());
		alreadyLoadedFromPersistence = false;
	}

	@Override
	public synchronized void restore() {
		initialize();
	}

	@Override
	public synchronized Product findById(Long productId) {
		loadFromPersistence();
		// A null id returns null without a lookup, and an unknown id also returns null.
		if (mapProducts != null && productId != null) {
			return mapProducts.get(productId);
		}
		return null;
	}

	@Override
	public synchronized List<Product> findAll() {
		return find(null);
	}

	@Override
	public synchronized List<Product> findAllWithReload() {
		// Only the flag is reset and the map is not cleared, so reloaded products overwrite
		// entries with the same id while entries no longer in persistence remain.
		alreadyLoadedFromPersistence = false;
		return findAll();
	}

	@Override
	public synchronized List<Product> find(Map<String, Object> filters) {
		loadFromPersistence();
		// findAll passes a null filter; the result is always a new list, so callers may modify it
		// without touching the map.
		return new ArrayList<Product>(new ResourceFilterProduct().filter(mapProducts.values(), filters));
	}

	private void loadFromPersistence() {
		if (!alreadyLoadedFromPersistence) {
			// Each product is put in the map and then filled with catalog info and its
			// configuration object index, so the map holds the enriched instances.
			for (Product product : easyConfigurationFactory.getProductConfiguration().getAll()) {
				mapProducts.put(product.getId(), product);
				DD2Utils.fillInfoFromCatalog(product, catalogService);
				DD2Utils.fillConfigurationObjectIndex(product, catalogService);
			}
			// The flag is set only after the loop, so an exception during enrichment leaves it
			// false and the next read runs the whole load again.
			alreadyLoadedFromPersistence = true;
		}
	}

	@Override
	public synchronized Product create(Product product) throws DAOException {
		checkNullity(product);

		// Duplicate ids are rejected with ENTITY_EXISTS before anything is persisted; the check
		// looks only at the in-memory map and does not trigger the lazy load.
		if (idExists(product.getId())) {
			logger.error("A product with the same id ({0}) is already in the list", product.getId());
			throw new DAOException("A product with the same id is already in the list",
					ConfigurationExceptionCode.ENTITY_EXISTS);
		}

		try {
			easyConfigurationFactory.getProductConfiguration().add(product);
		} catch (ConfigurationException e) {
			logger.error("Error when trying to add the product", e);
			throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
		}
		// The map is updated only after the configuration add succeeds.
		mapProducts.put(product.getId(), product);
		return product;
	}

	@Override
	public synchronized Product update(Product product) throws DAOException {
		checkNullity(product);

		try {
			// Logs the full calling stack at debug level together with the product's id and state.
			logger.debug("product {} state updated to {} by {}", product.getId(), product.getState(),
					Arrays.toString(Thread.currentThread().getStackTrace()));
			easyConfigurationFactory.getProductConfiguration().update(product);
		} catch (ConfigurationException e) {
			logger.error("Error when trying to update the product", e);
			throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
		}
		// Returns the previously mapped product, or null when the id was not in the map, in which
		// case the product is simply inserted.
		return mapProducts.put(product.getId(), product);
	}

	private void checkNullity(Product product) {
		Preconditions.getInstance().checkNotNull("product", product);
	}

	@Override
	public synchronized Product updateState(Long productId, ProductState newState) throws DAOException {
		Product p = findById(productId);
		// Returns null both for an unknown id and for a state already equal to the requested one,
		// so null does not tell the two apart; in the unchanged case nothing is written.
		if (p == null || Objects.equals(p.getState(), newState)) {
			return null;
		}

		// The cached product is changed before the write, so it keeps the new state even if
		// updateProperty fails and a DAOException is thrown.
		p.setState(newState);
		try {
			logger.debug("product {} state updated to {} by {}", productId, newState,
					Arrays.toString(Thread.currentThread().getStackTrace()));
			// Only the ProductState property of the Products configurable is written, as the
			// string form of the new state.
			easyConfigurationFactory.getProductConfiguration().updateProperty("Products", productId, "ProductState",
					newState.toString());
		} catch (ConfigurationException e) {
			logger.error("ProductManager updateProductState : Error when trying to update the product in the persistency layer", e);
			throw new DAOException(e, ConfigurationExceptionCode.PERSISTENCE_ERROR);
		}
		return p;
	}

	// Not synchronized itself, though findById and create are; a null argument and every failure
	// are only logged, so callers get no result either way.
	@Override
	public void updateVersion(Product productWithReadVersion) {
		if (productWithReadVersion != null) {
			Product productWithId = findById(productWithReadVersion.getId());
			try {
				// An unknown product is created whole from the given object, while a known one has
				// only its version copied and persisted.
				if (productWithId == null) {
					create(productWithReadVersion);
				} else {
					Integer productVersion = productWithReadVersion.getVersion();
					// A null version leaves the stored product untouched and is only logged.
					if (productVersion != null) {
						productWithId.setVersion(productVersion);
						easyConfigurationFactory.getProductConfiguration().updateProperty("Products",
								productWithReadVersion.getId(), "product.version",
								productVersion.toString());
					} else {
						logger.error("version could not be read on product {}", productWithReadVersion.getId());
					}
				}
			} catch (DAOException | ConfigurationException e) {
				logger.error("error while updating version of product {}", productWithReadVersion.getId(), e);
			}
		} else {
			logger.error("null product in parameter, version is not updated");
		}
	}

	@Override
	public synchronized void delete(Product product) throws DAOException {
		checkNullity(product);
		try {
			// The product leaves the map only after the configuration remove succeeds.
			easyConfigurationFactory.getProductConfiguration().remove(product);
		} catch (ConfigurationException e) {
			logger.error(ERROR_WHEN_TRYING_TO_REMOVE_PRODUCT_LOG_MESSAGE, e);
			throw new DAOException(ERROR_WHEN_TRYING_TO_REMOVE_PRODUCT_LOG_MESSAGE, e,
					ConfigurationExceptionCode.PERSISTENCE_ERROR);
		}
		logger.debug(PRODUCT_REMOVE_LOG_MESSAGE + product.getId());
		mapProducts.remove(product.getId());
	}

	@Override
	public synchronized void deleteAll() throws DAOException {
		try {
			easyConfigurationFactory.getProductConfiguration().removeConfigurable("Products");
			logger.info("Cleaning configurable {0} finished", "Products");
		} catch (ConfigurationException e) {
			logger.error("Error when trying to remove configurable {0}", "Products", e);
			throw new DAOException(ERROR_WHEN_TRYING_TO_REMOVE_PRODUCT_LOG_MESSAGE, e,
					ConfigurationExceptionCode.PERSISTENCE_ERROR);
		} finally {
			// Runs even when removal fails, emptying the map and resetting the flag so the next
			// read reloads whatever remains in persistence.
			mapProducts.clear();
			alreadyLoadedFromPersistence = false;
		}
	}

	@Override
	public synchronized boolean idExists(Long id) {
		return mapProducts.containsKey(id);
	}

	@Override
	public synchronized Set<GroupAddress> getGroupAddresses(long productId) {
		// A HashSet, so an address shared by several datapoints or channels appears once; a
		// product without channels yields an empty set.
		Set<GroupAddress> groupAddresses = new HashSet<GroupAddress>();

		Map<String, Object> filter = new ChannelFilterBuilder().withProductIds(Arrays.asList(productId)).build();
		List<Channel> channels = channelDAO.getChannels(filter);

		for (Channel channel : channels) {
			for (DataPoint datapoint : channel.getDatapointList()) {
				groupAddresses.addAll(datapoint.getAddressSet());
			}
		}
		return groupAddresses;
	}

	@Override
	public boolean updateLocation(Long productId, String location) {
		Product product = findById(productId);
		if (product != null) {

			try {
				// The location is written to persistence before the cached product changes; a
				// false result means either an unknown id or a failed write.
				easyConfigurationFactory.getProductConfiguration().updateProperty("Products", productId,
						"product.location", location);
				product.setLocation(location);
				return true;
			} catch (ConfigurationException e) {
				logger.error("error while writing new product location in persistence", e);
			}
		}
		return false;
	}

	protected void bindEasyConfigurationFactory(EasyConfigurationFactory easyConfigurationFactory) {
		this.easyConfigurationFactory = easyConfigurationFactory;
	}

	protected void unbindEasyConfigurationFactory(EasyConfigurationFactory factory) {
		// Each unbind clears its field only when handed the instance currently held, so a late
		// unbind does not drop a newer binding.
		if (this.easyConfigurationFactory == factory) {
			this.easyConfigurationFactory = null;
		}
	}

	protected void bindChannelDAO(ChannelDAO channelDAO) {
		this.channelDAO = channelDAO;
	}

	protected void unbindChannelDAO(ChannelDAO dao) {
		if (this.channelDAO == dao) {
			this.channelDAO = null;
		}
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin admin) {
		if (this.eventAdmin == admin) {
			this.eventAdmin = null;
		}
	}

	protected void bindCatalogService(CatalogService catalogService) {
		this.catalogService = catalogService;
	}

	protected void unbindCatalogService(CatalogService service) {
		if (this.catalogService == service) {
			this.catalogService = null;
		}
	}
}
