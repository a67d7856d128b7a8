package com.ge.predixmachine.fcs.commons.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.type.CollectionType;
import org.codehaus.jackson.map.type.MapType;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

/**
 * A map to maintain property file include/parent relationship. CustomPropertyConfiguration class loads
 * this map during its initialization and uses it during config file loading to support configuration file inheritance
 * through file inclusion.
 */
public class ConfigIncludeInfoMap {
  private ObjectMapper mapper;
  private MapType includeMapType;
  private Path templateBasePath;
  private Path metaTemplateBasePath;
  /**
   * Keys are parent files, values are the files that directly include them; paths are stored
   * relative to the template or meta template base path.
   */
  private Map<PropertiesFileInfo, Collection<PropertiesFileInfo>> parentToChildrenMap;

  /**
   * Starts empty; loadMap replaces the whole map and saveMap writes it back.
   */
  public ConfigIncludeInfoMap() {
    initObjectMap();
    parentToChildrenMap = new HashMap<PropertiesFileInfo, Collection<PropertiesFileInfo>>();
  }

  /**
   * Load property file include information from configuration file.
   * @param mapFile Property include file
   * @return List of config files have include changes
   * @throws JsonParseException
   * @throws JsonMappingException
   * @throws IOException
   */
  public Collection<Path> loadMap(File mapFile) throws JsonParseException,
      JsonMappingException, IOException, ConfigurationException {
    // Collects configuration paths whose inheritance changed between the current map and the file;
    // it stays empty when the map file does not exist, and the current map is then kept.
    Collection<Path> configsWithIncludeChanges = new HashSet<Path>();
    if (mapFile.exists()) {
      Map<PropertiesFileInfo, Collection<PropertiesFileInfo>> currentMap = parentToChildrenMap;
      // The old map is kept in currentMap so it can be compared against the freshly read map
      // below.
      parentToChildrenMap = (Map<PropertiesFileInfo, Collection<PropertiesFileInfo>>) mapper.readValue(
          mapFile, includeMapType);

      Collection<PropertiesFileInfo> symmertricDiff;
      Set<PropertiesFileInfo> currentKeys = currentMap.keySet();
      for (PropertiesFileInfo key : currentKeys) {
        // Check for include/parent changes for existing children
        Collection<PropertiesFileInfo> currentChildren = currentMap.get(key);
        Collection<PropertiesFileInfo> newChildren = parentToChildrenMap.get(key);
        symmertricDiff = null;
        if (newChildren == null) {
          // A parent missing from the new map counts as a change for every one of its old
          // children.
          symmertricDiff = currentChildren;
        } else if (!currentChildren.equals(newChildren)) {
          symmertricDiff = getSymmetricDifference(currentChildren, newChildren);
        }

        if (symmertricDiff != null) {
          for (PropertiesFileInfo diffInfo : symmertricDiff) {
            if (diffInfo.getIsConfiguration()) {
              configsWithIncludeChanges.add(resolvePath(diffInfo.getFilePath(), true));
            } else {
              // A non-configuration child stands for a chain of further children, so every
              // configuration below it is reported; the old map is searched because the child may
              // be gone from the new one.
              configsWithIncludeChanges.addAll(getChildConfigurationByParent(currentMap, diffInfo, new ArrayList<PropertiesFileInfo>()));
            }
          }
        }
      }

      // Copied so that removeAll does not alter the key set of the live map.
      Set<PropertiesFileInfo> newKeys = new HashSet<PropertiesFileInfo>(
          parentToChildrenMap.keySet());
      newKeys.removeAll(currentKeys);

      for (PropertiesFileInfo newInfo : newKeys) {
        // New information in new map. Need to check new children to see what are the configuration files have
        // changes
        configsWithIncludeChanges.addAll(getChildConfigurationByParent(parentToChildrenMap, newInfo, new ArrayList<PropertiesFileInfo>()));
      }

    }
    return configsWithIncludeChanges;

  }

