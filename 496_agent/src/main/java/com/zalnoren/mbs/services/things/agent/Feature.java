/*
 * Holds one feature of a thing: a required id, its Type definitions and a property map, in final
 * fields. The array and map are stored and returned as passed, so any change made through them is
 * seen by every holder.
 */
package com.zalnoren.mbs.services.things.agent;

import java.util.Arrays;
import java.util.Map;

public class Feature {

  private final String id;
  private final Type[] definition;
  private final Map<String, Object> properties;

  public Feature(String id, Type[] definition, Map<String, Object> properties) {
    // Only id is checked; definition and properties may be null, and toString then prints 'null'
    // for them.
    if (id == null) {
      throw new IllegalArgumentException("id must not be null!");
    }
    this.id = id;
    this.definition = definition;
    this.properties = properties;
  }

  public String id() {
    return id;
  }
  
  public Type[] definition() {
    return definition;
  }
  
  public Map<String, Object> properties() {
    return properties;
  }

  @Override
  public String toString() {
    return new StringBuilder()
        .append("Feature{")
        .append("id='").append(id).append('\'')
        .append(", definition=").append(Arrays.toString(definition))
        .append(", properties=").append(properties)
        .append('}').toString();
  }
  
}
