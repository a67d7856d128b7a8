package com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.common;

import com.zalnoren.mbs.services.fim.metadata.ItemMetadata;
import com.zalnoren.mbs.services.hdm.HomeDeviceException;
import com.zalnoren.mbs.services.zigbee.Constants;
import com.zalnoren.mbs.services.zigbee.Frame;
import com.zalnoren.mbs.services.zigbee.TransmitService;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.ZigBeeException;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessage;
import com.zalnoren.mbs.services.zigbee.ZigBeeMessageImpl;
import com.zalnoren.mbs.services.zigbee.datatype.DataTypes;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.config.ConfigurableDeviceClass;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.config.DeviceClassConfiguration;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassObjectSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceAdminSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceSpiAccess;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.HomeDeviceStorage;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.SharedAttributeCache;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.CommandDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLException;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLFrameParser;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLStatusEnumeration;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.mbs.services.zigbee.zcl.general.FrameControlImpl;
import com.zalnoren.mbs.services.zigbee.zcl.general.InternalDescriptor;
import com.zalnoren.mbs.services.zigbee.zcl.general.ZCLFrame;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeReportingConfiguration;
import com.zalnoren.mbs.services.zigbee.zcl.utils.AttributeStatusRecord;
import com.zalnoren.mbs.services.zigbee.zcl.utils.ZCLGeneralCommandsUtils;
import com.zalnoren.mbs.services.zigbee.zdo.SimpleDescriptor;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

@ConsumerType
public abstract class AbstractDeviceClassObjectV3 implements DeviceClassObjectSpiAccess, ConfigurableDeviceClass {

	public final static int CLUSTER_TYPE_SERVER = 1;
	public final static int CLUSTER_TYPE_CLIENT = 2;

	protected static final long DEFAULT_POLLING_INTERVAL_NONE = 0;
	protected static final int DEFAULT_MAXIMUM_DATA_SIZE = 48;

	// Attribute reporting status
	protected static final String ATTRIBUTE_REPORT_PROP_PREFIX = "attributeReportingEP";
	protected static final int REPORT_CONFIGURED_MASK = 1;
	protected static final int REPORT_EVENTABLE_MASK = 2;
	protected static final int REPORTING_INTERVAL_NOT_CONFIGURED = 0xFFFF;

	// Id of already bound clusters
	protected static final String BINDING_PROP_PREFIX = "bindingEP";

	@SuppressWarnings("deprecation")
	protected HomeDeviceSpiAccess zbHomeDevice;

	protected SimpleDescriptor simpleDescriptor;

	protected int clusterType;

	protected String deviceClass;

	protected List eventableProperties;

	protected boolean activated = false;
	private boolean bindingCreated = false;
	private boolean commandMappingsProcessed = false;
	private boolean attributeMappingProcessed = false;

	private final Object metaDataLock = new Object();

	// Metadata
	/** Map of properties and attributes */
	private Map<String, AttributeIdentifier[]> propertyToAttributes;
	/** Map of operations and commands */
	private Map operationToCommand;

	/** Customized property and operation metadata. */
	private Map propertyToMetaData;
	private Map operationToMetaData;

	private Map propertyToMetaDataFailed;
	private Map operationToMetaDataFailed;

	/** Cached attribute identifiers. */
	private Map attributes;
	/** Cached command identifiers. */
	private Map commands;

	/** Attribute reporting configurations received through configure() */
	private Map<AttributeIdentifier, Map> reportConfigs;

	/** Unsupported attributes received through configure() */
	private Set<AttributeIdentifier> unsupportedAttributes;

	private boolean configured;

	private int[] clusterIds;

	/** The device class type. */
	protected String type;

	protected Log log;
	protected String logPrefix;

	@SuppressWarnings("deprecation")
	protected HomeDeviceAdminSpiAccess spi;

	private static final String PREFIX_OPERATION = "OPERATION_";
	private static final String PREFIX_PROPERTY = "PROPERTY_";

	protected final String[] OPERATIONS_NAMES;
	protected final String[] PROPERTIES_NAMES;

	@SuppressWarnings("deprecation")
	protected AbstractDeviceClassObjectV3(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spiAdminAccess,
			String deviceClass, String type, int clusterId, Log log) {
		this(zbHomeDevice, spiAdminAccess, zbHomeDevice.getSimpleDescriptor(), deviceClass, type, new int[] { clusterId },
				CLUSTER_TYPE_SERVER, log);
	}

	@SuppressWarnings("deprecation")
	protected AbstractDeviceClassObjectV3(HomeDeviceSpiAccess zbHomeDevice, HomeDeviceAdminSpiAccess spiAdminAccess,
			SimpleDescriptor simpleDescriptor, String deviceClass, String type, int[] clusterIds, int clusterType,
			Log log) {
		this.deviceClass = deviceClass;

		this.zbHomeDevice = zbHomeDevice;
		this.spi = spiAdminAccess;
		this.log = log;
		this.clusterIds = clusterIds;
		this.clusterType = clusterType;
		this.type = type;
		// A null descriptor falls back to the device's own descriptor, so getEndpoint() is only -1
		// when both are null.
		this.simpleDescriptor = (simpleDescriptor != null) ? simpleDescriptor : zbHomeDevice.getSimpleDescriptor();

		propertyToAttributes = new HashMap<String, AttributeIdentifier[]>(5);
		operationToCommand = new HashMap<String, CommandIdentifier>(2);

		attributes = new HashMap(5);
		commands = new HashMap(2);

		List lPropertiesNames = new ArrayList();
		List lOperationsNames = new ArrayList();
		// Names are collected by reflection on the class named by deviceClass once, at
		// construction, and are fixed for the object's lifetime.
		collectMetadata(deviceClass, lPropertiesNames, lOperationsNames);
		this.OPERATIONS_NAMES = (String[]) lOperationsNames.toArray(new String[lOperationsNames.size()]);
		this.PROPERTIES_NAMES = (String[]) lPropertiesNames.toArray(new String[lPropertiesNames.size()]);

		this.logPrefix = "[AbstractDCO#V3]" + "[" + deviceClass + "]" + "[" + zbHomeDevice.getUID() + "] ";
	}

	/**
	 * Returns array of attribute IDs.
	 *
	 * @param property
	 *            - property name
	 * @return - attribute IDs
	 */
	protected abstract AttributeIdentifier[] getAttributeIdsForProperty(String property);

	/**
	 * Returns command ID.
	 *
	 * @param operation
	 *            - the operation name
	 * @return - return command ID
	 */
	protected abstract CommandIdentifier getCommandIdForOperation(String operation);

	protected boolean prepare() {
		return true;
	}

	/**
	 * Return the default reporting configuration which should be applied to
	 * specified attribute.
	 */
	protected AttributeReportingConfiguration getDefaultReportingConfiguration(AttributeIdentifier aid) {
		return aid.getDefaultReportingConfiguration();
	}

	/**
	 * Converts ZCL attribute value to Home Device property value.
	 *
	 * @param attributeIdentifier
	 *            the attribute metadata
	 * @param value
	 *            the value as it was read/obtained from ZigBee device
	 * @return the value as user reads the property.
	 */
	protected Object attributeValueToPropertyValue(AttributeIdentifier attributeIdentifier, Object value) {
		return value;
	}

	/**
	 * Converts ZCL attribute values to Home Device property value. Called for
	 * properties provided by multiple attributes
	 */
	protected Object attributesValuesToPropertyValue(AttributeIdentifier[] attributesIdentifier, Object[] values) {
		// The default uses only the first attribute and value, so subclasses with multiple
		// attributes override this.
		return attributeValueToPropertyValue(attributesIdentifier[0], values[0]);
	}

	/**
	 * Converts the property value as user sets it to the attribute value.
	 *
	 * @param value
	 *            value as user sets it.
	 * @return <code>value</code> it will be passed to ZigBee device
	 */
	protected Object propertyValueToAttributeValue(String property, Object value) {
		return value;
	}

	/**
	 * Returns the property names, collected from the <code>PROPERTY_</code>
	 * constants of the device class and its interfaces.
	 *
	 * @return list of property names
	 */
	public String[] getPropertyNames() {
		return PROPERTIES_NAMES;
	}

	/**
	 * Returns the operation names, collected from the <code>OPERATION_</code>
	 * constants of the device class and its interfaces.
	 *
	 * @return list of operation names
	 */
	public String[] getOperationNames() {
		return OPERATIONS_NAMES;
	}

	/**
	 * Allows further customization of the property meta data. Subclasses can
	 * override this method to perform their own processing on the meta data of
	 * the properties.
	 *
	 * @param propertyName
	 *            name of the property for which
	 *            <code>AttributeIdentifiers</code> are attached
	 * @param metadata
	 *            property's <code>Map</code> with property's info
	 * @return <code>true</code> if meta data was successfully customized,
	 *         <code>false</code> otherwise if it makes sense to retry the
	 *         customization on a later configuration
	 */
	protected boolean customizePropertyMetaData(String propertyName, Map metadata) {
		return true;
	}

	/**
	 * Allows further customization of the operation meta data.
	 * 
	 * @param operationName
	 *            name of the operation for which the
	 *            <code>CommandIdentifier</code> is attached
	 * @param metadata
	 *            the operation's meta data as <code>Map</code>
	 * @return <code>true</code> if meta data was successfully customized,
	 *         <code>false</code> otherwise if it makes sense to retry the
	 *         customization on a later configuration
	 */
	protected boolean customizeOperationMetaData(String operationName, Map metadata) {
		return true;
	}

	/**
	 * Constructs the default property meta data.
	 * 
	 * @param property
	 *            name of the property for which
	 *            <code>AttributeIdentifiers</code> are attached
	 * @param aIds
	 *            the <code>AttributeIdentifiers</code> attached to the property
	 * @return property meta data
	 */
	protected Map constructPropertyMetadata(String property, AttributeIdentifier[] aIds) {
		if (log.getDebug()) {
			log.debug(logPrefix + "Constructing default metadata for property " + property, null);
		}

		Map metaInfo = spi.getDefaultPropertyMetaData(getDeviceClass(), getType(), property);
		// Cluster and attribute ids are added only for the first attribute, as decimal strings.
		if (aIds != null && aIds.length > 0 && metaInfo != null) {
			metaInfo.put("cluster.id", Integer.toString(aIds[0].getClusterId()));
			metaInfo.put("attribute.id", Integer.toString(aIds[0].getId()));
		}

		return metaInfo;
	}

	/**
	 * Constructs the default operation meta data.
	 * 
	 * @param operation
	 *            name of the operation for which the
	 *            <code>CommandIdentifier</code> is attached
	 * @param cid
	 *            the <code>CommandIdentifier</code> attached to the operation
	 * @return operation meta data
	 */
	protected Map constructOperationMetadata(String operation, CommandIdentifier cid) {
		if (log.getDebug()) {
			log.debug(logPrefix + "Constructing default metadata for operation " + operation, null);
		}

		Map metaInfo = spi.getDefaultOperationMetaData(getDeviceClass(), getType(), operation);
		// Unlike properties, an empty default operation map receives no ids.
		if (cid != null && metaInfo != null && !metaInfo.isEmpty()) {
			metaInfo.put("cluster.id", Integer.toString(cid.getClusterId()));
			metaInfo.put("command.id", Integer.toString(cid.getId()));
		}

		return metaInfo;
	}