  // Get the items only existing in one set or the other
  private Set<PropertiesFileInfo> getSymmetricDifference(Collection<PropertiesFileInfo> collection1,
      Collection<PropertiesFileInfo> collection2) {
    // Example: {a,b} and {b,c} give {a,c}.
    Set<PropertiesFileInfo> symmetricDiff = new HashSet<PropertiesFileInfo>(collection1);
    symmetricDiff.addAll(collection2);
    Set<PropertiesFileInfo> intersection = new HashSet<PropertiesFileInfo>(collection1);
    intersection.retainAll(collection2);
    symmetricDiff.removeAll(intersection);
    return symmetricDiff;
  }

  /**
   * Save property file include information to configuration file.
   * @param mapFile Property include file
   * @throws ConfigurationException when the file cannot be written
   */
  public void saveMap(File mapFile) throws ConfigurationException {
    try {
      // Written with the same map type used for reading, so loadMap can read the file back with a
      // matching key deserializer.
      mapper.writerWithType(includeMapType).withDefaultPrettyPrinter().writeValue(mapFile, parentToChildrenMap);
    } catch (IOException e) {
      throw new ConfigurationException(e);
    }
  }

  private void initObjectMap() {
    // Keys are PropertiesFileInfo objects, so custom key serializers are needed for JSON object
    // field names.
    SimpleModule module = new SimpleModule("ConfigIncludeInfoMapModule", new Version(1, 0, 0, null));
    module.addKeySerializer(PropertiesFileInfo.class, new MapKeySerializer());
    module.addKeyDeserializer(PropertiesFileInfo.class, new MapKeyDeserializer());
    mapper = new ObjectMapper();
    mapper.registerModule(module);

    JavaType objectType = TypeFactory.defaultInstance().constructType(PropertiesFileInfo.class);
    CollectionType mySetType = TypeFactory.defaultInstance().constructCollectionType(
        HashSet.class, PropertiesFileInfo.class);
    // The map type is HashMap of PropertiesFileInfo to HashSet, which loadMap and saveMap both
    // use.
    includeMapType = TypeFactory.defaultInstance().constructMapType(HashMap.class, objectType,
        mySetType);
  }

  public Path getTemplateBasePath() {
    return templateBasePath;
  }

  public void setTemplateBasePath(Path configBasePath) throws ConfigurationException {
    try {
      this.templateBasePath = toCanonicalPath(configBasePath);
    } catch (IOException e) {
      throw new ConfigurationException(e);
    }
  }

  public Path getMetaTemplateBasePath() {
    return metaTemplateBasePath;
  }
  
  public void setMetaTemplateBasePath(Path templateBasePath) throws ConfigurationException {
    try {
      this.metaTemplateBasePath = toCanonicalPath(templateBasePath);
    } catch (IOException e) {
      throw new ConfigurationException(e);
    }
  }
  
  /**
   * Only absolute paths are canonicalized; relative or null paths come back unchanged, so later
   * prefix checks on them use the path as given.
   */
  static Path toCanonicalPath(Path path) throws IOException {
    if (path != null) {
      File file = path.toFile();
      if (file.isAbsolute()) {
        return Paths.get(path.toFile().getCanonicalPath());
      }
    }

    return path;
  }
 

  /**
   * Update property file include information in the map. The fileChain is a chain of file inclusion. 
   * For example, file one includes file two, which, in turn, includes file three, then the file chain is (one; two; three).
   * 
   * Note: Override file should always appear before file in the file chain.
   *  
   * @param fileChain List of file inclusion chain
   * @throws ConfigurationException when there is circular file inclusion.
   */
  public synchronized void updateMap(List<Path> fileChain, boolean startWithConfiguration) throws ConfigurationException {
    // Return value is not needed as this is full chain. All chain components are updated in this call
    updateMap(fileChain, startWithConfiguration, true);
  }
  
