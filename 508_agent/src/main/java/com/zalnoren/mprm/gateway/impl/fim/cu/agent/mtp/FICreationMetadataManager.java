/*
 * Follows functional items added to and removed from the admin. For each item that is a factory,
 * it registers one creation-metadata provider per supported class, keyed by an ID derived from the
 * class name and the factory UID. Removing the factory closes and drops these providers again.
 * Each class is handled inside its own try block, so one failure is logged and the rest still
 * proceed.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mprm.gateway.fim.cu.common.MetaDataUtils;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.FunctionalItemAdmin;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.FunctionalItemListener;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.Logger;
import com.zalnoren.util.ref.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;

public class FICreationMetadataManager implements FunctionalItemListener {

  private final FunctionalItemAdmin fiAdmin;

  private final BundleContext bc;

  private final Logger logger;

  /**
   * Maps a creation metadata ID to its provider. The first provider registered for an ID is kept.
   */
  private final Map<String, BeanMetatypeProvider> providers = new HashMap<String, BeanMetatypeProvider>();

  public FICreationMetadataManager(BundleContext bc, Log log, FunctionalItemAdmin fiAdmin) {
    this.fiAdmin = fiAdmin;
    this.bc = bc;
    logger = new Logger(log, "FICreationMetadataManager");
    // Subscribes only after every field is assigned, so callbacks always find the logger and map
    // set up.
    fiAdmin.addFunctionalItemListener(this);
  }

  /**
   * Removing the listener replays the removal of each tracked factory, which closes its providers.
   */
  public void close() {
    fiAdmin.removeFunctionalItemListener(this);
  }

  @Override
  public void functionalItemAdded(String objectClass, FunctionalItem functionalItem) {
    // Items that are not factories are ignored for both additions and removals.
    if (functionalItem instanceof FunctionalItemFactory) {
      FunctionalItemFactory<?> factory = (FunctionalItemFactory<?>) functionalItem;
      Set<String> supportedClasses = factory.getSupportedClasses();
      for (String className : supportedClasses) {
        registerProvider(factory, className);
      }
    }
  }

  @Override
  public void functionalItemRemoved(String objectClass, FunctionalItem functionalItem) {
    if (functionalItem instanceof FunctionalItemFactory) {
      FunctionalItemFactory<?> factory = (FunctionalItemFactory<?>) functionalItem;
      Set<String> supportedClasses = factory.getSupportedClasses();
      for (String className : supportedClasses) {
        unregisterProvider(factory, className);
      }
    }
  }

  private void registerProvider(FunctionalItemFactory<?> factory, String className) {
    try {
      CreationMetadata metaData = factory.getCreationMetadata(className);
      // A class without creation metadata is skipped after a warning, so no provider exists for
      // it.
      if (metaData == null) {
        if (logger.isWarningON()) logger.warning("No creation metadata for '" + className +
                                   "' returned from FunctionalItemFactory '" + factory.getUID() + "'!", null);
        return;
      }
      String metaDataID = MetaDataUtils.getItemCreationMetadataType(className, factory.getUID());

      // A second factory event producing the same ID builds no provider and leaves the existing
      // one registered.
      if (providers.containsKey(metaDataID)) {
        logger.warning("Creation metadata provider for '" + metaDataID +
                       "' already registered! Skipping new provider.", null);
        return;
      }

      // Example: factory UID "u1" and class "a.B" give the name "u1 factory constructor for a.B".
      // The empty set starts cycle detection fresh for this metadata.
      BeanMetatypeProvider provider = new BeanMetatypeProvider(fiAdmin.getAttributeDefinitionsFactory(),
                                                               factory.getUID() + " factory constructor for " + className,
                                                               metaData,
                                                               metaDataID,
                                                               Collections.<String>emptySet());

      // Stored before register, mirroring the factory's order.
      providers.put(metaDataID, provider);
      provider.register(bc);
    } catch (Throwable ex) {
      // Catching Throwable keeps the loop over the factory's remaining supported classes going.
      logger.error("Error while registering creation metadata for class '" + className + "'!", ex);
    }
  }

  private void unregisterProvider(FunctionalItemFactory<?> factory, String className) {
    try {
      String metaDataID = MetaDataUtils.getItemCreationMetadataType(className, factory.getUID());
      // remove detaches the provider, so a repeated removal for the same ID reaches the warning
      // branch instead of closing twice.
      BeanMetatypeProvider provider = providers.remove(metaDataID);
      if (provider != null) {
        provider.close();
      } else if (logger.isWarningON()) {
        logger.warning("Creation metadata provider for '" + metaDataID +
                       "' not found upon factory unregistration!", null);
      }
    } catch (Throwable ex) {
      logger.error("Error while unregistering creation metadata for class '" + className + "'!", ex);
    }
  }

}
