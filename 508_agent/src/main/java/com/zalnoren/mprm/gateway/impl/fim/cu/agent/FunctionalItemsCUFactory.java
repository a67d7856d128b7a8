/*
 * Exposes the functional items of one object class as control units. Lookups for items, children,
 * parents and state variables go to fiAdmin and the grouping configs, and item lifecycle and
 * property notifications become calls on the CUAdminCallback. Reads and actions first fetch the
 * item through getFunctionalItem, which restricts the lookup to this factory's object class. They
 * then take type information from the item's metadata and pass values through the converter
 * between item form and control unit form. open registers the metatype provider and this factory
 * as an OSGi service, and close unregisters the registration that open stored. Events go out only
 * while a callback is set.
 */
package com.zalnoren.mprm.gateway.impl.fim.cu.agent;

import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.FunctionalItemFactory;
import com.zalnoren.mbs.services.fim.groups.Group;
import com.zalnoren.mbs.services.fim.metadata.CreationMetadata;
import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.fim.metadata.MetadataUtil;
import com.zalnoren.mbs.services.fim.metadata.OperationMetadata;
import com.zalnoren.mbs.services.fim.metadata.PropertyMetadata;
import com.zalnoren.mbs.services.fim.metadata.TypeMetadata;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.config.FIGroupingConfigsSet;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.convert.FI2CUConvertUtils;
import com.zalnoren.mprm.gateway.impl.fim.cu.agent.mtp.ObjectClassMTPProvider;
import com.zalnoren.util.ref.Log;

import java.util.Arrays;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ControlUnitFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Please note: actions for setting properties use special action name format
 * "$set.[property name]".
 */
public class FunctionalItemsCUFactory implements ControlUnitFactory {
	
	public static final String SUPER_TYPE_VERSION = "1.0.5";

	/**
	 * These two action ids are tested before the generic "$set." prefix, so name and tags are
	 * written through setName and setTags rather than fiAdmin.setProperty, and each always emits a
	 * change event.
	 */
	private final String ACTION_SET_NAME = "$set.name";
	private final String ACTION_SET_TAGS = "$set.tags";

	/**
	 * Volatile, so a callback set on one thread is seen by event methods running on another.
	 * Public event methods test it for null before use; the private hierarchy helpers rely on the
	 * caller having done that check.
	 */
	private volatile CUAdminCallback cuAdminCallback;
	private final ObjectClassMTPProvider metatypeProvider;
	private final BundleContext bc;
	private final Logger logger;
	private final FunctionalItemAdmin fiAdmin;
	private final String objectClassVersion;
	private final FIGroupingConfigsSet groupingConfigs;
	private final FI2CUConvertUtils converter;

	/**
	 * Read once per instance from system properties; Boolean.getBoolean is true only when the
	 * property is set to "true", ignoring case. When true, generic "$set." actions also emit a
	 * state variable event carrying the value read back from the item.
	 */
	private final boolean sendPropertyEventFromSetter = Boolean
			.getBoolean("osgidm.fim.cu.event.property.setter");
	/**
	 * Gates the extra logging of action arguments and results in invokeAction, on top of the
	 * logger's own debug level.
	 */
	private final boolean verboseDebug = Boolean
			.getBoolean("osgidm.fim.cu.debug.verbose");

	/**
	 * Set by register and cleared by unregister; close relies on open having stored it.
	 */
	private ServiceRegistration cuFactoryRegistration;

	/**
	 * Builds a logger tagged with the object class, a converter over fiAdmin, and a metatype
	 * provider from the item metadata and the configured parent types. Nothing is registered until
	 * open is called.
	 */
	public FunctionalItemsCUFactory(BundleContext bc, Log log,
			FIGroupingConfigsSet groupingConfigs, FunctionalItemAdmin fiAdmin,
			ItemMetadata metaData, String objectClass) {
		this.bc = bc;
		this.fiAdmin = fiAdmin;
		this.logger = new Logger(log, "FunctionalItemsCUFactory("
				+ objectClass + ")");
		this.converter = new FI2CUConvertUtils(fiAdmin.getHelper(), fiAdmin,
				logger);
		this.groupingConfigs = groupingConfigs;
		this.objectClassVersion = metaData.getVersion();
		this.metatypeProvider = new ObjectClassMTPProvider(log,
				fiAdmin.getAttributeDefinitionsFactory(), metaData,
				objectClass, groupingConfigs.parentTypes);
	}

