/*
 * Pushes configuration to KNX products over the bus, from resetting and addressing them to writing
 * their labels, parameters and group-address links. Each entry point first prepares a product: it
 * drops that product's pending requests and posts a DOWNLOAD event. It then factory-resets the
 * product by serial number and writes its individual address. Per-channel data comes from
 * ChannelDAO and goes out in a fixed order: init frames, localization channels, device channels,
 * then all other channels. Reset, addressing and link failures are logged and the remaining steps
 * still run, so one bad product or address does not stop the rest. A separate entry point writes
 * the coupler configuration inside a session that is always closed.
 */
package com.welvera.knxng.services.installation.impl;

import com.welvera.easy.address.exception.AddressingException;
import com.welvera.easy.channel.exception.ChannelException;
import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.GenericChannel;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.installation.exception.MasterResetException;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.easy.services.catalog.Addresses;
import com.welvera.easy.services.catalog.CatalogService;
import com.welvera.easy.services.catalog.DefaultLinks;
import com.welvera.easy.services.channel.filter.ChannelFilterBuilder;
import com.welvera.knxng.services.installation.DownloadInstallationService;
import com.welvera.knxng.services.installation.ReadyMultiModeService;
import com.welvera.knxng.services.requestresponse.RequestManager;
import com.welvera.txa100.download.mode.DownloadManager;
import com.welvera.txa100.easy.channel.ChannelKnxService;
import com.welvera.txa100.easy.channel.ProductKnxService;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.link.InitParameterFramesService;
import com.welvera.txa100.easy.product.ResetProductKnxService;
import com.welvera.txa100.knx.communication.coupler.CouplerRequestFactory;
import com.welvera.txa100.link.session.LinkRequestManagerFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.utils.session.CouplerSessionManager;
import com.hg.osgi.fwk.services.topology.LocationsService;
import com.hg.osgi.fwk.services.topology.TopologyConstants;
import com.hg.osgi.fwk.services.topology.exception.TopologyException;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(DownloadInstallationService.class)
public class DownloadInstallationServiceImpl implements DownloadInstallationService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Reference
    private EventAdmin eventAdminService;
    @Reference
    ProductDAO productDAO;
    @Reference
    private ProductKnxService productKnxService;
    @Reference
    ResetProductKnxService resetProductKnxService;
    @Reference
    ChannelDAO channelDAO;
    @Reference
    private ChannelKnxService channelKnxService;
    @Reference
    InitParameterFramesService initParameterFramesService;
    @Reference
    private CatalogService catalogService;
    @Reference
    private LinkRequestManagerFactory linkRequestManagerFactory;
    /**
     * Used in two roles: dropping the queued requests of a product before it is downloaded, and
     * queuing the coupler write request.
     */
    @Reference
    private RequestManager requestManager;
    @Reference
    private DownloadManager downloadManager;
    @Reference
    private ReadyMultiModeService readyMultiModeService;
    @Reference
    private LocationsService locationsService;
    @Reference
    private CouplerSessionManager couplerSessionManager;

    /**
     * A null or empty list returns at once. Every product is prepared before anything is sent,
     * then the whole list is reset in one call and addressed in one call. A reset failure is
     * logged and addressing still runs for the whole list. No parameters or links are sent here;
     * that is left to downloadData.
     */
    @Override
    public void resetAndAddressTpProducts(List<Product> products) {
        if (CollectionUtils.isNullOrEmpty(products)) {
            return;
        }

        for (Product p : products) {
            prepareDownloading(p);
        }

        try {
            resetProductKnxService.factoryResetBySn(products);
        } catch (MasterResetException e) {
            logger.error("error while resetting products ", e);
        }

        try {
            productKnxService.writeAddress(products);
        } catch (AddressingException e) {
            logger.error("error while writing individual address on products ", e);
        }
    }

    /**
     * Unlike the TP variant, each product is prepared, reset and addressed before the next one
     * starts. Reset and address share one try, so a reset failure skips the address write for that
     * product only, and the loop goes on with the next product.
     */
    @Override
    public void resetAndAddressRfProducts(List<Product> products) {
        if (CollectionUtils.isNullOrEmpty(products)) {
            return;
        }

        for (Product p : products) {
            prepareDownloading(p);
            try {
                resetProductKnxService.factoryResetBySn(p);
                productKnxService.writeAddress(p);
            } catch (MasterResetException e) {
                logger.error("error while resetting products ", e);
            } catch (AddressingException e) {
                logger.error("error while writing individual address on products ", e);
            }
        }
    }

    /**
     * Sends only labels, parameters and links for each product. There is no prepare step, reset or
     * address write, so the products are expected to be reset and addressed already, e.g. by
     * resetAndAddressTpProducts or resetAndAddressRfProducts.
     */
    @Override
    public void downloadData(List<Product> products) {
        for (Product p : products) {
            downloadProductData(p);
        }
    }

    @Override
    public void downloadProduct(Long productId) {
        // An unknown id makes findById return null, and the method then does nothing and logs
        // nothing. Otherwise the steps run in order: prepare (drop pending requests, post event),
        // full configuration, then conversion to ready mode.
        Product product = productDAO.findById(productId);
        if (product != null) {
            prepareDownloading(product);
            downloadConfiguration(product);
            readyMultiModeService.convertToReadyMode(product);
        }
    }

    /**
     * Runs reset, address write and data download in sequence on one product. Each failure is
     * logged with the product id and the next step still runs, so the data download is attempted
     * even when reset or addressing failed.
     */
    @Override
    public void downloadConfiguration(Product product) {
        try {
            resetProductKnxService.factoryResetBySn(product);
        } catch (MasterResetException e) {
            logger.error("error while resetting product " + product.getId(), e);
        }

        try {
            productKnxService.writeAddress(product);
        } catch (AddressingException e) {
            logger.error("error while writing individual address on product " + product.getId(), e);
        }

        downloadProductData(product);
    }

    /**
     * Drops any requests the request manager still holds for this product id before new frames are
     * queued. It then posts the DOWNLOAD event through EventAdmin.postEvent, which delivers it
     * asynchronously. The event properties come from product.getParamsFromProduct(false).
     */
    private void prepareDownloading(Product product) {
        requestManager.onProductRemoved(product.getId());
        eventAdminService.postEvent(new Event("com/welvera/knxng/services/product/ProductEvent/DOWNLOAD",
                product.getParamsFromProduct(false)));
    }

    private void downloadProductData(Product product) {
        // Only FEC-profile products get their own labels written to the bus. Parameters and links
        // are sent for every profile.
        if (ProductProfile.FEC.equals(product.getProfile())) {
            //location, landmark and name on bus
            setProductLabels(product);
        }

        //configure parameters and links
        setParametersAndLinks(product);
    }

    /**
     * A location that cannot be resolved is replaced in the DAO with the root location id before
     * the labels are written. Landmark and location are written to the object at
     * geteModeObjectIndex(), while the name always goes to object index 0.
     */
    private void setProductLabels(Product product) {
        // check location
        if (!isValidLocation(product.getLocation())) {
            productDAO.updateLocation(product.getId(), TopologyConstants.ROOT_ID.toString());
        }
        productKnxService.updateProductLabelOnBus(product, "product.landmark", product.getLandmark(), product.geteModeObjectIndex());
        productKnxService.updateProductLabelOnBus(product, "product.location", product.getLocation(), product.geteModeObjectIndex());
        productKnxService.updateProductLabelOnBus(product, "product.name", product.getName(), 0);
    }

    /**
     * Parses the location as a Long and asks the topology service for it. A null or non-numeric
     * string raises NumberFormatException and an unknown id raises TopologyException; both are
     * logged and give false. Example: "12" gives true only if location 12 exists, and "abc" always
     * gives false.
     */
    private boolean isValidLocation(String location) {
        try {
            locationsService.getLocation(Long.valueOf(location));
            return true;
        } catch (NumberFormatException | TopologyException e) {
            logger.error("location id is not valid, it is changed to root location id", e);
            return false;
        }
    }

    private void setParametersAndLinks(Product product) {
        //get channels & localization channels
        Map<String, Object> filterProduct = new ChannelFilterBuilder().withProductIds(Arrays.asList(product.getId())).build();
        List<Channel> channels = channelDAO.getChannels(filterProduct);

        // Init frames go out once for the whole channel list, before any per-channel parameter or
        // link download below.
        initParameterFramesService.sendFrames(channels);

        downloadLocalizationChannels(product, channels);

        downloadDeviceChannels(channels);

        downloadOtherChannels(product, channels);
    }

    /**
     * A null product is logged and nothing is sent. Channels that are neither localization nor
     * device channels follow a fixed order. Catalog default links are removed first, then the
     * function is set on generic channels, then parameters are sent. Only after that are the
     * channel's own group addresses added, so the removal cannot undo them.
     */
    private void downloadOtherChannels(Product product, List<Channel> channels) {
        if (product == null) {
            logger.error("null product in parameter");
            return;
        }

        for (Channel channel : channels) {
            // configure params and standard links
            if (!(channel instanceof LocalizationChannel) && !channel.isDevice()) {
                removeDefaultLinksIfNecessary(product, channel);
                setChannelFunctionIfGeneric(channel);
                channelKnxService.setParameters(channel);
                setChannelGroupAddresses(channel);
            }

            // Labels are written for every channel of an FEC product, including the device and
            // localization channels skipped by the check above.
            if (ProductProfile.FEC.equals(product.getProfile())) {
                setChannelLabels(channel);
            }
        }
    }

    /**
     * Applies only to generic channels; the cast is valid because isGenericChannel() was checked
     * first. A null function value means no function, so only a debug line is logged and nothing
     * is sent. A ChannelException is logged and the caller goes on to parameters.
     */
    private void setChannelFunctionIfGeneric(Channel channel) {
        if (channel.isGenericChannel()) {
            GenericChannel genericChannel = (GenericChannel) channel;
            BigDecimal functionValue = genericChannel.getFunctionParameter().getValue();

            //a null value means no function is set on the channel
            if (functionValue != null) {
                try {
                    channelKnxService.setFunctionOnBus(genericChannel, channel.getParameterList(), genericChannel.getId());
                } catch (ChannelException e) {
                    logger.error("error while setting function to channel " + channel.getId(), e);
                }
            } else {
                logger.debug("no ajs for channel " + channel.getId());

            }
        }
    }

    /**
     * Returns silently when the product, its DD2, the DD2 catalog reference or the channel is
     * null. The catalog is queried with the catalog reference string, the raw channel info and the
     * channel index. A null or empty result means nothing to remove.
     */
    private void removeDefaultLinksIfNecessary(Product product, Channel channel) {
        if (product == null || product.getDD2() == null || product.getDD2().getProductCatalogReference() == null
                || channel == null) {
            return;
        }

        //get the default links
        List<DefaultLinks.Link> defaultLinks = catalogService.getDefaultLinks(
                product.getDD2().getProductCatalogReference().toString(), product.getDD2().getRawChannelInfo(),
                channel.getIndex());

        if (CollectionUtils.isNullOrEmpty(defaultLinks)) {
            return;
        }

        // Links with no address container are skipped; every address of the others is removed one
        // by one.
        for (DefaultLinks.Link link : defaultLinks) {
            if (link.getAddresses() != null) {
                for (Addresses.Address address : link.getAddresses().getAddress()) {
                    removeDefaultLinkAddress(product, channel, link, address);
                }
            }
        }
    }

    /**
     * The group address to remove combines the catalog address value with the product's serial
     * number. The target datapoint is looked up on the channel by the link's catalog datapoint id.
     * A failure is logged with the address, channel index and catalog reference, and the caller
     * carries on with the next address.
     */
    private void removeDefaultLinkAddress(Product product, Channel channel, DefaultLinks.Link link,
                                          Addresses.Address address) {
        //remove address
        ExtendedGroupAddress groupAddress = new ExtendedGroupAddress(address.getValue(), product.getSerialNumber());
        int dptCatalogId = link.getDatapoint();
        DataPoint datapointOfChannel = channel.getDataPointByCatalogId(dptCatalogId);
        try {
            linkRequestManagerFactory.getLinkRequestManager().removeAddressFromDatapoint(groupAddress, channel, datapointOfChannel);
        } catch (AddressingException e) {
            logger.error("error while removing default address {} from channel {} in product {}", address.getValue(),
                    channel.getIndex(), product.getDD2ProductCatalogReference(), e);
        }
    }

    /**
     * Device channels get only their parameters: no default-link removal, function or group
     * addresses.
     */
    private void downloadDeviceChannels(List<Channel> channels) {
        for (Channel channel : channels) {
            if (channel.isDevice()) {
                channelKnxService.setParameters(channel);
            }
        }
    }

    /**
     * Localization channels are handled only for SEC-profile products. Each one gets the product's
     * individual address as its perso group address. Its group addresses are then added before
     * parameters are sent, which is the reverse of the order used in downloadOtherChannels.
     */
    private void downloadLocalizationChannels(Product product, List<Channel> channels) {
        if (ProductProfile.SEC.equals(product.getProfile())) {
            for (Channel channel : channels) {
                if (channel instanceof LocalizationChannel) {
                    ((LocalizationChannel) channel).setLocalizationModePersoGroupAddress(
                            product.getIndividualAddress().getAddress());
                    setChannelGroupAddresses(channel);
                    channelKnxService.setParameters(channel);
                }
            }
        }
    }

    /**
     * A null channel is ignored. An unresolvable channel location is reset to the root id in the
     * DAO, and the three labels are then sent together in one call with the flag true.
     */
    private void setChannelLabels(Channel channel) {
        if (channel != null) {
            //set channel labels
            if(!isValidLocation(channel.getLocation())) {
                channelDAO.updateLocation(channel.getId(), TopologyConstants.ROOT_ID.toString());
            }
            Map<String, Object> labels = new HashMap<>();
            labels.put("Name", channel.getName());
            labels.put("Landmark", channel.getLandmark());
            labels.put("Location", channel.getLocation());
            channelKnxService.updateChannelLabels(channel, labels, true);
        }
    }

    /**
     * Adds each address of each datapoint separately, getting the link request manager from the
     * factory for every address. A failed address is logged with the channel id and the loop goes
     * on to the others.
     */
    private void setChannelGroupAddresses(Channel channel) {
        //set associations
        List<DataPoint> datapoints = channel.getDatapointList();
        for (DataPoint dataPoint : datapoints) {
            for (GroupAddress address : dataPoint.getAddressSet()) {
                try {
                    linkRequestManagerFactory.getLinkRequestManager().addAddressToDatapoint(channel, dataPoint, address);
                } catch (AddressingException e) {
                    logger.error("error while setting group address on channel " + channel.getId(), e);
                }
            }
        }
    }

    /**
     * Opens a coupler session owned by this component, then builds a write-coupler request and
     * queues it on the request manager. The finally block closes the session on both success and
     * RequestResponseException.
     */
    @Override
    public void downloadCoupler() {
        try {
            couplerSessionManager.open(this);
            Request request = CouplerRequestFactory.createWriteCouplerRequest();
            requestManager.addRequest(request);
        } catch (RequestResponseException e) {
            logger.error("error occurs during downloading of the coupler", e);
        } finally {
            couplerSessionManager.close();
        }

    }


    /**
     * Each unbind clears its field only when the instance passed in is the one currently held, so
     * an unbind that arrives after a replacement has been bound does not wipe the new service.
     */
    protected void bindEventAdminService(EventAdmin eventAdminService) {
        this.eventAdminService = eventAdminService;
    }

    protected void unbindEventAdminService(EventAdmin eventAdminService) {
        if (this.eventAdminService == eventAdminService) {
            this.eventAdminService = null;
        }
    }

    protected void bindProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    protected void unbindProductDAO(ProductDAO productDAO) {
        if (this.productDAO == productDAO) {
            this.productDAO = null;
        }
    }

    protected void bindProductKnxService(ProductKnxService productKnxService) {
        this.productKnxService = productKnxService;
    }

    protected void unbindProductKnxService(ProductKnxService productKnxService) {
        if (this.productKnxService == productKnxService) {
            this.productKnxService = null;
        }
    }

    protected void bindResetProductKnxService(ResetProductKnxService resetProductKnxService) {
        this.resetProductKnxService = resetProductKnxService;
    }

    protected void unbindResetProductKnxService(ResetProductKnxService resetProductKnxService) {
        if (this.resetProductKnxService == resetProductKnxService) {
            this.resetProductKnxService = null;
        }
    }

    protected void bindChannelDAO(ChannelDAO channelDAO) {
        this.channelDAO = channelDAO;
    }

    protected void unbindChannelDAO(ChannelDAO channelDAO) {
        if (this.channelDAO == channelDAO) {
            this.channelDAO = null;
        }
    }

    protected void bindChannelKnxService(ChannelKnxService channelKnxService) {
        this.channelKnxService = channelKnxService;
    }

    protected void unbindChannelKnxService(ChannelKnxService channelKnxService) {
        if (this.channelKnxService == channelKnxService) {
            this.channelKnxService = null;
        }
    }

    protected void bindInitParameterFramesService(InitParameterFramesService initParameterFramesService) {
        this.initParameterFramesService = initParameterFramesService;
    }

    protected void unbindInitParameterFramesService(InitParameterFramesService initParameterFramesService) {
        if (this.initParameterFramesService == initParameterFramesService) {
            this.initParameterFramesService = null;
        }
    }

    protected void bindCatalogService(CatalogService catalogService) {
        this.catalogService = catalogService;
    }

    protected void unbindCatalogService(CatalogService catalogService) {
        if (this.catalogService == catalogService) {
            this.catalogService = null;
        }
    }

    protected void bindLinkRequestManagerFactory(LinkRequestManagerFactory linkRequestManagerFactory) {
        this.linkRequestManagerFactory = linkRequestManagerFactory;
    }

    protected void unbindLinkRequestManagerFactory(LinkRequestManagerFactory linkRequestManagerFactory) {
        if (this.linkRequestManagerFactory == linkRequestManagerFactory) {
            this.linkRequestManagerFactory = null;
        }
    }

    protected void bindRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    protected void unbindRequestManager(RequestManager requestManager) {
        if (this.requestManager == requestManager) {
            this.requestManager = null;
        }
    }

    protected void bindDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    protected void unbindDownloadManager(DownloadManager downloadManager) {
        if (this.downloadManager == downloadManager) {
            this.downloadManager = null;
        }
    }

    protected void bindReadyMultiModeService(ReadyMultiModeService readyMultiModeService) {
        this.readyMultiModeService = readyMultiModeService;
    }

    protected void unbindReadyMultiModeService(ReadyMultiModeService readyMultiModeService) {
        if (this.readyMultiModeService == readyMultiModeService) {
            this.readyMultiModeService = null;
        }
    }

    protected void bindLocationsService(LocationsService locationsService) {
        this.locationsService = locationsService;
    }

    protected void unbindLocationsService(LocationsService locationsService) {
        if (this.locationsService == locationsService) {
            this.locationsService = null;
        }
    }

    protected void bindCouplerSessionManager(CouplerSessionManager couplerSessionManager) {
        this.couplerSessionManager = couplerSessionManager;
    }

    protected void unbindCouplerSessionManager(CouplerSessionManager couplerSessionManager) {
        if (this.couplerSessionManager == couplerSessionManager) {
            this.couplerSessionManager = null;
        }
    }
}
