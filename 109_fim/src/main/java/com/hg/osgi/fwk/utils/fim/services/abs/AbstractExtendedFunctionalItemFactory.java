package com.hg.osgi.fwk.utils.fim.services.abs;

import com.hg.osgi.fwk.utils.fim.annotations.SupportedClasses;
import com.hg.osgi.fwk.utils.fim.enums.PropertyAsFieldMetadata;
import com.hg.osgi.fwk.utils.fim.services.ExtendedFunctionalItemFactory;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.FieldMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItemFactory;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a basic implementation of
 * {@link ExtendedFunctionalItemFactory} interface
 * 
 * @param <T> type of produces FIs
 */
@SuppressWarnings("unchecked")
public abstract class AbstractExtendedFunctionalItemFactory<T extends FunctionalItem>
  extends AbstractFunctionalItemFactory<T> implements
    ExtendedFunctionalItemFactory<T> {
  /** The Constant PROPERTY_ITEMS. */
  public static final String PROPERTY_ITEMS = "items";

  /** The Constant PROPERTY_ID_COUNTER. */
  public static final String PROPERTY_ID_COUNTER = "idCounter";

  /** The functional item admin spi. */
  private FunctionalItemAdminSpi fiAdmin;

  /** The id counter. */
  protected long idCounter;

  /** The uids. */
  protected List<String> uidList = new ArrayList<String>();

  /** The logger. */
  protected Logger logger = LoggerFactory.getLogger(this.getClass());
  /** The creation metadata. */
  private CreationMetadata creationMetadata;

  /**
   * Instantiates a new abstract functional item factory.
   * 
   * @param uid the UID
   */
  protected AbstractExtendedFunctionalItemFactory(final String uid) {
    super(uid);
  }

  /**
   * Bind admin spi service.
   * 
   * @param newFunctionalItemAdminSpi the functional item admin spi service
   */
  @Reference(name = "fiAdmin", cardinality = ReferenceCardinality.MANDATORY,
    policy = ReferencePolicy.STATIC)
  public void bindFiAdmin(
    final FunctionalItemAdminSpi newFunctionalItemAdminSpi) {
    this.fiAdmin = newFunctionalItemAdminSpi;
  }

  /**
   * Activate.
   * 
   * @param componentContext the compononent context
   */
  @Activate
  protected void activate(final ComponentContext componentContext) {
    logInfo("activating.");
    // Under the STATIC, MANDATORY reference, bindFiAdmin runs before activate, so fiAdmin is
    // already set when it is passed to register here.
    register(componentContext.getBundleContext(), this.fiAdmin);
    logInfo("activated.");
  }

  /**
   * Deactivate.
   */
  @Deactivate
  protected void deactivate() {
    logInfo("deactivating.");
    unregister();
    logInfo("deactivated.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.fim.FunctionalItemFactory#getSupportedClasses()
   */
  public Set<String> getSupportedClasses() {
    Set<String> supportedClasses = new HashSet<String>();
    Class<?>[] classes = functionalItemClasses();
    if (classes != null) {
      for (Class<?> c : classes) {
        supportedClasses.add(c.getName());
      }
    }
    return supportedClasses;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zalnoren.mbs.services.fim.FunctionalItemFactory#getCreationMetadata(java .lang.String)
   */
  public CreationMetadata getCreationMetadata(final String className) {
    checkFunctionalItemsClass(className);
    // The same metadata object is returned for every supported class name.
    return this.creationMetadata;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.mbs.services.fim.FunctionalItemFactory#create(java.lang.String,
   * java.util.Map)
   */
  @Override
  public T create(final String className,
    final Map<String, ?> creationProperties) {
    logInfo("create({})", className);
    checkFunctionalItemsClass(className);
    // The "create" event is sent only after super.create returns normally; if it throws, no event
    // is sent.
    final T result = super.create(className, creationProperties);
    final Map<String, Object> props = new HashMap<>();
    props.put("create", result.getUID());
    operationExecuted("create", null, props);
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItemFactory#register
   * (org.osgi.framework.BundleContext, com.zalnoren.mbs.services.fim.spi.
   * FunctionalItemAdminSpi)
   */
  @Override
  public final ServiceRegistration<FunctionalItemFactory<FunctionalItem>> register(
    final BundleContext bc, final FunctionalItemAdminSpi admin) {
    logInfo("registering.");
    ServiceRegistration<FunctionalItemFactory<FunctionalItem>> reg = null;
    try {
      reg = super.register(bc, admin);
      final Map<String, FieldMetadata> configurationProperties = addMetadataFields(bc);
      // Until this line runs, getCreationMetadata returns null.
      this.creationMetadata = new CreationMetadata("1.0.0", this.uid,
        configurationProperties);

      // restoring data
      synchronized (this) {
        // Holding this monitor keeps storeUID and removeUID on other threads from changing uidList
        // during the loop. The lock is reentrant, so a call back into storeUID with a new UID or
        // into removeUID on this thread would still change the list mid-loop.
        for (final String uid : this.uidList) {
          restoreFunctionalItem(uid, bc);
          logInfo("data restored - UID {}", uid);
        }
      }
      // callback
      registerCallback();
    } catch (final RuntimeException ex) {
      // A failure here is only logged. If super.register succeeded, a non-null registration is
      // still returned even though metadata or restore did not finish; if it failed, null is
      // returned.
      this.logger.error("ServiceRegistration error :", ex);
    }
    return reg;
  }

  /**
   * Remove FI by given FI UID.
   * 
   * @param functionalItemUID the functional item UID
   */
  @Override
  public void remove(final String functionalItemUID) {
    logInfo("remove({})", functionalItemUID);
    // The properties are built before super.remove, so an override of createEventProperties can
    // still read the item while it exists.
    final Map<String, Object> props = createEventProperties(
      functionalItemUID);
    super.remove(functionalItemUID);
    operationExecuted("remove", null, props);
  }

  /**
   * Creates the event properties.
   * 
   * @param functionalItemUID
   *        the functional item uid
   * @return the map
   */
  protected Map<String, Object> createEventProperties(
    final String functionalItemUID) {
    final Map<String, Object> props = new HashMap<>();
    props.put("remove", functionalItemUID);
    return props;
  }

  /**
   * Callback method that should be overwritten by the sub types.
   */
  protected void registerCallback() {
    // Default no-op hook. register calls it last, after every stored UID has been restored.
    logInfo("AbstractExtendedFunctionalItemFactory"
      + " registerCallback empty.");
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItemFactory#loadData()
   */
  @Override
  protected synchronized void loadData() {
    logInfo("loadData.");

    super.loadData();

    final Object idCounterObj = loadProperty(PROPERTY_ID_COUNTER);
    // A missing counter starts at 0, so the first generated UID ends in 1. A stored value that is
    // not a Long throws ClassCastException.
    this.idCounter = idCounterObj != null ? (Long) idCounterObj : 0l;
    logInfo("loadData() idCounter: {}", this.idCounter);

    final ArrayList<String> loadedList = (ArrayList<String>) loadProperty(
      PROPERTY_ITEMS);
    if (loadedList != null) {
      logInfo("loadData() restore {} UIDs", loadedList.size());
      // This replaces the list object itself, so later storeUID and removeUID calls change and
      // store the loaded list.
      this.uidList = loadedList;
    } else {
      logInfo("loadData() restore 0 UID");
    }
  }

  /**
   * Returns the count of registered FIs.
   * 
   * @return the functional items count
   */
  protected final synchronized int getFunctionalItemsCount() {
    return this.uidList.size();
  }

  /**
   * Adds the metadata fields.
   * 
   * @param type
   *        the metadata properties as fields type
   * @return the map
   */
  protected Map<String, FieldMetadata> addMetadataFields(
    final PropertyAsFieldMetadata type) {
    final Map<String, FieldMetadata> configurationProperties = new HashMap<>();
    // NONE yields an empty but mutable map.
    if (type == PropertyAsFieldMetadata.NONE) {
      return configurationProperties;
    }
    if (type == PropertyAsFieldMetadata.ONLY_NAME
      || type == PropertyAsFieldMetadata.ALL_PROPERTY) {
      // create field for name property
      final FieldMetadata nameMetadata = PropertyMetadata
        .createGenericFieldMetadata("name", new Class<?>[] {
          String.class }, "The name of the functional item.", null, null);
      configurationProperties.put("name", nameMetadata);
    }
    if (type == PropertyAsFieldMetadata.ONLY_ANNOTATED_PROPERTY
      || type == PropertyAsFieldMetadata.ALL_PROPERTY) {
      // create fields for annotated properties
      final Class<?>[] classes = functionalItemClasses();
      // functionalItemClasses never returns null. A property key repeated across classes keeps the
      // last class's metadata, and an annotated property called "name" overwrites the generic name
      // field.
      for (final Class<?> c : classes) {
        final ItemMetadata bsMetadata = this.fiAdminSpi
          .getItemMetadata(c);
        final Map<String, ? extends FieldMetadata> properties = bsMetadata
          .getProperties();
        configurationProperties.putAll(properties);
      }
    }
    return configurationProperties;
  }

  /**
   * Adds the metadata fields.
   * 
   * @param bc
   *        the bc
   * @return the map
   */
  protected Map<String, FieldMetadata> addMetadataFields(
    final BundleContext bc) {
    // bc is not used. Subclasses override this to pick a different PropertyAsFieldMetadata.
    return addMetadataFields(PropertyAsFieldMetadata.ALL_PROPERTY);
  }

  /**
   * Gets the prefix item uid.
   * 
   * @return the prefix item uid
   */
  protected abstract String getPrefixItemUID();

  /**
   * Restores functional item.
   * 
   * @param uid the UID
   * @param bc the bundle context
   */
  protected abstract void restoreFunctionalItem(final String uid,
    BundleContext bc);

  /**
   * Returns the {@link com.zalnoren.mbs.services.fim.FunctionalItem}
   * class produced by this factory.
   * 
   * @return the {@link com.zalnoren.mbs.services.fim.FunctionalItem} class
   */
  protected abstract Class<T> functionalItemClass();

  /**
   * Return the array of the {@link FunctionalItem} classes produced by this
   * factory.
   * 
   * @return the functional item classes
   */
  protected final Class<?>[] functionalItemClasses() {
    final SupportedClasses sc = this.getClass().getAnnotation(SupportedClasses.class);
    // The annotation, looked up on the runtime class, takes precedence. Without it, the single
    // class from functionalItemClass() is used.
    return sc == null ? new Class<?>[] { functionalItemClass() }
      : sc.value();
  }

  /**
   * Return the array of the
   * {@link com.zalnoren.mbs.services.fim.FunctionalItem} implementation
   * classes.
   * 
   * @return the array of the {@link FunctionalItem} implementation classes
   */
  protected final Class<?>[] functionalItemImplementationClasses() {
    final SupportedClasses sc = this.getClass().getAnnotation(SupportedClasses.class);
    // Unannotated factories declare no implementation classes and get an empty array.
    return sc == null ? new Class[0] : sc.implementations();
  }

  /**
   * Checks if is not null property.
   * 
   * @param propertyName the property name
   * @param propertyType the property type
   * @param configurationProperties the configuration properties
   * @return true, if is not null property
   */
  protected boolean isNotNullProperty(final String propertyName,
    final Class<?> propertyType,
    final Map<String, ?> configurationProperties) {
    final Object value = configurationProperties.get(propertyName);
    // A value of the wrong type also fails, even though the warning says null.
    final boolean result = value != null && propertyType.isInstance(value);
    if (!result) {
      this.logger.warn(
        "{} creation error. Cannot be null property : {}",
        getPrefixItemUID(), propertyName);
    }
    return result;
  }

  /**
   * Generates unique UID for the fim.
   * 
   * @return the UID of the fim.
   */
  protected synchronized String createItemUID() {
    final String prefixItemUID = getPrefixItemUID();
    // The counter is incremented and stored before the UID is returned, so a number is not handed
    // out twice even if the caller later fails. Example: counter 41 and prefix P give P42, and 42
    // is stored.
    this.idCounter++;
    storeProperty(PROPERTY_ID_COUNTER, Long.valueOf(this.idCounter));
    return prefixItemUID + this.idCounter;
  }

  /**
   * Store uid for further restoring of the FI.
   * 
   * @param uid the UID of the FI
   */
  @Override
  public synchronized void storeUID(final String uid) {
    logInfo("storeUID {}", uid);
    // Duplicates are ignored and nothing is stored when the list is unchanged.
    if (!this.uidList.contains(uid)) {
      this.uidList.add(uid);
      storeProperty(PROPERTY_ITEMS, this.uidList);
    }
  }

  /**
   * Removes uid of the FI from the stored data.
   * 
   * @param uid the UID of the FI
   */
  @Override
  public synchronized void removeUID(final String uid) {
    logInfo("removeUID {}", uid);
    // Only the first occurrence is removed. storeUID keeps entries unique, so that is the only
    // one.
    if (this.uidList.contains(uid)) {
      this.uidList.remove(uid);
      storeProperty(PROPERTY_ITEMS, this.uidList);
    }
  }

  /**
   * Writes log info message.
   * 
   * @param message
   *        Info messasge
   * @param arguments
   *        the arguments to complete the message.
   */
  protected final void logInfo(final String message, final Object... arguments) {
    if (this.logger.isInfoEnabled()) {
      // The UID is concatenated into the pattern, so any "{}" in it would be treated as an SLF4J
      // placeholder.
      this.logger.info("[" + getUID() + "] " + message, arguments);
    }
  }
}
