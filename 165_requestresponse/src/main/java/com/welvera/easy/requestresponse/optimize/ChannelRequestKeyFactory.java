/*
 * Builds the key for a channel request from its type, individual address, channel index and one
 * chosen parameter of its parameter map. First a ChannelRequestPropertiesProcessor is run on the
 * request, then the "individualAddress", "channel.params" and "channelIndex" properties are read.
 * The parameters are ordered with ParameterStartIndexComparator, and the first one in that order
 * supplies the object index, property id and start index.
 */
package com.welvera.easy.requestresponse.optimize;

import com.welvera.easy.address.model.IndividualAddress;
import com.welvera.easy.channel.model.Parameter;
import com.welvera.easy.channel.parameters.ParameterStartIndexComparator;
import com.welvera.easy.link.model.Link;
import com.welvera.easy.requestresponse.model.ChannelRequestId;
import com.welvera.easy.requestresponse.model.RequestId;
import com.welvera.easy.requestresponse.properties.ChannelRequestPropertiesProcessor;
import com.welvera.txa100.request.factory.RequestKeyFactory;
import com.welvera.txa100.requestresponse.common.entity.Request;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelRequestKeyFactory implements RequestKeyFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(Link.class);
    /**
     * Created once in the constructor and reused by every getPrimaryKey call on this factory.
     */
    private ChannelRequestPropertiesProcessor channelRequestPropertiesProcessor;

    public ChannelRequestKeyFactory() {
        super();
        this.channelRequestPropertiesProcessor = new ChannelRequestPropertiesProcessor();
    }

    @Override
        public RequestId getPrimaryKey(Request request) {
        try {
            // Runs before the property map is read. A PersistenceException is only logged, and the
            // key is then built from the properties as they stand.
            channelRequestPropertiesProcessor.process(request);
        } catch (PersistenceException e) {
            LOGGER.error("Impossible to process channel request", e);
        }

        Map<String, Object> properties = request.getProperties();

        // A missing entry gives null for each of these three values, and that null is carried into
        // the key. An entry of another type throws ClassCastException.
        IndividualAddress individualAddress = (IndividualAddress) properties.get("individualAddress");
        @SuppressWarnings("unchecked")
        Map<String, Parameter> parameters = (Map<String, Parameter>) properties.get("channel.params");
        Integer channelIndex = (Integer) properties.get("channelIndex");

        Parameter firstParameter = null;
        // When the parameter map is null, the parameter fields and nbParams all stay null in the
        // key. An empty non-null map leaves the parameter fields null and nbParams at zero.
        if (parameters != null && !parameters.isEmpty()) {
            // Sorts a copy of the values, so the request's map is left unchanged.
            List<Parameter> params = new ArrayList<Parameter>(parameters.values());
            Collections.sort(params, new ParameterStartIndexComparator());
            firstParameter = params.get(0);
        }

        // Counts every parameter, not only the first one used for the key.
        Integer nbParams = parameters != null ? parameters.size() : null;


        Integer objectIndex = null;
        Integer propertyId = null;
        Integer startIndex = null;
        if(firstParameter != null) {
            objectIndex = firstParameter.getObjectIndex();
            propertyId = firstParameter.getPropertyID();
            startIndex = firstParameter.getStartIndex();
        }

        // Example: a map with three parameters gives nbParams 3, with the other parameter fields
        // taken from whichever one sorts first.
        RequestId channelRequestId = new ChannelRequestId(request.getType(), individualAddress, channelIndex, objectIndex, propertyId, startIndex, nbParams);

        return channelRequestId;
    }
}
