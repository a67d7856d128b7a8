/*
 * Turns type metadata or plain classes into attribute definitions. For bean types and arrays of
 * arrays, it also creates one metatype provider per metatype ID, caches it in providers and
 * registers it with the bundle context. Each container ID records the set of metatype IDs it uses,
 * and referenceCount tracks how many containers use each ID; unregisterContainer decrements these
 * counts and closes a provider when its count reaches zero. currentlyProcessedPIDs is copied and
 * extended down each nested build, so a type that refers back to one still being built gets its ID
 * without a second provider. Only close locks providers; the other map accesses are
 * unsynchronized.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp;

import com.zalnoren.mbs.services.fim.metadata.BeanMetadata;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mbs.services.fim.util.FunctionalItemHelper;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.Logger;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.convert.FI2CUConvertUtils;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.framework.BundleContext;

/**
 * Manages/Caches metatypes by ID and creates attribute definitions for given field metadata.
 */
public class AttributeDefinitionsFactory {

  /**
   * Property key under which a definition carries the metatype ID of the nested bean or array type
   * that describes its values.
   */
  public static final String METADATA_PROPERTY = "metatype.id";

  public static final String INVISIBLE_PROPERTY = "invisible";

  /**
   * Container ID that collects the references made by the constructor's system-bean registrations.
   */
  private static final String SYSTEM_CONTAINER_ID = "SystemMetatypesContainer";

  /**
   * Classes whose bean and creation metadata are registered in the constructor.
   */
  private static final List<String> SYSTEM_BEANS = Collections.unmodifiableList(Arrays.asList(
    "com.zalnoren.mbs.services.fim.AsyncStatus",
    "com.zalnoren.mbs.services.fim.FunctionalItemError",
    "com.zalnoren.mbs.services.fim.data.AsyncStatus",
    "com.zalnoren.mbs.services.fim.data.FunctionalItemError"
  ));

  /**
   * Read once per factory instance, and false when the system property is unset. When true, a
   * bean's superclasses, excluding Object, get their own metatypes before the bean itself.
   */
  private final boolean registerSuperTypes = Boolean.getBoolean("osgidm.fim.cu.bean.meta.super.types.register");

  private final BundleContext bc;

  /**
   * Maps a metatype ID to its provider. A provider is put here only after its constructor has
   * built all field definitions.
   */
  private final Map<String, MetatypeProviderBase> providers = new HashMap<String, MetatypeProviderBase>();

  /**
   * Maps a container ID to the metatype IDs it references. Because the value is a set, a container
   * counts each ID at most once.
   */
  private final Map<String, Set<String>> references = new HashMap<String, Set<String>>();

  /**
   * Maps a metatype ID to the number of distinct containers referencing it. An entry is kept even
   * after its count drops to zero.
   */
  private final Map<String, AtomicInteger> referenceCount = new HashMap<String, AtomicInteger>();

  private final Logger logger;

  private final FunctionalItemHelper helper;

  /**
   * @param bc              Bundle context used to register provider.
   * @param log             Used for logging.
   */
  public AttributeDefinitionsFactory(BundleContext bc, Log log, FunctionalItemHelper helper) {
    this.bc = bc;
    this.logger = new Logger(log, AttributeDefinitionsFactory.class.getSimpleName());
    this.helper = helper;

    // Each system class starts with an empty processed set, because none of them is nested in
    // another build.
    for (String beanClass : SYSTEM_BEANS) {
      registerSystemBeanMetadata(beanClass, Collections.<String>emptySet());
    }
  }

  /**
   * Closes all providers.
   */
  public void close() {
    Collection<MetatypeProviderBase> toClose = null;
    synchronized (providers) {
      // Copies the providers under the lock so that each close call runs outside it.
      toClose = new ArrayList<MetatypeProviderBase>(providers.values());
    }
    for (MetatypeProviderBase provider : toClose) {
      provider.close();
    }
  }

  /**
   * @see #getAttributeDefinition(String, TypeMetadata, String, String, boolean, boolean, Set)
   */
  public AttributeDefinitionImpl getAttributeDefinition(String containerID,
                                                        TypeMetadata metadata,
                                                        String id,
                                                        Set<String> currentlyProcessedPIDs) {
    // Uses id as both the GUI name and the property name, with a visible attribute and plain bean
    // metadata rather than creation metadata.
    return getAttributeDefinition(containerID, metadata, id, id, false, false, currentlyProcessedPIDs);
  }

