/*
 * Runs localization requests that switch localization mode and its effects on products and
 * channels. processRequest rejects null or unsupported types and presets the response to DONE with
 * action, manualLoc and clientKey echoed. It then dispatches on type, and any
 * LocalizationException turns the state into ERROR. Mode-wide actions loop over the localization
 * services whose product profile, SEC or FEC, currently has at least one product in ProductDAO.
 * Item actions look up the product or channel, pick the filtered service matching its profile and
 * media, and do nothing unless LocalizationDAO reports localization mode active;
 * refreshLocalizationModeAndItems replays a refresh request and one add request per stored item.
 */
package com.welvera.easy.requestresponse.provider;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.groupaddress.constants.GroupAddressConstants;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.localization.exception.LocalizationException;
import com.welvera.easy.localization.exception.LocalizationExceptionCode;
import com.welvera.easy.localization.model.LocalizationEffectsEnum;
import com.welvera.easy.localization.model.LocalizationItem;
import com.welvera.easy.product.exception.ProductExceptionCode;
import com.welvera.easy.product.filter.ProductFilterBuilder;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.easy.product.model.ProductProfile;
import com.welvera.txa100.easy.dao.ChannelDAO;
import com.welvera.txa100.easy.dao.LocalizationDAO;
import com.welvera.txa100.easy.dao.ProductDAO;
import com.welvera.txa100.easy.knx.localization.LocalizationService;
import com.welvera.txa100.easy.knx.localization.LocalizationServiceFactory;
import com.welvera.txa100.easy.requestresponse.provider.LocalizationRequestProvider;
import com.welvera.txa100.request.factory.LocalizationRequestFactory;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseException;
import com.welvera.txa100.requestresponse.common.exception.RequestResponseExceptionCode;
import com.hg.osgi.fwk.utils.collection.CollectionUtils;
import com.hg.osgi.fwk.utils.validation.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state apart from its four collaborators. Each call queries the DAOs afresh, so product
 * presence and mode activation are never cached here.
 */
public class LocalizationRequestProviderImpl implements LocalizationRequestProvider {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Prefixes for debug messages logged when a switch meets a value it does not handle; the value
     * itself is appended.
     */
    private static final String UNKNOWN_ITEM_TYPE_MESSAGE = "unknown item type :";
    private static final String UNKNOWN_ITEM_EFFECT_MESSAGE = "unknown item effect :";
    private static final String UNKNOWN_PRODUCT_PROFILE = "unknown product profile :";

    /**
     * Collaborators are set once in the constructor. productDAO serves both the product lookups by
     * id and the SEC/FEC presence checks that filter services.
     */
    private ProductDAO productDAO;
    private ChannelDAO channelDao;
    private LocalizationDAO localizationDAO;
    private LocalizationServiceFactory localizationServiceFactory;

    /**
     * LocalizationRequestProviderImpl constructor.
     *
     * @param productDAO
     * @param channelDao
     * @param localizationDAO
     * @param localizationServiceFactory
     */
    public LocalizationRequestProviderImpl(final ProductDAO productDAO, final ChannelDAO channelDao,
            final LocalizationDAO localizationDAO, final LocalizationServiceFactory localizationServiceFactory) {
        this.productDAO = productDAO;
        this.channelDao = channelDao;
        this.localizationDAO = localizationDAO;
        this.localizationServiceFactory = localizationServiceFactory;
    }

    @Override
    public List<String> getSupportedRequests() {
        return Arrays.asList("startLocalizationMode", "stopLocalizationMode", "startProductLocalizationMode",
                "stopProductLocalizationMode", "addLocalizationItem", "removeLocalizationItem",
                "removeLocalizationItems", "refreshLocalizationMode", "removePhysicalEffectFromItems");
    }

    /**
     * Returns the given collection unchanged, so localization requests are never reordered or
     * merged.
     */
    @Override
    public Collection<Request> optimize(final Collection<Request> requests) {
        return requests;
    }