  /**
   * Update property file include information in the map. A parent/child relationship will be added in the map
   * based on the parent/child files. If parent and child files in the map already, the map is not changed.
   * @param parentFile Parent file
   * @param childFile Child file
   * @param childIsConfiguration
   * @return true include map has information updated; false no change
   * @throws ConfigurationException When circular inclusion detected
   */
  public synchronized boolean updateMap(Path parentFile, Path childFile, boolean childIsConfiguration) throws ConfigurationException {
    // The chain lists the child first and the parent second, the same order as the full chain.
    List<Path> fileChain = Arrays.asList(childFile, parentFile);
    // A single link is not a full chain, so the child is checked directly against its parent for a
    // cycle and the parent is not removed as a child.
    return updateMap(fileChain, childIsConfiguration, false);
  }
  

  public synchronized boolean updateMap(String parentFile, String childFile, boolean childIsConfiguration) throws ConfigurationException {
    return updateMap(Paths.get(parentFile), Paths.get(childFile), childIsConfiguration);
  }

  Map<PropertiesFileInfo, Collection<PropertiesFileInfo>> getParentToChildrenMap() {
    return parentToChildrenMap;
  }

  private boolean updateMap(List<Path> fileChain, boolean startWithConfiguration, boolean isFullChain) throws ConfigurationException {
    // Returns false for a null or empty chain, with no change made.
    if (fileChain == null || fileChain.isEmpty())
      return false;
    
    if (fileChain.size() == 1) {
      // No include at all. Just need to remove single file from map if it is not a parent already.
      return removeChild(fileChain.get(0), startWithConfiguration);
    }

    boolean updated = false;
    // Walks from the top parent down, one parent/child link per step; example: chain (one, two,
    // three) gives the links three->two and then two->one.
    for (int i=fileChain.size() - 1; i > 0; i--) {
      PropertiesFileInfo parentInfo = new PropertiesFileInfo(stripBase(fileChain.get(i), false), false);
      // Only the first file in the chain can be a configuration file; every other file is stored
      // as a template file.
      boolean isFirstFileConfiguration = startWithConfiguration && (i - 1 == 0);
      PropertiesFileInfo childInfo = new PropertiesFileInfo(stripBase(fileChain.get(i - 1), isFirstFileConfiguration),
          isFirstFileConfiguration);
      
      // Need to check against potential circular reference
      if (!isFullChain) {
        checkCircularInclude(childInfo, Arrays.asList(parentInfo));
      }
      
      List<PropertiesFileInfo> includeChain = new ArrayList<PropertiesFileInfo>();
      // Collects the ancestors of the parent, so linking the child would create a cycle if the
      // child is already among them.
      createFileChainStartsFromChild(parentInfo, includeChain);
      
      checkCircularInclude(childInfo, includeChain);
      
      Collection<PropertiesFileInfo> children = parentToChildrenMap.get(parentInfo);
      if (children == null) {
        children = new HashSet<PropertiesFileInfo>();
        parentToChildrenMap.put(parentInfo, children);
      }
      if (!children.contains(childInfo)) {
        // A child has only one parent, so it is detached from any earlier parent before it is
        // added here.
        removeChildFromMap(childInfo);
        children.add(childInfo);
        updated = true;
      }
      
      // Last file in full chain is the top level parent and it cannot be a child.
      if (isFullChain && i == fileChain.size() - 1) {
        // In a full chain the last file is the top-level parent and must not remain listed as
        // another file's child.
        if (removeChildFromMap(parentInfo))
          updated = true;
      }
      
    }

    return updated;
  }

  // Create a file chain in includeChain param start with given child file.
  private void createFileChainStartsFromChild(PropertiesFileInfo child,
      List<PropertiesFileInfo> fileChain) throws ConfigurationException {
    // Throws if child is already in the chain. Only the first parent found is followed, matching
    // the single-parent rule.
    checkCircularInclude(child, fileChain);
    fileChain.add(child);
    
    for (PropertiesFileInfo key : parentToChildrenMap.keySet()) {
      Collection<PropertiesFileInfo> children = parentToChildrenMap.get(key);
      if (children.contains(child)) {
        createFileChainStartsFromChild(key, fileChain);
        break;
      }
    }
  }



