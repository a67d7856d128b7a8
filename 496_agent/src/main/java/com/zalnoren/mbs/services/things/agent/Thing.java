/*
 * Holds a thing's id, policy id, model Type, attribute map and Feature map in final fields. Both
 * maps are stored and returned as passed, not copied, and toString lists all five values.
 */
package com.zalnoren.mbs.services.things.agent;

import java.util.Map;

public class Thing {

  private final String id;
  private final String policyId;
  private final Type model;
    
  private final Map<String, Object> attributes;
  /**
   * Map values are Feature objects, and toString prints each one through Feature.toString.
   */
  private final Map<String, Feature> features;

  public Thing(String id, String policyId, Type model, Map<String, Object> attributes, Map<String, Feature> features) {
    // Only id is validated; policyId, model and either map may be null.
    if (id == null) {
      throw new IllegalArgumentException("id must not be null!");
    }
    this.id = id;
    this.policyId = policyId;
    this.model = model;
    this.attributes = attributes;
    this.features = features;
  }

  public String id() {
    return id;
  }
  
  public String policyId() {
    return policyId;
  }
  
  public Type model() {
    return model;
  }
  
  public Map<String, Object> attributes() {
    return attributes;
  }
  
  public Map<String, Feature> features() {
    return features;
  }

  @Override
  public String toString() {
    return new StringBuilder()
        .append("Thing{")
        .append("id='").append(id).append('\'')
        .append(", policyId='").append(policyId).append('\'')
        .append(", model=").append(model)
        .append(", attributes=").append(attributes)
        .append(", features=").append(features)
        .append('}').toString();
  }
  
}