  /**
   * @see #getAttributeDefinition(String, TypeMetadata, String, String, boolean, boolean, Set)
   */
  public AttributeDefinitionImpl getAttributeDefinition(String containerID,
                                                        TypeMetadata metadata,
                                                        String name,
                                                        String id,
                                                        Set<String> currentlyProcessedPIDs) {
    return getAttributeDefinition(containerID, metadata, name, id, false, false, currentlyProcessedPIDs);
  }

  /**
   * Returns attribute definition for given class.
   *
   * @param type       The class of the function parameter to generate definition for.
   * @param id         Name of attribute.
   * @return           The created attribute definition.
   */
  public AttributeDefinitionImpl getAttributeDefinition(String containerID,
                                                        Class<?> type,
                                                        String id,
                                                        Set<String> currentlyProcessedPIDs) {
    // Wraps the single class as the classes list. For an array class, the component type is taken
    // from the class itself, and bean-ness is decided on that component.
    List<Class<?>> classes = Arrays.<Class<?>>asList(type);
    Class<?> componentType = type.isArray() ? type.getComponentType() : type;
    return getAttributeDefinition(containerID, type, id, id, false, classes, false, FI2CUConvertUtils.isBean(componentType), currentlyProcessedPIDs);
  }

  /**
   * Returns attribute definition for given field metadata.
   *
   * @param metadata  The metadata for the function parameter to generate definition for.
   * @param name      The name of the attribute. The value is used as attribute name in UI.
   * @param id        Name of attribute. The value is used as property name.
   * @param invisible Defines if the attribute to be hidden from the GUI.
   * @return          The created attribute definition.
   */
  public AttributeDefinitionImpl getAttributeDefinition(String containerID,
                                                        TypeMetadata metadata,
                                                        String name,
                                                        String id,
                                                        boolean invisible,
                                                        boolean useCreationMetadata,
                                                        Set<String> currentlyProcessedPIDs) {
    // The code treats the first entry as the declared class and, for a collection, the second
    // entry as its element class.
    List<Class<?>> classes = MetadataUtil.getTypeClasses(metadata);
    Class<?> clazz = classes.get(0);
    // Bean-ness comes from the metadata kind, not from inspecting the class.
    boolean isBean = metadata.getType() == TypeMetadata.Type.BEAN;
    return getAttributeDefinition(containerID, clazz, name, id, invisible, classes,
                    useCreationMetadata, isBean, currentlyProcessedPIDs);
  }

  private AttributeDefinitionImpl getAttributeDefinition(String containerID,
                                                         Class<?> clazz,
                                                         String name,
                                                         String id,
                                                         boolean invisible,
                                                         List<Class<?>> classes,
                                                         boolean useCreationMetadata,
                                                         boolean isBean,
                                                         Set<String> currentlyProcessedPIDs) {
    // Arrays and every Collection subtype are both treated as multi-valued.
    boolean isArray = clazz.isArray() || Collection.class.isAssignableFrom(clazz);
    Class<?> componentType = isArray ? getComponentType(classes) : clazz;

    // Handles an array of arrays. Example: for String[][], componentType is String[], so the outer
    // attribute gets type 100 with unbounded cardinality. Its METADATA_PROPERTY then points to
    // "mprm.osgi.fi.mtp.bean.[Ljava.lang.String;", whose provider describes one String array.
    if (isArray && componentType.isArray()) {
      AttributeDefinitionImpl definition = new AttributeDefinitionImpl(name, id, 100);
      definition.setCardinality(Integer.MAX_VALUE);
      String metadataID = registerArrayMetatype(containerID, componentType, currentlyProcessedPIDs);
      definition.setProperty(METADATA_PROPERTY, metadataID);
      return definition;
    }

    // Beans get type code 100, and other component classes are mapped by
    // FI2CUConvertUtils.getType.
    int type = isBean ? 100 : FI2CUConvertUtils.getType(componentType);
    // Example: int[] gives a component type of int with cardinality Integer.MAX_VALUE, while a
    // plain int gives cardinality 0.
    int cardinality = isArray ? Integer.MAX_VALUE : 0;
    AttributeDefinitionImpl definition = new AttributeDefinitionImpl(name, id, type);
    definition.setCardinality(cardinality);
    if (invisible) {
      definition.setProperty(INVISIBLE_PROPERTY, Boolean.TRUE.toString());
    }

    // Map-typed beans get no nested metatype and carry no METADATA_PROPERTY.
    if (isBean && componentType != Map.class) {
      // First registers the requested metadata kind, logging a warning if it is missing. Only when
      // that kind exists is the other kind also registered, silently. Example: for Foo with
      // useCreationMetadata false, the definition stores "mprm.osgi.fi.mtp.bean.Foo", and
      // "mprm.osgi.fi.mtp.create.Foo" is registered too if creation metadata exists.
      String metadataID = registerBeanMetatype(containerID, componentType, useCreationMetadata, false, currentlyProcessedPIDs);
      if (metadataID != null) {
        definition.setProperty(METADATA_PROPERTY, metadataID);
        registerBeanMetatype(containerID, componentType, !useCreationMetadata, true, currentlyProcessedPIDs);
      }
    }

    return definition;
  }