	public void open() {
		register(groupingConfigs.parentTypes);
	}

	public void close() {
		unregister();
	}

	public String getObjectClassVersion() {
		return objectClassVersion;
	}

	/**
	 * Event code 1 marks the unit as added, and hierarchy events follow only after that. Without a
	 * callback, only a warning is logged and no hierarchy events are sent.
	 */
	public void functionalItemAdded(FunctionalItem functionalItem) {
		String uid = functionalItem.getUID();
		if (cuAdminCallback != null) {
			// 1 - control unit added
			cuAdminCallback.controlUnitEvent(
					1,
					metatypeProvider.getType(), uid);
			if (logger.isDebugON()) {
				logger.debug("Control unit added event for functional item '"
						+ uid + "' was sent!", null);
			}
			sendHierarchyEvents(functionalItem);
		} else {
			if (logger.isWarningON()) {
				logger.warning(
						"Failed to send control unit added event for functional item '"
								+ uid + "' - CUAdminCallback not available!",
						null);
			}
		}
	}

	/**
	 * Children are attached first, naming this item as their parent; then this item is attached to
	 * each parent named in its own attributes.
	 */
	private void sendHierarchyEvents(FunctionalItem functionalItem) {
		sendEventsForChildren(functionalItem.getUID());
		sendEventsForParents(functionalItem);
	}

	/**
	 * For each configured parent type that has a parent UID property, reads that attribute from
	 * the item and, when it is present, sends a child attached event with this item as the child.
	 * Example: parentTypes {"A"}, property "parentUid", attribute parentUid="p1" gives
	 * hierarchyChanged(2, thisType, childUID, "A", "p1").
	 */
	private void sendEventsForParents(FunctionalItem functionalItem) {
		if (groupingConfigs == null) {
			return;
		}
		String childUID = functionalItem.getUID();
		for (String parentType : groupingConfigs.parentTypes) {
			String parentUIDProperty = groupingConfigs
					.getParentUIDProperty(parentType);
			String parentUID = parentUIDProperty != null ? getFunctionalItemProperty(
					functionalItem, parentUIDProperty) : null;
			if (parentUID != null) {
				// 2 - child attached
				cuAdminCallback.hierarchyChanged(
						2,
						metatypeProvider.getType(), childUID, parentType,
						parentUID);
			}
		}
	}

	/**
	 * Finds the property under which children name this type as their parent, then searches the
	 * OSGi registry for FunctionalItem services whose property equals uid. Example: property
	 * "parentUid" and uid "x" give the filter "(parentUid=x)". Types with no such property produce
	 * no child events.
	 */
	private void sendEventsForChildren(String uid) {
		String parentUIDProperty = groupingConfigs
				.getParentUIDProperty(metatypeProvider.getType());
		if (parentUIDProperty == null) {
			return;
		}
		ServiceReference[] childReferences;
		try {
			childReferences = bc.getServiceReferences(
					FunctionalItem.class.getName(), "(" + parentUIDProperty+ "=" + uid + ")");
			// OSGi returns null rather than an empty array when no service matches.
			if (childReferences == null) {
				return;
			}
			for (ServiceReference reference : childReferences) {
				// Each child has its own try, so one failing child does not stop events for the
				// rest.
				try {
					String objectClass = fiAdmin.getObjectClass(reference);
					String childType = ObjectClassMTPProvider
							.getCUType(objectClass);
					// The child's id is taken from the service property "uid" on the reference,
					// not from the item itself.
					String childID = (String) reference.getProperty("uid");
					// 2 - child attached
					cuAdminCallback
							.hierarchyChanged(
									2,
							childType, childID, metatypeProvider.getType(),
									uid);
					if (logger.isDebugON()) {
						logger
								.debug(
										"ATTACHED event sent: parentType="
											+ metatypeProvider.getType()
												+ ", parentID=" + uid
												+ ", childType=" + childType
												+ ", childID=" + childID + ".",
										null);

					}
				} catch (Throwable ex) {
					logger.error(
							"Error while trying to send child attached event!",
							ex);
				}
			}
		} catch (InvalidSyntaxException ex) {
			// A malformed filter ends here; it is logged and not rethrown, so functionalItemAdded
			// still goes on to parent events.
			logger.error("Error while trying to send hierarchy event!", ex);
		}
	}

