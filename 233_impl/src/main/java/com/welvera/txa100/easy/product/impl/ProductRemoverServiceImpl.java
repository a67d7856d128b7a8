/*
 * Removes one product, and can factory-reset it first. After checking that the id exists, it opens
 * a link session and reads the product's group addresses, which are read only for TP media. It
 * then asks the channel cleaner whether the product's channels may be removed. Only if the cleaner
 * agrees does it delete the channels, reset the device as the FactoryResetType asks, drop the
 * product from the memory service, delete its queued requests, release the saved addresses and
 * post a RESET or REMOVED event. Collaborators arrive through @Reference fields and their
 * bind/unbind pairs.
 */
package com.welvera.txa100.easy.product.impl;

import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.installation.model.FactoryResetType;
import com.welvera.easy.product.exception.ProductException;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.dao.utils.ProductMemoryService;
import com.welvera.txa100.easy.link.ChannelCleanerService;
import com.welvera.txa100.easy.link.GroupAddressUtils;
import com.welvera.txa100.easy.product.ProductRemoverService;
import com.welvera.txa100.easy.product.ResetProductKnxService;
import com.welvera.txa100.link.session.LinkSessionManager;
import com.hg.osgi.fwk.persistence.service.exception.ConfigurationExceptionCode;
import com.hg.osgi.fwk.utils.validation.Preconditions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ProductRemoverService.class)
public class ProductRemoverServiceImpl implements ProductRemoverService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    private ProductDAO productDAO;

    @Reference
    private ChannelDAO channelDAO;

    @Reference
    private ProductMemoryService productService;

    @Reference
    private RequestManager requestManager;

    @Reference
    private EventAdmin eventAdminService;

    @Reference
    private ChannelCleanerService channelCleanerService;

    @Reference
    private ResetProductKnxService resetProductKnxService;

    @Reference
    private GroupAddressUtils groupAddressUtils;

    @Reference
    private LinkSessionManager linkSessionManager;

    @Override
    public void removeProduct(Long productId, FactoryResetType factoryReset) throws ProductException {
        // A null id is rejected here, before any DAO call is made.
        Preconditions.getInstance().checkNotNull("productId", productId);

        // This throws ENTITY_NOT_FOUND when the DAO reports no such id, so findById below is
        // expected to return a product; getReleasableAddresses still throws the same error if it
        // returns null.
        checkIfIdDoesExist(productId);

        Product product = productDAO.findById(productId);
        String removalEventTopic;
        try {
            // The finally block flushes this session on every path after this line: on success,
            // when the cleaner refuses removal, and when a ProductException or ChannelException
            // escapes.
            linkSessionManager.open("removeProduct");
            // The addresses are read while the product and its channels still exist, and they are
            // released only after both have been removed. For non-TP media the set is null.
            Set<GroupAddress> releasableAddresses = getReleasableAddresses(product);

            // If prepareRemoval returns false, nothing is deleted, reset or posted. The method
            // logs an error and returns normally, so the caller gets no exception.
            if (removeChannels(productId)) {
                removeProduct(factoryReset, product);
                removeRequests(productId);

                // The set saved before the channels were removed is passed here as is, so for
                // non-TP products this receives null.
                groupAddressUtils.releaseUnusedGroupAddresses(releasableAddresses);

                // Only NORMAL posts the RESET topic. SAFE_MODE and every other reset type post
                // REMOVED, and so does the RF unidirectional path, which skips the reset.
                if (FactoryResetType.NORMAL.equals(factoryReset)) {
                    removalEventTopic = "com/welvera/knxng/services/product/ProductEvent/RESET";
                } else {
                    removalEventTopic = "com/welvera/knxng/services/product/ProductEvent/REMOVED";
                }
                // The event properties come from the product as loaded before removal, built with
                // rollback set to false.
                postEvent(removalEventTopic, product, false);
            } else {
                logger.error("product cannot be removed");
            }
        } catch (ProductException ex) {
            // The ProductException is rethrown unchanged after logging. That covers the
            // missing-product case and a failed NORMAL reset.
            logger.error("An error occured when deleting the product.", ex);
            throw ex;
        } catch (ChannelException ex) {
            logger.error("An error occured when deleting the channel.", ex);
            // A ChannelException is wrapped, so callers only ever see ProductException, and it
            // keeps the channel's exception code.
            throw new ProductException("An error occured when deleting the channel.", ex, ex.getExceptionCode());
        } finally {
            linkSessionManager.flush();
        }
    }

    /**
     * Returns the product's group addresses for TP media and null for any other media, including
     * null media, because MediaType.TP.equals is called on the constant. A null product throws
     * ENTITY_NOT_FOUND.
     */
    private Set<GroupAddress> getReleasableAddresses(Product product) throws ProductException {
        Set<GroupAddress> productGroupAddresses = null;
        if (product == null) {
            throw new ProductException("A product with the given id doesn't exist",
                    ConfigurationExceptionCode.ENTITY_NOT_FOUND);
        }
        if (MediaType.TP.equals(product.getMedia())) {
            productGroupAddresses = productDAO.getGroupAddresses(product.getId());
        }
        return productGroupAddresses;
    }

    /**
     * RF unidirectional products skip the reset but are still removed from the memory service.
     */
    private void removeProduct(FactoryResetType factoryReset, Product product) throws ProductException {
        if (product != null && product.isRfUnidir()) {
            logger.debug("factory reset not possible on rf unidir product {}", product.getId());
            productService.removeProduct(product);
            return;
        }

        // SAFE_MODE resets with checkReset false and ignores failure. NORMAL resets with
        // checkReset true, and a MasterResetException becomes a REQUEST_ERROR ProductException,
        // which skips the memory removal, request cleanup and event below. Any other type skips
        // the reset.
        switch (factoryReset) {
            case SAFE_MODE:
                noFailureResetProduct(product);
                break;

            case NORMAL:
                try {
                    resetProductKnxService.factoryReset(product, true);
                } catch (MasterResetException e) {
                    throw new ProductException("error while factory reset of product", e,
                            ProductExceptionCode.REQUEST_ERROR);
                }
                break;

            default:
                logger.debug("no factory reset done on product {}", product != null ? product.getId() : null);
        }

        // This is reached after SAFE_MODE, after a NORMAL reset that succeeded, or after the
        // default branch. The RF unidirectional case returned earlier, after its own removal call.
        productService.removeProduct(product);
    }

    /**
     * Returns true only when the channels were actually deleted. The channels are selected by a
     * filter on this one product id, and they are deleted with the flag set to true only after the
     * cleaner's prepareRemoval accepts the same list.
     */
    private boolean removeChannels(Long productId) throws ChannelException {
        Map<String, Object> filter = new ChannelFilterBuilder().withProductIds(Arrays.asList(productId)).build();

        List<Channel> channelsToRemove = channelDAO.getChannels(filter);

        if (channelCleanerService.prepareRemoval(channelsToRemove)) {
            channelDAO.removeChannels(channelsToRemove, true);
            return true;
        } else {
            return false;
        }

    }

    /**
     * This is the SAFE_MODE reset. It runs without the reset check, and a MasterResetException is
     * logged at debug level and swallowed so that removal goes on.
     */
    private void noFailureResetProduct(Product product) {
        try {
            resetProductKnxService.factoryReset(product, false);
        } catch (MasterResetException e) {
            logger.debug("Factory reset during product removing failed - not an error", e);
        }
    }

    @Override
    public void removeRequests(long productId) {
        // Removal is done through a filter map. The key "group_contains_product_and_linked" takes
        // the product id, and the request manager removes whatever requests match it.
        Map<String, Object> filterRequestManager = new HashMap<String, Object>();
        filterRequestManager.put("group_contains_product_and_linked", productId);
        requestManager.removeRequests(filterRequestManager);
    }

    private void checkIfIdDoesExist(Long id) throws ProductException {
        // The null test short-circuits, so idExists is never called with null.
        if (id == null || !productDAO.idExists(id)) {
            logger.error("A product with the given id ({}) doesn't exist", id);
            throw new ProductException("A product with the given id doesn't exist",
                    ConfigurationExceptionCode.ENTITY_NOT_FOUND);
        }
    }

    /**
     * The properties come from product.getParamsFromProduct(rollback). EventAdmin.postEvent
     * delivers asynchronously, so this returns before any handler runs.
     */
    private void postEvent(String topic, Product product, boolean rollback) {
        Map<String, Object> params = product.getParamsFromProduct(rollback);

        eventAdminService.postEvent(new Event(topic, params));
    }

    /**
     * @param productDAO the productDAO to bind
     */
    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    /**
     * @param dao the productDAO to unbind
     */
    protected void unbindProductDAO(ProductDAO dao) {
        // The field is cleared only when the service being unbound is the one held. A replacement
        // bound before the old service is unbound is therefore not wiped out. Every unbind method
        // below follows the same rule.
        if (this.productDAO == dao) {
            this.productDAO = null;
        }
    }

    /**
     * @param channelDAO the channelDAO to bind
     */
    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    /**
     * @param dao the channelDAO to unbind
     */
    protected void unbindChannelDAO(ChannelDAO dao) {
        if (this.channelDAO == dao) {
            this.channelDAO = null;
        }
    }

    /**
     * @param productService the productService to bind
     */
    protected void bindProductService(ProductMemoryService productService) {
        this.productService = productService;
    }

    /**
     * @param service the productService to unbind
     */
    protected void unbindProductService(ProductMemoryService service) {
        if (this.productService == service) {
            this.productService = null;
        }
    }

    /**
     * @param requestManager the requestManager to bind
     */
    protected void bindRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    /**
     * @param manager the requestManager to unbind
     */
    protected void unbindRequestManager(RequestManager manager) {
        if (this.requestManager == manager) {
            this.requestManager = null;
        }
    }

    /**
     * @param eventAdminService the eventAdminService to bind
     */
    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    /**
     * @param admin the eventAdminService to unbind
     */
    protected void unbindEventAdminService(EventAdmin admin) {
        if (this.eventAdminService == admin) {
            this.eventAdminService = null;
        }
    }

    protected void bindChannelCleanerService(ChannelCleanerService channelCleanerService) {
        this.channelCleanerService = channelCleanerService;
    }

    protected void unbindChannelCleanerService(ChannelCleanerService service) {
        if (this.channelCleanerService == service) {
            this.channelCleanerService = null;
        }
    }

    protected void bindResetProductKnxService(ResetProductKnxService resetProductKnxService) {
        this.resetProductKnxService = resetProductKnxService;
    }

    protected void unbindResetProductKnxService(ResetProductKnxService service) {
        if (this.resetProductKnxService == service) {
            this.resetProductKnxService = null;
        }
    }

    protected void bindGroupAddressUtils(GroupAddressUtils groupAddressUtils) {
        this.groupAddressUtils = groupAddressUtils;

    }

    protected void unbindGroupAddressUtils(GroupAddressUtils utils) {
        if (this.groupAddressUtils == utils) {
            this.groupAddressUtils = null;
        }
    }

    protected void bindLinkSessionManager(LinkSessionManager linkSessionManager) {
        this.linkSessionManager = linkSessionManager;
    }

    protected void unbindLinkSessionManager(LinkSessionManager manager) {
        if (linkSessionManager == manager) {
            linkSessionManager = null;
        }

    }
}
