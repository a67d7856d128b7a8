/*
 * Extends the device manager with device types described in XML files that other bundles ship,
 * following each bundle in the ACTIVE state. When a bundle's manifest names an XML resource under
 * the extension header, the file is unmarshalled with JAXB and checked for broken id references.
 * The bundle is then pushed to the head of a stack, and the device manager registers itself as a
 * service. Every query method reads only the extension of the bundle at the head of that stack, so
 * the most recently added valid extension wins. Removing a bundle drops it from the stack and map,
 * and the device manager unregisters once no extension bundle is left.
 */
package com.welvera.domovea.devices.manager.impl;

import com.welvera.domovea.devices.manager.DeviceManager;
import com.welvera.domovea.devices.manager.Parameter;
import com.welvera.domovea.devices.manager.impl.xml.JAXBAdapter;
import com.welvera.domovea.devices.manager.impl.xml.JAXBDeviceClass;
import com.welvera.domovea.devices.manager.impl.xml.JAXBDeviceClassDefinition;
import com.welvera.domovea.devices.manager.impl.xml.JAXBDeviceFamily;
import com.welvera.domovea.devices.manager.impl.xml.JAXBDeviceType;
import com.welvera.domovea.devices.manager.impl.xml.JAXBDeviceTypeExtender;
import com.welvera.domovea.devices.manager.impl.xml.JAXBFunctionalItemDefinition;
import com.welvera.domovea.devices.manager.impl.xml.JAXBParameter;
import com.welvera.domovea.devices.objects.DeviceClassWithPrefix;
import com.welvera.domovea.devices.objects.DeviceConfigurationBean;
import com.welvera.domovea.devices.services.AdapterConfigurationService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The String tracked per bundle is the header value returned by addingBundle; a null return means
 * the bundle is not tracked at all, so removedBundle and modifiedBundle are only ever called for
 * bundles that carry the header.
 */
public class DeviceManagerExtenderBundleTracker extends BundleTracker<String> {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(DeviceManagerExtenderBundleTracker.class);

	/**
	 * Manifest header whose value is the path, inside the bundle, of the XML file to parse.
	 */
	private static final String BUNDLE_MANIFEST_HEADER = "Domovea-DeviceType-Extension";

	/**
	 * Extension bundles with the most recently added first; the head is the active one, and
	 * initBundlesStack keeps each bundle in it at most once.
	 */
	private final Deque<Bundle> bundlesStack = new LinkedList<>();
	/**
	 * Parsed and validated extension for each bundle in bundlesStack; entries are added and
	 * removed together with the stack entries.
	 */
	private final Map<Bundle, JAXBDeviceTypeExtender> bundleExtensionMap = new HashMap<>();
	/**
	 * Registered on every successful add and unregistered when the stack becomes empty.
	 */
	private DeviceManager deviceManager;

	public DeviceManagerExtenderBundleTracker(BundleContext context,
			DeviceManager deviceManager) {
		// The mask limits callbacks to bundles in the ACTIVE state. A bundle
		// leaving ACTIVE, for example on stop, reaches removedBundle.
		super(context, Bundle.ACTIVE, null);
		this.deviceManager = deviceManager;
	}

