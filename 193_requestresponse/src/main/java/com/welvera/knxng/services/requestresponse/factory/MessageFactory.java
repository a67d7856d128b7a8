/*
 * Rebuilds a message object from a property map, choosing between request and response by the
 * "typeMessage" entry in the map's nested "properties" sub-map. For a request, the supplied id is
 * first written into the map and RequestBuilder builds from it. For a response, the object is
 * created with the id and then filled from the map.
 */
package com.welvera.knxng.services.requestresponse.factory;

import com.welvera.txa100.requestresponse.common.entity.AbstractMessage;
import com.welvera.txa100.requestresponse.common.entity.RequestBuilder;
import com.welvera.txa100.requestresponse.common.entity.Response;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageFactory {
    private static Logger logger = LoggerFactory.getLogger(MessageFactory.class);
    private MessageFactory(){
    }

    public static AbstractMessage createMessage(Map<String, Object> properties, long id) {
        AbstractMessage message = null;
        // This is an unchecked cast, so the nested "properties" value must really be a map of
        // strings to objects.
        Map<String, Object> propertiesOfMessage = (Map<String, Object>)properties.get("properties");
        if(propertiesOfMessage != null) {
            String typeMessage = (String) propertiesOfMessage.get("typeMessage");
            // A missing type returns null, and an unrecognised type value also ends in null
            // because neither branch assigns a message.
            if (typeMessage == null) {
                return null;
            } else if (typeMessage.equals("request")) {
                // The id goes into the caller's own map, so the caller sees this change too.
                properties.put("id", id);
                message = new RequestBuilder().buildFromMap(properties);
            } else if (typeMessage.equals("response")) {
                message = new Response(id);
                // If filling fails, the error is only logged and the partly populated response is
                // still returned.
                try {
                    message.fromMap(properties);
                } catch (PersistenceException e) {
                    logger.error("Could not update the message with the information of the map {0}", properties, e);
                }
            }
        }
        return message;
    }


}