    @Override
    public Response processRequest(final Request request) throws RequestResponseException {
        // The ValidationException thrown here is unchecked and not caught below, so a null or
        // unsupported request throws instead of returning an ERROR response.
        validateRequest(request);
        final Response response = new Response(request);
        // Sets the state to DONE before dispatch. Branches that return early because mode is
        // inactive, or that only log an unknown value, therefore still report DONE; only the
        // default case and a LocalizationException set ERROR.
        updateResponseProperties(request, response);
        try {
            switch (request.getType()) {
            case "startLocalizationMode": {
                startLocalizationMode();
                break;
            }

            case "refreshLocalizationMode": {
                refreshLocalizationMode();
                break;
            }

            case "stopLocalizationMode": {
                stopLocalizationMode();
                break;
            }

            case "addLocalizationItem": {
                startEffectItem(request, response);
                break;
            }

            case "removeLocalizationItem": {
                stopEffectItem(request, response);
                break;
            }

            case "removeLocalizationItems": {
                removeItems();
                break;
            }

            case "removePhysicalEffectFromItems": {
                changeEffectOfItem(request, response);
                break;
            }

            case "startProductLocalizationMode": {
                startLocalizationModeOnProduct(request);
                break;
            }

            case "stopProductLocalizationMode": {
                stopLocalizationModeOnProduct(request);
                break;
            }

            // Each of the nine supported types has a case above, so after validateRequest this
            // branch is reached only if the supported list and this switch differ.
            default: {
                response.setState(MessageState.ERROR);
                logger.debug("LocalizationRequestProvider: Unknown type of request " + request.getType());
                break;
            }
            }

        } catch (final LocalizationException localizationException) {
            response.setState(MessageState.ERROR);
            logger.error("Error while processing request", localizationException);
        }
        return response;
    }

    /**
     * manualLoc and clientKey are copied only when present, so the response never carries null
     * entries for them.
     */
    private void updateResponseProperties(final Request request, final Response response) {
        response.putProperty("action", request.getType());
        if (request.getProperty("manualLoc") != null) {
            response.putProperty("manualLoc", request.getProperty("manualLoc"));
        }
        if (request.getProperty("clientKey") != null) {
            response.putProperty("clientKey", request.getProperty("clientKey"));
        }
        response.setState(MessageState.DONE);
    }

    private LocalizationItem getItemFromRequest(final Request request, final Response response)
            throws LocalizationException {
        // The item is echoed into the response before the null check, so even a rejected request
        // returns it, possibly null, under item.
        final LocalizationItem item = (LocalizationItem) request.getProperties().get("item");
        response.putProperty("item", item);
        if (item == null || item.getItemType() == null) {
            throw new LocalizationException("item is null or of null type", LocalizationExceptionCode.BAD_REQUEST);
        }
        return item;
    }

    /**
     * Returns the first filtered service whose profile and media both match by reference. Only
     * services with stored products are searched, so a SEC channel fails here with BAD_REQUEST
     * when no SEC product is stored.
     */
    private LocalizationService getService(final ProductProfile profile, final MediaType mediaType)
            throws LocalizationException {
        for (final LocalizationService localizationService : getFilteredLocalizationServices()) {
            final ProductProfile productProfile = localizationService.getProductProfileProperty();
            final MediaType mediaProperty = localizationService.getMediaProperty();
            if (productProfile == profile && mediaType == mediaProperty) {
                return localizationService;
            }
        }
        throw new LocalizationException("Localization service is null", LocalizationExceptionCode.BAD_REQUEST);
    }

    private void validateRequest(final Request request) {
        if (request == null) {
            throw new ValidationException(RequestResponseExceptionCode.NO_REQUEST.toString(), "The request is null");
        }
        if (!getSupportedRequests().contains(request.getType())) {
            throw new ValidationException(RequestResponseExceptionCode.REQUEST_NOT_SUPPORTED.toString(),
                    "The request " + request.getType() + " is not supported by this provider");
        }
    }

    /**
     * True when ProductDAO finds at least one SEC product; a null result and an empty result both
     * count as none.
     */
    private boolean hasSecProducts() {
        final ProductFilterBuilder productFilterBuilder = new ProductFilterBuilder()
                .withProductProfile(ProductProfile.SEC);
        final List<Product> products = productDAO.find(productFilterBuilder.build());
        return !CollectionUtils.isNullOrEmpty(products);
    }

    private boolean hasFecProducts() {
        final ProductFilterBuilder productFilterBuilder = new ProductFilterBuilder()
                .withProductProfile(ProductProfile.FEC);
        final List<Product> products = productDAO.find(productFilterBuilder.build());
        return !CollectionUtils.isNullOrEmpty(products);
    }