	/**
	 * Sends ".unregistering" with a snapshot of name, tags, objectClass and attributes before the
	 * removed event (code 2), so listeners get the item's data while the unit still exists.
	 */
	public void functionalItemRemoved(FunctionalItem functionalItem) {
		String uid = functionalItem.getUID();
		if (cuAdminCallback != null) {
			Dictionary<String, Object> unregisterProperties = getCommonEventProperties(functionalItem);
			cuAdminCallback.stateVariableChanged(
					metatypeProvider.getType(), uid,
					".unregistering",
					unregisterProperties);
			// 2 - control unit removed
			cuAdminCallback.controlUnitEvent(
					2,
					metatypeProvider.getType(), uid);
			if (logger.isDebugON()) {
				logger.debug("Control unit removed event for functional item '"
						+ uid + "' was sent!", null);
			}
		} else {
			if (logger.isWarningON()) {
				logger.warning(
						"Failed to send control unit removed event for functional item '"
								+ uid + "' - CUAdminCallback not available!",
						null);
			}
		}
	}

	/**
	 * Changes for items fiAdmin no longer reports as available are dropped. Any failure while
	 * looking up metadata or sending is logged rather than thrown to the notifier.
	 */
	public void functionalItemPropertyChanged(String uid, String property,
			Object value, Long timestamp) {
		if (logger.isDebugON()) {
			logger.debug("Property changed event received: "
					+ propertyChangeToString(uid, property, value)
					+ " timestamp: " + timestamp);
		}
		if (cuAdminCallback != null) {
			if (!fiAdmin.isFunctionalItemAvailable(uid)) {
				if (logger.isDebugON()) {
					logger
							.debug(
									"Functional item '"
											+ uid
											+ "' not available - skipping state variable event for property '"
											+ property + "'.", null);
				}
				return;
			}
			try {
				FunctionalItem functionalItem = getFunctionalItem(uid);
				TypeMetadata propertyMetadata = getPropertyMetadata(
						functionalItem, property);
				value = sentPropertyChangedEvent(uid, propertyMetadata,
						property, value, timestamp);
			} catch (Exception ex) {
				logger.error(
						"Failed to send  state variable event for property change "
								+ propertyChangeToString(uid, property, value),
						ex);
			}
		} else {
			if (logger.isWarningON()) {
				logger.warning(
						"Failed to send  state variable event for property change "
								+ propertyChangeToString(uid, property, value)
								+ " - CUAdminCallback is not available!!", null);
			}
		}
	}

	/**
	 * Converts through the property's metadata when known, otherwise through the generic FI
	 * conversion, then sends with or without a timestamp. A change to "name" also sends
	 * ".displayName", which falls back to the uid for a blank name. Expects cuAdminCallback to be
	 * set and returns the converted value.
	 */
	public Object sentPropertyChangedEvent(String uid,
			TypeMetadata propertyMetadata, String property, Object value,
			Long timestamp) {
		value = propertyMetadata != null ? converter.toCUValue(value,
				propertyMetadata) : Utils.convertFIProperty(value, logger);
		if (timestamp == null) {
			cuAdminCallback.stateVariableChanged(metatypeProvider.getType(),
					uid, property, value);
			if ("name".equals(property)) {
				cuAdminCallback.stateVariableChanged(metatypeProvider.getType(),
						uid, ".displayName", getDisplayName(
								uid, (String)value));
			}
		} else {
			cuAdminCallback.stateVariableChanged(metatypeProvider.getType(), uid, property, value, timestamp);
			if ("name".equals(property)) {
				cuAdminCallback.stateVariableChanged(metatypeProvider.getType(),
						uid, ".displayName", getDisplayName(
								uid, (String)value), timestamp);
			}
		}

		if (logger.isDebugON()) {
			logger.debug("State variable event for property change "
					+ propertyChangeToString(uid, property, value)
					+ " was sent.", null);
		}
		return value;
	}

	/**
	 * The whole property map is converted and sent as the single ".operationExecuted" state
	 * variable.
	 */
	public void functionalItemOperationExecuted(String uid,
			Map<String, Object> properties) {
		if (cuAdminCallback != null) {
			Object value = Utils.convertFIProperty(properties, logger);
			cuAdminCallback.stateVariableChanged(metatypeProvider.getType(),
					uid, ".operationExecuted", value);
		} else {
			if (logger.isWarningON()) {
				logger.warning("Failed to send operation_executed event "
						+ properties + " for '" + uid
						+ "' - CUAdminCallback is not available!!", null);
			}
		}
	}

