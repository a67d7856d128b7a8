package com.ge.predixmachine.fcs.commons.config;

import java.io.Reader;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Customized IO factory to create custom properties reader object. It is used in the reader
 * to extract property file include information from the input properties file. 
 *
 */
public class CustomIOFactory extends PropertiesConfiguration.DefaultIOFactory {
  private CustomPropertiesConfiguration config;
  
  /**
   * The config is passed to every reader, so readers can use its include map and name prefixes.
   */
  public CustomIOFactory(CustomPropertiesConfiguration config) {
    this.config = config;
  }


  /**
   * Called by PropertiesConfiguration for each load, giving each file a CustomPropertiesReader.
   */
  public PropertiesConfiguration.PropertiesReader createPropertiesReader(Reader in, char delimiter) {
    return new CustomPropertiesReader(in, delimiter, config);
  }
}