  /**
   * Each metatype the container referenced loses one count, and the provider is closed at zero.
   * The container's own entry in references is removed, and the zeroed counts are kept.
   */
  public void unregisterContainer(String containerID) {
    // An unknown or already removed container returns null here, so repeated calls for the same ID
    // do nothing.
    Set<String> containerReferences = references.remove(containerID);
    if (containerReferences == null) return;

    for (String metatypeID : containerReferences) {
      // Every ID in a container's set was counted by addReference, so its counter exists. Example:
      // with two containers using an ID, the first unregister leaves 1 and the provider stays
      // open.
      int remainingCount = referenceCount.get(metatypeID).decrementAndGet();
      if (remainingCount <= 0) {
        // The zeroed counter remains in referenceCount, so a later addReference increments it from
        // 0 back to 1.
        MetatypeProviderBase provider = providers.remove(metatypeID);
        if (provider != null) {
          provider.close();
        }
      }
    }
  }

  /**
   * Resolves a metadata type to its element class by the same rule the private definition builder
   * uses.
   */
  public static Class<?> getComponentType(TypeMetadata metadata) {
    List<Class<?>> classes = MetadataUtil.getTypeClasses(metadata);
    Class<?> clazz = classes.get(0);
    boolean isArray = clazz.isArray() || Collection.class.isAssignableFrom(clazz);
    Class<?> componentType = isArray ? getComponentType(classes) : clazz;
    return componentType;
  }

  private static Class<?> getComponentType(List<Class<?>> classes) {
    Class<?> first = classes.get(0);
    // An array yields its JVM component type; any other class yields the second entry of the list.
    return first.isArray() ? first.getComponentType() : classes.get(1);
  }

  /**
   * Returns bean metatype id registers provider if metatype not already registered.
   *
   * @param componentType bean component to generate metatype from
   * @return              metatype id
   */
  private String registerBeanMetatype(String containerID,
                                      Class<?> componentType,
                                      boolean useCreationMetadata,
                                      boolean silent,
                                      Set<String> currentlyProcessedPIDs) {

    // The flag chooses between creation metadata and bean metadata for the same class.
    BeanMetadata beanMeta = useCreationMetadata ? helper.getCreationMetadata(componentType)
                                                : helper.getBeanMetadata(componentType);
    if (beanMeta != null) {
      String metadataID = registerBeanMetatype(containerID, beanMeta, componentType, useCreationMetadata, currentlyProcessedPIDs);
      return metadataID;
    }

    // silent suppresses the warning for the companion lookup made after the primary kind was
    // found.
    if (!silent && logger.isWarningON()) logger.warning((useCreationMetadata ? "Creation" : "Bean") + " metadata for class " +
                                              componentType + " not found!", null);
    return null;
  }

  private String registerBeanMetatype(String containerID,
                                      BeanMetadata beanMeta,
                                      Class<?> clazz,
                                      boolean isCreationMetatype,
                                      Set<String> currentlyProcessedPIDs) {

    // When enabled, this walks the superclass chain first, because registerBeanMetatype calls
    // registerSuperMetadata again for each superclass.
    registerSuperMetadata(containerID, clazz, isCreationMetatype, currentlyProcessedPIDs);

    String metatypeID = getBeanMetatypeID(clazz, isCreationMetatype);
    if (!providers.containsKey(metatypeID)) {
      // A metatype on the current build path returns its ID with no provider and no reference.
      // Example: if bean A has a field of type A, building A asks for A again, finds its ID in the
      // set, and stops recursing.
      if (currentlyProcessedPIDs.contains(metatypeID)) {
        return metatypeID;
      }

      String name = (isCreationMetatype) ? "Constructor for " + clazz.getName() : clazz.getName();
      // The constructor builds every field definition before the put, using the extended PID set
      // so nested builds can detect this ID.
      BeanMetatypeProvider provider = new BeanMetatypeProvider(this, name, beanMeta, metatypeID, addPid(currentlyProcessedPIDs, metatypeID));
      providers.put(metatypeID, provider);
      provider.register(bc);
    }
    // The reference is recorded whether the provider was just created or already cached.
    addReference(containerID, metatypeID);

    return metatypeID;
  }

