package com.welvera.txa100.easy.dao.utils.impl;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.dao.exception.DAOException;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.filter.ProductFilterBuilder;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.ProductCatalog;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.dao.utils.ProductIndexService;
import com.welvera.txa100.easy.dao.utils.ProductIndexServiceImpl;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.easy.dao.utils.RecentlyDetectedProductService;
import com.welvera.txa100.easy.repository.IndividualAddressRepository;
import com.welvera.txa100.requestresponse.common.entity.ProductState;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.utils.validation.Preconditions;

import java.util.Collection;
import java.util.HashMap;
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

/**
 * Implementation of {@link ProductMemoryService} connected on persistence.
 * <p/>
 * 
 * 
 */
@Component
@Service(ProductMemoryService.class)
public class ProductMemoryServiceImpl implements ProductMemoryService {

    /** The logger */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Reference
    private ProductDAO productDAO;

    @Reference
    private CatalogService catalogService;

    @Reference
    private RecentlyDetectedProductService recentlyDetectedProductService;

    @Reference
    private IndividualAddressRepository individualAddressRepository;

    @Reference
    private EventAdmin eventAdminService;

    private ProductIndexService productIndexService;

    /**
     * A flag to synchronize in memory repository et persistent storage. is set to true by default.
     */
    private boolean initProductRepositories = true;

    /**
     * Activation of DS
     */
    @Activate
    protected void activate() {
        productIndexService = new ProductIndexServiceImpl();
    }

    public List<Product> getProductsFromPersistence(Map<String, Object> filters) {

        // The repositories are filled lazily on the first query, and again after
        // cleanProductRepositories resets the flag.
        if (initProductRepositories) {
            loadFromPersistence();
        }
        return productDAO.find(filters);
    }

    /**
     * This is synchronized so two first queries do not fill the repositories at the same time; the
     * flag itself is read outside the lock.
     */
    public synchronized void loadFromPersistence() {
        final List<Product> products = productDAO.findAll();
        for (Product product : products) {
            // Retrieve information about newly learn product for UI
            // update
            recentlyDetectedProductService.addIfNewProduct(product);
        }
        // Fill individual address repository
        individualAddressRepository.initializeWithProducts(products);
        // Fill product index repository
        productIndexService.initializeWithProducts(products, catalogService);
        // do once
        initProductRepositories = false;
    }

    public void updateDiscoveredProducts(Collection<Product> listProducts) {
        // A null collection fails here; a null product inside it is skipped by
        // updateDiscoveredProduct.
        Preconditions.getInstance().checkNotNull("listProducts", listProducts);
        for (Product product : listProducts) {
            updateDiscoveredProduct(product);
        }

    }

    public void updateDiscoveredProduct(Product product) {
        if (product == null) {
            return;
        }
        try {
            // update product index
            updateProductIndex(product);
            // The index is assigned before the existence check, so a product without a serial
            // number may still consume a generated index without being stored.
            if (productDAO.idExists(product.getId())) {
                // Generate an event to the upper layer
                updateProduct(product, false);
            }
            else {
                // Only add product with SN coming from Discovery
                if (product.getSerialNumber() != null) {
                    addProduct(product);
                }
                else {
                    logger.debug("The product with the given id ({}) don't have SN so it can't be addedupdated from Discovery", product.getId());
                }
            }
        }
        catch (ProductException e) {
            logger.error("A product with the given id ({}) can't be updated from Discovery", product.getId(), e);
        }
    }

    public void updateProduct(Product product) throws ProductException {
        updateProduct(product, true);
    }