  /**
   * Remove a file from the property file include map
   * @param fileName Name of the file
   * @return List of configuration files including this file (directly or indirectly). Will be empty
   * means there is no configuration file includes this file.
   */
  public synchronized Collection<Path> remove(Path fileName, boolean isConfiguration) throws ConfigurationException {
    Collection<Path> childConfigs = new HashSet<Path>();
    Path relativeFileName = stripBase(fileName, isConfiguration);
    // A configuration file is never a parent, so only its child link is removed, and it is
    // reported only if it had a parent.
    if (isConfiguration) {
      if (removeChild(relativeFileName, isConfiguration)) {
        childConfigs.add(resolvePath(relativeFileName, isConfiguration));;
      }
    } else {
      // Affected configurations are gathered before the links are removed, because afterwards they
      // can no longer be reached.
      childConfigs = getChildConfigurationByParent(relativeFileName);
      removeChild(relativeFileName, isConfiguration);
      removeParent(relativeFileName);
    }
    
    return childConfigs;
  }
  
  /**
   * Remove a properties file, specified by file path, from the child list
   * @param childFile File name and path
   * @return true item is removed
   */
  public synchronized boolean removeChild(Path childFile, boolean isConfiguration) throws ConfigurationException {
    return removeChildFromMap(new PropertiesFileInfo(stripBase(childFile, isConfiguration), isConfiguration));
  }
  
  /**
   * Remove a properties file, specified by file path, from the child list
   * @param childFile File name and path
   * @return true item is removed
   */  
  public synchronized boolean removeChild(String childFile, boolean isConfiguration) throws ConfigurationException {
    return removeChild(Paths.get(childFile), isConfiguration);
  }
  
  /**
   * Remove a properties file, specified by file path, from the parent list. 
   * @param parentFile File name and path
   * @return Collection of child config files
   */
  public synchronized Collection<Path> removeParent(Path parentFile) throws ConfigurationException {
    return removeParentFromMap(new PropertiesFileInfo(stripBase(parentFile, false), false));
  }
  
  /**
   * Remove all parent that under the folder, including the sub-folders, specified by parent base path.
   * @param parentBasePath Parent base path
   * @return Collection of child config files
   */
  public synchronized Collection<Path> removeParents(Path parentBasePath) throws ConfigurationException {
    Collection<Path> mappedChildren = null;
    // A null base path, or the meta template base itself, clears the whole map and reports every
    // configuration it had.
    if (parentBasePath == null || parentBasePath.equals(metaTemplateBasePath)) {
      mappedChildren = getAllChildConfiguration();
      clear();
    } else {
      Set<PropertiesFileInfo> parentsToRemove = new HashSet<PropertiesFileInfo>();
      mappedChildren = new HashSet<Path>();
      // Parent keys are relative to the meta template base, so the folder is stripped the same way
      // before the prefix match.
      Path templateFolder = stripTemlateBase(parentBasePath);
      for (PropertiesFileInfo parentInfo : parentToChildrenMap.keySet()) {
        Path parentPath = parentInfo.getFilePath();
        if (parentPath.startsWith(templateFolder)) {
          parentsToRemove.add(parentInfo);
        }
      }
      
      // Parents are collected first, and removed only afterwards, so the key set is not changed
      // while it is being iterated.
      for (PropertiesFileInfo parentInfo : parentsToRemove) {
        mappedChildren.addAll(removeParentFromMap(parentInfo));
      }
    }
	  
	  return mappedChildren;
  }
  
  /**
   * Clear the map
   */
  public synchronized void clear() {
    parentToChildrenMap.clear();
  }
  
  /**
   * Return the current include map size 
   * @return Map size
   */
  public synchronized int size() {
    return parentToChildrenMap.size();
  }
  