    /**
     * Keeps a SEC service only if a SEC product exists and a FEC service only if a FEC product
     * exists. Services of any other profile are dropped with a debug log. The DAO is queried once
     * per service, so two SEC services cause two SEC lookups.
     */
    private List<LocalizationService> getFilteredLocalizationServices() {
        final List<LocalizationService> filteredLocalizationServices = new ArrayList<>();
        for (final LocalizationService localizationService : localizationServiceFactory.getLocalizationServices()) {
            switch (localizationService.getProductProfileProperty()) {
            case SEC:
                if (hasSecProducts()) {
                    filteredLocalizationServices.add(localizationService);
                }
                break;
            case FEC:
                if (hasFecProducts()) {
                    filteredLocalizationServices.add(localizationService);
                }
                break;
            default:
                logger.debug(UNKNOWN_PRODUCT_PROFILE + localizationService.getProductProfileProperty());
            }
        }
        return filteredLocalizationServices;
    }

    private void removeItems() throws LocalizationException {
        // Does nothing when localization mode is off; the same guard opens each item action.
        if (!localizationDAO.isLocalizationModeActivated()) {
            return;
        }
        // Stops both flag values on every filtered service. In this class true drives the physical
        // effect and false the visual one, so this clears both kinds.
        for (final LocalizationService localizationService : getFilteredLocalizationServices()) {
            localizationService.stopEffect(true);
            localizationService.stopEffect(false);
        }
    }

    /**
     * Adjusts only the physical part of an item's effect on TP media: BOTH_EFFECT starts it and
     * VISUAL_EFFECT stops it, leaving the visual part alone. For example, an item at BOTH_EFFECT
     * that gets VISUAL_EFFECT has stopEffect called with true and then records VISUAL_EFFECT.
     */
    private void changeEffectOfItem(final Request request, final Response response) throws LocalizationException {
        if (!localizationDAO.isLocalizationModeActivated()) {
            return;
        }
        final LocalizationItem item = getItemFromRequest(request, response);
        // The effect is echoed into the response as given. It must be non-null when the item is a
        // TP product or channel, because it is then switched on.
        final LocalizationEffectsEnum newEffect = (LocalizationEffectsEnum) request.getProperties().get("effect");
        response.putProperty("effect", newEffect);
        switch (item.getItemType()) {

        case PRODUCT: {
            // An unknown id gives null and is rejected as a bad request.
            final Product product = productDAO.findById(item.getItemId());
            if (product == null) {
                throw new LocalizationException("product in parameter is null", LocalizationExceptionCode.BAD_REQUEST);
            }
            // Items on other media are left untouched; neither the device nor the item's stored
            // effect changes.
            if (product.getMedia().equals(MediaType.TP)) {
                changeEffectOnProduct(product, newEffect);
                // The stored effect is updated only after the service call returns without an
                // exception.
                item.setEffect(newEffect);
            }
            break;
        }
        case CHANNEL: {
            // An unknown channel id yields null and is rejected, as for products.
            final Channel channel = channelDao.getChannel(item.getItemId());
            if (channel == null) {
                throw new LocalizationException("channel in parameter is null", LocalizationExceptionCode.BAD_REQUEST);
            }
            if (channel.getMediaType().equals(MediaType.TP)) {
                changeEffectOnChannel(channel, newEffect);
                item.setEffect(newEffect);
            }
            break;
        }
        default:
            logger.debug(UNKNOWN_ITEM_TYPE_MESSAGE + item.getItemType());
        }
    }

    private void changeEffectOnChannel(final Channel channel, final LocalizationEffectsEnum newEffect)
            throws LocalizationException {
        final LocalizationService localizationService = getService(channel.getProductProfile(), channel.getMediaType());
        // Acts only on BOTH_EFFECT and VISUAL_EFFECT; PHYSICAL_EFFECT or any other value only
        // logs.
        switch (newEffect) {
        case BOTH_EFFECT: {
            localizationService.startEffect(channel, true);
            break;
        }
        case VISUAL_EFFECT: {
            localizationService.stopEffect(channel, true);
            break;
        }
        default: {
            logger.debug(UNKNOWN_ITEM_EFFECT_MESSAGE + newEffect);
            break;
        }
        }
    }

    private void changeEffectOnProduct(final Product product, final LocalizationEffectsEnum newEffect)
            throws LocalizationException {
        final LocalizationService localizationService = getService(product.getProfile(), product.getMedia());
        switch (newEffect) {
        case BOTH_EFFECT: {
            localizationService.startEffect(product, true);
            break;
        }
        case VISUAL_EFFECT: {
            localizationService.stopEffect(product, true);
            break;
        }
        default: {
            logger.debug(UNKNOWN_ITEM_EFFECT_MESSAGE + newEffect);
            break;
        }
        }
    }

