/*
 * Builds localization-mode requests of four kinds. One is a composite write of a localization
 * channel's group addresses with three inner requests. Others start, stop or refresh localization
 * mode globally, start or stop it on a product, or add, remove or re-effect localization items.
 * Requests not tied to a channel or product share the fixed group below and are not persisted. The
 * outer channel request and the product requests use per-channel or per-product groups and are
 * persisted.
 */
package com.welvera.txa100.request.factory;

import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.channel.model.MappableChannel;
import com.welvera.easy.localization.model.LocalizationEffectsEnum;
import com.welvera.easy.localization.model.LocalizationItem;
import com.welvera.easy.product.model.MediaType;
import com.welvera.easy.product.model.Product;
import com.welvera.txa100.requestresponse.common.constants.MessageState;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.RequestBuilder;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

import java.util.ArrayList;
import java.util.List;

public class LocalizationRequestFactory {
    /**
     * Shared group for every request here that has no channel or product.
     */
    private static final String GROUP = "localization";

	private LocalizationRequestFactory() {}
	
    /**
     * Adds the inner requests in a fixed order: mode perso (priority 2), activation (priority 1),
     * then activation perso (priority 2). The whole channel object is set as a property next to
     * its index and address.
     */
    public static Request createWriteLocalizationGroupAddressesRequest(LocalizationChannel channel) {
        RequestBuilder requestBuilder = new RequestBuilder("writeLocalizationGroupAddresses");
        requestBuilder.withPersist(true);
        requestBuilder.withProperty("channel", channel);
        requestBuilder.withProperty("channelIndex", channel.getIndex());
        requestBuilder.withGroup(getGroupFromChannel(channel));
        requestBuilder.withProperty("individualAddress", channel.getProductIndividualAddress());
        List<Request> innerRequests = new ArrayList<Request>();
        innerRequests.add(getWriteLocalizationModePersoRequest(channel));
        innerRequests.add(getWriteChannelActivationRequest(channel));
        innerRequests.add(getWriteChannelActivationPersoRequest(channel));
        requestBuilder.withInnerRequests(innerRequests);
        return requestBuilder.build();
    }

    /**
     * The three inner builders set only the channel, a priority and the group, with no persist
     * flag.
     */
    private static Request getWriteLocalizationModePersoRequest(LocalizationChannel channel) {
        RequestBuilder requestBuilder = new RequestBuilder("writeLocalizationModePersoGroupAddress");
        requestBuilder.withProperty("channel", channel);
        requestBuilder.withPriority(2);
        requestBuilder.withGroup(getGroupFromChannel(channel));
        return requestBuilder.build();
    }

    private static Request getWriteChannelActivationPersoRequest(LocalizationChannel channel) {
        RequestBuilder requestBuilder = new RequestBuilder("writeChannelActivationPersoGroupAddress");
        requestBuilder.withProperty("channel", channel);
        requestBuilder.withPriority(2);
        requestBuilder.withGroup(getGroupFromChannel(channel));
        return requestBuilder.build();
    }

    private static Request getWriteChannelActivationRequest(LocalizationChannel channel) {
        RequestBuilder requestBuilder = new RequestBuilder("writeChannelActivationGroupAddress");
        requestBuilder.withProperty("channel", channel);
        requestBuilder.withPriority(1);
        requestBuilder.withGroup(getGroupFromChannel(channel));
        return requestBuilder.build();
    }

    /**
     * Same formula as LinkRequestFactory.getGroup, but it accepts any MappableChannel.
     */
    private static String getGroupFromChannel(MappableChannel channel) {
        MediaType mediaType = channel.getMediaType();
        String[] ids = new String[] { mediaType.toString(), String.valueOf(channel.getProductId()), String.valueOf(channel.getId()) };
        return EasyGroupFormatter.getGroupNameFromIdsString(ids);
    }

    /**
     * The only request in this file built with a state, set to IDLE.
     */
    public static Request createStartLocalizationModeRequest() {
        RequestBuilder requestBuilder = new RequestBuilder("startLocalizationMode");
        requestBuilder.withPersist(false).withGroup(GROUP);
        requestBuilder.withState(MessageState.IDLE);
        return requestBuilder.build();
    }

    /**
     * Priority -2 is the lowest priority set explicitly in this file.
     */
    public static Request createStopLocalizationModeRequest() {
        RequestBuilder requestBuilder = new RequestBuilder("stopLocalizationMode");
        requestBuilder.withPersist(false).withGroup(GROUP);
        requestBuilder.withPriority(-2);
        return requestBuilder.build();
    }

    /**
     * Persisted and grouped per product. The whole product object is set as a property.
     */
    public static Request createStartLocalizationModeOnProductRequest(Product product) {
        RequestBuilder requestBuilder = new RequestBuilder("startProductLocalizationMode");
        requestBuilder.withPersist(true).withGroup(RequestFactoryGroupFormatter.getGroup(product)).withProperty("product", product);
        return requestBuilder.build();
    }

    public static Request createStopLocalizationModeOnProductRequest(Product product) {
        RequestBuilder requestBuilder = new RequestBuilder("stopProductLocalizationMode");
        requestBuilder.withPersist(true).withGroup(RequestFactoryGroupFormatter.getGroup(product)).withProperty("product", product);
        return requestBuilder.build();
    }
    
    public static Request createRefreshLocalizationModeRequest() {
        RequestBuilder requestBuilder = new RequestBuilder("refreshLocalizationMode");
        requestBuilder.withPersist(false).withGroup(GROUP);
        return requestBuilder.build();
    }
    
    /**
     * The client key is a primitive long here, but the remove request takes a Long, so only the
     * remove request can carry a null key.
     */
    public static Request createAddLocalizationItemRequest(LocalizationItem item, boolean manualLoc, long clientKey) {
        RequestBuilder requestBuilder = new RequestBuilder("addLocalizationItem");
        requestBuilder.withPersist(false).withGroup(GROUP).withProperty("item", item).withProperty("manualLoc", manualLoc)
        .withProperty("clientKey", clientKey);
        return requestBuilder.build();
    }
    
    public static Request createRemoveLocalizationItemRequest(LocalizationItem item, boolean manualLoc, Long clientKey) {
        RequestBuilder requestBuilder = new RequestBuilder("removeLocalizationItem");
        requestBuilder.withPersist(false).withGroup(GROUP).withProperty("item", item).withProperty("manualLoc", manualLoc)
        .withProperty("clientKey", clientKey);
        return requestBuilder.build();
    }
    
    /**
     * Sets no item property, and manualLoc is always false.
     */
    public static Request createRemoveLocalizationItemsRequest() {
        RequestBuilder requestBuilder = new RequestBuilder("removeLocalizationItems");
        requestBuilder.withPersist(false).withGroup(GROUP).withProperty("manualLoc", false);
        return requestBuilder.build();
    }
    
    /**
     * Uses the request type "removePhysicalEffectFromItems" and carries the item together with the
     * new effect.
     */
    public static Request changeEffectOfLocalizationItemRequest(LocalizationItem localizationItem, LocalizationEffectsEnum newEffect) {
        RequestBuilder requestBuilder = new RequestBuilder("removePhysicalEffectFromItems");
        requestBuilder.withPersist(false).withGroup(GROUP).withProperty("item", localizationItem).withProperty("effect", newEffect);
        return requestBuilder.build();
    }

}
