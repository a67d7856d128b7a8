/*
 * Stores KNX bridge mappings as ConfigurationAdmin factory configurations under the factory PID
 * knx.protocol.bridge. Each mapping links a KNX group address and datapoint type to a functional
 * item property, or to an operation when an argument array is present. Activation registers a
 * processor factory service, and deactivation unregisters it. To add a mapping, the code creates a
 * configuration, registers a short-lived EventHandler for that PID's CM_UPDATED event, writes the
 * properties, and waits for the event. If no event arrives, the configuration is deleted and null
 * is returned. The list, read and remove methods query every configuration with the factory PID
 * and filter in memory by functional item UID, property and operation flag.
 */
package com.welvera.domovea.devices.iot.services.impl;

import com.welvera.domovea.devices.iot.service.KnxBridgeManager;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.WithObjectClosure;
import com.welvera.knxbridge.KNXBridgeConfigurationConstants;
import com.welvera.knxbridge.processor.KNXBridgeConfiguration;
import com.welvera.knxbridge.processor.ProcessorFactoryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = KnxBridgeManager.class)
public class KnxBridgeManagerImpl implements KnxBridgeManager {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/** Timeout to wait for KNX Bridge bundle to update a configuration */
	public static final long WAIT_FOR_EVENT_TIMEOUT = 5000L;

	@Reference
	private ConfigurationAdmin configurationAdmin;

	private ServiceRegistration<ProcessorFactoryService> processorFactorySR;

	/** Name of the topic sent by {@link ConfigurationAdmin} when a configuration has been updated */
	private static final String CM_UPDATED_TOPIC = "org/osgi/service/cm/ConfigurationEvent/CM_UPDATED";

	/** Name of the property used as a filter to know if a configuration has been created or updated */
	private static final String CM_FACTORY_PID = "cm.factoryPid";

	/** Name of the property used as a filter to know if a configuration has been created or updated */
	private static final String CM_PID = "cm.pid";

	private static final String BUNDLE_LOCATION = "bundleLocation";

	private static final String CHANGE_COUNT = "changeCount";

	// Hidden exported service properties

	public static final String SERVICE_FACTORY_PID = "service.factoryPid";
	
	public static final String KNX_BRIDGE_FACTORY_PID = "knx.protocol.bridge";
	
	public static final String KNX_BRIDGE_BUNDLE_SYMBOLIC_NAME = "com.welvera.knxbridge.core";

	// Exported service properties
	
	public static final String PROPERTY_KNX_GROUP_ADDRESS = "knxGroupAddress";

	/**
	 * Key names come from the bridge's ConfigProperty constants, so the keys written here and the
	 * ones matched in filterAndRunWithConfigurations are the same strings.
	 */
	public static final String PROPERTY_KNX_DATAPOINT_TYPE = KNXBridgeConfigurationConstants.ConfigProperty.DATAPOINT_TYPE.getName();

	public static final String PROPERTY_FUNCTIONAL_ITEM_UID_LIST = KNXBridgeConfigurationConstants.ConfigProperty.FUNCTIONAL_ITEM_UID_LIST.getName();

	public static final String PROPERTY_FUNCTIONAL_ITEM_PROPERTY = KNXBridgeConfigurationConstants.ConfigProperty.FUNCTIONAL_ITEM_PROPERTY.getName();

	public static final String PROPERTY_FUNCTIONAL_ITEM_PROPERTY_ARG = KNXBridgeConfigurationConstants.ConfigProperty.FUNCTIONAL_ITEM_PROPERTY_ARG.getName();
	
	/**
	 * Set in activate. Used to find the bridge bundle and to register the temporary event
	 * handlers.
	 */
	BundleContext bundleContext;
	
	protected void activate(ComponentContext cc) {
		logger.info("[KnxBridge] activating.");
		bundleContext = cc.getBundleContext();
		// Registered without service properties. The registration is kept so deactivate can
		// unregister it.
		processorFactorySR = bundleContext.registerService(
				ProcessorFactoryService.class, 
				new KnxBridgeProcessorFactoryServiceImpl(), 
				null);
		logger.info("[KnxBridge] activated.");
	}
	
	protected void deactivate() {
		logger.info("[KnxBridge] deactivating.");
		if (processorFactorySR != null) {
			processorFactorySR.unregister();
		}
		logger.info("[KnxBridge] deactivated.");
	}

	@Override
	public String addMappingKnxToFiProperty(String knxGroupAddress, String knxDatapointType, String functionalItemUID, String functionalItemProperty) {
		// isOperation false writes no argument property. The filtering treats that absence as
		// marking a property mapping.
		return addConfigurationMapping(knxGroupAddress, knxDatapointType, functionalItemUID, functionalItemProperty, null, false);
	}

