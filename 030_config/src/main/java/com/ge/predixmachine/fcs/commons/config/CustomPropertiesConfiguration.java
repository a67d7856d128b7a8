package com.ge.predixmachine.fcs.commons.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.commons.lang.StringUtils;

/**
 * A customized property configuration loader. The loader manages property
 * inclusion relationship to support configuration inheritance.
 */
public class CustomPropertiesConfiguration extends PropertiesConfiguration {

  private int readerCount;
  private String propertyNamePrefix;
  private String excludePropertyNamePrefix;
  private List<Path> includeFileChain;
  private boolean isConfiguration;
  private ConfigIncludeInfoMap includeMap;
  
  public CustomPropertiesConfiguration(ConfigIncludeInfoMap includeMap, boolean isConfiguration, boolean includeAllowed) {
    this(includeMap, isConfiguration, includeAllowed, null, null);
  }
  public CustomPropertiesConfiguration(ConfigIncludeInfoMap includeMap, boolean isConfiguration, boolean includeAllowed, String propertyNamePrefix, String excludePropertyNamePrefix) {
    this.isConfiguration = isConfiguration;
    this.propertyNamePrefix = propertyNamePrefix;
    this.excludePropertyNamePrefix = excludePropertyNamePrefix;
    this.includeMap = includeMap ;
    // Values are kept whole; commas are not split into lists.
    setDelimiterParsingDisabled(true);
    setIOFactory(new CustomIOFactory(this));
    setIncludesAllowed(includeAllowed);
  }
  
  
  /**
   * Serialize config to save.
   * @return the saved properties as bytes
   * @throws ConfigurationException
   */
  public byte[] toBytes() throws ConfigurationException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
	  save(output);
	  return output.toByteArray();
  }
  
  /**
   * Replace the current properties with the given ones and update the include map
   */
  public boolean updateConfig(Properties properties, String configFileName) throws ConfigurationException {
    // The keys are copied before any change, so properties removed below can be compared
    // against the old key set.
    List<String> oldKeys = new ArrayList<String>();
    for (Iterator<String> keys = this.getKeys(); keys.hasNext();) {
      oldKeys.add(keys.next());
    }
    Iterator<String> it = oldKeys.iterator();
    // Parent file name can be null if no more parent
    boolean mapUpdated = updateIncludeMap(properties.getProperty(PropertiesConfiguration.getInclude()), configFileName, isConfiguration);
    // Remove include key/value. Include info will be managed in the map
    properties.remove(PropertiesConfiguration.getInclude());
    
    for (String key : properties.stringPropertyNames()) {
      if (!key.equals(PropertiesConfiguration.getInclude()))
        this.setProperty(key, properties.get(key)); // This may refresh both override and inherited properties
    }
    
    while (it.hasNext()) {
      String key = it.next();
      // Properties has final properties only. Refresh properties should not remove properties added on the fly
      // Any properties in properties are already loaded into config and should be set already
      if (!properties.containsKey(key)) {
        this.clearProperty(key);
      }
    }

    return mapUpdated;
  }

  // Update include map
  private boolean updateIncludeMap(String parentFileName, String childFileName, boolean childIsConfiguration) throws ConfigurationException {
    boolean updated = false;
    if (includeMap != null) {
      // ChildFileName cannot be null
      if (childFileName != null) {
        if (parentFileName != null) {
          updated = includeMap.updateMap(parentFileName, childFileName, childIsConfiguration);
        } else {
          updated = includeMap.removeChild(childFileName, childIsConfiguration);
        }
      }
    }
    
    return updated;
  }
  
  // Layout that reports an empty header comment as no header comment
  @Override
  protected PropertiesConfigurationLayout createLayout() {
    return new PropertiesConfigurationLayout(this) {
      @Override
      public String getCanonicalHeaderComment(boolean commentChar) {
        String comment = super.getCanonicalHeaderComment(commentChar);
        // An empty header is turned into null so saving does not write a blank header.
        return (StringUtils.isEmpty(comment)) ? null : comment;
      }
    };

  }
  
  @Override
  public Object getProperty(String key) {
    Object value = super.getProperty(key);
    
    // Data from properties file is always string.
    // Value used in iFix template is not supporting array at the moment.
    if (value instanceof List<?>) {
      // A key repeated across parent and child files collects into a list; the last value wins,
      // which is the child's override because files load from parent to child.
      List<Object> valueList = (List<Object>)value;
      int listLen = valueList.size();
      return listLen > 0 ? valueList.get(listLen - 1) : null;
    }
    
    return value;
    
  }
  public ConfigIncludeInfoMap getIncludeMap() {
    return includeMap;
  }
  
  public void setIncludeMap(ConfigIncludeInfoMap includeMap) {
    this.includeMap = includeMap;
  }
  
  // When setBasePath is called, setIncludesAllowed is set to true.
  // It is not desired, so need to override
  @Override
  public void setBasePath(String basePath) {
    boolean allowInclude = isIncludesAllowed();
    // The include setting is restored because super.setBasePath would turn includes on.
    super.setBasePath(basePath);
    super.setIncludesAllowed(allowInclude);
  }
  
  /**
   * Load multiple property files using inheritance relationships.  The file inheritance
   * chain is established, then the top level parent file is loaded first and 
   * the original config file at last.
   * @param propertyFile Configuration file
   * @throws ConfigurationException
   */
  @Override
  public void load(File propertyFile) throws ConfigurationException {
    // Only the original file is checked against the configuration base; its ancestors are checked
    // as template files in the loading loop.
    validatePath(propertyFile, isConfiguration);
    Path filePath;
    try {
      filePath = Paths.get(propertyFile.getCanonicalPath());
    } catch (IOException e) {
      throw new ConfigurationException(e);
    }
    
    if (includeFileChain == null) {
      includeFileChain = new ArrayList<Path>();
    } else {
      includeFileChain.clear();
    }
    
    includeFileChain.add(filePath);
    
    if (isIncludesAllowed() && includeMap != null) {
      Path parentFile = includeMap.getParent(filePath, isConfiguration);
      while (parentFile != null) {
        // The map is checked as the chain is built, so a looping map fails here instead of walking
        // the chain forever.
        if (includeFileChain.contains(parentFile)) {
          // Circular include found
          StringBuffer errorMsg = new StringBuffer();
          for (Path file : includeFileChain) {
            errorMsg.append(file).append("->");
          }
          errorMsg.append(parentFile);
          throw new CircularIncludeException(errorMsg.toString());
        }
        includeFileChain.add(parentFile);
        parentFile = includeMap.getParent(parentFile, false);
      }
    }
    
    // Property file in the list is step through. The first parent file is loaded first, then its child.
    // And the original config is loaded at last.
    for (int i=includeFileChain.size() - 1; i >= 0; i--) {
      Path file = includeFileChain.get(i);

      // Clear header comment so it does not append
      setHeader(null);
      File parent = file.toFile();
      // Allows original file only once. Others have to be under base path
      if (i > 0) {
        validatePath(parent, false);
      }
      super.load(parent);
      

    }
  }

  // Make sure only config files are used if config is in use. If org services is in use, file can be any property under meta folder.
  private void validatePath(File file, boolean isConfig) throws ConfigurationException {
    if (includeMap == null) {
      return;
    }
    Path fileBasePath = isConfig ? includeMap.getTemplateBasePath() : includeMap.getMetaTemplateBasePath();
    if (fileBasePath != null) {
      try {
        String filePath = file.getCanonicalPath();
        // Compared by path elements against the canonical file path, so ".." and symlinks cannot
        // step outside the base.
        if (!Paths.get(filePath).startsWith(fileBasePath)) {
          throw new InvalidConfigurationPathException(filePath);
        }
      } catch (IOException e) {
        throw new ConfigurationException(e);
      }
    } 
  }
  
  public void clearFileChain() {
    if (includeFileChain != null) {
      includeFileChain.clear();
    }
  }
  
  
  
  /**
   * Get file chain of file inclusion when loading config through include files
   * @return List of property files
   */
  public List<Path> getIncludeFileChain() {
    // Returns a copy, so callers cannot change the internal chain.
    return includeFileChain == null ? new ArrayList<Path>() : new ArrayList<Path>(includeFileChain);
  }
  
  /**
   * Return the number of file inclusion when load config
   * @return int Number of file inclusion; 0 if no file has been loaded
   */
  public int getIncludeFileChainSize() {
    
    return includeFileChain != null ? includeFileChain.size() : 0;
  }
  
  public void increaseReaderCount() {
    readerCount++;
  }
  
  public int getReaderCount() {
    return readerCount;
  }
  
  public String getPropertyNamePrefix() {
    return propertyNamePrefix;
  }
  
  public void setPropertyNamePrefix(String propertyNamePrefix) {
    this.propertyNamePrefix = propertyNamePrefix;
  }
  
  public String getExcludePropertyNamePrefix() {
    return excludePropertyNamePrefix;
  }
  
  public void setExcludePropertyNamePrefix(String excludePropertyNamePrefix) {
    this.excludePropertyNamePrefix = excludePropertyNamePrefix;
  }
}