    /**
     * Looks up the item's product or channel by id. A null lookup result is passed on, and the
     * start helper rejects it as BAD_REQUEST.
     */
    private void startEffectItem(final Request request, final Response response) throws LocalizationException {
        if (!localizationDAO.isLocalizationModeActivated()) {
            return;
        }
        final LocalizationItem item = getItemFromRequest(request, response);
        switch (item.getItemType()) {
        case PRODUCT: {
            final Product p = productDAO.findById(item.getItemId());
            startEffectOnProduct(item, p);
            break;
        }
        case CHANNEL: {
            final Channel c = channelDao.getChannel(item.getItemId());
            startEffectOnChannel(item, c);
            break;
        }
        default:
            logger.debug(UNKNOWN_ITEM_TYPE_MESSAGE + item.getItemType());
        }
    }

    private void startEffectOnChannel(final LocalizationItem item, final Channel c) throws LocalizationException {
        if (c == null) {
            throw new LocalizationException("channel in parameter is null", LocalizationExceptionCode.BAD_REQUEST);
        }
        final LocalizationService localizationService = getService(c.getProductProfile(), c.getMediaType());
        // The item's effect must be non-null. BOTH_EFFECT starts the physical (true) then the
        // visual (false) effect, while each single effect starts only its own flag.
        switch (item.getEffect()) {
        case BOTH_EFFECT: {
            localizationService.startEffect(c, true);
            localizationService.startEffect(c, false);
            break;
        }
        case VISUAL_EFFECT: {
            localizationService.startEffect(c, false);
            break;
        }
        case PHYSICAL_EFFECT: {
            localizationService.startEffect(c, true);
            break;
        }
        default: {
            logger.debug(UNKNOWN_ITEM_EFFECT_MESSAGE + item.getEffect());
            break;
        }

        }

    }

    /**
     * Mirrors startEffectOnChannel for products, choosing the service from the product's profile
     * and media.
     */
    private void startEffectOnProduct(final LocalizationItem item, final Product p) throws LocalizationException {
        if (p == null) {
            throw new LocalizationException("product in parameter is null", LocalizationExceptionCode.BAD_REQUEST);
        }
        final LocalizationService localizationService = getService(p.getProfile(), p.getMedia());
        switch (item.getEffect()) {
        case BOTH_EFFECT: {
            localizationService.startEffect(p, true);
            localizationService.startEffect(p, false);
            break;
        }
        case VISUAL_EFFECT: {
            localizationService.startEffect(p, false);
            break;
        }
        case PHYSICAL_EFFECT: {
            localizationService.startEffect(p, true);
            break;
        }
        default: {
            logger.debug(UNKNOWN_ITEM_EFFECT_MESSAGE + item.getEffect());
            break;
        }
        }
    }

    /**
     * Mirrors startEffectItem but stops the effects instead, with the same activation guard and
     * null handling.
     */
    private void stopEffectItem(final Request request, final Response response) throws LocalizationException {
        if (!localizationDAO.isLocalizationModeActivated()) {
            return;
        }
        final LocalizationItem item = getItemFromRequest(request, response);

        switch (item.getItemType()) {
        case PRODUCT: {
            final Product p = productDAO.findById(item.getItemId());
            stopEffectOnProduct(item, p);
            break;
        }
        case CHANNEL: {
            final Channel c = channelDao.getChannel(item.getItemId());
            stopEffectOnChannel(item, c);
            break;
        }
        default:
            logger.debug(UNKNOWN_ITEM_TYPE_MESSAGE + item.getItemType());
        }
    }

    private void stopEffectOnChannel(final LocalizationItem item, final Channel c) throws LocalizationException {
        if (c == null) {
            throw new LocalizationException("channel in parameter is null", LocalizationExceptionCode.BAD_REQUEST);
        }
        final LocalizationService localizationService = getService(c.getProductProfile(), c.getMediaType());
        // Stops exactly the flags the matching start case turned on, so a start and a stop with
        // the same item effect undo each other.
        switch (item.getEffect()) {
        case BOTH_EFFECT: {
            localizationService.stopEffect(c, true);
            localizationService.stopEffect(c, false);
            break;
        }
        case VISUAL_EFFECT: {
            localizationService.stopEffect(c, false);
            break;
        }
        case PHYSICAL_EFFECT: {
            localizationService.stopEffect(c, true);
            break;
        }
        default: {
            logger.debug(UNKNOWN_ITEM_EFFECT_MESSAGE + item.getEffect());
            break;
        }
        }
    }