	/**
	 * Passing null here makes later event methods log warnings instead of sending.
	 */
	public void setControlUnitCallback(CUAdminCallback adminCallback) {
		cuAdminCallback = adminCallback;
		if (logger.isDebugON()) {
			logger.debug("Set CUAdminCallback to: " + adminCallback);
		}
	}

	/**
	 * Returns a fresh wrapper bound to this factory on each call; it does not check that the id
	 * exists.
	 */
	public ControlUnit getControlUnit(String controlUnitID) {
		return new FactoryControlUnit(this, controlUnitID, metatypeProvider
				.getType());
	}

	/**
	 * Handles four cases in turn. The root "Functional Items" lists items with no parent. A group
	 * parent lists that group's members. A root grouping id whose object class is this factory's
	 * lists the root units again. Any other parent falls through to a filter on the configured
	 * parent UID property: type T with property "parentUid" and id "p1" gives "(parentUid=p1)".
	 * With no property configured, the result is null.
	 */
	public String[] getControlUnits(String parentControlUnitType,
			String parentControlUnitID) {
		String objectClass = groupingConfigs
				.getGroupingObjectClass(parentControlUnitID);
		if ("mprm.osgi.fi.root".equals(parentControlUnitType)
				&& "Functional Items".equals(parentControlUnitID)) {
			return listRootControlUnits();
		} else if ("mprm.osgi.fim.group"
				.equals(parentControlUnitType)) {
			// The id must name a Group; any other item type makes this cast throw
			// ClassCastException.
			Group group = (Group) fiAdmin
					.getFunctionalItem(parentControlUnitID);
			if (group == null) {
				throw new IllegalArgumentException("Group with UID '"
						+ parentControlUnitID + "' not found!");
			}
			Set<FunctionalItem> items = group.getItems();
			return Utils.itemsToUIDS(items);
		} else if (objectClass != null
				&& "mprm.osgi.fi.root"
						.equals(parentControlUnitType))
			if (objectClass.equals(metatypeProvider.getObjectClassName())) {
				return listRootControlUnits();
			}
		String parentUIDProperty = groupingConfigs
				.getParentUIDProperty(parentControlUnitType);
		String[] result = parentUIDProperty != null ? fiAdmin
				.filterControlUnits(metatypeProvider.getObjectClassName(),
						"(" + parentUIDProperty + "=" + parentControlUnitID
								+ ")") : null;
		return result;
	}

		/**
		 * Uses the shared filter for items that have no configured parent.
		 */
		private String[] listRootControlUnits() {
			return FunctionalItemsCUFactory.this.fiAdmin
					.filterControlUnits(FunctionalItemsCUFactory.this.metatypeProvider.getObjectClassName(),
							groupingConfigs.noParentsFilter);
		}

	/**
	 * A null filter lists every unit of this object class.
	 */
	public String[] listControlUnits() {
		return fiAdmin.filterControlUnits(
				metatypeProvider.getObjectClassName(), null);
	}

	public String[] findControlUnits(String finderID, Object arguments)
			throws Exception {
		throw new UnsupportedOperationException(
				"ObjectClass Units have no finder methods!");
	}

	/**
	 * Under the root, an item with a configured parent returns null, since it is shown under that
	 * parent instead. Otherwise it gets "Functional Items" plus its grouping parent, if any; a
	 * class grouped under "G" gives {"Functional Items", "G"}. Under groups, groups themselves get
	 * null and other items get their parent groups. For other types, the single parent UID
	 * attribute is returned, or null.
	 */
	public String[] getParents(String childControlUnitID,
			String parentControlUnitType) {
		String[] result = null;
		if ("mprm.osgi.fi.root".equals(parentControlUnitType)) {
			// This lookup is not restricted to this factory's object class, unlike
			// getFunctionalItem.
			FunctionalItem functionalItem = fiAdmin
					.getFunctionalItem(childControlUnitID);
			if (groupingConfigs.hasParent(functionalItem)) {
				return null;
			}
			String objectClass = fiAdmin.getObjectClass(childControlUnitID);
			String group = groupingConfigs.getGroupingParent(objectClass);
			result = group != null ? new String[] {
					"Functional Items", group } : new String[] {"Functional Items"};
		} else if ("mprm.osgi.fim.group"
				.equals(parentControlUnitType)) {
			FunctionalItem functionalItem = fiAdmin
					.getFunctionalItem(childControlUnitID);
			result = functionalItem instanceof Group ? null : fiAdmin
					.getParentGroups(childControlUnitID);
		} else {
			String parentUIDProperty = groupingConfigs
					.getParentUIDProperty(parentControlUnitType);
			String parentUID = parentUIDProperty != null ? getFunctionalItemProperty(
					childControlUnitID, parentUIDProperty)
					: null;
			result =  parentUID != null ? new String[] { parentUID }
					: null;

		}
		return result;
	}

