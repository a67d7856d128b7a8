/*
 * Holds a bundle string with its Properties, plus a reload flag that starts as true.
 */
package com.zalnoren.mbs.impl.services.cm.loader;

import java.util.Properties;

class ConfigurationData {
  
  boolean reload = true;
  Properties properties;
  String bundle;
  
  ConfigurationData(String bundle , Properties properties){
    this.bundle = bundle;
    this.properties = properties;
  }
  
}
