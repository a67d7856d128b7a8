/*
 * Static helpers that build the filter map read by the resource filters in this package. The map
 * has an "id" key holding a one-element list, which those filters turn into an id predicate.
 */
package com.welvera.knxng.services.requestresponse.filtering;

import com.welvera.txa100.requestresponse.common.entity.AbstractMessage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FilterUtils {

    private FilterUtils(){

    }

    public static Map<String, Object> getIdFilter(AbstractMessage message) {
        Map<String, Object> filter = new HashMap<>();
        // A null message, or a null id in the overload below, gives an empty map, so no id
        // predicate is added.
        if (message != null){
            filter.put("id", Arrays.asList(message.getId()));
        }
        return filter;
    }

    public static Map<String, Object> getIdFilter(Long id) {
        Map<String, Object> filter = new HashMap<>();
        if (id != null){
            filter.put("id", Arrays.asList(id));
        }

        return filter;
    }
}