	@Override
	public void handleNotification(ClusterDescription cluster, CommandDescription command, int frameControl,
			int transactionId, Object[] parameters) {
		// Notifications are dropped while the object is inactive.
		if (!this.activated) {
			return;
		}
		// Only general commands are handled here. Cluster-specific notifications are left to
		// subclasses.
		if (!FrameControlImpl.isClusterSpecificFrame(frameControl)) {
			// general command 10: report attributes
			if (command.getIdentifier() == 10) {
				// Each record is read as [attribute id, ?, value]. Only index 0 and index 2 are
				// used.
				Object[] list = (Object[]) parameters[0];
				for (int i = 0; i < list.length; ++i) {
					Object[] record = (Object[]) list[i];
					Integer attributeId = (Integer) record[0];
					// The identifier uses this object's cluster type for direction, so it matches
					// the cached identifier used in the property mappings.
					AttributeIdentifier aid = getAttributeIdentifier(attributeId.intValue(), cluster.getIdentifier());
					String property = getPropertyByAttributeId(aid);
					if (property != null) { // find attribute
						Object newValue = attributeValueToPropertyValue(aid, record[2]);
						// A null converted value suppresses the change event, so a converter can
						// filter out values.
						if (newValue != null) {
							spi.deviceClassObjectPropertyChanged(getDeviceHDM(), this, property, newValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the default polling interval of a property. Eventable properties
	 * are not polled; the interval of other properties is taken from their first
	 * attribute. Default polling interval is 0 - DEFAULT_POLLING_INTERVAL_NONE -
	 * which means no polling is performed
	 * 
	 * @param propName
	 *            the name of property
	 * @return polling interval
	 */
	public long getDefaultPollingInterval(String propName) {
		// Eventable properties receive reports, so they are never polled.
		if (isEventableProperty(propName)) {
			return DEFAULT_POLLING_INTERVAL_NONE;
		}

		if (propertyToAttributes.containsKey(propName)) {
			AttributeIdentifier[] aids = propertyToAttributes.get(propName);

			// Only the first attribute decides the polling interval of a multi-attribute property.
			return getDefaultPollingInterval(aids[0].getId());
		}

		return DEFAULT_POLLING_INTERVAL_NONE;
	}

	public final String getDeviceClass() {
		return this.deviceClass;
	}

	public final Map getOperationMetaData(String operation) {
		synchronized (metaDataLock) {
			if (operationToMetaData != null) {
				Map md = (Map) operationToMetaData.get(operation);
				// Empty metadata maps are reported as null, the same as missing ones.
				if (md != null && !md.isEmpty()) {
					return md;
				}
			}
			return null;
		}
	}

	public final Map getPropertyMetaData(String property) {
		synchronized (metaDataLock) {
			if (propertyToMetaData != null) {
				Map md = (Map) propertyToMetaData.get(property);
				if (md != null && !md.isEmpty()) {
					return md;
				}
			}
			return null;
		}
	}

	public String getType() {
		return type;
	}

	public final int getCluster() {
		// -1 means no cluster. It is then used as a cluster id by the single-argument identifier
		// helpers.
		return clusterIds != null && clusterIds.length > 0 ? clusterIds[0] : -1;
	}

	@Override
	public final int[] getClusters() {
		return this.clusterIds;
	}

	@Override
	public final int getEndpoint() {
		return this.simpleDescriptor != null ? this.simpleDescriptor.getEndpoint() : -1;
	}

	protected int getApplicationProfileId() {
		return this.simpleDescriptor != null ? this.simpleDescriptor.getApplicationProfileId()
				: 260;
	}

	@Override
	public void activate() {
		if (log.getDebug()) {
			log.debug(logPrefix + "Activated", null);
		}

		activated = true;
	}

	@Override
	public boolean isActive() {
		return activated;
	}

	@Override
	public void deactivate() {
		if (log.getDebug()) {
			log.debug(logPrefix + "Deactivated", null);
		}

		activated = false;
		// Clearing these flags and maps makes the next configure() rebuild bindings and mappings.
		// Stored binding and reporting properties are kept, so the device is not contacted again
		// for those.
		bindingCreated = false;
		attributeMappingProcessed = false;
		commandMappingsProcessed = false;
		if (propertyToAttributes != null) {
			propertyToAttributes.clear();
		}
		if (operationToCommand != null) {
			operationToCommand.clear();
		}
	}

	@SuppressWarnings("deprecation")
	protected HomeDeviceSpiAccess getDeviceHDM() {
		return this.zbHomeDevice;
	}

	/**
	 * It overloads the polling interval by their own implementation. If not
	 * implemented the default is used. Default polling interval is 0 -
	 * DEFAULT_POLLING_INTERVAL_NONE - which means no polling is performed
	 *
	 * @param attributeId
	 *            the id of the attribute
	 * @return polling interval
	 */
	protected long getDefaultPollingInterval(int attributeId) {
		return DEFAULT_POLLING_INTERVAL_NONE;
	}

	@SuppressWarnings("deprecation")
	public HomeDeviceSpiAccess getZigBeeHomeDevice() {
		return this.zbHomeDevice;
	}

	/**
	 * The result array is combined from the persistent properties and the other
	 * properties in the following order: [0] - persistentIds[0], [1] -
	 * persistentIds[1], ... [N] - persistentIds[N], [N+1] - dynamicIds[0], [N+2]
	 * - dynamicIds[1], ... [N+M] - dynamicIds[M]
	 */
	protected Object[] readPreparedAttributesHDM(AttributeIdentifier[] persistentIds, AttributeIdentifier[] dynamicIds)
			throws HomeDeviceException {
		try {
			return this.readPreparedAttributes(persistentIds, dynamicIds);
		} catch (final Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	protected Object[] readPreparedAttributes(AttributeIdentifier[] persistentIds, AttributeIdentifier[] dynamicIds)
			throws IOException {
		// A null array counts as empty, so either group may be omitted.
		final int pCount = persistentIds == null ? 0 : persistentIds.length;
		final int dCount = dynamicIds == null ? 0 : dynamicIds.length;

		Object[] values = new Object[pCount + dCount];

		if (log.getDebug()) {
			StringBuilder sb = new StringBuilder("Prepare attributes (Persistent:");
			for (int i = 0; i < pCount; ++i) {
				sb.append(' ').append(persistentIds[i].getId());
			}
			sb.append(") (Dynamic:");
			for (int i = 0; i < dCount; ++i) {
				sb.append(' ').append(dynamicIds[i].getId());
			}
			sb.append(')');

			log.debug(logPrefix + sb.toString(), null);
		}

		SharedAttributeCache cache = this.zbHomeDevice.getSharedAttributeCache();
		HomeDeviceStorage storage = this.zbHomeDevice.getHomeDeviceStorage();

		// Reads and writes of the shared cache and storage happen under the cache's monitor, so a
		// value cannot be filled in twice by two device class objects reading the same attribute
		// at once.
		synchronized (cache) {
			List ids = new ArrayList();

			for (int i = 0; i < pCount; ++i) {
				AttributeIdentifier id = persistentIds[i];

				if (storage.hasStoredAttribute(id.getClusterId(), id.getId())) {
					values[i] = storage.readStoredAttribute(id.getClusterId(), id.getId());
				} else {
					ids.add(id);
				}
			}

			// Persistent ids that still need reading are queued first, so readIds[0..dOffset) are
			// persistent and readIds[dOffset..) are dynamic. Example: persistent {A, B} with B
			// stored and dynamic {C, D} with C cached gives readIds {A, D} and dOffset 1.
			int dOffset = ids.size();

			for (int i = 0; i < dCount; ++i) {
				values[pCount + i] = cache.getAttributeValue(getEndpoint(), dynamicIds[i]);
				if (values[pCount + i] == null) {
					ids.add(dynamicIds[i]);
				}
			}

			if (!ids.isEmpty()) {
				AttributeIdentifier[] readIds = (AttributeIdentifier[]) ids
						.toArray(new AttributeIdentifier[ids.size()]);

				Object[] rValeus = null;

				try {
					rValeus = this.readAttributes(readIds);
				} catch (IOException e) {
					// When only dynamic attributes were queued, a failed read is logged and the
					// values gathered so far are returned, with nulls for the unread ones. When
					// any persistent attribute was queued, the exception is rethrown.
					if (dOffset == 0) {
						log.warning("Could not read dynamic attributes " + getAttributeNames(readIds)
								+ " from ZigBee device " + this.zbHomeDevice.getUID(), e);

						return values;
					}

					throw e;
				}

				for (int i = 0; i < dOffset; ++i) {
					Object value = rValeus[i];

					// Result slots follow the caller's layout: persistent ids take slots
					// 0..pCount-1 and dynamic ids take slots pCount onward. The slot is found by
					// attribute id alone, not by cluster.
					values[findAttributeIndex(readIds[i].getId(), persistentIds)] = value;

					// Persistent values are stored even when null. Dynamic values below are cached
					// only when non-null.
					this.storeAttribute(readIds[i], value);
					if (log.getDebug()) {
						log.debug(logPrefix + "Store persistent attribute " + readIds[i].getId() + " = " + value, null);
					}
				}

				for (int i = dOffset; i < readIds.length; ++i) {
					Object value = rValeus[i];

					values[pCount + findAttributeIndex(readIds[i].getId(), dynamicIds)] = value;

					if (value != null) {
						cache.setAttributeValue(this.getEndpoint(), readIds[i], rValeus[i]);
						if (log.getDebug()) {
							log.debug(
									logPrefix + "Cache dynamic attribute " + readIds[i].getId() + " = " + rValeus[i],
									null);
						}
					}
				}
			}

			return values;
		}
	}

	protected void storeAttribute(AttributeIdentifier aid, Object value) {
		this.zbHomeDevice.getHomeDeviceStorage().storeAttribute(this.getEndpoint(), aid.getClusterId(), aid.getId(),
				value);
	}

	protected Object readStoredAttribute(AttributeIdentifier aid) {
		return this.zbHomeDevice.getHomeDeviceStorage().readStoredAttribute(this.getEndpoint(), aid.getClusterId(),
				aid.getId());
	}

	protected void deleteAttribute(AttributeIdentifier aid) {
		this.zbHomeDevice.getHomeDeviceStorage().deleteAttribute(this.getEndpoint(), aid.getClusterId(), aid.getId());
	}

	/**
	 * Returns the cached CommandIdentifier for the specified command, cluster,
	 * general flag and direction, creating it on first use. The profile id and
	 * the manufacturer specific flag are used only when the CommandIdentifier is
	 * created.
	 */
	protected CommandIdentifier getCommandIdentifier(int id, int clusterId, boolean isGeneral, boolean isServerInitator,
			int profileId, boolean isManufacturerSpecific) {
		// The cache key leaves out the profile id and the manufacturer flag. The first call for an
		// id, cluster, general flag and direction decides those values for every later call.
		Integer key = AbstractIdentifier.Code(id, clusterId, isGeneral, isServerInitator);
		CommandIdentifier cid = (CommandIdentifier) commands.get(key);

		if (cid == null) {
			// The manufacturer code comes from the node descriptor only when it is needed. -1
			// marks a non-specific identifier.
			int manCode = isManufacturerSpecific
					? this.zbHomeDevice.getZigBeeDevice().getNodeDescriptor().getManufacturerCode() : -1;

			cid = new CommandIdentifier(id, clusterId, isGeneral, isServerInitator, profileId, isManufacturerSpecific,
					manCode, spi.getZCLMetaDataService());

			commands.put(key, cid);
		}

		return cid;
	}

	protected CommandIdentifier getCommandIdentifier(int id, int clusterId, boolean isServerInitator) {
		return this.getCommandIdentifier(id, clusterId, false, isServerInitator, this.getApplicationProfileId(), false);
	}

	protected CommandIdentifier getCommandIdentifier(int id, int clusterId, int profileId) {
		return this.getCommandIdentifier(id, clusterId, false, this.clusterType == CLUSTER_TYPE_SERVER, profileId,
				false);
	}

	protected CommandIdentifier getCommandIdentifier(int id, int clusterId) {
		return getCommandIdentifier(id, clusterId, this.clusterType == CLUSTER_TYPE_SERVER);
	}

	protected CommandIdentifier getCommandIdentifier(int id) {
		return getCommandIdentifier(id, this.getCluster());
	}

	protected CommandIdentifier getResponseIdentifier(int id) {
		// Responses travel the other way, so the direction flag is the inverse of the one used for
		// requests.
		return this.getCommandIdentifier(id, this.getCluster(), this.clusterType != CLUSTER_TYPE_SERVER);
	}

	protected CommandIdentifier getCommandGeneral(int id) {
		return this.getCommandIdentifier(id, this.getCluster(), true, this.clusterType == CLUSTER_TYPE_SERVER,
				this.getApplicationProfileId(), false);
	}

	/**
	 * Returns the cached AttributeIdentifier for the specified attribute, cluster
	 * and direction, creating it on first use. The profile id and the
	 * manufacturer specific flag are used only when the AttributeIdentifier is
	 * created.
	 */
	protected AttributeIdentifier getAttributeIdentifier(int id, int clusterId, boolean isServerInitator, int profileId,
			boolean isManufacturerSpecific) {
		// Attribute keys always use false for the general flag, so they share the key scheme with
		// commands but are kept in their own map.
		Integer key = AbstractIdentifier.Code(id, clusterId, false, isServerInitator);
		AttributeIdentifier aid = (AttributeIdentifier) attributes.get(key);

		if (aid == null) {
			int manCode = isManufacturerSpecific
					? this.zbHomeDevice.getZigBeeDevice().getNodeDescriptor().getManufacturerCode() : -1;

			aid = new AttributeIdentifier(id, clusterId, isServerInitator, profileId, isManufacturerSpecific, manCode,
					spi.getZCLMetaDataService());

			attributes.put(key, aid);
		}

		return aid;
	}

	protected AttributeIdentifier getAttributeIdentifier(int id, int clusterId, boolean isServerInitator) {
		return getAttributeIdentifier(id, clusterId, isServerInitator, this.getApplicationProfileId(), false);
	}

	protected AttributeIdentifier getAttributeIdentifier(int id, int clusterId, int profileId) {
		return getAttributeIdentifier(id, clusterId, this.clusterType == CLUSTER_TYPE_SERVER, profileId, false);
	}

	protected AttributeIdentifier getAttributeIdentifier(int id, int clusterId) {
		return getAttributeIdentifier(id, clusterId, this.clusterType == CLUSTER_TYPE_SERVER);
	}

	protected AttributeIdentifier getAttributeIdentifier(int id) {
		return getAttributeIdentifier(id, this.getCluster());
	}

	protected AttributeIdentifier[] getAttributeIdentifiers(int id) {
		return new AttributeIdentifier[] { getAttributeIdentifier(id) };
	}

	protected AttributeIdentifier getAttributeIdentifier(Map reporting) {
		Number iAttributeId = (Number) reporting.get("attributeId");
		if (iAttributeId == null) {
			return null; // nothing to do
		}
		Number iClusterId = (Number) reporting.get("clusterId");
		if (iClusterId == null) {
			// A missing cluster id falls back to the first cluster of this object.
			iClusterId = new Integer(this.getCluster());
		}
		Boolean bManufacturerSpecific = (Boolean) reporting.get("isManufacturerSpecific");
		if (bManufacturerSpecific == null) {
			bManufacturerSpecific = Boolean.FALSE;
		}

		return getAttributeIdentifier(iAttributeId.intValue(), iClusterId.intValue(), this.clusterType == CLUSTER_TYPE_SERVER,
				this.getApplicationProfileId(), bManufacturerSpecific.booleanValue());
	}

	protected int getAttributeReporting(AttributeIdentifier aid) {
		// Reporting status is kept in the root device storage, keyed by endpoint, cluster and
		// attribute, so children of one node share the namespace. Missing status reads as 0, which
		// means not configured.
		Object reporting = getRootStorage(this.zbHomeDevice).readStoredProperty(getAttributeReportingKey(aid));
		if (reporting != null) {
			return ((Integer) reporting).intValue();
		}

		return 0;
	}

	protected void setAttributeReporting(AttributeIdentifier aid, int status) {
		getRootStorage(this.zbHomeDevice).storeProperty(getAttributeReportingKey(aid), new Integer(status));
	}

	protected void deleteAttributeReporting(AttributeIdentifier aid) {
		getRootStorage(this.zbHomeDevice).deleteProperty(getAttributeReportingKey(aid));
	}

	protected boolean isSet(int value, int mask) {
		return (value & mask) == mask;
	}

	protected boolean isBooleanSet(Map map, Object key) {
		Boolean iBool = (Boolean) map.get(key);
		return iBool != null && iBool.booleanValue();
	}

	protected void setEventableProperty(String property) {
		if (property != null) {
			// Keeps the list free of duplicates. Null properties, from unmapped attributes, are
			// ignored.
			if (eventableProperties == null) {
				eventableProperties = new ArrayList();
				eventableProperties.add(property);
			} else {
				if (!eventableProperties.contains(property)) {
					eventableProperties.add(property);
				}
			}
		}
	}

	protected boolean isEventableProperty(String property) {
		return eventableProperties != null && eventableProperties.contains(property);
	}

	/**
	 * If reporting is configured and eventable for the given attribute, it sets
	 * the minimum and maximum reporting intervals of the attribute to 0xFFFF but
	 * keeps its other settings (reportable change and time out period).
	 * 
	 * @param aid
	 *            the attribute for which to suspend reporting
	 * @return the previous reporting configuration, or null if reporting was not
	 *         suspended
	 */
	@SuppressWarnings("unused")
	protected AttributeReportingConfiguration suspendReporting(AttributeIdentifier aid) {

		final int attribReportingStatus = getAttributeReporting(aid);
		// Both bits must be set. A configured but non-eventable attribute is treated as not
		// suspended and returns null.
		if (!isSet(attribReportingStatus, REPORT_CONFIGURED_MASK | REPORT_EVENTABLE_MASK)) {
			// not configured!
			if (log.getDebug()) {
				log.debug(logPrefix + "Reporting for cluster: " + aid.getClusterId() + " and attribute: " + aid.getId()
						+ " has already been suspend!", null);
			}
			return null;
		}

		ZCLMetaDataService zclMetaDataService = spi.getZCLMetaDataService();

		AttributeReportingConfiguration oldConfig = null;
		try {
			oldConfig = DeviceClassUtils.readReportingConfiguration(zclMetaDataService, this.zbHomeDevice,
					aid.getClusterId(), this.zbHomeDevice.getSimpleDescriptor().getApplicationProfileId(), false, true,
					aid.getId(), log);
		} catch (final Throwable t) {
			log.error(logPrefix + "Error while reading reporting configuration for attribute with id " + aid.getId()
					+ " in cluster " + aid.getClusterId(), t);
			return null;
		}

		if (oldConfig != null) {
			if (log.getDebug()) {
				log.debug(logPrefix + "Suspend reporting configuration for cluster " + aid.getClusterId()
						+ " for attribute " + aid.getId(), null);
			}

			// Only the two intervals are replaced with REPORTING_INTERVAL_NOT_CONFIGURED. Type,
			// direction, reportable change, status and timeout are copied from the device's
			// current configuration.
			AttributeReportingConfiguration config = new AttributeReportingConfiguration(
					oldConfig.getAttributeDataType(), oldConfig.getAttributeId(), oldConfig.getDirection(),
					REPORTING_INTERVAL_NOT_CONFIGURED, REPORTING_INTERVAL_NOT_CONFIGURED,
					oldConfig.getReportableChange(), oldConfig.getStatus(), oldConfig.getTimeoutPeriod());
			try {
				applyReporting(aid, config);

				// update reporting properties
				deleteAttributeReporting(aid);
			} catch (final Throwable t) {
				log.error(logPrefix + "Error while writing reporting configuration to attribute with id " + aid.getId()
						+ " in cluster " + aid.getClusterId(), t);
			}
			// The old configuration is returned even if writing the suspended one failed, so
			// callers cannot tell a failed write from a successful one.
			return oldConfig;
		}

		return null;
	}

	private void applyReporting(AttributeIdentifier aid, AttributeReportingConfiguration config)
			throws ZigBeeException, ZCLException {
		if (log.getDebug()) {
			log.debug(logPrefix + "Applying reporting configuration for attribute " + aid.getId(), null);
		}

		int manCode = aid.getManufacturerCode();
		if (manCode != -1) { // -1: no manufacturer code
			if (log.getDebug()) {
				log.debug(logPrefix + "Attribute " + aid.getId() + " is manufacturer specific.", null);
			}
		}
		// The direction bit follows the cluster type: a client-side object addresses the server
		// side of the cluster.
		int frameControl = new FrameControlImpl(false, manCode != -1, CLUSTER_TYPE_CLIENT == this.clusterType,
				false).getFrameControlByte();
		// Discrete types are configured without a reportable change value, and analog types pass
		// one.
		if (DataTypes.isDescreteDataType(config.getAttributeDataType())) {
			ZCLGeneralCommandsUtils.configureReporting(spi.getZCLMetaDataService(), this.zbHomeDevice.getZigBeeDevice(),
					-1, this.getEndpoint(),
					this.zbHomeDevice.getSimpleDescriptor().getApplicationProfileId(), aid.getClusterId(), frameControl,
					manCode, aid.getId(), config.getAttributeDataType(), config.getMinReportingInterval(),
					config.getMaxReportingInterval());
		} else {
			ZCLGeneralCommandsUtils.configureReporting(spi.getZCLMetaDataService(), this.zbHomeDevice.getZigBeeDevice(),
					-1, this.getEndpoint(),
					this.zbHomeDevice.getSimpleDescriptor().getApplicationProfileId(), aid.getClusterId(), frameControl,
					manCode, aid.getId(), config.getAttributeDataType(), config.getMinReportingInterval(),
					config.getMaxReportingInterval(), config.getReportableChange());
		}
	}

	protected boolean configureReporting(AttributeIdentifier aid, AttributeReportingConfiguration config) {
		if (config == null) {
			return true; // do nothing
		}

		int attributeId = config.getAttributeId();

		final int attribReportingStatus = getAttributeReporting(aid);
		String property = getPropertyByAttributeId(aid);
		// A stored CONFIGURED bit means reporting is never sent again for this attribute on this
		// endpoint. The bits are kept in the root device storage, so they outlive deactivate().
		if (isSet(attribReportingStatus, REPORT_CONFIGURED_MASK)) {
			if (log.getDebug()) {
				log.debug(logPrefix + "Reporting for cluster: " + aid.getClusterId() + " and attribute: " + attributeId
						+ " has already been done!", null);
			}
			if (isSet(attribReportingStatus, REPORT_EVENTABLE_MASK)) {
				setEventableProperty(property);
			}
			return true;
		}

		ZigBeeDevice device = this.zbHomeDevice.getZigBeeDevice();

		int attribReportingStatus_new = 0;
		try {
			applyReporting(aid, config);
			// Full success marks the attribute both configured and eventable, so it stops being
			// polled.
			attribReportingStatus_new = REPORT_CONFIGURED_MASK | REPORT_EVENTABLE_MASK;
		} catch (ZCLException zclExc) {
			int code = zclExc.getStatusCode();
			if (140 != code && 134 != code) {
				log.error(logPrefix + "Error while writing reporting configuration for property " + property
						+ " mapped to attribute with id " + attributeId + " in cluster " + aid.getClusterId(), zclExc);
			} else {
				log.warning(logPrefix + "Error while writing reporting configuration for property " + property
						+ " mapped to attribute with id " + attributeId + " in cluster " + aid.getClusterId(), zclExc);
			}
			// A ZCL error status still marks the attribute configured, so the request is not
			// repeated. It is not marked eventable, so the property keeps being polled.
			attribReportingStatus_new = REPORT_CONFIGURED_MASK;
		} catch (final Throwable t) {
			// log the exception first
			log.error(logPrefix + "Error while writing reporting configuration for property " + property
					+ " mapped to attribute with id " + attributeId + " in cluster " + aid.getClusterId(), t);
			// For any other failure, a device that sleeps when idle returns false so configure()
			// retries later. A device that is always listening falls through and stores status 0,
			// which leaves the attribute unconfigured for the next attempt.
			boolean rxOnWhenIdle = (device.getNodeDescriptor() != null && device.getNodeDescriptor().isReceiverOnWhenIdle());
			if (!rxOnWhenIdle) {
				return false;
			}
		}

		// update reporting properties
		setAttributeReporting(aid, attribReportingStatus_new);

		if (isSet(attribReportingStatus_new, REPORT_EVENTABLE_MASK)) {
			if (log.getDebug()) {
				log.debug(logPrefix + "Adding eventable property mapping " + attributeId + "->" + property, null);
			}
			setEventableProperty(property);
		}
		return true;
	}

	@Override
	public void configure(DeviceClassConfiguration dcConfiguration) throws ZigBeeException {
		if (dcConfiguration.getName().startsWith("ConfigureReporting")) {
			// Attribute report
			Map reporting = dcConfiguration.getProperties();
			AttributeIdentifier aid = getAttributeIdentifier(reporting);
			if (aid == null) {
				return; // nothing to do
			}

			int newPriority = getPriority(dcConfiguration.getProperties());
			Map oldConfig = (reportConfigs != null) ? reportConfigs.get(aid) : null;
			if (oldConfig != null) {
				int oldPriority = getPriority(oldConfig);
				// Equal priority keeps the earlier configuration. A missing priority counts as 0,
				// so an unprioritized configuration never replaces an existing one.
				if (oldPriority >= newPriority) { // the configuration with the higher priority stays
					if (log.getDebug()) {
						log.debug(logPrefix + "Received a ConfigureReporting " + dcConfiguration + " for cluster id "
								+ ByteUtils.toHexString(aid.getClusterId()) + ", attribute id "
								+ ByteUtils.toHexString(aid.getId()) + " but one already exists: " + oldConfig, null);
					}
					return; // don't overwrite the configuration
				}
			}

			if (reportConfigs == null) {
				reportConfigs = new HashMap<AttributeIdentifier, Map>();
			}
			reportConfigs.put(aid, reporting);

			// Before the first successful configure(), the configuration is only recorded.
			// processReportableAttribute applies it during configure(). Afterwards it is applied
			// at once, unless it is disabled or ignored.
			if (configured && !isBooleanSet(reporting, "disableReporting") && !isBooleanSet(reporting, "ignoreReporting")) {
				// createAttributeReportingConfiguration returns null without both intervals, and
				// configureReporting treats null as done.
				configureReporting(aid, createAttributeReportingConfiguration(aid, reporting));
			}
		} else if (dcConfiguration.getName().startsWith("UnsupportedAttribute")) {
			// Unsupported attribute
			AttributeIdentifier aid = getAttributeIdentifier(dcConfiguration.getProperties());
			if (aid == null) {
				return; // nothing to do
			}

			if (unsupportedAttributes == null) {
				unsupportedAttributes = new HashSet<AttributeIdentifier>();
			}
			// Unsupported attributes only take effect the next time attribute mappings are
			// processed, because that is where they hide properties.
			unsupportedAttributes.add(aid);
		}
	}

	//
	// SPI for starting/stopping
	//

	@Override
	public boolean configure() {
		if (log.getDebug()) {
			log.debug(logPrefix + "Configuring", null);
		}

		// force short-circuit if preparing it fails
		this.configured = prepare() && createBinding() && processAttributeMappings() && processCommandMappings();

		return configured;
	}

	protected void postClusterChangedEvent(Map properties) {
		if (properties != null) {
			if (log.getDebug()) {
				log.debug(logPrefix + "Post device changed event: " + properties, null);
			}

			DeviceClassUtils.postDeviceEvent(getRootOrFirstLevel(this.zbHomeDevice), this, properties, log);
		}
	}

	protected boolean createBinding() {
		// Once bindingCreated is true, no bindings are attempted again until deactivate() resets
		// it.
		if (!this.bindingCreated) {
			int endpoint = this.getEndpoint();
			ZigBeeDevice zbDevice = this.zbHomeDevice.getZigBeeDevice();
			ZigBeeDevice coordDevice = zbDevice.getCoordinatorConnection().getNodeDiscoveryService()
					.getDeviceByNetworkAddress(Constants._16_BIT_COORDINATOR_ADDRESS);

			if (coordDevice == null) {
				log.warning("Could not create binding for enpoint " + endpoint + " of device with UID "
						+ this.zbHomeDevice.getUID() + " : Coordinator not found!", null);
				return false;
			}

			boolean tBindingCreated = true;

			for (int i = 0; i < clusterIds.length; i++) {
				int clusterId = clusterIds[i];
				// Example key: endpoint 1, cluster 6 gives "bindingEP1CL6".
				String propertyName = BINDING_PROP_PREFIX + endpoint + "CL" + clusterId;

				HomeDeviceStorage storage = getRootStorage(this.zbHomeDevice);
				Object bindingProperty = storage.readStoredProperty(propertyName);
				// The per-cluster flag in root storage skips clusters bound in earlier runs, even
				// across deactivate().
				if (bindingProperty == null || !((Boolean) bindingProperty).booleanValue()) {
					// create binding
					if (log.getDebug()) {
						log.debug(
								logPrefix + "Creating binding for endpoint " + endpoint + " and cluster " + clusterId,
								null);
					}

					try {
						zbDevice.addBindingEntry(endpoint, 0, coordDevice.getIEEEAddress(),
								DeviceClassUtils.getCoordinatorMatchingEndpoint(coordDevice, zbDevice, endpoint),
								clusterId);

						// store binding property
						storage.storeProperty(propertyName, Boolean.TRUE);

					} catch (ZigBeeException e) {
						log.warning("Could not create binding for enpoint " + endpoint + " and cluster " + clusterId
								+ " for home device with UID " + this.zbHomeDevice.getUID(), e);
						int status = e.getStatus();
						// This status is stored as bound, the same as success, so binding is not
						// attempted again.
						if (status == 132) {
							storage.storeProperty(propertyName, Boolean.TRUE);
						} else if (status == -2 || status == -6) {
							// Only these two statuses make the whole binding step fail and be
							// retried. Any other failure is logged, left unstored, and does not
							// block configure().
							tBindingCreated = false;
						}
					}
				}
			}

			// Clusters that already succeeded are stored individually, so a retry skips them.
			this.bindingCreated = tBindingCreated;
			return tBindingCreated;
		}

		return true;
	}

	protected String getPropertyByAttributeId(AttributeIdentifier aid) {
		Iterator<Map.Entry<String, AttributeIdentifier[]>> it = propertyToAttributes.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, AttributeIdentifier[]> e = it.next();
			AttributeIdentifier[] ids = e.getValue();
			for (int i = 0; i < ids.length; i++) {
				if (aid.equals(ids[i])) {
					return e.getKey();
				}
			}
		}

		return null;
	}

	//
	// Getting specific property value, setting specific property value,
	// executing operations, executing operations blocking
	//

	/**
	 * Reads the current value of the property from the device.
	 *
	 * @param property
	 *            the property name
	 * @return the property value
	 * @throws HomeDeviceException
	 *             if the property is not supported or could not be read
	 */
	public Object getPropertyHDM(String property) throws HomeDeviceException {
		try {
			return this.getProperty(property);
		} catch (final Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	public Object getProperty(String property) throws IOException {
		AttributeIdentifier[] ids = propertyToAttributes.get(property);

		if (ids == null || ids.length == 0) {
			throw new IOException(this.getDeviceClass() + " " + property + " property is not supported!");
		}
		if (ids.length == 1) {
			return attributeValueToPropertyValue(ids[0], readAttribute(ids[0]));
		}

		// Multi-attribute properties are read in one grouped call and then combined by
		// attributesValuesToPropertyValue.
		return attributesValuesToPropertyValue(ids, readAttributes(ids));
	}

	/**
	 * Changes the value of a property provided by this home device by writing
	 * its first attribute.
	 *
	 * @param propertyName
	 *            the property's name
	 * @param propertyValue
	 *            the property's new value
	 * @throws HomeDeviceException
	 *             if the property could not be set
	 */
	protected void setPropertyHDM(String propertyName, Object propertyValue) throws HomeDeviceException {
		try {
			this.setProperty(propertyName, propertyValue);
		} catch (final Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	/**
	 * Sets the value of a property by writing its first attribute.
	 *
	 * @param propertyName
	 *            the property's name
	 * @param propertyValue
	 *            the property's new value
	 * @throws IOException
	 *             if the property is not supported or could not be written
	 */
	protected void setProperty(String propertyName, Object propertyValue) throws IOException {
		AttributeIdentifier[] ids = propertyToAttributes.get(propertyName);

		if (ids == null || ids.length == 0) {
			throw new IOException(this.getDeviceClass() + " " + propertyName + " property is not supported!");
		}

		// Only the first attribute is written, even when the property maps to several.
		this.writeAttribute(ids[0], this.propertyValueToAttributeValue(propertyName, propertyValue));
	}

	/**
	 * Execute the operation
	 *
	 * @param operation
	 *            the operation to be executed
	 * @param affectedProperty
	 *            the property which is affected by this operation
	 * @param parameters
	 *            the parameters of the operation
	 * @param expectingDefaultResponse
	 *            whether to parse default response
	 * @param blocking
	 *            whether to wait for the response
	 * @return result with Operation Response if the method is blocking.
	 * @throws HomeDeviceException
	 *             if the operation could not be executed
	 */
	protected ZigBeeMessage executeOperationHDM(final String operation, String affectedProperty, Object[] parameters,
			boolean expectingDefaultResponse, boolean blocking) throws HomeDeviceException {
		try {
			return this.executeOperation(operation, affectedProperty, parameters, expectingDefaultResponse, blocking);
		} catch (final Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	/**
	 * Execute the operation
	 *
	 * @param operation
	 *            the operation to be executed
	 * @param affectedProperty
	 *            the property which is affected by this operation
	 * @param parameters
	 *            the parameters of the operation
	 * @param expectingDefaultResponse
	 *            whether to parse default response
	 * @param blocking
	 *            whether to wait for the response
	 * @return result with Operation Response if the method is blocking.
	 * @throws IOException
	 */
	protected ZigBeeMessage executeOperation(final String operation, String affectedProperty, Object[] parameters,
			boolean expectingDefaultResponse, boolean blocking) throws IOException {
		CommandIdentifier cmdId = (CommandIdentifier) operationToCommand.get(operation);

		if (cmdId == null) {
			throw new IOException(this.getDeviceClass() + " " + operation + " operation is not supported!");
		}

		return this.sendZCLCommand(cmdId, parameters, affectedProperty, expectingDefaultResponse, blocking);
	}

	/**
	 * Execute the operation
	 *
	 * @param operation
	 *            the operation to be executed
	 * @param affectedProperty
	 *            the property which is affected by this operation
	 * @throws IOException
	 *             if exception occurs while executing the operation
	 */
	protected ZigBeeMessage executeOperation(final String operation, String affectedProperty) throws IOException {
		return this.executeOperation(operation, affectedProperty, null, true, true);
	}

	/**
	 * Execute the operation with the specific parameters
	 *
	 * @param operation
	 *            the operation to be executed
	 * @param affectedProperty
	 *            the property which is affected by this operation
	 * @param parameters
	 *            the parameters of the operation
	 * @return the result
	 * @throws IOException
	 *             if exception occurs while executing the operation
	 */
	protected ZigBeeMessage executeOperation(final String operation, String affectedProperty, Object[] parameters)
			throws IOException {
		return this.executeOperation(operation, affectedProperty, parameters, true, true);
	}

	/**
	 * Execute the operation with the specific parameters
	 *
	 * @param operation
	 *            the operation to be executed
	 * @param affectedProperty
	 *            the property which is affected by this operation
	 * @param parameters
	 *            the parameters of the operation
	 * @param parseDefaultResponse
	 *            whether to parse default response
	 * @return the result
	 * @throws IOException
	 *             if exception occurs while executing the operation
	 */
	protected ZigBeeMessage executeOperation(final String operation, String affectedProperty, Object[] parameters,
			boolean parseDefaultResponse) throws IOException {
		return this.executeOperation(operation, affectedProperty, parameters, parseDefaultResponse, true);
	}

	protected ZigBeeMessage sendZCLCommandHDM(CommandIdentifier id, Object[] parameters, final String changedProperty,
			boolean parseDefaultResponse, boolean blocking) throws HomeDeviceException {
		try {
			return this.sendZCLCommand(id, parameters, changedProperty, parseDefaultResponse, blocking);
		} catch (final Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	protected ZigBeeMessage sendZCLCommand(CommandIdentifier id, Object[] parameters, final String changedProperty,
			boolean parseDefaultResponse, boolean blocking) throws IOException {
		ZCLMetaDataService zclMetaDataService = this.spi.getZCLMetaDataService();
		ZigBeeDevice zbDevice = this.zbHomeDevice.getZigBeeDevice();
		ZigBeeMessage zigBeeResponse = null;

		try {
			InternalDescriptor iDescriptor = zbDevice.getInternalDescriptor();
			String octetStringEncoding = null;
			String charStringEncoding = null;
			// Check the internal descriptor for the string encoding
			if (iDescriptor != null) {
				octetStringEncoding = iDescriptor.getOctetStringEncoding();
				charStringEncoding = iDescriptor.getCharStringEncoding();
			}
			// Get the transmit service
			TransmitService transmitService = zbDevice.getCoordinatorConnection().getTransmitService();
			// Construct the frame control field
			int frameControl = new FrameControlImpl(!id.isGeneral(), id.isManufacturerSpecific(),
					CLUSTER_TYPE_CLIENT == this.clusterType, false).getFrameControlByte();
			// create a frame
			Frame frame = ZCLFrameParser.createZCLFrame(zclMetaDataService, id.getDescription(), parameters,
					frameControl, id.getManufacturerCode(), octetStringEncoding, charStringEncoding);
			// create ZigBee frame with the frame
			ZigBeeMessage zigBeeMessage = new ZigBeeMessageImpl(zbDevice.getIEEEAddress(), zbDevice.getNetworkAddress(),
					this.getEndpoint(), this.getApplicationProfileId(), id.getClusterId(), frame,
					1);
			// if blocking method
			if (blocking) {
				// send the message get the response
				zigBeeResponse = transmitService.sendZigBeeMessageBlocking(zigBeeMessage);
				// if the User needs to parse the default response
				if (parseDefaultResponse && zigBeeResponse != null) {
					// get the status
					int status = getDefaultResponseStatus(zigBeeResponse, octetStringEncoding, charStringEncoding);
					// if the command did not succeed
					if (status != 0) {
						throw new IOException("Response returned status " + ZCLStatusEnumeration.toString(status));
					}
				}
			} else {
				// Non-blocking sends always return null and never check a default response.
				transmitService.sendZigBeeMessage(zigBeeMessage, null);
			}
		} catch (ZigBeeException zbe) {
			throw (IOException) new IOException("Could not execute command!").initCause(zbe);
		}

		// After a command, a non-eventable property is refreshed by the framework because no
		// report will arrive. Refresh errors are only logged.
		if (changedProperty != null) {
			if (!this.isEventableProperty(changedProperty)) {
				try {
					this.spi.homeDeviceRefresh(this.getDeviceHDM(), this, changedProperty);
				} catch (final RuntimeException re) {
					log.warning(logPrefix + "Error while calling HomeDeviceAdminSpi.spi.homeDeviceRefresh!", re);
				}
			}
		}

		return zigBeeResponse;
	}

	protected Object[] executeZCLCommandHDM(CommandIdentifier cmdRequestId, CommandIdentifier cmdResponseId,
			Object[] parameters) throws HomeDeviceException {
		try {
			return this.executeZCLCommand(cmdRequestId, cmdResponseId, parameters);
		} catch (final Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	/**
	 * It sends a ZCL command, then parses and returns the response.
	 * 
	 * @param cmdRequestId
	 *            command id
	 * @param cmdResponseId
	 *            response id
	 * @param parameters
	 *            parameters required by the command
	 * @return the response to the sent command in Object array
	 */
	protected Object[] executeZCLCommand(CommandIdentifier cmdRequestId, CommandIdentifier cmdResponseId,
			Object[] parameters) throws IOException {
		// The refresh is skipped (null property), default-response parsing is off, and the reply
		// is parsed as cmdResponseId. A null reply gives a null result.
		return parseZCLMessage(cmdResponseId, this.sendZCLCommand(cmdRequestId, parameters, null, false, true));
	}

	protected void sendZCLResponse(CommandIdentifier id, int transactionId, Object[] parameters) throws IOException {
		ZigBeeDevice zbDevice = this.zbHomeDevice.getZigBeeDevice();
		try {
			InternalDescriptor iDescriptor = zbDevice.getInternalDescriptor();
			String octetStringEncoding = null;
			String charStringEncoding = null;
			// Check the internal descriptor for the string encoding
			if (iDescriptor != null) {
				octetStringEncoding = iDescriptor.getOctetStringEncoding();
				charStringEncoding = iDescriptor.getCharStringEncoding();
			}
			// Construct the frame control
			int frameControl = new FrameControlImpl(!id.isGeneral(), id.isManufacturerSpecific(),
					CLUSTER_TYPE_CLIENT == this.clusterType, true).getFrameControlByte();
			// create ZCL frame
			ZCLFrame frame = ZCLFrameParser.createZCLFrame(this.spi.getZCLMetaDataService(), id.getDescription(),
					parameters, frameControl, id.getManufacturerCode(), transactionId, octetStringEncoding,
					charStringEncoding);
			// create zigbee message
			ZigBeeMessage zbResponse = new ZigBeeMessageImpl(zbDevice.getIEEEAddress(), zbDevice.getNetworkAddress(),
					this.getEndpoint(), this.getApplicationProfileId(), id.getClusterId(), frame,
					1);
			// send the response
			zbDevice.getCoordinatorConnection().getTransmitService().sendZigBeeMessage(zbResponse);
		} catch (ZigBeeException zbe) {
			log.warning(logPrefix + "Can't send command " + id.getId() + " of cluster " + id.getClusterId(), zbe);

			throw (IOException) new IOException(
					"Can not send command with id:" + id.getId() + " and cluster " + id.getClusterId()).initCause(zbe);
		}
	}

	/**
	 * It parses the received message as the specified command.
	 *
	 * @param id
	 *            the command id
	 * @param message
	 *            the received zigbee message
	 * @return the parsed command parameters, or null if message is null
	 */
	protected Object[] parseZCLMessageHDM(CommandIdentifier id, ZigBeeMessage message) throws HomeDeviceException {
		try {
			return this.parseZCLMessage(id, message);
		} catch (final Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	protected Object[] parseZCLMessage(CommandIdentifier id, ZigBeeMessage message) throws IOException {
		if (message == null) {
			return null;
		}
		if (id.getDescription() == null) {
			throw new IOException("Missing metadata!");
		}
		InternalDescriptor descriptor = this.zbHomeDevice.getZigBeeDevice().getInternalDescriptor();
		String octetStringEncoding = null;
		String charStringEncoding = null;
		if (descriptor != null) {
			octetStringEncoding = descriptor.getOctetStringEncoding();
			charStringEncoding = descriptor.getCharStringEncoding();
		}

		try {
			return ZCLFrameParser.parseZCLFrame(this.spi.getZCLMetaDataService(), id.getDescription(),
					(ZCLFrame) message.getFrame(), octetStringEncoding, charStringEncoding);
		} catch (ZigBeeException zbe) {
			throw (IOException) new IOException("Error while parsing ZCL message!").initCause(zbe);
		}
	}

	//
	// Writing attributes
	//

	/**
	 * Writes the specified attribute
	 *
	 * @param id
	 *            the attribute identifier
	 * @param data
	 *            the data which should be written
	 * @throws IOException
	 *             if the attribute could not be written
	 */
	protected void writeAttribute(AttributeIdentifier id, Object data) throws IOException {
		String aName = id.getName();
		if (log.getDebug()) {
			log.debug(logPrefix + "Writing attribute " + aName, null);
		}

		int frameControl = new FrameControlImpl(false, id.isManufacturerSpecific(), CLUSTER_TYPE_CLIENT == this.clusterType,
				true).getFrameControlByte();

		AttributeStatusRecord record;
		try {
			record = ZCLGeneralCommandsUtils.writeAttributes(this.spi.getZCLMetaDataService(),
					this.zbHomeDevice.getZigBeeDevice(), frameControl, id.getManufacturerCode(), this.getEndpoint(),
					this.getApplicationProfileId(), id.getClusterId(), new int[] { id.getId() },
					new int[] { id.getType() }, new Object[] { data })[0];

			if (record.getStatus() != 0) {
				throw new IOException("Could not write attribute " + aName);
			}
		} catch (ZigBeeException zbe) {
			throw (IOException) new IOException("Could not write attribute " + aName).initCause(zbe);
		}
	}

	/**
	 * Writes the specific attributes with the new data
	 *
	 * @param attributeIdentifiers
	 *            the identifiers of all attributes which should be written
	 * @param data
	 *            the data of all attributes which should be written. Each value
	 *            corresponds to the identifier with the same index
	 * @throws IOException
	 *             if the attributes could not be written
	 * @throws IllegalArgumentException
	 *             if the identifiers or data are not correct
	 */
	protected void writeAttributes(AttributeIdentifier[] attributeIdentifiers, Object[] data) throws IOException,
			IllegalArgumentException {
		// validate parameters
		if (attributeIdentifiers == null || data == null || attributeIdentifiers.length == 0
				|| attributeIdentifiers.length != data.length) {
			throw new IllegalArgumentException("Arrtibute identifiers or their data are not correct.");
		}

		validateUniqueIdentifiers(attributeIdentifiers);

		// Split the attributeIdentifiers array according to cluster id and manufacturer specific flag
		List categories = split(attributeIdentifiers);
		Iterator i = categories.iterator();
		// For each category
		while (i.hasNext()) {
			final AttributeIdentifier[] categoryIds = (AttributeIdentifier[]) i.next();
			int[] ids = new int[categoryIds.length];
			int[] types = new int[categoryIds.length];
			Object[] values = new Object[categoryIds.length];
			// For the specific category get the attribute Id, type and map the data values
			for (int j = 0; j < categoryIds.length; j++) {
				ids[j] = categoryIds[j].getId();
				types[j] = categoryIds[j].getType();
				// Values are matched to identifiers by equality. This relies on
				// validateUniqueIdentifiers so that each identifier maps to exactly one data
				// entry.
				values[j] = mapDataValues(categoryIds[j], attributeIdentifiers, data);
			}
			// Construct the frame control field
			int frameControl = new FrameControlImpl(false, categoryIds[0].isManufacturerSpecific(),
					CLUSTER_TYPE_CLIENT == this.clusterType, true).getFrameControlByte();

			AttributeStatusRecord[] records;
			try {
				// Write attributes
				records = ZCLGeneralCommandsUtils.writeAttributes(this.spi.getZCLMetaDataService(),
						this.zbHomeDevice.getZigBeeDevice(), frameControl, (categoryIds[0]).getManufacturerCode(),
						this.getEndpoint(), this.getApplicationProfileId(), categoryIds[0].getClusterId(), ids, types,
						values);

				// Groups are written one after another. A failure in a later group leaves earlier
				// groups already written on the device.
				for (AttributeStatusRecord record : records) {
					if (record.getStatus() != 0) {
						throw new IOException("Could not write attributes " + record.getAttributeId());
					}
				}
			} catch (ZigBeeException zbe) {
				throw (IOException) new IOException(
						"Could not write attributes " + getAttributeNames(attributeIdentifiers)).initCause(zbe);
			}
		}
	}

	/**
	 * It maps each category id with the data.
	 * 
	 * @param categoryId
	 *            an array element of the categories
	 * @param originalIds
	 *            the whole set of ids
	 * @param data
	 *            all data sent by the user
	 * @return the associated to the category id object
	 */
	private Object mapDataValues(AttributeIdentifier categoryId, AttributeIdentifier[] originalIds, Object[] data) {
		// Returns null when no identifier is equal, which would send a null value for that
		// attribute.
		for (int i = 0; i < originalIds.length; i++) {
			if (categoryId.equals(originalIds[i])) {
				return data[i];
			}
		}
		return null;
	}

	//
	// Reading attributes
	//

	/**
	 * Reads the specified attribute
	 *
	 * @param id
	 *            the attribute identifier
	 * @return the attribute value
	 * @throws HomeDeviceException
	 *             if the attribute could not be read
	 */
	protected Object readAttributeHDM(AttributeIdentifier id) throws HomeDeviceException {
		try {
			return this.readAttribute(id);
		} catch (final Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	protected Object readAttribute(AttributeIdentifier id) throws IOException {
		String aName = id.getName();
		if (log.getDebug()) {
			log.debug(logPrefix + "Reading attribute " + aName, null);
		}

		int frameControl = new FrameControlImpl(false, id.isManufacturerSpecific(), CLUSTER_TYPE_CLIENT == this.clusterType,
				false).getFrameControlByte();

		AttributeStatusRecord record;
		try {
			record = ZCLGeneralCommandsUtils.readAttribute(this.spi.getZCLMetaDataService(),
					this.zbHomeDevice.getZigBeeDevice(), frameControl, id.getManufacturerCode(), this.getEndpoint(),
					this.getApplicationProfileId(), id.getClusterId(), id.getId());

			if (record == null) {
				throw new IOException("No value returned for attribute " + aName);
			}
			// Both non-zero branches throw the same message. Any non-zero status fails the read.
			if (record.getStatus() == 134) {
				throw new IOException("Could not obtain " + aName);
			}
			if (record.getStatus() != 0) {
				throw new IOException("Could not obtain " + aName);
			}

			Object value = record.getAttributeValue();
			if (log.getDebug()) {
				log.debug(logPrefix + "Attribute " + aName + " value is: " + value, null);
			}
			return value;
		} catch (ZigBeeException zbe) {
			throw (IOException) new IOException("Could not obtain " + aName).initCause(zbe);
		}
	}

	/**
	 * Reads the specified attributes
	 *
	 * @param ids
	 *            the attribute identifiers
	 * @return the attribute values in the order of the identifiers
	 * @throws HomeDeviceException
	 *             if the attributes could not be read
	 */
	protected Object[] readAttributesHDM(AttributeIdentifier[] ids) throws HomeDeviceException {
		try {
			return this.readAttributes(ids);
		} catch (final Exception e) {
			throw new HomeDeviceException(e.getMessage(), 5, e);
		}
	}

	protected Object[] readAttributes(AttributeIdentifier[] ids) throws IOException {
		if (log.getDebug()) {
			log.debug(logPrefix + "Reading attributes " + getAttributeNames(ids), null);
		}

		// Duplicates are rejected up front because results and data are matched back to
		// identifiers by equality or id.
		validateUniqueIdentifiers(ids);
		List lCategories = split(ids);
		Object[] values = new Object[ids.length];

		try {
			Iterator i = lCategories.iterator();

			while (i.hasNext()) {
				final AttributeIdentifier[] aids = (AttributeIdentifier[]) i.next();
				final AttributeIdentifier id = aids[0];

				// Construct the frame control
				int frameControl = new FrameControlImpl(false, id.isManufacturerSpecific(), CLUSTER_TYPE_CLIENT == this.clusterType,
						false).getFrameControlByte();
				// Get the attribute ids in aids array
				int[] aid = getAttributesIds(aids);
				// Read the attributes from the ZigBee device
				AttributeStatusRecord[] records = ZCLGeneralCommandsUtils.readAttributes(spi.getZCLMetaDataService(),
						this.zbHomeDevice.getZigBeeDevice(), frameControl, id.getManufacturerCode(), this.getEndpoint(),
						this.getApplicationProfileId(), id.getClusterId(), aid);
				// A null record array fails the whole read, including groups that were already
				// read.
				if (records == null) {
					throw new IOException("No value returned for attributes " + getAttributeNames(aids));
				}
				// The full ids array is passed, not the group, so each group's records land at the
				// caller's positions and values fill up across all groups.
				this.setAttributeValues(ids, records, values);
			}

			return values;
		} catch (ZigBeeException zbe) {
			throw (IOException) new IOException("Could not obtain attributes " + getAttributeNames(ids))
					.initCause(zbe);
		}
	}

	/**
	 * It takes the default response received from a command and parse it.
	 * 
	 * @param zbDefaultResponse
	 *            the zigbee message received from the ZigBee device as a result of
	 *            the executed command
	 * @param octetStringEncoding
	 *            the encoding format for octet strings
	 * @param charStringEncoding
	 *            the encoding format for char strings
	 * @return the status of the response
	 * @throws IOException
	 *             if the metadata is missing or the response could not be parsed
	 */
	private int getDefaultResponseStatus(ZigBeeMessage zbDefaultResponse, String octetStringEncoding,
			String charStringEncoding) throws IOException {
		// Get the zclMetaDataService
		ZCLMetaDataService zclMetaDataService = this.spi.getZCLMetaDataService();
		// Get the description for the default response (general command 11)
		CommandDescription defaultRsp = null;
		ClusterDescription cd = zclMetaDataService.getGeneralCommandsDescription();
		if (cd != null) {
			ClusterSectionDescription section = cd.getClientSectionDescription();
			if (section != null) {
				defaultRsp = section.getReceivedCommandDescription(11);
			}
		}
		// if the description is null => throw IOException
		if (defaultRsp == null) {
			throw new IOException("Missing metadata for a general command (default response)!");
		}
		// Get the frame from the zigbee message
		final ZCLFrame rspFrame = (ZCLFrame) zbDefaultResponse.getFrame();

		try {
			// Parse the frame
			Object[] rsp = ZCLFrameParser.parseZCLFrame(zclMetaDataService, defaultRsp, rspFrame, octetStringEncoding,
					charStringEncoding);
			// Return the status from the result
			return ((Integer) rsp[1]).intValue();
		} catch (ZigBeeException zbe) {
			throw (IOException) new IOException("Could not parse default response!").initCause(zbe);
		}
	}

	/**
	 * It gets the reporting status of the attribute and if reporting has not been
	 * configured it sends configure reporting command.
	 *
	 * @param aid
	 *            the attribute for which to configure reporting
	 * @return false if configuring the reporting failed and should be retried,
	 *         else true.
	 */
	private boolean processReportableAttribute(AttributeIdentifier aid) {

		final int attribReportingStatus = getAttributeReporting(aid);
		if (isSet(attribReportingStatus, REPORT_CONFIGURED_MASK)) {
			if (log.getDebug()) {
				log.debug(logPrefix + "Reporting for cluster: " + aid.getClusterId() + " and attribute: " + aid.getId()
						+ " has already been done!", null);
			}
			String pName = getPropertyByAttributeId(aid);
			if (pName != null && isSet(attribReportingStatus, REPORT_EVENTABLE_MASK)) {
				setEventableProperty(pName);
			}
			return true;
		}

		AttributeReportingConfiguration defReportingConfiguration = null;
		Map reportConfig = (reportConfigs != null) ? reportConfigs.get(aid) : null;
		if (reportConfig != null) { // has a received reporting configuration
			// disableReporting marks the attribute configured without sending anything, so it is
			// never configured automatically. ignoreReporting stores nothing and is checked again
			// on every run.
			if (isBooleanSet(reportConfig, "disableReporting")) {
				setAttributeReporting(aid, REPORT_CONFIGURED_MASK);
				return true;
			}
			if (isBooleanSet(reportConfig, "ignoreReporting")) {
				return true;
			}
			defReportingConfiguration = createAttributeReportingConfiguration(aid, reportConfig);
		} else {
			defReportingConfiguration = getDefaultReportingConfiguration(aid);
		}

		if (defReportingConfiguration == null) {
			if (log.getDebug()) {
				log.debug(logPrefix + "No default reporting configuration returned for attribute " + aid.getId(), null);
			}
			return true;
		}

		return configureReporting(aid, defReportingConfiguration);
	}

	/**
	 * Collects all attributes from every property identified by its name and starts
	 * configuring reporting for every attribute.
	 *
	 */
	private boolean processReportableAttributes() {
		if (log.getDebug()) {
			log.debug(logPrefix + "Processing reportable attributes.", null);
		}

		Iterator<AttributeIdentifier[]> i = propertyToAttributes.values().iterator();
		while (i.hasNext()) {
			for (AttributeIdentifier aid : i.next()) {
				boolean hasReportConfig = (reportConfigs != null && reportConfigs.containsKey(aid));
				// Only eventable attributes, or attributes with a received configuration, get
				// reporting. The first one that needs a retry stops the loop.
				if (aid.isEventable() || hasReportConfig) {
					if (!processReportableAttribute(aid)) { // if not configured report
						return false;
					}
				}
			}
		}
		if (reportConfigs != null && !reportConfigs.isEmpty()) {
			// Received configurations are applied again, including those for attributes not mapped
			// to any property. Their results are ignored and do not affect the return value.
			reportConfigs.keySet().forEach(aid -> processReportableAttribute(aid));
		}

		return true;
	}

	/**
	 * It maps each property name to its attribute identifiers, tries to configure
	 * attribute reporting and constructs the property metadata. The reporting
	 * configuration is done only for those attributes that are reportable and
	 * have not been successfully configured previously.
	 * 
	 * Note: If property metadata customization previously failed this method calls
	 * customizePropertyMetaData method again for each failed property.
	 * 
	 * @return true if mapping has been done successfully and reportable attributes
	 *         are configured for reporting if needed.
	 */
	private boolean processAttributeMappings() {
		boolean customized = true;

		if (!attributeMappingProcessed) {
			if (log.getDebug()) {
				log.debug(logPrefix + "Processing attribute mappings.", null);
			}

			ArrayList unmappedProperties = new ArrayList();
			String[] sPropertyNames = getPropertyNames();
			if (sPropertyNames != null) {
				for (int i = 0; i < sPropertyNames.length; ++i) {
					AttributeIdentifier[] ids = getAttributeIdsForProperty(sPropertyNames[i]);
					if (ids == null) {
						unmappedProperties.add(sPropertyNames[i]);
					} else {
						// A property with any attribute marked unsupported is left out of
						// propertyToAttributes, so it cannot be read or written. It still gets no
						// metadata entry.
						if (hasUnsupportedAttributes(ids)) {
							if (log.getDebug()) {
								log.debug(logPrefix + "Hide unsupported attributes " + getAttributeNames(ids), null);
							}
						} else {
							if (log.getDebug()) {
								log.debug(logPrefix + "Adding attribute mapping " + getAttributeNames(ids) + "->"
										+ sPropertyNames[i], null);
							}
							propertyToAttributes.put(sPropertyNames[i], ids);
						}
					}
				}
			}

			// Reporting runs before metadata is built and its result feeds customized. A retry
			// therefore repeats the whole mapping pass, not only the failed metadata.
			customized &= processReportableAttributes();

			synchronized (metaDataLock) {
				int size = propertyToAttributes.size() + unmappedProperties.size();
				// The maps are created with load factor 1 and an exact size, so they never rehash
				// while filling.
				propertyToMetaData = new HashMap(size, 1);

				Iterator<Map.Entry<String, AttributeIdentifier[]>> iMapped = propertyToAttributes.entrySet().iterator();
				while (iMapped.hasNext()) {
					Map.Entry<String, AttributeIdentifier[]> iProp = iMapped.next();

					customized &= setPropertyMetadata(iProp.getKey(), iProp.getValue());
				}

				Iterator iUnmapped = unmappedProperties.iterator();
				while (iUnmapped.hasNext()) {
					customized &= setPropertyMetadata((String) iUnmapped.next(), null);
				}
			}

			// The flag stays false when reporting or any customization failed, so the next
			// configure() rebuilds all mappings from scratch.
			this.attributeMappingProcessed = customized;
		} else {
			synchronized (metaDataLock) {
				if (propertyToMetaDataFailed != null && !propertyToMetaDataFailed.isEmpty()) {
					if (log.getDebug()) {
						log.debug(logPrefix + "Customizing failed property metadata.", null);
					}

					for (Iterator properties = propertyToMetaDataFailed.keySet().iterator(); properties.hasNext();) {
						String propertyName = (String) properties.next();

						Map metadata = (Map) propertyToMetaDataFailed.get(propertyName);
						if (log.getDebug()) {
							log.debug(logPrefix + "Customizing failed property metadata for " + propertyName, null);
						}
						if (customizePropertyMetaData(propertyName, metadata)) {
							if (log.getDebug()) {
								log.debug(
										logPrefix + "Customization successful for property metadata for " + propertyName,
										null);
							}
							if (metadata != null) {
								propertyToMetaData.put(propertyName, Collections.unmodifiableMap(metadata));
							}

							properties.remove();
						} else {
							customized = false;
						}
					}
				}
			}
		}

		return customized;
	}

	private boolean processCommandMappings() {
		boolean customized = true;

		if (!commandMappingsProcessed) {
			if (log.getDebug()) {
				log.debug(logPrefix + "Processing command mappings.", null);
			}

			ArrayList unmappedOperations = new ArrayList();
			String[] sOperationNames = getOperationNames();
			if (sOperationNames != null) {
				for (int i = 0; i < sOperationNames.length; ++i) {
					CommandIdentifier id = getCommandIdForOperation(sOperationNames[i]);
					if (id == null) {
						unmappedOperations.add(sOperationNames[i]);
					} else {
						if (log.getDebug()) {
							log.debug(logPrefix + "Adding command mapping " + id.getId() + "->" + sOperationNames[i],
									null);
						}
						operationToCommand.put(sOperationNames[i], id);
					}
				}
			}

			synchronized (metaDataLock) {
				int size = operationToCommand.size() + unmappedOperations.size();
				operationToMetaData = new HashMap(size, 1);

				Iterator iMapped = operationToCommand.entrySet().iterator();

				while (iMapped.hasNext()) {
					Map.Entry iProp = (Map.Entry) iMapped.next();

					customized &= setOperationMetadata((String) iProp.getKey(), (CommandIdentifier) iProp.getValue());
				}

				Iterator iUnmapped = unmappedOperations.iterator();
				while (iUnmapped.hasNext()) {
					customized &= setOperationMetadata((String) iUnmapped.next(), null);
				}
			}

			this.commandMappingsProcessed = customized;
		} else {
			synchronized (metaDataLock) {
				if (operationToMetaDataFailed != null && !operationToMetaDataFailed.isEmpty()) {
					if (log.getDebug()) {
						log.debug(logPrefix + "Customizing failed operation metadata.", null);
					}

					for (Iterator operations = operationToMetaDataFailed.keySet().iterator(); operations.hasNext();) {
						String operationName = (String) operations.next();

						Map metadata = (Map) operationToMetaDataFailed.get(operationName);
						if (log.getDebug()) {
							log.debug(logPrefix + "Customizing failed operation metadata for " + operationName, null);
						}
						if (customizeOperationMetaData(operationName, metadata)) {
							if (log.getDebug()) {
								log.debug(
										logPrefix + "Customization successful for operation metadata for "
												+ operationName,
										null);
							}
							if (metadata != null) {
								operationToMetaData.put(operationName, Collections.unmodifiableMap(metadata));
							}

							operations.remove();
						} else {
							customized = false;
						}
					}
				}
			}
		}

		return customized;
	}

	@SuppressWarnings("deprecation")
	private HomeDeviceStorage getRootStorage(HomeDeviceSpiAccess device) {
		HomeDeviceSpiAccess parent = device.getParentHomeDevice();

		// Walks up to the device with no parent and uses its storage.
		return (parent == null) ? device.getHomeDeviceStorage() : this.getRootStorage(parent);
	}

	private static int getPriority(Map props) {
		if (props == null) {
			return 0;
		}

		// Priority must be an Integer, and anything missing counts as 0.
		Integer iPriority = (Integer) props.get("priority");
		int priority = 0;
		if (iPriority != null) {
			priority = iPriority.intValue();
		}

		return priority;
	}

	private AttributeReportingConfiguration createAttributeReportingConfiguration(AttributeIdentifier aid,
			Map reporting) {
		Number iMinReportingInterval = (Number) reporting.get("minReportingInterval");
		if (iMinReportingInterval == null) {
			return null;
		}
		Number iMaxReportingInterval = (Number) reporting.get("maxReportingInterval");
		if (iMaxReportingInterval == null) {
			return null;
		}

		AttributeReportingConfiguration config = this.getDefaultReportingConfiguration(aid);
		// The received intervals and change override the defaults. This assumes
		// getDefaultReportingConfiguration returns a non-null object for aid.
		config.setMinReportingInterval(iMinReportingInterval.intValue());
		config.setMaxReportingInterval(iMaxReportingInterval.intValue());
		// A missing reportableChange sets null.
		config.setReportableChange(reporting.get("reportableChange"));

		return config;
	}

	private boolean hasUnsupportedAttributes(AttributeIdentifier[] aids) {
		if (unsupportedAttributes == null) {
			return false;
		}

		for (AttributeIdentifier aid : aids) {
			if (unsupportedAttributes.contains(aid)) {
				return true;
			}
		}

		return false;
	}

	private boolean setPropertyMetadata(String property, AttributeIdentifier[] ids) {
		if (log.getDebug()) {
			log.debug(logPrefix + "Customizing default metadata for property " + property, null);
		}

		Map metadata = constructPropertyMetadata(property, ids);
		// Null default metadata counts as success, and the property simply has no metadata.
		if (metadata == null) {
			if (log.getDebug()) {
				log.debug(logPrefix + "Null metadata for property " + property, null);
			}

			return true;
		}

		if (customizePropertyMetaData(property, metadata)) {
			// Stored metadata is wrapped unmodifiable, while the failed map keeps the mutable copy
			// for the next customize attempt.
			propertyToMetaData.put(property, Collections.unmodifiableMap(metadata));
		} else {
			if (log.getDebug()) {
				log.debug(logPrefix + "Customizing default metadata for property " + property + " failed!", null);
			}

			if (propertyToMetaDataFailed == null) {
				propertyToMetaDataFailed = new HashMap(3);
			}

			propertyToMetaDataFailed.put(property, metadata);

			return false;
		}

		return true;
	}

	private boolean setOperationMetadata(String operation, CommandIdentifier id) {
		if (log.getDebug()) {
			log.debug(logPrefix + "Customizing default metadata for operation " + operation, null);
		}

		Map metadata = constructOperationMetadata(operation, id);
		if (metadata == null) {
			if (log.getDebug()) {
				log.debug(logPrefix + "Null metadata for operation " + operation, null);
			}

			return true;
		}

		if (customizeOperationMetaData(operation, metadata)) {
			operationToMetaData.put(operation, Collections.unmodifiableMap(metadata));
		} else {
			if (log.getDebug()) {
				log.debug(logPrefix + "Customizing default metadata for operation " + operation + " failed!", null);
			}

			if (operationToMetaDataFailed == null) {
				operationToMetaDataFailed = new HashMap(3);
			}

			operationToMetaDataFailed.put(operation, metadata);

			return false;
		}

		return true;
	}

	/**
	 * Finds the attribute and returns its index in the array of attribute ids.
	 *
	 * @param attributeId
	 *            - the id of the attribute
	 * @param ids
	 *            - array of attribute identifiers
	 * @return the position (index), or -1 if not found
	 */
	private int findAttributeIndex(int attributeId, AttributeIdentifier[] ids) {
		for (int i = 0, iln = ids.length; i < iln; ++i) {
			if (ids[i].getId() == attributeId) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Sets the attribute value of each record in the result array using the index
	 * of the attribute in the array of attribute ids. If attribute status is bad
	 * the attribute value in the result array is null.
	 * 
	 * @param ids
	 * @param records
	 * @param valeus
	 */
	private void setAttributeValues(AttributeIdentifier[] ids, AttributeStatusRecord[] records, Object[] valeus) {
		for (int i = 0, iln = records.length; i < iln; ++i) {
			// Records are placed by attribute id. A record whose id is not among ids is skipped,
			// and if two ids share an attribute number on different clusters, the first one wins.
			int aIndex = findAttributeIndex(records[i].getAttributeId(), ids);
			if (aIndex >= 0) {
				if (records[i].getStatus() != 0) {
					String error = "Could not obtain " + ids[aIndex].getName() + " status: "
							+ ZCLStatusEnumeration.toString(records[i].getStatus());
					log.warning(logPrefix + error, new IOException(error));
					// A failed status gives a null slot and a warning instead of an exception, so
					// one bad attribute does not fail the whole read.
					valeus[aIndex] = null; // mark it as read with error
				} else {
					valeus[aIndex] = records[i].getAttributeValue();
				}
			}
		}
	}

	/***
	 * It takes the array of attribute identifiers and returns their ids.
	 * 
	 * @param ids
	 *            the array of identifiers for which ids to be returned
	 * @return the attributes ids
	 */
	private int[] getAttributesIds(AttributeIdentifier[] ids) {
		int[] tmp = new int[ids.length];
		// Put the ids from the specific AttributeIdentifier to the
		// corresponding array slot
		for (int i = 0; i < ids.length; i++) {
			tmp[i] = ids[i].getId();
		}

		return tmp;
	}

	/**
	 * It splits the array of attribute identifiers according to cluster id and
	 * manufacturer specific flag, and then by data size
	 * 
	 * @param ids
	 * @return the list of attribute identifier arrays
	 */
	private List split(AttributeIdentifier[] ids) {
		// Create Map of categories lists
		Map mCategories = new HashMap();
		// Get attribute identifiers length
		int ln = ids.length;

		for (int i = 0; i < ln; i++) {
			AttributeIdentifier id = ids[i];
			// Object for identifying the cluster
			Integer key = new Integer((id.getClusterId() << 1) | (id.isManufacturerSpecific() ? 1 : 0));
			// Get the list from the category
			List tids = (List) mCategories.get(key);
			// If there is no such category => create new one
			if (tids == null) {
				mCategories.put(key, tids = new ArrayList());
			}
			// add the attribute id to the list
			tids.add(id);
		}
		// Create list to categorize
		List lCategories = new ArrayList();
		// The order of the groups follows HashMap iteration, not the input order. Callers map
		// results back by attribute id rather than by position.
		Iterator i = mCategories.values().iterator();
		// Get values for each of the values in the map
		while (i.hasNext()) {
			splitByDataSize(lCategories, (List) i.next());
		}

		return lCategories;
	}

	/**
	 * Groups the attribute identifiers in maximum DEFAULT_MAXIMUM_DATA_SIZE bytes.
	 * 
	 * @param lCategories
	 *            the list of categories
	 * @param aList
	 *            the list of attribute identifiers to be grouped
	 */
	private void splitByDataSize(List lCategories, List aList) {
		int size = 0;
		// List for grouping the attributes identifiers
		List maxSizeList = new ArrayList();

		Iterator iterator = aList.iterator();
		while (iterator.hasNext()) {
			AttributeIdentifier id = (AttributeIdentifier) iterator.next();

			int attributeValueLength = DataTypes.getOctetsPerType(id.getType());

			// Types without a fixed length always go into a single-attribute group and never add
			// to the running size.
			if (attributeValueLength == -1) { // the attribute type has no fixed length
				lCategories.add(new AttributeIdentifier[] { id }); // cannot be grouped with other attributes
				continue;
			}

			int attributeRecordSize = 3 + 1 + attributeValueLength;

			// Each record is budgeted as 3 + 1 + the value length in octets. Example: a 2-octet
			// type needs 6 bytes, so eight such attributes fill the 48-byte limit and a ninth
			// starts a new group.
			if ((size + attributeRecordSize) > DEFAULT_MAXIMUM_DATA_SIZE) {
				// create new list to group into
				lCategories.add(new AttributeIdentifier[0].getClass().cast(
						maxSizeList.toArray(new AttributeIdentifier[maxSizeList.size()])));
				// A group closes before the attribute that would overflow it, so each group stays
				// within DEFAULT_MAXIMUM_DATA_SIZE unless a single record is larger than the
				// limit.
				maxSizeList.clear();

				size = 0;
			}
			maxSizeList.add(id);
			size += attributeRecordSize;
		}

		if (!maxSizeList.isEmpty()) {
			lCategories.add(new AttributeIdentifier[0].getClass().cast(
					maxSizeList.toArray(new AttributeIdentifier[maxSizeList.size()])));
		}
	}

	/**
	 * Extract names from AttributeIdentifier array and formats them to be ready for
	 * pretty printing, i.e. Attribute1Name, Attribute2Name, Attribute3Name, ...
	 *
	 * @param ids
	 *            - the attribute identifiers for which will be returned attribute
	 *            names
	 * @return the formated attributes names
	 */
	private String getAttributeNames(AttributeIdentifier[] ids) {
		StringBuilder sbAttributeNames = new StringBuilder();

		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				sbAttributeNames.append(", ");
			}
			sbAttributeNames.append(ids[i].getName());
		}
		return sbAttributeNames.toString();
	}

	private String getAttributeReportingKey(AttributeIdentifier aid) {

		// Example key: endpoint 1, cluster 6, attribute 0 gives "attributeReportingEP1CL6AID0".
		return ATTRIBUTE_REPORT_PROP_PREFIX + this.getEndpoint() + "CL" + aid.getClusterId() + "AID" + aid.getId();
	}

	/**
	 * Returns the home device itself if it is the root, the first level below the
	 * root if the home device is deeper in the hierarchy.
	 */
	@SuppressWarnings("deprecation")
	private HomeDeviceSpiAccess getRootOrFirstLevel(HomeDeviceSpiAccess homeDevice) {
		HomeDeviceSpiAccess parent = homeDevice.getParentHomeDevice();

		if (parent == null) {
			return homeDevice;
		}

		// Stops one level below the root, and returns the device itself when it is the root.
		if (parent.getParentHomeDevice() == null) {
			return homeDevice;
		}

		return this.getRootOrFirstLevel(parent);
	}

	/**
	 * Extracts all constants. The constants must be strictly named according to
	 * this pattern
	 * <ul>
	 * <li>Properties - must begin with "PROPERTY_"</li>
	 * <li>Operations - must begin with "OPERATION_"</li>
	 * </ul>
	 *
	 * @param clazz
	 */
	private static void collectMetadata(Class clazz, List lPropertiesNames, List lOperationsNames)
			throws IllegalAccessException {

		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; ++i) {
			String fName = fields[i].getName();

			if (fName.startsWith(PREFIX_PROPERTY)) {
				// Fields are read statically with a null target. Only String values are collected,
				// so constants of other types with these prefixes are ignored.
				Object propValue = fields[i].get(null);
				if (propValue instanceof String) {
					lPropertiesNames.add(fields[i].get(null));
				}
			} else if (fName.startsWith(PREFIX_OPERATION)) {
				Object propValue = fields[i].get(null);
				if (propValue instanceof String) {
					lOperationsNames.add(fields[i].get(null));
				}
			}
		}
	}

	/**
	 * Collects the property and operation names from the specified class and its
	 * directly implemented interfaces.
	 *
	 * @param cName
	 *            name of the device class
	 * @param lPropertiesNames
	 *            all property names will be collected here
	 * @param lOperationsNames
	 *            all operation names will be collected here
	 */
	private static void collectMetadata(String cName, List lPropertiesNames, List lOperationsNames) {
		Class clazz = null;
		try {
			// An unknown class name leaves both lists empty, so the object exposes no properties
			// or operations.
			clazz = Class.forName(cName);
		} catch (ClassNotFoundException cnfe) {
			// ignore
			return;
		}

		try {
			// this device class
			collectMetadata(clazz, lPropertiesNames, lOperationsNames);

			// from implemented interfaces
			Class[] classes = clazz.getInterfaces();
			for (int j = 0; j < classes.length; ++j) {
				collectMetadata(classes[j], lPropertiesNames, lOperationsNames);
			}

		} catch (IllegalAccessException iae) {
			// ignore
		}
	}

	/**
	 * Checks the specified array for duplicate AttributeIdentifier objects and
	 * throws an IllegalArgumentException if one is found.
	 *
	 * @param attributeIdentifiers
	 */
	private static final void validateUniqueIdentifiers(AttributeIdentifier[] attributeIdentifiers) {
		// perform a simple linear search for duplicate item
		for (int i = 0; i < attributeIdentifiers.length; ++i) {
			// Quadratic pairwise check. Fine for the few attributes of one property.
			for (int j = i + 1; j < attributeIdentifiers.length; ++j) {
				if (attributeIdentifiers[i].equals(attributeIdentifiers[j])) {
					throw new IllegalArgumentException("Duplicate attribute identifier "
							+ attributeIdentifiers[i].getId() + " of cluster" + attributeIdentifiers[i].getClusterId());
				}
			}
		}
	}

	/**
	 * These item accessors return null or do nothing at this level.
	 */
	public String getUID() {
		return null;
	}

	public String getName() {
		return null;
	}

	public void setName(String name) {

	}

	public Set<String> getTags() {
		return null;
	}

	public void setTags(Set<String> tags) {

	}

	public List<String> getObjectClass() {
		return null;
	}

	public Map<String, ?> getAttributes() {
		return null;
	}

	public ItemMetadata getItemMetadata() {
		return null;
	}
}