    private void updateProduct(Product product, boolean removeFlagNewProduct) throws ProductException {

        Preconditions.getInstance().checkNotNull("product", product);
        // check if an id is filled and this id do exist
        checkIfIdDoesExist(product.getId());

        // do not change flag newProduct if product not in DB.
        if (removeFlagNewProduct) {
            // Product is detected so it is not a new product anymore
            product.setNew(false);
        }

        try {
            productDAO.update(product);
        }
        catch (DAOException e) {
            // DAO failures are rethrown with the same message and exception code so callers see
            // one exception type.
            throw new ProductException(e.getMessage(), e, e.getExceptionCode());
        }

        // A user update clears the new flag and drops the product from the recently detected list;
        // a discovery update adds it if it is still new.
        if (removeFlagNewProduct) {
            // Remove product in the list of recently product detected
            recentlyDetectedProductService.remove(product.getId());
        }
        else {
            // Add product if new before posting event
            recentlyDetectedProductService.addIfNewProduct(product);
        }

        postEvent("com/welvera/knxng/services/product/ProductEvent/UPDATED", product, false);

    }

    /** Add product into persistence */
    public void addProduct(final Product product) throws ProductException {
        Preconditions.getInstance().checkNotNull("product", product);
        try {
            // The product is created first, so the recently detected lookup below can find its
            // channels in persistence.
            productDAO.create(product);
        }
        catch (DAOException e) {
            throw new ProductException(e.getMessage(), e, e.getExceptionCode());
        }

        // Add product if new before posting event
        recentlyDetectedProductService.addIfNewProduct(product);
        postEvent("com/welvera/knxng/services/product/ProductEvent/ADDED", product, false);

    }

    public void removeProduct(Product product) throws ProductException {
        // Remove index from prod index
        if (product.getProductCatalogReference() != null && product.getDD2() != null) {
            // The index is released only when the catalog entry can be resolved; otherwise the
            // index stays reserved.
            ProductCatalog productCatalog = catalogService.getProduct(product.getProductCatalogReference(), product.getDD2().getRawChannelInfo());
            if (productCatalog != null) {
                productIndexService.removeIndex(product.getIndex(), productCatalog.getCommercialReference());
            }
        }
        try {
            productDAO.delete(product);
        }
        catch (DAOException e) {
            throw new ProductException(e.getMessage(), e, e.getExceptionCode());
        }

        // Remove product in the list of recently product detected
        recentlyDetectedProductService.remove(product.getId());
    }

    public void removeAllProducts() throws ProductException {

        try {
            // The in-memory repositories are cleared even when the delete fails, so they can
            // disagree with persistence until the next lazy reload.
            productDAO.deleteAll();
        }
        catch (DAOException e) {
            throw new ProductException(e, e.getExceptionCode());
        }
        finally {
            cleanProductRepositories();
            logger.info("Cleaning mapProducts and product indexes finished");
        }
    }

    // method to clean product repositories
    public void clean() {
        // Post event to clean persistence
        eventAdminService.postEvent(new Event("productsinstallClean", new HashMap<String, Object>()));

        try {
            productDAO.deleteAll();
        }
        catch (DAOException e) {
            logger.error("Impossible to remove all products", e);
            return;
        }
        finally {
            cleanProductRepositories();
            logger.info("Cleaning mapProducts and productIndexFactory finished");
        }

    }

    private void cleanProductRepositories() {
        recentlyDetectedProductService.clear();
        individualAddressRepository.clear();
        productIndexService.clear();
        initProductRepositories = true;
    }

    public void updateProductStateToOk(Product product) {
        try {
            updateProductState(product.getId(), ProductState.OK);
        }
        catch (ProductException e) {
            logger.error("Error when setting product state for reset {}", product.getId(), e);
        }
    }

    public void updateProductState(Long productId, ProductState newState) throws ProductException {
        // update state
        Product p;
        try {
            p = productDAO.updateState(productId, newState);
        }
        catch (DAOException e) {
            throw new ProductException(e.getMessage(), e, e.getExceptionCode());
        }
        // Post event modification
        if (p != null) {
            // updateState may return null, for example for an unknown id, and then no event is
            // posted.
            postEvent("com/welvera/knxng/services/product/ProductEvent/UPDATED", p, false);
        }

    }

