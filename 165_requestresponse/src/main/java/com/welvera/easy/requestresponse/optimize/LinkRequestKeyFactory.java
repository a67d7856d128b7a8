/*
 * Builds keys for link requests from the request's property map. The key is made from the
 * individual address, object index, property id, group address, datapoint number and datapoint
 * catalog id. getPrimaryKey also includes the request type. getPrimaryKeyWithoutType reads the
 * same properties but leaves the type out. Both methods share getGroupAddress, which picks the
 * group address class from the format of the string.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.groupaddress.model.ExtendedGroupAddress;
import com.welvera.easy.groupaddress.model.GroupAddress;
import com.welvera.easy.requestresponse.model.LinkRequestId;
import com.welvera.easy.requestresponse.model.LinkRequestIdWithoutType;
import com.welvera.easy.requestresponse.model.RequestId;
import com.welvera.txa100.request.factory.RequestKeyFactoryWithoutType;
import com.welvera.txa100.requestresponse.common.entity.Request;

import java.util.Map;

/**
 * The goal of this Factory is to provide a LinkRequest key for each type of API
 * LinkRequest.
 */
public class LinkRequestKeyFactory implements RequestKeyFactoryWithoutType {
    @Override
    public RequestId getPrimaryKey(Request request) {
        Map<String, Object> properties = request.getProperties();

        // Each Integer property read here must be present, because unboxing a null into int throws
        // NullPointerException.
        int propertyId = (Integer) properties.get("propertyId");
        // The individual address is stored as a string and is parsed by the IndividualAddress
        // constructor.
        IndividualAddress individualAddress = new IndividualAddress(
                (String) properties.get("individualAddress"));
        int dptNumber = (Integer) properties.get("datapoint");
        int objectIndex = (Integer) properties.get("objectIndex");
        int dptCatalogId = (Integer) properties.get("datapointCatalogId");

        GroupAddress groupAddress = getGroupAddress(properties);

        LinkRequestId linkRequestId = new LinkRequestId(individualAddress, 
                objectIndex, propertyId, groupAddress, dptNumber, request.getType(), dptCatalogId);

        return linkRequestId;
    }

    @Override
    public LinkRequestIdWithoutType getPrimaryKeyWithoutType(Request request) {
        Map<String, Object> properties = request.getProperties();

        int propertyId = (Integer) properties.get("propertyId");
        IndividualAddress individualAddress = new IndividualAddress(
                (String) properties.get("individualAddress"));
        int dptNumber = (Integer) properties.get("datapoint");
        int objectIndex = (Integer) properties.get("objectIndex");

        GroupAddress groupAddress = getGroupAddress(properties);

        // Reads the same values as getPrimaryKey in a different order. Only the type is left out
        // of the key.
        int dptCatalogId = (Integer) properties.get("datapointCatalogId");

        LinkRequestIdWithoutType linkRequestId = new LinkRequestIdWithoutType(individualAddress, 
               objectIndex, propertyId, groupAddress, dptNumber, dptCatalogId);

        return linkRequestId;
    }

    private GroupAddress getGroupAddress(Map<String, Object> properties) {
        // The "groupAddress" property must be non-null, because calling matches on null throws
        // NullPointerException.
        String groupAddressStr = (String) properties.get("groupAddress");
        GroupAddress groupAddress;
        // matches needs the whole string to fit: twelve characters from 0-9, A-F (the class also
        // admits '|'), then a colon, then four more. Example: "0123456789AB:CDEF" becomes an
        // ExtendedGroupAddress, while any other format becomes a plain GroupAddress.
        if (groupAddressStr.matches("([0-9|A-F]{12}):([0-9|A-F]{4})")) {
            groupAddress = new ExtendedGroupAddress(groupAddressStr);
        } else {
            groupAddress = new GroupAddress(groupAddressStr);
        }
        return groupAddress;
    }
}
