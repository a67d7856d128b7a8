/*
 * Loads the resources named by a string into a Dictionary, and names the resource_types key.
 */
package com.zalnoren.util.resprovider;

import java.util.Dictionary;

public interface PropertiesLoader {
  public static final String PROVIDED_TYPES_PROPERTY_KEY = "resource_types";

  public Dictionary loadResources(String resources);
}