  /**
   * Get all config files mapped to parent under the specified template folder, including the sub-folder.
   * @param parentBasePath Parent base path
   * @return Config paths
   * @throws ConfigurationException 
   */
  public synchronized Collection<Path> getChildConfigurationByTemplateFolder(Path parentBasePath) throws ConfigurationException {
    Collection<Path> mappedChildren = null;
    // The meta template base itself covers every parent, so the whole map is searched.
    if (parentBasePath == null || parentBasePath.equals(metaTemplateBasePath)) {
      mappedChildren = getAllChildConfiguration();
    }else{
      Set<PropertiesFileInfo> parentsFound = new HashSet<PropertiesFileInfo>();
      mappedChildren = new HashSet<Path>();
      Path templateFolder = stripTemlateBase(parentBasePath);
      for (PropertiesFileInfo parentInfo : parentToChildrenMap.keySet()) {
        Path parentPath = parentInfo.getFilePath();
        if (parentPath.startsWith(templateFolder)) {
          parentsFound.add(parentInfo);
        }
      }
      
      for (PropertiesFileInfo parentInfo : parentsFound) {
        mappedChildren.addAll(getChildConfigurationByParent(parentToChildrenMap, parentInfo, new ArrayList<PropertiesFileInfo>()));
      }
    }

    return mappedChildren;
  }

  
  /**
   * Return all the child configurations that are mapped to a specified parent
   * @param parentFile Parent file
   * @return Configuration files
   * @throws ConfigurationException 
   */
  public synchronized Collection<Path> getChildConfigurationByParent(Path parentFile) throws ConfigurationException {
    return getChildConfigurationByParent(parentToChildrenMap, new PropertiesFileInfo(stripBase(parentFile, false), false), new ArrayList<PropertiesFileInfo>());
  }
  
  /**
   * Get all the child configurations
   * @return Configuration file collection. Never null.
   * @throws ConfigurationException 
   */
  public synchronized Collection<Path> getAllChildConfiguration() throws ConfigurationException {
    Collection<Path> childConfigs = new HashSet<Path>();
    for (PropertiesFileInfo parentInfo : parentToChildrenMap.keySet()) {
      childConfigs.addAll(getChildConfigurationByParent(parentToChildrenMap, parentInfo, new ArrayList<PropertiesFileInfo>()));
    }
    
    return childConfigs;
  }
  
  /**
   * Get the parent of the input file
   * @param childFileName Child file name
   * @param isConfig has config value
   * @return Parent file name; null means it is top level parent
   * @throws ConfigurationException 
   */
  public synchronized Path getParent(Path childFileName, boolean isConfig) throws ConfigurationException {
    PropertiesFileInfo childFileInfo = new PropertiesFileInfo(stripBase(childFileName, isConfig), isConfig);
    // Find which parent in map contains the child in its children list
    for (PropertiesFileInfo parent : parentToChildrenMap.keySet()) {
      Collection<PropertiesFileInfo> children = parentToChildrenMap.get(parent);
      if (children.contains(childFileInfo)) {
        // Parents are stored as template (not configuration) files, so they resolve against the
        // meta template base.
        return resolvePath(parent.getFilePath(), false);
      }
    }
    
    return null;
  }
  
  // Resolve a mapped relative path against the config base path (configuration files)
  // or the meta template base path (other files).
  private Path resolvePath(Path mappedPath, boolean isConfig) {
    if (mappedPath != null) {
      // A missing base leaves the path relative, as it is stored.
      if (isConfig && templateBasePath != null) {
        return templateBasePath.resolve(mappedPath);
      }
      
      if (!isConfig && metaTemplateBasePath != null) {
        return metaTemplateBasePath.resolve(mappedPath);
      }
    }
    
    return mappedPath;
  }

  /**
   * Strip base path from the file path. For example, suppose filePath is 
   * /home/developer/conf/one.properties, and basePath is /home/developer, 
   * a new Path conf/one.properties is returned in case filePath includes basePath.
   * If filePath does not include basePath, then filePath is returned. 
   * @param filePath File name
   * @param basePath Base path
   * @return Path with base stripped if exists. filePath is returned if filePath does not include basePath
   */
  public static Path stripBase(Path filePath, Path basePath) {
    if (filePath != null && basePath != null && filePath.startsWith(basePath)) {
      // Example: /home/dev/conf/a.properties with base /home/dev gives conf/a.properties.
      // startsWith compares whole name elements, not characters.
      return filePath.subpath(basePath.getNameCount(), filePath.getNameCount());
    } else {
      return filePath;
    } 
  }
  