	@Override
	public String addMappingKnxToFiOperation(String knxGroupAddress, String knxDatapointType, String functionalItemUID, String functionalItemOperation) {
		// The null argument becomes an empty String array. Its presence alone marks the mapping as
		// an operation.
		return addConfigurationMapping(knxGroupAddress, knxDatapointType, functionalItemUID, functionalItemOperation, null, true);
	}

	public List<String> listMappings() {
		List<String> mappingList = new ArrayList<>();
		// Returns the PIDs of all bridge configurations. The list is empty when there are none or
		// when the filter cannot be parsed.
		forEachExistingConfiguration(configuration -> mappingList.add(configuration.getPid()));
		return mappingList;
	}

	public Map<String,String> getMappingDetails(String mappingId) {
		Map<String,String> infos = new HashMap<>();

		try {
			// Looks up by service.pid and keeps only the first match. An unknown ID gives an empty
			// map.
			Configuration[] configurations = configurationAdmin.listConfigurations(LdapFilterUtils.stringEqual(Constants.SERVICE_PID, mappingId));
			Configuration configuration = (configurations != null && configurations.length > 0) ? configurations[0] : null;
			if (configuration != null) {
				// bundleLocation and changeCount are added beside the configuration's own keys, so
				// a property with either name would overwrite them.
				infos.put(BUNDLE_LOCATION, configuration.getBundleLocation());
				infos.put(CHANGE_COUNT, Long.toString(configuration.getChangeCount()));

				Dictionary<String, Object> properties = configuration.getProperties();
				// listConfigurations() only returns configurations whose properties have been set,
				// so getProperties() is not null here.
				Enumeration<String> keys = properties.keys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					// An array or collection value is flattened, so String[]{"fi1"} becomes
					// "[fi1]".
					String value = asString(properties.get(key));
					infos.put(key, value);
				}
			}
		} catch (IOException | InvalidSyntaxException e) {
			logger.warn("[KnxBridge] Impossible to get mapping infos for mappingId [{}].", mappingId, e);
		}
		return infos;
	}
	
	// Helper to extract properties value

	private static String asString(final Object o) {
		// A null value stays null in the map. HashMap accepts null values.
		if (o == null)
			return null;
		if (o instanceof Collection<?>)
			return Arrays.deepToString(((Collection<?>) o).toArray());
		if (o.getClass().isArray())
			return Arrays.deepToString((Object[]) o);
		return o.toString();
	}

	public boolean removeMapping(String configurationId) {
		AtomicBoolean success = new AtomicBoolean(false);
		// ConfigurationAdmin.getConfiguration returns a configuration object for any PID. So the
		// result is true whenever delete() succeeds, and false only when delete throws
		// IOException.
		withConfiguration(configurationId, (configuration) -> {
			try {
				configuration.delete();
				success.set(true);
			} catch (IOException e) {
				logger.warn("[KnxBridge] Impossible to delete configuration ID [{}].", configurationId, e);
			}
		});
		return success.get();
	}

	public List<String> removeAllMappings() {
		List<String> result = new ArrayList<>();
		// Returns only the PIDs that were deleted. A failed delete is logged and the loop goes on.
		forEachExistingConfiguration(configuration -> {
			try {
				configuration.delete();
				result.add(configuration.getPid());
			} catch (IOException e) {
				logger.warn("[KnxBridge] Impossible to delete configuration ID [{}].", configuration.getPid(), e);
			}
		});
		return result;
	}

	public void removeAllMappingsForFunctionalItem(String functionalItemUID) {
		// Matches on UID alone, whatever the property or operation. The first failed delete throws
		// IllegalStateException and stops the loop, and mappings deleted before it stay deleted.
		forEachExistingConfiguration(functionalItemUID, configuration -> {
			try {
				configuration.delete();
			} catch (IOException e) {
				throw new IllegalStateException("[KnxBridge] Error while trying to remove configuration ID ["+configuration.getPid()+"]", e);
			}
		});
	}

	@Override
	public KNXBridgeConfiguration getKnxGroupAddressForFunctionalItem(String functionalItemUID, String functionalItemProperty, boolean isOperation) {
		// If several configurations match, each overwrites the reference, so the last match in
		// listConfigurations order is returned. It is null when none match or when the last parse
		// failed.
		AtomicReference<KNXBridgeConfiguration> result = new AtomicReference<>();
		forEachExistingConfiguration(functionalItemUID, functionalItemProperty, isOperation, configuration -> {
			try {
				result.set(new KNXBridgeConfiguration(configuration.getProperties()));
			} catch (ConfigurationException e) {
				this.logger.error("[KnxBridge] Impossible to initialize a KNXBridgeConfiguration object with given parameters", e);
			}
		});
		return result.get();
	}

	private void withConfiguration(String configurationId, WithObjectClosure<Configuration> closure) {
		try {
			// IOException from ConfigurationAdmin is rethrown unchecked, and the closure is not
			// run.
			Configuration configuration = configurationAdmin.getConfiguration(configurationId);
			if (configuration != null) {
				closure.runWithObject(configuration);
			}
		} catch (IOException e) {
			throw new IllegalStateException("[KnxBridge] Error while trying to get configuration ID ["+configurationId+"]", e);
		}
	}

	private void forEachExistingConfiguration(WithObjectClosure<Configuration> closure) {
		try {
			// An IOException ends the iteration with an unchecked exception. A filter syntax error
			// is only logged, and the closure then runs for no configuration.
			Configuration[] configurations = configurationAdmin.listConfigurations(LdapFilterUtils.stringEqual(SERVICE_FACTORY_PID, KNX_BRIDGE_FACTORY_PID));
			if (configurations != null) {
				for (Configuration configuration : configurations) {
					closure.runWithObject(configuration);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("[KnxBridge] Error while trying to get all configurations", e);
		} catch (InvalidSyntaxException e) {
			logger.error("[KnxBridge] Impossible to find all configurations.",e );
		}
	}

	private void forEachExistingConfiguration(String functionalItemUID, WithObjectClosure<Configuration> closure) {
		// Null property and null operation flag turn those two checks off in
		// filterAndRunWithConfigurations.
		forEachExistingConfiguration(functionalItemUID, null, null, closure);
	}

	private void forEachExistingConfiguration(String functionalItemUID, String functionalItemProperty, Boolean isOperation, WithObjectClosure<Configuration> closure) {
		try {
			List<String> ldapFilters = new ArrayList<>();
			// The list holds one filter. Combining it with AND keeps the same selection: every
			// configuration with the bridge factory PID.
			ldapFilters.add(LdapFilterUtils.stringEqual(SERVICE_FACTORY_PID, KNX_BRIDGE_FACTORY_PID));
			Configuration[] configurations = configurationAdmin.listConfigurations(LdapFilterUtils.stringWithOperatorAnd(ldapFilters));

			filterAndRunWithConfigurations(configurations, functionalItemUID, functionalItemProperty, isOperation, closure);
		} catch (IOException e) {
			throw new IllegalStateException("[KnxBridge] Error while trying to get all configurations", e);
		} catch (InvalidSyntaxException e) {
			logger.error("[KnxBridge] Impossible to find all configurations.",e );
		}
	}

	private void filterAndRunWithConfigurations(Configuration[] configurations, String functionalItemUID, String functionalItemProperty, Boolean isOperation, WithObjectClosure<Configuration> closure) {
		if (configurations != null) {
			for (Configuration configuration : configurations) {
				Dictionary<String, Object> properties = configuration.getProperties();

				boolean matchesCriteria = true;
				if (functionalItemUID != null) {
					// Only the first UID in the list is compared. Mappings created by
					// addConfigurationMapping hold exactly one UID.
					String[] fiUids = (String[])properties.get(PROPERTY_FUNCTIONAL_ITEM_UID_LIST);
					matchesCriteria = fiUids != null && functionalItemUID.equals(fiUids[0]);
				}
				if (matchesCriteria && functionalItemProperty != null) {
					String property = (String)properties.get(PROPERTY_FUNCTIONAL_ITEM_PROPERTY);
					matchesCriteria = functionalItemProperty.equals(property);
				}
				if (matchesCriteria && isOperation != null) {
					String[] args = (String[])properties.get(PROPERTY_FUNCTIONAL_ITEM_PROPERTY_ARG);
					// For an operation the argument array must be present, even when empty. For a
					// property it must be absent.
					matchesCriteria = isOperation ? args != null : args == null;
				}
				if (matchesCriteria) {
					closure.runWithObject(configuration);
				}
			}
		}
	}

	private String addConfigurationMapping(String knxGroupAddress, String knxDatapointType, String functionalItemUID, String functionalItemProperty, String functionalItemPropertyArg, boolean isOperation) {
		AtomicBoolean callResult = new AtomicBoolean();
		String configurationPid = null;

		Configuration configuration = null;
		ServiceRegistration<EventHandler> serviceRegistration = null;
		try {
			// Where no bundle of that name is installed, the bridge is built into this bundle.
			Bundle knxBridgeBundle = getFirstBundleBySymbolicName(bundleContext, KNX_BRIDGE_BUNDLE_SYMBOLIC_NAME);
			// Falls back to this bundle when no bundle with the bridge symbolic name is installed.
			knxBridgeBundle = knxBridgeBundle != null ? knxBridgeBundle : bundleContext.getBundle();

			// The new configuration is bound to the bridge bundle's location.
			configuration = configurationAdmin.createFactoryConfiguration(KNX_BRIDGE_FACTORY_PID, knxBridgeBundle.getLocation());
			configurationPid = configuration.getPid();

			Dictionary<String, Object> eventProperties = new Hashtable<>();
			// The handler is limited to CM_UPDATED events carrying this factory PID and this exact
			// PID. It is registered before update(), so the event for this update cannot be
			// missed.
			eventProperties.put(EventConstants.EVENT_TOPIC, new String[]{CM_UPDATED_TOPIC});
			eventProperties.put(EventConstants.EVENT_FILTER, LdapFilterUtils.stringWithOperatorAnd(Arrays.asList(
					LdapFilterUtils.stringEqual(CM_FACTORY_PID, KNX_BRIDGE_FACTORY_PID),
					LdapFilterUtils.stringEqual(CM_PID, configurationPid)
					)));
			serviceRegistration = bundleContext.registerService(EventHandler.class, createEventHandler(callResult), eventProperties);
			
			Dictionary<String, Object> properties = new Hashtable<>();
			properties.put(PROPERTY_KNX_GROUP_ADDRESS, knxGroupAddress);
			properties.put(PROPERTY_KNX_DATAPOINT_TYPE, knxDatapointType);
			properties.put(PROPERTY_FUNCTIONAL_ITEM_UID_LIST, new String[]{functionalItemUID});
			properties.put(PROPERTY_FUNCTIONAL_ITEM_PROPERTY, functionalItemProperty);
			if (isOperation) {
				if (functionalItemPropertyArg == null) {
					properties.put(PROPERTY_FUNCTIONAL_ITEM_PROPERTY_ARG, new String[0]);
				} else {
					properties.put(PROPERTY_FUNCTIONAL_ITEM_PROPERTY_ARG, new String[]{functionalItemPropertyArg});
				}
			}

			// The lock is held from update() through the wait. A handler that fires early blocks
			// until wait() releases the lock, and the flag set under the lock is rechecked by the
			// loop, so the notification is not lost.
			synchronized (callResult) {
				configuration.update(properties);

				long startTime = System.currentTimeMillis();
				long timeout = getWaitTimeout();
				// With a 5000 ms timeout started at time t, the loop stops once the flag is true
				// or the clock reaches t+5000. A wakeup before then without the flag set waits
				// again.
				while (!callResult.get() && (System.currentTimeMillis() < (startTime+timeout))) {
					callResult.wait(timeout);
				}
			}
		} catch (IOException e) {
			logger.warn("[KnxBridge] Error setting new KNX Bridge mapping",e);
		} catch (InterruptedException e) {
			logger.warn("[KnxBridge] No success/failure event raised after 5s, considering call has failed...",e);
			Thread.currentThread().interrupt();
		} finally {
			// Cleanup runs only if the handler was registered. If the event never arrived, through
			// timeout, interruption or an update error, the half-made configuration is deleted.
			if (serviceRegistration != null) {
				serviceRegistration.unregister();
				if (!callResult.get()) {
					// If mapping failed and we left the configuration as is, we'll get an unknown, invalid mapping error later.
					try {
						configuration.delete();
					} catch (IOException e) {
						logger.error("[KnxBridge] Impossible to delete created configuration",e );
					}
				}
			}
		}
		// The PID is returned only when the update event was received. Otherwise the result is
		// null.
		return callResult.get()?configurationPid:null;
	}

	/**
	 * Package-private source of the wait limit, 5000 ms here.
	 */
	long getWaitTimeout() {
		return WAIT_FOR_EVENT_TIMEOUT;
	}

	EventHandler createEventHandler(AtomicBoolean callResult) {
		// Sets the flag under the same lock the waiter holds, then wakes it. Any event that passes
		// the registration filter counts as success.
		return event -> {
			synchronized (callResult) {
				callResult.set(true);
				callResult.notifyAll();
			}
		};
	}
	
	/**
	 * Returns the first match in getBundles() order. The result is null when the name or context
	 * is null, or when no bundle matches.
	 */
	private static Bundle getFirstBundleBySymbolicName(BundleContext bundleContext, String symbolicName) {
		if ((symbolicName != null) && (bundleContext != null)) {
			Bundle[] bundles = bundleContext.getBundles();
			for (Bundle bundle : bundles) {
				if (symbolicName.equals(bundle.getSymbolicName())) {
					return bundle;
				}
			}
		}
		return null;
	}

}