	/**
	 * Throws IllegalArgumentException when the uid is unknown for this object class.
	 */
	private String getFunctionalItemProperty(String uid, String property) {
		FunctionalItem fi = getFunctionalItem(uid);
		return getFunctionalItemProperty(fi, property);
	}

	/**
	 * The attribute value is cast to String, so parent UID attributes must hold strings.
	 */
	private String getFunctionalItemProperty(FunctionalItem fi, String property) {
		Map<String, ?> properties = fi.getAttributes();
		return properties != null ? (String) properties.get(property) : null;
	}

	/**
	 * Every failure, an unknown id included, is logged and yields null, so callers cannot tell a
	 * missing unit from a null value.
	 */
	public Object queryStateVariable(String controlUnitID,
			String stateVariableID) {
		try {
			FunctionalItem functionalItem = getFunctionalItem(controlUnitID);
			return getStateVariableValue(controlUnitID,
					stateVariableID, functionalItem);
		} catch (Throwable e) {
			logger.error("Error while quering '" + stateVariableID
					+ "' state variable of FI '" + controlUnitID + "'!", e);
		}
		return null;

	}

	/**
	 * Dispatch order matters. The name and tags setters come first, then any other "$set."
	 * property, then "create" on factory items, and last a metadata-driven operation call. Results
	 * of operations are converted back to control unit form through the operation's return
	 * metadata.
	 */
	public Object invokeAction(String controlUnitID, String actionID,
			Object arguments) throws Exception {
		if (verboseDebug && logger.isDebugON()) {
			logger.debug("Invoke action '" + actionID + "' on CU '" + controlUnitID
					+ "' with arguments: " + valueToString(arguments));
		}
		Object output;
		FunctionalItem functionalItem = getFunctionalItem(controlUnitID);
		if (ACTION_SET_NAME.equals(actionID)) {
			String name = (String) arguments;
			functionalItem.setName(name);
			sentPropertyChangedEvent(controlUnitID, null, "name", name, null);
			return null;
		}
		if (ACTION_SET_TAGS.equals(actionID)) {
			String[] tags = (String[]) arguments;
			// Duplicate tags collapse in the set, and a null array clears the tags. The event
			// below still carries the original array.
			functionalItem.setTags(tags != null ? new HashSet(Arrays.asList(tags)) : null);
			sentPropertyChangedEvent(controlUnitID, null, "tags", tags, null);
			return null;
		}
		if (actionID.startsWith("$set.")) {
			// Strips the prefix, so "$set.volume" writes property "volume" after converting the
			// argument through that property's metadata.
			String property = actionID.substring("$set.".length());
			TypeMetadata metadata = getPropertyMetadata(functionalItem, property);
			Object value = converter.fromCUValue(arguments, metadata);
			if (verboseDebug && logger.isDebugON()) {
				logger.debug("Action '" + actionID + "' input arguments '" + valueToString(arguments) + "' converted to '"
						+ valueToString(value) + "'");
			}
			fiAdmin.setProperty(functionalItem, property, value);
			if (sendPropertyEventFromSetter) {
				// The event carries the value read back from the item after the write, not the raw
				// argument.
				sentPropertyChangedEvent(controlUnitID, metadata, property, fiAdmin.getProperty(functionalItem, property), null);
			}
			return null;
		}
		if ("create".equals(actionID)
				&& functionalItem instanceof FunctionalItemFactory) {
			return invokeConstructor((FunctionalItemFactory) functionalItem,
					(Object[]) arguments);
		}
		List<TypeMetadata> parametersMetadata = getOperationParametersMetadata(functionalItem, actionID);
		Object[] parameters = getActionParameters(controlUnitID, actionID,
				parametersMetadata, arguments);
		if (verboseDebug && logger.isDebugON()) {
			logger.debug("Action '" + actionID + "' input arguments '" + valueToString(arguments) + "' converted to '"
					+ valueToString(parameters) + "'");
		}
		output = fiAdmin.invokeOperation(functionalItem, actionID, parameters);
		TypeMetadata returnMetadata = getOperationReturnMetadata(functionalItem, actionID);
		Object result = converter.toCUValue(output, returnMetadata);
		if (verboseDebug && logger.isDebugON()) {
			logger.debug("Action '" + actionID + "' output argument '" + valueToString(output) + "' converted to '"
					+ valueToString(result) + "'");
		}
		return result;
	}