  // Strip base for either config file inheritance mapping or meta/template file listing
  private Path stripBase(Path filePath, boolean isConfig) throws ConfigurationException {
    try {
      return stripBase(toCanonicalPath(filePath), isConfig ? templateBasePath : metaTemplateBasePath);
    } catch (IOException e) {
      throw new ConfigurationException(e);
    }
  }
  
  private Path stripTemlateBase(Path templateFolder) throws ConfigurationException {
    try {
      return stripBase(toCanonicalPath(templateFolder), metaTemplateBasePath);
    } catch (IOException e) {
      throw new ConfigurationException(e);
    }
  }
  
  private boolean removeChildFromMap(PropertiesFileInfo childInfo) {
    PropertiesFileInfo foundParentInfo = null;
    boolean noMoreChildren = false;
    // Stops at the first parent holding the child, which assumes a single parent.
    for (PropertiesFileInfo parentInfo : parentToChildrenMap.keySet()) {
      Collection<PropertiesFileInfo> children = parentToChildrenMap.get(parentInfo);
      if (children.remove(childInfo)) {
        foundParentInfo = parentInfo;
        noMoreChildren = children.isEmpty();
        break;
      }
    }
    
    // A parent whose child list became empty is dropped, so the map holds no empty entries.
    if (foundParentInfo != null && noMoreChildren) {
      parentToChildrenMap.remove(foundParentInfo);
    }
    return foundParentInfo != null;
  }
  

  private Collection<Path> removeParentFromMap(PropertiesFileInfo parentInfo) throws ConfigurationException {
    // Configurations are gathered before the entry is removed, because they can no longer be
    // reached afterwards.
    Collection<Path> childConfigs = getChildConfigurationByParent(parentToChildrenMap, parentInfo, new ArrayList<PropertiesFileInfo>());
    
    parentToChildrenMap.remove(parentInfo);
    
    return childConfigs;
  }

  private Collection<Path> getChildConfigurationByParent(
      Map<PropertiesFileInfo, Collection<PropertiesFileInfo>> includeMap, PropertiesFileInfo parentInfo, List<PropertiesFileInfo> visitedItem) throws ConfigurationException {
    // The visited list is shared across the recursion, so reaching any file twice, even through
    // two branches, raises CircularIncludeException.
    checkCircularInclude(parentInfo, visitedItem);
    visitedItem.add(parentInfo);
    Collection<Path> childConfigs = new HashSet<Path>();
    
    // A configuration file cannot be a parent, so descent stops there.
    if (parentInfo != null && !parentInfo.getIsConfiguration()) {
      Collection<PropertiesFileInfo> childrenInfo = includeMap.get(parentInfo);
      if (childrenInfo != null) {
        for (PropertiesFileInfo includeInfo : childrenInfo) {
          if (includeInfo.getIsConfiguration()) {
            childConfigs.add(resolvePath(includeInfo.getFilePath(), includeInfo.getIsConfiguration()));
          } else {
            // In file chain, the last file is config file. No need to search for
            // children of config file
            childConfigs.addAll(getChildConfigurationByParent(includeMap, includeInfo, visitedItem));
          }
        }
      }
    } 
    
    return childConfigs;
    
  }
  
  /**
   * The message lists the visited files in order, ending with the repeated file.
   */
  private void checkCircularInclude(PropertiesFileInfo newItem, List<PropertiesFileInfo> visitedItem) throws CircularIncludeException {
    if (visitedItem.contains(newItem)) {
      StringBuffer message = new StringBuffer();
      for (PropertiesFileInfo info : visitedItem) {
        message.append(info.getFilePath().toString()).append("->");
      }
      message.append(newItem.getFilePath().toString());
      throw new CircularIncludeException(message.toString());
    }

  }

}