	/**
	 * Checks that every id a device type refers to is declared in the same file and stops at the
	 * first failure. A null extender gives IllegalArgumentException and an empty type list gives
	 * IllegalStateException. The family id is required for each type, the functional item id only
	 * when present, and the device class ids of every adapter of each type.
	 */
	private static void verifyCorrectness(JAXBDeviceTypeExtender extender) {
		if (extender == null) {
			String message = "[DeviceTypeExtender] XML : extender cannot be null";
			LOGGER.warn(message);
			throw new IllegalArgumentException(message);
		}

		List<JAXBFunctionalItemDefinition> functionalItemDefinitions = extender.functionalItemDefinitions;
		List<JAXBDeviceClassDefinition> deviceClassDefinitions = extender.deviceClassDefinitions;
		List<JAXBDeviceFamily> deviceFamilies = extender.deviceFamilies;
		List<JAXBDeviceType> deviceTypes = extender.deviceTypes;

		if (deviceTypes == null || deviceTypes.isEmpty()) {
			String message = "[DeviceTypeExtender] XML : No device type defined";
			LOGGER.warn(message);
			throw new IllegalStateException(
					"[DeviceTypeExtender] XML : No device type defined");
		}

		for (JAXBDeviceType deviceType : deviceTypes) {
			verifyDeviceFamilyCorrectness(deviceType.deviceFamilyId,
					deviceFamilies);
			if (deviceType.functionalItemId != null) {
				verifyFunctionalItemCorrectness(deviceType.functionalItemId,
						functionalItemDefinitions);
			}
			for (JAXBAdapter jaxbAdapter : deviceType.adapters) {
				List<JAXBDeviceClass> deviceClasses = jaxbAdapter.deviceClasses;
				if (deviceClasses != null) {
					for (JAXBDeviceClass deviceClass : deviceClasses) {
						verifyDeviceClassCorrectness(deviceClass.deviceClassId,
								deviceClassDefinitions);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the set of declared family ids on each call, once per device type. For example,
	 * with families "light" and "shutter", a type whose deviceFamilyId is "heater" throws
	 * IllegalStateException. A null family list throws IllegalArgumentException instead.
	 */
	private static void verifyDeviceFamilyCorrectness(String deviceFamilyId,
			List<JAXBDeviceFamily> deviceFamilies) {
		if (deviceFamilies == null) {
			String message = "[DeviceTypeExtender] XML"
					+ " : deviceFamilies is null, and at least a deviceType is defined";
			LOGGER.warn(message);
			throw new IllegalArgumentException(message);
		}
		Set<String> deviceFamilyIds = new HashSet<>();
		for (JAXBDeviceFamily deviceFamily : deviceFamilies) {
			deviceFamilyIds.add(deviceFamily.id);
		}
		if (!deviceFamilyIds.contains(deviceFamilyId)) {
			String message = "[DeviceTypeExtender] XML : deviceFamilyId : \""
					+ deviceFamilyId + "\" not found in deviceFamilies."
					+ " Please add this deviceFamily to XML file (or fix the typo?)";
			LOGGER.warn(message);
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Same scheme as the family check, applied to functional item definitions: a null definition
	 * list gives IllegalArgumentException, and an id not among the declared ones gives
	 * IllegalStateException.
	 */
	private static void verifyFunctionalItemCorrectness(
			String functionalItemId,
			List<JAXBFunctionalItemDefinition> functionalItemDefinitions) {
		if (functionalItemDefinitions == null) {
			String message = "[DeviceTypeExtender] XML"
					+ " : functionalItemDefinitions is null,"
					+ " and at least a deviceType is defined";
			LOGGER.warn(message);
			throw new IllegalArgumentException(message);
		}
		Set<String> functionalItemIds = new HashSet<>();
		for (JAXBFunctionalItemDefinition functionalItemDefinition : functionalItemDefinitions) {
			functionalItemIds.add(functionalItemDefinition.id);
		}
		if (!functionalItemIds.contains(functionalItemId)) {
			String message = "[DeviceTypeExtender] XML"
					+ " : functionalItemId : \""
					+ functionalItemId
					+ "\" not found in functionalItemDefinitions."
					+ " Please add this functionalItemId to XML file (or fix the typo?)";
			LOGGER.warn(message);
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Same scheme as the family check, applied to device class definitions; it is reached only for
	 * adapters that list device classes.
	 */
	private static void verifyDeviceClassCorrectness(String deviceClassId,
			List<JAXBDeviceClassDefinition> deviceClassDefinitions) {
		if (deviceClassDefinitions == null) {
			String message = "[DeviceTypeExtender] XML"
					+ " : deviceClassDefinitions is null, and at least a deviceClass is defined";
			LOGGER.warn(message);
			throw new IllegalArgumentException(message);
		}
		Set<String> deviceClassIds = new HashSet<>();
		for (JAXBDeviceClassDefinition deviceClassDefinition : deviceClassDefinitions) {
			deviceClassIds.add(deviceClassDefinition.id);
		}
		if (!deviceClassIds.contains(deviceClassId)) {
			String message = "[DeviceTypeExtender] XML : deviceClassId : \""
					+ deviceClassId
					+ "\" not found in deviceClassDefinitions."
					+ " Please add this deviceClassDefinition to XML file (or fix the typo?)";
			LOGGER.warn(message);
			throw new IllegalStateException(message);
		}
	}

	@Override
	public String addingBundle(Bundle bundle, BundleEvent event) {
		return handleAddingBundle(bundle);
	}

	@Override
	public void removedBundle(Bundle bundle, BundleEvent event,
			String headerOldValue) {
		// Local state is cleaned up first, then the tracker's own bookkeeping.
		handleRemovedBundle(bundle);
		super.removedBundle(bundle, event, headerOldValue);
	}

	@Override
	public void modifiedBundle(Bundle bundle, BundleEvent event,
			String headerOldValue) {
		// Remove then add re-parses the file and moves the bundle to the head of the stack. If it
		// was the only extension, the device manager is unregistered and then registered again.
		handleRemovedBundle(bundle);
		handleAddingBundle(bundle);
		super.modifiedBundle(bundle, event, headerOldValue);
	}

	/**
	 * Acts only when the header is present and its resource exists, the same test
	 * handleAddingBundle applies; other bundles are just logged.
	 */
	private void handleRemovedBundle(Bundle bundle) {
		Dictionary<String, String> headers = bundle.getHeaders();
		String filename = headers.get(BUNDLE_MANIFEST_HEADER);
		if (filename != null) {
			URL fileResourceUrl = bundle.getResource(filename);
			if (fileResourceUrl != null) {
				synchronized (this) {
					while (bundlesStack.remove(bundle));
					bundleExtensionMap.remove(bundle);
					// The last extension bundle is gone, so the device manager withdraws its
					// service.
					if (bundlesStack.isEmpty()) {
						deviceManager.unregisterItself();
					}
				}
			} else {
				LOGGER.debug("Bundle removed, but not an extension one");
			}
		} else {
			LOGGER.debug("Bundle removed, but not an extension one");
		}
	}

	private String handleAddingBundle(Bundle bundle) {
		Dictionary<String, String> headers = bundle.getHeaders();
		String filename = headers.get(BUNDLE_MANIFEST_HEADER);
		if (filename != null) {
			URL fileResourceUrl = bundle.getResource(filename);
			// A header naming a missing resource is a hard error, unlike a missing header, which
			// is ignored.
			if (fileResourceUrl == null) {
				throw new IllegalStateException("[DeviceTypeExtender] XML"
						+ " : file \"" + filename + "\" does not exists");
			}
			// JAXB looks up its implementation through the context class loader: the program's own
			// loader holds it, the thread that starts the extension bundle may not.
			final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(JAXBDeviceTypeExtender.class.getClassLoader());
			try {
				// A new JAXB context is built for each added bundle, while the context class
				// loader set above is in place.
				JAXBContext jaxbContext = JAXBContext.newInstance(JAXBDeviceTypeExtender.class);
				Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
				JAXBDeviceTypeExtender extension = (JAXBDeviceTypeExtender) unmarshaller
						.unmarshal(fileResourceUrl);

				
				LOGGER.debug(
						"[DeviceTypeExtender] Device types XML file \"{}\" successfully parsed",
						filename);
				// Validation runs before the extension is stored, so an invalid file throws
				// without changing the stack or map. Its IllegalStateException or
				// IllegalArgumentException is not caught below, but the finally block still
				// restores the class loader.
				verifyCorrectness(extension);
				
				//Add extension in extension map
				initBundlesStack(bundle, extension);
				
				//Register deviceManager
				deviceManager.registerItself(context);
				
				LOGGER.info(
						"[DeviceTypeExtender] {} device type(s) found : {}",
						extension.deviceTypes.size(),
						getAllDeviceTypesAsString());
			} catch (JAXBException ex) {
				LOGGER.error(ex.getMessage(), ex);
				throw new IllegalStateException("[DeviceTypeExtender] XML"
						+ " : file \"" + filename
						+ "\" is not valid. Please verify its content.", ex);
			} finally {
				// Restores the caller's class loader on every path, including parse and validation
				// failures.
				Thread.currentThread().setContextClassLoader(contextClassLoader);
			}
		} else {
			LOGGER.trace("[DeviceTypeExtender] Bundle added, but not an extension for this extender");
		}
		// Null when the header is absent, which leaves the bundle untracked.
		return filename;
	}
	
	/**
	 * Synchronized with the removal block in handleRemovedBundle. Removing all prior occurrences
	 * before addFirst keeps a re-added bundle once, at the head, and put replaces its older
	 * extension.
	 */
	private synchronized void initBundlesStack(Bundle bundle,
			JAXBDeviceTypeExtender extension) {
		while (bundlesStack.remove(bundle));
		bundlesStack.addFirst(bundle);
		bundleExtensionMap.put(bundle, extension);
	}

	/**
	 * Ids of the device class definitions of the active extension, in file order, in a new list;
	 * empty when no extension is active or none are declared.
	 */
	public Collection<String> getAllDeviceClassesAsString() {
		JAXBDeviceTypeExtender extension = getCurrentActiveExtension();
		if (extension == null) {
			return Collections.emptyList();
		}
		List<String> deviceClasses = new ArrayList<>();
		if (extension.deviceClassDefinitions != null) {
			for (JAXBDeviceClassDefinition jaxbDeviceClassDefinition : extension.deviceClassDefinitions) {
				deviceClasses.add(jaxbDeviceClassDefinition.id);
			}
		}
		return deviceClasses;
	}

	public Collection<String> getAllDeviceTypesAsString() {
		JAXBDeviceTypeExtender extension = getCurrentActiveExtension();
		if (extension == null) {
			return Collections.emptyList();
		}
		List<String> deviceTypes = new ArrayList<>();
		if (extension.deviceTypes != null) {
			for (JAXBDeviceType jaxbDeviceTypeDefinition : extension.deviceTypes) {
				deviceTypes.add(jaxbDeviceTypeDefinition.id);
			}
		}
		return deviceTypes;
	}

	/**
	 * Linear scan returning the first type whose id matches; null for a null id, for no active
	 * extension or when nothing matches.
	 */
	public JAXBDeviceType getDeviceTypeById(String deviceTypeId) {
		if (deviceTypeId == null) {
			return null;
		}
		JAXBDeviceTypeExtender extension = getCurrentActiveExtension();
		if (extension == null || extension.deviceTypes == null) {
			return null;
		}
		for (JAXBDeviceType jaxbDeviceTypeDefinition : extension.deviceTypes) {
			if (deviceTypeId.equals(jaxbDeviceTypeDefinition.id)) {
				return jaxbDeviceTypeDefinition;
			}
		}
		return null;
	}

	/**
	 * First device class definition with the given id in the active extension, or null under the
	 * same conditions as getDeviceTypeById.
	 */
	public JAXBDeviceClassDefinition getDeviceClassDefinitionById(
			String deviceClassId) {
		if (deviceClassId == null) {
			return null;
		}
		JAXBDeviceTypeExtender extension = getCurrentActiveExtension();
		if (extension == null || extension.deviceClassDefinitions == null) {
			return null;
		}
		for (JAXBDeviceClassDefinition jaxbDeviceClassDefinition : extension.deviceClassDefinitions) {
			if (deviceClassId.equals(jaxbDeviceClassDefinition.id)) {
				return jaxbDeviceClassDefinition;
			}
		}
		return null;
	}

	/**
	 * Null id or no active extension gives null before the shared lookup runs.
	 */
	public JAXBFunctionalItemDefinition getFunctionalItemDefinitionById(
			String functionalItemId) {
		if (functionalItemId == null) {
			return null;
		}
		JAXBDeviceTypeExtender extension = getCurrentActiveExtension();
		if (extension == null) {
			return null;
		}
		return getFunctionalItemDefinition(extension, functionalItemId);
	}

	private JAXBFunctionalItemDefinition getFunctionalItemDefinition(
			JAXBDeviceTypeExtender extension, String functionalItemId) {
		if (extension == null || extension.functionalItemDefinitions == null) {
			return null;
		}
		for (JAXBFunctionalItemDefinition jaxbFunctionalItemDefinition : extension.functionalItemDefinitions) {
			if (functionalItemId.equals(jaxbFunctionalItemDefinition.id)) {
				return jaxbFunctionalItemDefinition;
			}
		}
		return null;
	}

	/**
	 * Family ids of the active extension in file order; empty when there is none.
	 */
	public Collection<String> getAllDeviceFamiliesAsString() {
		JAXBDeviceTypeExtender extension = getCurrentActiveExtension();
		if (extension == null) {
			return Collections.emptyList();
		}
		List<String> deviceFamilies = new ArrayList<>();
		if (extension.deviceFamilies != null) {
			for (JAXBDeviceFamily jaxbDeviceFamily : extension.deviceFamilies) {
				deviceFamilies.add(jaxbDeviceFamily.id);
			}
		}
		return deviceFamilies;
	}

	/**
	 * With no active extension this returns an empty list instead of throwing. Otherwise an
	 * unknown family throws: with families ["light"], asking for "heater" gives
	 * IllegalArgumentException.
	 */
	public Collection<String> getDeviceTypesByDeviceFamily(String deviceFamily) {
		JAXBDeviceTypeExtender extension = getCurrentActiveExtension();
		if (extension == null) {
			return Collections.emptyList();
		}
		Collection<String> allDeviceFamilies = getAllDeviceFamiliesAsString();
		boolean containsDeviceFamily = allDeviceFamilies
				.contains(deviceFamily);
		if (!containsDeviceFamily) {
			throw new IllegalArgumentException("[DeviceTypeExtender] Device family \""
							+ deviceFamily
							+ "\" is not a valid device family."
							+ " Please use getAllDeviceFamilies to get available device families.");
		}

		return createDeviceTypeList(extension, deviceFamily);
	}

	private Collection<String> createDeviceTypeList(
			JAXBDeviceTypeExtender extension, String deviceFamily) {
		List<String> deviceTypes = new ArrayList<>();
		// deviceTypes is non-null and non-empty here, because verifyCorrectness rejected any
		// extension without device types before it could become active.
		for (JAXBDeviceType jaxbDeviceType : extension.deviceTypes) {
			if (jaxbDeviceType.deviceFamilyId.equals(deviceFamily)) {
				deviceTypes.add(jaxbDeviceType.id);
			}
		}
		return deviceTypes;
	}

	/**
	 * Calls equals on each stored id, so a null argument finds nothing and yields null.
	 */
	private JAXBDeviceType getDeviceType(String deviceType) {
		JAXBDeviceTypeExtender extension = getCurrentActiveExtension();
		if (extension == null || extension.deviceTypes == null) {
			return null;
		}
		for (JAXBDeviceType jaxbDeviceType : extension.deviceTypes) {
			if (jaxbDeviceType.id.equals(deviceType)) {
				return jaxbDeviceType;
			}
		}
		return null;
	}

	public boolean checkDeviceTypeExists(String deviceType) {
		return getDeviceType(deviceType) != null;
	}

	public String getDeviceFamily(String deviceType) {
		JAXBDeviceType type = getDeviceType(deviceType);
		return type == null ? null : type.deviceFamilyId;
	}

	/**
	 * Example: bundles A then B are added, so B is active; when B is removed, A becomes active
	 * again. Returns null when no extension is loaded.
	 */
	public JAXBDeviceTypeExtender getCurrentActiveExtension() {
		if (bundleExtensionMap.isEmpty() || bundlesStack.isEmpty()) {
			return null;
		}
		Bundle currentActiveBunle = bundlesStack.peekFirst();
		return bundleExtensionMap.get(currentActiveBunle);
	}

	/**
	 * Resolves type, then its functionalItemId, then the definition's javaClass. It returns null
	 * if any step is missing, including a type without a functional item id, since the lookup
	 * returns null for a null id.
	 */
	public String getFunctionalItemClass(String deviceType) {
		JAXBDeviceType type = getDeviceType(deviceType);
		if (type != null) {
			JAXBFunctionalItemDefinition functionalItem = getFunctionalItemDefinitionById(type.functionalItemId);
			if (functionalItem != null) {
				return functionalItem.javaClass;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Functional item definition ids of the active extension; empty when there is none.
	 */
	public Collection<String> getAllFunctionalItemDefinitionsAsString() {
		JAXBDeviceTypeExtender extension = getCurrentActiveExtension();
		if (extension == null) {
			return Collections.emptyList();
		}
		List<String> functionalItemDefinitions = new ArrayList<>();
		if (extension.functionalItemDefinitions != null) {
			for (JAXBFunctionalItemDefinition jaxbFunctionalItemDefinition : extension.functionalItemDefinitions) {
				functionalItemDefinitions.add(jaxbFunctionalItemDefinition.id);
			}
		}
		return functionalItemDefinitions;
	}

	/**
	 * Unknown device type or adapter name throws IllegalArgumentException, and an adapter without
	 * classes gives an empty list. Each class definition was checked to exist by
	 * verifyCorrectness, and its javaClass is loaded by name, so ClassNotFoundException
	 * propagates.
	 */
	public List<DeviceClassWithPrefix> getDeviceClasses(
			String sDeviceType, String sDeviceAdapter)
			throws ClassNotFoundException {
		List<DeviceClassWithPrefix> deviceClassesWithPrefix = new ArrayList<>();
		JAXBAdapter deviceAdapter = getDeviceAdapter(sDeviceType,
				sDeviceAdapter);
		if (deviceAdapter == null) {
			throw new IllegalArgumentException(
					"[DeviceTypeExtender] Device type \"" + sDeviceType
							+ "\" with adapter \"" + sDeviceAdapter
							+ "\" does not exist");
		}
		List<JAXBDeviceClass> deviceClasses = deviceAdapter.deviceClasses;
		if (deviceClasses == null || deviceClasses.isEmpty()) {
			return deviceClassesWithPrefix;
		}
		for (JAXBDeviceClass deviceClass : deviceClasses) {
			JAXBDeviceClassDefinition deviceClassDefinition = getDeviceClassDefinitionById(deviceClass.deviceClassId);
			Class<?> dcoClass = Class
					.forName(deviceClassDefinition.javaClass);
			// Parameters become a key-value map; a repeated key keeps its last value.
			Map<String, String> params = new HashMap<>();
			if (deviceClass.parameters != null) {
				for (Parameter parameter : deviceClass.parameters) {
					params.put(parameter.getKey(), parameter.getValue());
				}
			}

			deviceClassesWithPrefix.add(new DeviceClassWithPrefix((Class) dcoClass,
					deviceClass.prefix, deviceClass.availableIf, params));
		}
		return deviceClassesWithPrefix;
	}

	/**
	 * Skips null and blank adapter types. For example, types "knx", "  " and null give ["knx"]. It
	 * returns null rather than an empty list when nothing remains, including for an unknown device
	 * type.
	 */
	public List<String> getSupportedAdapterListByDeviceType(String deviceType) {
		JAXBDeviceType type = getDeviceType(deviceType);
		List<String> adapterTypes = new ArrayList<>();
		if (type != null) {
			for (JAXBAdapter adapter : type.adapters) {
				if ((adapter.type != null)
						&& !adapter.type.trim().isEmpty()) {
					adapterTypes.add(adapter.type);
				}
			}
		}
		return adapterTypes.isEmpty() ? null : adapterTypes;
	}

	/**
	 * Null-safe accessor: null adapter gives null.
	 */
	public static List<JAXBDeviceClass> getDeviceClasses(JAXBAdapter adapter) {
		return (adapter == null) ? null : adapter.deviceClasses;
	}

	/**
	 * An unknown device type throws IllegalArgumentException, which reaches the public callers
	 * getDeviceClasses and getConfigurationMetadata.
	 */
	private List<JAXBAdapter> getDeviceAdapters(String sDeviceType) {
		JAXBDeviceType deviceType = getDeviceType(sDeviceType);
		if (deviceType == null) {
			throw new IllegalArgumentException("[DeviceTypeExtender]"
					+ " Device type \"" + sDeviceType
					+ "\" does not exist");
		}
		return deviceType.adapters;
	}

	/**
	 * Needs a non-null adapter name, because it is the receiver of equals. Returns the first
	 * adapter whose type matches, or null.
	 */
	private JAXBAdapter getDeviceAdapter(String sDeviceType,
			String adapter) {
		List<JAXBAdapter> deviceAdapters = getDeviceAdapters(sDeviceType);
		for (JAXBAdapter jaxbAdapter : deviceAdapters) {
			if (adapter.equals(jaxbAdapter.type)) {
				return jaxbAdapter;
			}
		}
		return null;
	}

	/**
	 * An unknown device type throws, but an adapter name not listed for the type yields an empty
	 * list: the adapter lookup returns null, and so does getDeviceClasses(null). Each parameter of
	 * each device class goes to the service with that class's prefix, and the service appends what
	 * it builds to the list.
	 */
	public List<DeviceConfigurationBean> getConfigurationMetadata(
			String sDeviceType,
			AdapterConfigurationService adapterConfigurationService)
			throws ClassNotFoundException {
		List<DeviceConfigurationBean> configuration = new ArrayList<>();
		if (adapterConfigurationService == null) {
			return configuration;
		}

		JAXBAdapter jaxbAdapter = getDeviceAdapter(sDeviceType,
				adapterConfigurationService.getAdapter());
		
		List<JAXBDeviceClass> deviceClasses = getDeviceClasses(jaxbAdapter);
		if (deviceClasses == null) {
			return configuration;
		}

		for (JAXBDeviceClass deviceClass : deviceClasses) {
			String prefix = deviceClass.prefix;
			List<JAXBParameter> parameters = deviceClass.parameters;
			addConfigurationMetadataFromParameters(configuration,
					adapterConfigurationService, parameters, prefix);
		}
		
		return configuration;
	}

	/**
	 * A null parameter list adds nothing; otherwise parameters are handed over in file order.
	 */
	private void addConfigurationMetadataFromParameters(
			List<DeviceConfigurationBean> configuration,
			AdapterConfigurationService adapterConfigurationService,
			List<JAXBParameter> parameters, String prefix) {
		if (parameters != null) {
			for (JAXBParameter jaxbParameter : parameters) {
				String key = jaxbParameter.key;
				String value = jaxbParameter.value;
				String display = jaxbParameter.display;
				adapterConfigurationService.addConfiguration(configuration,
						key, value, display, prefix);
			}
		}
	}
}