  private String registerArrayMetatype(String containerID, Class<?> componentType, Set<String> currentlyProcessedPIDs) {
    // Array metatype IDs use the bean prefix followed by the JVM name of the component class.
    String metatypeID = "mprm.osgi.fi.mtp.bean." + componentType.getName();
    if (!providers.containsKey(metatypeID)) {
      if (currentlyProcessedPIDs.contains(metatypeID)) {
        return metatypeID;
      }
      ArrayMetatypeProvider provider = new ArrayMetatypeProvider(metatypeID, this, componentType, addPid(currentlyProcessedPIDs, metatypeID));
      providers.put(metatypeID, provider);
      provider.register(bc);
    }

    addReference(containerID, metatypeID);

    return metatypeID;
  }

  private void registerSuperMetadata(String containerID, Class<?> clazz, boolean isCreationMetatype, Set<String> currentlyProcessedPIDs) {
    if (!registerSuperTypes) return;

    Class<?> superClass = clazz.getSuperclass();
    if (superClass == null || superClass == Object.class) return;

    String metatypeID = getBeanMetatypeID(superClass, isCreationMetatype);
    // A superclass that already has a provider stops the walk, and this container gets no
    // reference to it.
    if (providers.containsKey(metatypeID)) return;

    BeanMetadata beanMeta = isCreationMetatype ? helper.getCreationMetadata(superClass)
                                               : helper.getBeanMetadata(superClass);
    if (beanMeta != null) {
      registerBeanMetatype(containerID, beanMeta, superClass, isCreationMetatype, currentlyProcessedPIDs);
    }
  }

  private void registerSystemBeanMetadata(String beanClassName, Set<String> currentlyProcessedPIDs) {
    // Throwable is caught so that one unavailable system class does not stop the constructor or
    // the remaining classes.
    try {
      Class<?> beanClass = helper.findClass(beanClassName);

      BeanMetadata beanMeta = helper.getBeanMetadata(beanClass);
      if (beanMeta != null) {
        registerBeanMetatype(SYSTEM_CONTAINER_ID, beanMeta, beanClass, false, currentlyProcessedPIDs);
      }

      CreationMetadata creationMeta = helper.getCreationMetadata(beanClass);
      if (creationMeta != null) {
        registerBeanMetatype(SYSTEM_CONTAINER_ID, creationMeta, beanClass, true, currentlyProcessedPIDs);
      }
    } catch (Throwable ex) {
      if (logger.isDebugON()) logger.debug("Failed to register metadata for bean: " + beanClassName, ex);
    }
  }

  /**
   * Example: java.util.Date with isCreationMetatype true gives
   * "mprm.osgi.fi.mtp.create.java.util.Date".
   */
  private static String getBeanMetatypeID(Class<?> clazz, boolean isCreationMetatype) {
    String metatypeID = (isCreationMetatype ? "mprm.osgi.fi.mtp.create." : "mprm.osgi.fi.mtp.bean.")
      + clazz.getName();
    return metatypeID;
  }

  private void addReference(String containerID, String metatypeID) {
    Set<String> containerReferences = references.get(containerID);
    if (containerReferences == null) {
      containerReferences = new HashSet<String>();
      references.put(containerID, containerReferences);
    }

    // Only a container's first reference to an ID changes the count. Example: containers X and Y
    // each referencing ID M give M a count of 2, and a repeated reference from X leaves it at 2.
    boolean justAdded = containerReferences.add(metatypeID);
    if (justAdded) {
      AtomicInteger count = referenceCount.get(metatypeID);
      if (count == null) {
        count = new AtomicInteger(1);
        referenceCount.put(metatypeID, count);
      } else {
        count.incrementAndGet();
      }
    }
  }

  public CreationMetadata getCreationMetadata(Class<?> clazz) {
    return helper.getCreationMetadata(clazz);
  }

  public BeanMetadata getBeanMetadata(Class<?> clazz) {
    return helper.getBeanMetadata(clazz);
  }

  private Set<String> addPid(Set<String> currentlyProcessedPIDs, String pid) {
    // Copies the set so that sibling fields do not see each other's IDs; only the chain from the
    // root build is tracked.
    HashSet<String> copy = new HashSet<String>(currentlyProcessedPIDs);
    copy.add(pid);
    return copy;
  }

}