    private void updateProductIndex(Product product) {
        // Fill product with index if it doesn't exists
        if (product != null && product.getDD2() != null && product.getIndex() == null) {
            // Get getCommercial Reference
            ProductCatalog productCatalog = catalogService.getProduct(product.getProductCatalogReference(), product.getDD2().getRawChannelInfo());

            if (productCatalog != null) {
                // Generate next product index
                Integer index = productIndexService.generateIndex(productCatalog.getCommercialReference());
                product.setIndex(index);
            }
        }
    }

    private void postEvent(String topic, Product product, boolean rollback) {
        Map<String, Object> params = product.getParamsFromProduct(rollback);
        this.eventAdminService.postEvent(new Event(topic, params));
    }

    /**
     * Checks if the product's id exists.
     * 
     * @param id Product id
     */
    private void checkIfIdDoesExist(Long id) throws ProductException {
        // A null id is reported the same way as an unknown id, with ENTITY_NOT_FOUND.
        if (id == null || !productDAO.idExists(id)) {
            logger.error("A product with the given id ({}) doesn't exist", id);
            throw new ProductException("A product with the given id doesn't exist", ConfigurationExceptionCode.ENTITY_NOT_FOUND);
        }
    }

    public boolean isProductAlreadyFound(final IndividualAddress individualAddress) {
        // Get product matching filters
        final List<Product> products = getProductsFromPersistence(new ProductFilterBuilder().withIndividualAddress(individualAddress).build());
        // return true if an address exists
        return !products.isEmpty();
    }

    public void updateOccupationLink(Product product, Integer occupationCapacityMax) {
        // update product to persist it. Event will be fired to update gui
        product.setOccupationLinkMax(occupationCapacityMax);
        try {
            updateProduct(product);
        }
        catch (ProductException e) {
            logger.error("An error occurs when trying to update product capacity value (product id : " + product.getId() + ")", e);
        }
    }

    // ---------- SCR bindings methods ----------------

    /**
     * Bind ProductDAO.
     * 
     * @param productDAO
     */
    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    /**
     * Unbind ProductDAO.
     * 
     * @param dao
     */
    protected void unbindProductDAO(ProductDAO dao) {
        if (productDAO == dao) {
            productDAO = null;
        }
    }

    /**
     * Bind CatalogService.
     * 
     * @param catalogService
     */
    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    /**
     * Unbind CatalogService.
     * 
     * @param service
     */
    protected void unbindCatalogService(CatalogService service) {
        if (catalogService == service) {
            catalogService = null;
        }
    }

    /**
     * Bind RecentlyDetectedProductService.
     * 
     * @param recentlyDetectedProductService
     */
    protected void bindRecentlyDetectedProductService(RecentlyDetectedProductService recentlyDetectedProductService) {
        this.recentlyDetectedProductService = recentlyDetectedProductService;
    }

    /**
     * Unbind RecentlyDetectedProductService.
     * 
     * @param service
     */
    protected void unbindRecentlyDetectedProductService(RecentlyDetectedProductService service) {
        if (recentlyDetectedProductService == service) {
            recentlyDetectedProductService = null;
        }
    }

    /**
     * Bind IndividualAddressRepository.
     * 
     * @param individualAddressRepository
     */
    protected void bindIndividualAddressRepository(IndividualAddressRepository individualAddressRepository) {
        this.individualAddressRepository = individualAddressRepository;
    }

    /**
     * Unbind IndividualAddressRepository.
     * 
     * @param repository
     */
    protected void unbindIndividualAddressRepository(IndividualAddressRepository repository) {
        if (individualAddressRepository == repository) {
            individualAddressRepository = null;
        }
    }

    /**
     * Binds the Event admin service.
     * 
     * @param eventAdminService the Event admin service to bind
     */
    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    /**
     * Unbinds the Event admin service.
     * 
     * @param admin the Event admin service to unbind
     */
    protected void unbindEventAdminService(EventAdmin admin) {
        if (eventAdminService == admin) {
            eventAdminService = null;
        }
    }

}
