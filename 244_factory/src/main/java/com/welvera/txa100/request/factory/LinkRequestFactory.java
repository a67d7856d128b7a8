/*
 * Builds persisted requests that add or remove a group address link, plain or supervision, between
 * a channel and one of its data points. All four public methods go through getRequestBuilder,
 * which fills a shared property set from the channel, the group address and the data point found
 * by catalog id. Callers then pick the type or add priority and ignore mode. The group string is
 * built locally from the media type, product id and channel id.
 */
package com.welvera.txa100.request.factory;

import com.welvera.easy.channel.model.Channel;
import com.welvera.easy.channel.model.DataPoint;
import com.welvera.easy.channel.model.LocalizationChannel;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.product.model.MediaType;
import com.welvera.txa100.requestresponse.common.constants.IgnoreMode;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.welvera.txa100.requestresponse.common.entity.RequestBuilder;
import com.welvera.txa100.requestresponse.common.utils.EasyGroupFormatter;

public class LinkRequestFactory {

    private LinkRequestFactory() {
    }

    /**
     * The individual address is read from the channel context key "product.address", not from
     * getProductIndividualAddress. When no data point matches the catalog id, "datapointId" is set
     * explicitly to null and the two data point direction flags are absent. A null groupAddress
     * throws NullPointerException.
     */
    private static RequestBuilder getRequestBuilder(String type, Channel channel, Integer dptNumber, Integer dptCatalogId,
            GroupAddress groupAddress) {
        RequestBuilder requestBuilder = new RequestBuilder(type).withPersist(true).withGroup(getGroup(channel));
        requestBuilder.withProperty("productId", channel.getProductId());
        requestBuilder.withProperty("individualAddress", channel.getContext().get("product.address"));
        requestBuilder.withProperty("productProfile", channel.getProductProfile().getIntValue());
        requestBuilder.withProperty("propertyId", channel.getPropertyId());
        requestBuilder.withProperty("baseOffset", channel.getBaseOffset());
        requestBuilder.withProperty("groupAddress", groupAddress.toString());
        requestBuilder.withProperty("groupAddressType", groupAddress.getType().name());
        requestBuilder.withProperty("datapoint", dptNumber);
        requestBuilder.withProperty("datapointCatalogId", dptCatalogId);
        requestBuilder.withProperty("objectIndex", channel.getObjectIndex());
        requestBuilder.withProperty("channelid", channel.getId());
        requestBuilder.withProperty("mediaType", channel.getMediaType().name());
        requestBuilder.withProperty("isInputChannel", channel.isInput());
        requestBuilder.withProperty("isOutputChannel", channel.isOutput());
        DataPoint dataPoint = channel.getDataPointByCatalogId(dptCatalogId);
        if (dataPoint != null) {
            requestBuilder.withProperty("isInputDataPoint", dataPoint.isInput());
            requestBuilder.withProperty("isOutputDataPoint", dataPoint.isOutput());
            requestBuilder.withProperty("datapointId", dataPoint.getId());
        } else {
            requestBuilder.withProperty("datapointId", null);
        }
        return requestBuilder;
    }

    public static Request createRemoveGroupAddressRequest(Channel channel, Integer dptNumber, Integer dptCatalogId,
            GroupAddress groupAddress) {
        return getRequestBuilder("removeGroupAddress", channel, dptNumber, dptCatalogId, groupAddress).build();
    }

    public static Request createRemoveSupervisionGroupAddressRequest(Channel channel, Integer dptNumber, Integer dptCatalogId,
            GroupAddress groupAddress) {
        return getRequestBuilder("removeGroupAddressSupervision", channel, dptNumber, dptCatalogId, groupAddress).build();
    }

    /**
     * Joins the ids in the order media type, product id, channel id. This is the same formula as
     * LocalizationRequestFactory.getGroupFromChannel, so both factories give one channel the same
     * group name.
     */
    private static String getGroup(Channel channel) {
        MediaType mediaType = channel.getMediaType();
        String[] ids = new String[] { mediaType.toString(), String.valueOf(channel.getProductId()), String.valueOf(channel.getId()) };
        return EasyGroupFormatter.getGroupNameFromIdsString(ids);
    }

    public static Request createAddSupervisionGroupAddress(Channel channel, Integer dptNumber, Integer dptCatalogId,
            GroupAddress groupAddressToAdd) {
        RequestBuilder requestBuilder = getRequestBuilder("addGroupAddressSupervision", channel, dptNumber, dptCatalogId,
                groupAddressToAdd);
        // Only the add-supervision request gets priority 100 and ignore mode
        // CHANNEL_NO_MORE_EXISTS. The other three requests set neither.
        requestBuilder.withPriority(100);
        requestBuilder.withProperty("IgnoreMode", IgnoreMode.CHANNEL_NO_MORE_EXISTS.name());
        return requestBuilder.build();
    }

    public static Request createAddGroupAddress(Channel channel, Integer dptNumber, Integer dptCatalogId,
            GroupAddress groupAddressToAdd) {
        // Any LocalizationChannel instance gets the localization variant of the type, with the
        // same properties.
        String type = channel instanceof LocalizationChannel ? "addGroupAddressLocalization" : "addGroupAddress";
        return getRequestBuilder(type, channel, dptNumber, dptCatalogId, groupAddressToAdd).build();
    }

}
