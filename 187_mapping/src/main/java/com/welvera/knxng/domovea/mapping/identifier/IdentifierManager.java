/*
 * Declares a single conversion of a property map, under a topic prefix, into Domovea form.
 */
package com.welvera.knxng.domovea.mapping.identifier;

import java.util.Map;

public interface IdentifierManager {

    Map<String, Object> toDomovea(String topicPrefix, Map<String, Object> properties);

}