	public String createControlUnit(String constructorID, Object arguments)
			throws Exception {
		throw new UnsupportedOperationException(
				"ObjectClass Units do not support construction!");

	}

	public void destroyControlUnit(String controlUnitID) throws Exception {
		throw new UnsupportedOperationException(
				"ObjectClass Units do not support destruction!");
	}

	/**
	 * The metatype provider is registered before the factory service, so type metadata can be
	 * found once the factory becomes visible. The service properties carry the type, version and
	 * parent types.
	 */
	private void register(String[] parentTypes) {
		if (logger.isDebugON()) {
			logger.debug("Registering...");
		}
		metatypeProvider.register(bc);
		if (logger.isDebugON()) {
			logger.debug("MetatypeProvider registered");
		}

		Properties properties = new Properties();
		properties.put("mbs.control.type",
				metatypeProvider.getType());
		properties.put("mbs.control.version",
				metatypeProvider.getVersion());
		properties.put("mbs.control.parent.type", parentTypes);
		// Properties is a Hashtable of Object keys, hence the raw Dictionary cast for
		// registerService.
		cuFactoryRegistration = bc.registerService(ControlUnitFactory.class
				.getName(), this, (java.util.Dictionary) properties);
		if (logger.isDebugON()) {
			logger.debug("ControlUnitFactory registered");
		}
	}

	/**
	 * Tears down in the reverse order of register: the factory service first, then the metatype
	 * provider.
	 */
	private void unregister() {
		if (logger.isDebugON()) {
			logger.debug("Unregistering...");
		}
		cuFactoryRegistration.unregister();
		cuFactoryRegistration = null;
		if (logger.isDebugON()) {
			logger.debug("ControlUnitFactory UNregistered");
		}
		metatypeProvider.unregister();
		if (logger.isDebugON()) {
			logger.debug("MetatypeProvider UNregistered");
		}
	}

	/**
	 * Built-in ids are answered directly from the item or fiAdmin; any other id is read as an item
	 * property and converted through its metadata. ".unregistering" and ".operationExecuted" exist
	 * only as events, so queries get null and an empty Hashtable.
	 */
	private Object getStateVariableValue(String controlUnitID,
			String stateVariableID, FunctionalItem functionalItem)
			throws Exception {
		if ("uid".equals(stateVariableID)) {
			return functionalItem.getUID();
		} else if ("name".equals(stateVariableID)) {
			return functionalItem.getName();
		} else if ("tags".equals(stateVariableID)) {
			Set<String> tags = functionalItem.getTags();
			// The tag set is returned as a String array, or null when the item has no tags.
			return tags != null ? tags.toArray(new String[tags.size()]) : null;
		} else if (".displayName".equals(stateVariableID)) {
			return getDisplayName(controlUnitID, functionalItem.getName());
		} else if ("attributes".equals(stateVariableID)) {
			return Utils.convertFIProperty(functionalItem
					.getAttributes(), logger);
		} else if (".mainObjectClass".equals(stateVariableID)) {
			return fiAdmin.getObjectClass(controlUnitID);
		} else if (".interfaces".equals(stateVariableID)) {
			return fiAdmin.getInterfaces(controlUnitID);
		} else if (".unregistering".equals(stateVariableID)) {
			return null;
		} else if (".operationExecuted"
				.equals(stateVariableID)) {
			return new Hashtable<String, Object>();
		} else {
			Object value = fiAdmin.getProperty(functionalItem, stateVariableID);
			TypeMetadata propertyMetadata = getPropertyMetadata(functionalItem,
					stateVariableID);
			return converter.toCUValue(value, propertyMetadata);
		}
	}