    private void stopEffectOnProduct(final LocalizationItem item, final Product p) throws LocalizationException {
        if (p == null) {
            throw new LocalizationException("product in parameter is null", LocalizationExceptionCode.BAD_REQUEST);
        }
        final LocalizationService localizationService = getService(p.getProfile(), p.getMedia());
        switch (item.getEffect()) {
        case BOTH_EFFECT: {
            localizationService.stopEffect(p, true);
            localizationService.stopEffect(p, false);
            break;
        }
        case VISUAL_EFFECT: {
            localizationService.stopEffect(p, false);
            break;
        }
        case PHYSICAL_EFFECT: {
            localizationService.stopEffect(p, true);
            break;
        }
        default: {
            logger.debug(UNKNOWN_ITEM_EFFECT_MESSAGE + item.getEffect());
            break;
        }
        }
    }

    /**
     * Unlike the item actions, mode start, stop and refresh run without checking the activation
     * flag in LocalizationDAO.
     */
    private void stopLocalizationMode() throws LocalizationException {
        for (final LocalizationService localizationService : getFilteredLocalizationServices()) {
            localizationService.stopLocalizationMode();
        }
    }

    private void startLocalizationMode() throws LocalizationException {
        for (final LocalizationService localizationService : getFilteredLocalizationServices()) {
            localizationService.startLocalizationMode();
        }
    }

    /**
     * Uses the TP SEC service from the factory rather than getService, whatever the product's
     * profile or media, and addresses it through the product's own group address.
     */
    private void startLocalizationModeOnProduct(final Request request) throws LocalizationException {
        final Product product = getProductFromRequest(request);
        try {
            localizationServiceFactory.getTpSecLocalizationService()
                    .startLocalizationMode(getLocalizationModeIndividualGroupAddress(product));
        } catch (final LocalizationException e) {
            // Rewraps the failure with the product id and ProductExceptionCode.REQUEST_ERROR;
            // processRequest then sets ERROR.
            throw new LocalizationException("Impossible to start localization mode on product " + product.getId(), e,
                    ProductExceptionCode.REQUEST_ERROR);
        }

    }

    private void stopLocalizationModeOnProduct(final Request request) throws LocalizationException {
        final Product product = getProductFromRequest(request);
        try {
            localizationServiceFactory.getTpSecLocalizationService()
                    .stopLocalizationMode(getLocalizationModeIndividualGroupAddress(product));
        } catch (final LocalizationException e) {
            throw new LocalizationException("failed to stop localization service on the product " + product.getId(), e,
                    ProductExceptionCode.REQUEST_ERROR);
        }
    }

    /**
     * Derives the per-product group address from the product's individual address through
     * GroupAddressConstants, so the product must have a non-null individual address.
     */
    private GroupAddress getLocalizationModeIndividualGroupAddress(final Product product) {
        return new GroupAddress(GroupAddressConstants
                .getLocalizationModePersoGroupAddress(product.getIndividualAddress().getAddress()));
    }

    private Product getProductFromRequest(final Request request) throws LocalizationException {
        // Unlike items, the product is passed whole in the request properties under product rather
        // than looked up by id.
        final Product product = (Product) request.getProperties().get("product");
        if (product == null) {
            throw new LocalizationException("product is null or of null type", LocalizationExceptionCode.BAD_REQUEST);
        }
        return product;
    }

    private void refreshLocalizationMode() throws LocalizationException {
        for (final LocalizationService localizationService : getFilteredLocalizationServices()) {
            localizationService.refreshLocalizationMode();
        }
    }

    /**
     * Replays state: first a refresh request, then one add request per stored item, each run
     * synchronously through processRequest. A failure of one request is logged and does not stop
     * the rest.
     */
    @Override
    public void refreshLocalizationModeAndItems() {
        // Only refresh the mode and re-add the stored items while localization mode is active
        if (localizationDAO.isLocalizationModeActivated()) {
            try {
                // processRequest handles LocalizationException itself, so a failed refresh inside
                // a service shows up only as an ERROR response, and that response is ignored here.
                this.processRequest(LocalizationRequestFactory.createRefreshLocalizationModeRequest());
            } catch (final RequestResponseException e) {
                logger.error("Impossible to add request to start localization to the request manager", e);
            }
            for (final LocalizationItem item : localizationDAO.getLocalizationItems()) {
                try {
                    // Each add request passes back through startEffectItem, which rechecks the
                    // activation flag and applies the item's stored effect.
                    this.processRequest(LocalizationRequestFactory.createAddLocalizationItemRequest(item, false, 0L));
                } catch (final RequestResponseException e) {
                    logger.error("Impossible to do a createAddLocalizationItemRequest", e);
                }
            }
        }
    }
}
