package com.welvera.easy.requestresponse.model;

import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.Arrays;
import java.util.List;

/**
 * Request for link creation between group address and datapoint of channel
 */
public class LinkRequest {

    /**
     * Request object used to create the link
     */
    private Request request;

    /**
     * Constructor: requires request object
     * 
     * @param request
     *            Request. Must not be null
     */
    public LinkRequest(final Request request) {
        // Every getter reads from this request, so a null request makes them throw
        // NullPointerException.
        this.request = request;
    }

    public GroupAddress getGroupAddress() {
        final String groupAddressStr = (String) request.getProperty("groupAddress");
        if (groupAddressStr == null) {
            return null;
        }

        GroupAddress groupAddress;
        // Twelve hex digits, a colon and four hex digits give an ExtendedGroupAddress; anything
        // else is handed to GroupAddress. The '|' inside the brackets is matched literally as a
        // character.
        if (groupAddressStr.matches("([0-9|A-F]{12}):([0-9|A-F]{4})")) {
            groupAddress = new ExtendedGroupAddress(groupAddressStr);
        } else {
            groupAddress = new GroupAddress(groupAddressStr);
        }
        return groupAddress;
    }

    public Long getProductId() {
        return (Long) request.getProperty("productId");
    }

    public Integer getDatapointNumber() {
        return (Integer) request.getProperty("datapoint");
    }

    public Integer getDatapointCatalogId() {
        return (Integer) request.getProperty("datapointCatalogId");
    }

    /**
     * Check if the request have to remove the link
     * 
     * @return boolean, true if the request is about removing link
     */
    public boolean isRemoveRequest() {
        // These names match the REMOVE_* and REMOVE_TRANSLATION values in LinkRequestTypeEnum.
        final List<String> removeRequestTypes = Arrays.asList("removeGroupAddress", "removeGroupAddressSupervision",
                "removeTranslation");

        return removeRequestTypes.contains(request.getType());
    }

    /**
     * Check if the request have to add the link
     * 
     * @return boolean, true if the request is about adding link
     */
    public boolean isAddRequest() {
        // A type in neither list makes both isAddRequest and isRemoveRequest return false.
        final List<String> addRequestTypes = Arrays.asList("addGroupAddress", "addGroupAddressSupervision",
                "addGroupAddressLocalization", "writeTranslation");

        return addRequestTypes.contains(request.getType());
    }

    public Long getDatapointId() {
        return (Long) request.getProperty("datapointId");
    }

}