	/**
	 * Expects arguments {className, Dictionary of properties}; extra elements are ignored and
	 * fewer than two throw. The properties are converted into a map using the class's creation
	 * fields, and the new item is returned in control unit form.
	 */
	private Object invokeConstructor(FunctionalItemFactory<?> fiFactory,
			Object[] arguments) throws Exception {
		if (arguments == null || arguments.length < 2) {
			throw new IllegalArgumentException(
					"Wrong number of arguments: 'create' method takes 2 arguments");
		}
		String className = (String) arguments[0];
		Dictionary<String, Object> itemProperties = (Dictionary) arguments[1];
		CreationMetadata creationMetadata = fiFactory
				.getCreationMetadata(className);
		if (creationMetadata == null) {
			throw new IllegalArgumentException("Creation metadata for '"
					+ className + "' not found!");
		}

		Map<String, Object> converted = converter.beanMapFromDictionary(
				itemProperties, creationMetadata.getFields());

		Object result = fiFactory.create(className, converted);
		return FI2CUConvertUtils.convertFunctionalItem((FunctionalItem) result);
	}

	/**
	 * Returns a non-null item or throws, so callers never null-check the result.
	 */
	private FunctionalItem getFunctionalItem(String controlUnitID) {
		FunctionalItem fi = fiAdmin.getFunctionalItem(controlUnitID,
				metatypeProvider.getObjectClassName());
		if (fi == null) {
			throw new IllegalArgumentException("Control unit '" + controlUnitID
					+ "' not found for type '" + metatypeProvider.getType()
					+ "'!");
		}
		return fi;
	}

	/**
	 * Returns null when the item has no metadata or no property map, leading callers to the
	 * generic conversion or to the converter with null metadata.
	 */
	private TypeMetadata getPropertyMetadata(FunctionalItem functionalItem,
			String property) {
		ItemMetadata metadata = functionalItem.getItemMetadata();
		if (metadata == null) {
			if (logger.isWarningON()) {
				logger.warning(
						"Functional item [" + functionalItem.getUID()
								+ "] returns no item metadata", null);
			}
			return null;
		}
		Map<String, PropertyMetadata> properties = metadata.getProperties();
		return properties != null ? properties.get(property)
				: null;
	}

	private TypeMetadata getOperationReturnMetadata(
			FunctionalItem functionalItem, String operation) {
		OperationMetadata op = getOperationMetadata(functionalItem, operation);
		return op.getReturnMetadata();
	}

	private List<TypeMetadata> getOperationParametersMetadata(
			FunctionalItem functionalItem, String operation) {
		OperationMetadata op = getOperationMetadata(functionalItem, operation);
		return op.getParametersMetadata();
	}

	/**
	 * Unlike getPropertyMetadata, missing item metadata throws here; an unknown operation name
	 * yields null from the map.
	 */
	private OperationMetadata getOperationMetadata(FunctionalItem functionalItem,
			String operation) {
		ItemMetadata metadata = functionalItem.getItemMetadata();
		if (metadata == null) {
			throw new IllegalArgumentException("Functional item ["
					+ functionalItem.getUID() + "] returns no item metadata!");
		}
		Map<String, OperationMetadata> operations = metadata.getOperations();
		return operations.get(operation);
	}

	/**
	 * With no declared parameters the operation gets null. A null argument becomes {null} for a
	 * single parameter and null otherwise. A non-array argument is converted against the first
	 * parameter.
	 */
	private Object[] getActionParameters(String uid, String operationName,
		List<TypeMetadata> parametersMetadata, Object argument)
		throws Exception {

		if (parametersMetadata == null || parametersMetadata.size() == 0) {
			return null;
		}
		if (argument == null) {
			return parametersMetadata.size() == 1 ? new Object[] { null } : null;
		}
		if (argument instanceof Object[]) {
			Object[] arguments = (Object[]) argument;
			// When operation is with a single parameter which is array
			// then it must be casted as array and allocated in array of one
			// dimension higher with the array instance as single member.
			if (parametersMetadata.size() == 1) {
				TypeMetadata meta = parametersMetadata.get(0);
				// True for typed arrays such as String[], since String[].class is not assignable
				// from Object[].class. Such an array is converted whole as one array value; a
				// plain Object[] instead uses only its first element, and an empty one gives null.
				if (!(argument.getClass().isAssignableFrom(Object[].class))) {
					return new Object[] { converter.fromArrayCUValue(
						argument, meta)
					};
				}
				return arguments.length > 0
					? new Object[]{ converter.fromCUValue(
						arguments[0], meta)
					}
						: null;
			}
					// Fewer arguments than parameters are allowed, and the result then matches the
					// argument count. Example: 2 parameters with {a} gives one converted value,
					// while {a, b, c} throws.
					if (arguments.length > parametersMetadata.size()) {
				throw new IllegalArgumentException(
							"Incorrect number of arguments for operation '"
						+ operationName + "' (on functional item '"
						+ uid + "') - passed " + arguments.length
									+ ", expected "
											+ parametersMetadata.size());
			}
			Object[] result = new Object[arguments.length];
			for (int i=0; i<arguments.length; i++) {
				result[i] = converter.fromCUValue(arguments[i],
						parametersMetadata.get(i));
			}
			return result;
		}
		return new Object[] { converter.fromCUValue(argument,
				parametersMetadata.get(0)) };
	}

	@SuppressWarnings("unused")
	private boolean isArray(TypeMetadata metadata) {
		List<String> classNames = metadata.getClasses();
		if (classNames.size() == 1) {
			List<Class<?>> classes = MetadataUtil.getTypeClasses(metadata);
			return classes.get(0).isArray();
		}
		return classNames.size() > 1;
	}

	/**
	 * Null values are skipped, since a Hashtable rejects them. Attributes are copied last and
	 * overwrite name, tags or objectClass under the same key. A failure part way is logged and the
	 * partly filled dictionary is returned.
	 */
	private Dictionary<String, Object> getCommonEventProperties(
			FunctionalItem functionalItem) {
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		try {
			addProperty(properties, "name", functionalItem
					.getName());
			addProperty(properties, "tags", Utils
					.convertFIProperty(functionalItem.getTags(), logger));
			ItemMetadata meta = functionalItem.getItemMetadata();
			Object objectClass = meta != null ? Utils.convertFIProperty(meta
					.getInterfaces(), logger) : null;
			addProperty(properties, "objectClass",
					objectClass);
			Dictionary<String, Object> attributes = Utils.mapToDictionary(
					functionalItem.getAttributes(), logger);
			addProperties(properties, attributes);
		} catch (Throwable ex) {
			if (logger.isWarningON()) {
				logger.warning(
						"Error while collecting common unregister event properties!",
						ex);
			}
		}
		return properties;
	}

	private void addProperties(Dictionary<String, Object> target,
			Dictionary<String, Object> source) {
		if (source == null) {
			return;
		}
		for (Enumeration<String> keys = source.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			target.put(key, source.get(key));
		}
	}

	private void addProperty(Dictionary<String, Object> properties,
			String name, Object value) {
		if (value != null) {
			properties.put(name, value);
		}
	}
	
	/**
	 * Example: a name of "" or "   " yields the uid, and "Lamp" yields "Lamp".
	 */
	private String getDisplayName(String uid, String name) {
		return name != null && name.trim().length() != 0 ? name : uid;
	}

	/**
	 * Errors from a value's toString become a message, so building this debug text cannot throw.
	 */
	private static String propertyChangeToString(String uid, String property,
			Object value) {
		try {
			return "[" + uid + "." + property + "=" + valueToString(value)
					+ "]";
		} catch (Throwable ex) {
			return "toString error: " + ex.getMessage();
		}
	}

	/**
	 * Recurses into Dictionary and Object[] values. Example: {"x", null} gives "[x, null]", and a
	 * Dictionary with a=1 gives "Dictionary {a = 1}". Primitive arrays fall through to their own
	 * toString.
	 */
	public static String valueToString(Object value) {
		if (value instanceof Dictionary) {
			StringBuilder result = new StringBuilder("Dictionary {");
			Dictionary map = (Dictionary) value;
			boolean first = true;
			for (Enumeration keys = map.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				if (!first) {
					result.append(", ");
				} else {
					first = false;
				}
				result.append(key);
				result.append(" = ");
				result.append(valueToString(map.get(key)));
			}
			result.append("}");
			return result.toString();
		} else if (value instanceof Object[]) {
			StringBuilder result = new StringBuilder("[");
			Object[] array = (Object[]) value;
			for (int i=0;i<array.length;i++) {
				if (i>0) result.append(", ");
				result.append(valueToString(array[i]));
			}
			result.append("]");
			return result.toString();
		} else {
			return value != null ? value.toString() : "null";
		}
	}

}
