package com.zalnoren.mbs.impl.services.zigbee.da.items.provider.key;

import com.zalnoren.mbs.services.configtree.BaseConfigurable;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.Status;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ClusterSectionDescription;
import com.zalnoren.mbs.services.zigbee.metadata.provider.ZCLMetaDataService;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p><i>KeyInput</i> configuration representation. Contains the configuration groups and templates. 
 * Provides some validation during configuration updates.
 * 
 * <p>Syntax for configuration export / import:
 * XML:
 * <pre>
 * &lt;ConfigNode Name="ZigBeeKeyConfigurationTemplates"&gt;
 *       &lt;ConfigNode Name="group-1"&gt;
 *              &lt;ConfigNode Name="template-1"&gt;
 *                      &lt;ConfigNode Name="Filter"&gt;
 *                              &lt;Property Name="filter-property-key-1" Type="java.lang.String" Value="filter-property-value-1"/&gt;
 *                              &lt;Property Name="filter-property-key-2" Type="java.lang.String" Value="filter-property-value-2"/&gt;
 *                              &lt;Property Name="filter-property-key-n" Type="java.lang.String" Value="filter-property-value-n"/&gt;
 *                      &lt;/ConfigNode&gt;
 *                      &lt;ConfigNode Name="Configuration0"&gt;
 *                              &lt;Property Name="commandIdentifiersFilter" Type="java.lang.String" Value="command-filter"/&gt;
 *                              &lt;Property Name="identifier" Type="java.lang.String" Value="key-identifier"/&gt;
 *                              &lt;Property Name="clusterIdentifier" Type="java.lang.Integer" Value="cluster-id"/&gt;
 *                      &lt;/ConfigNode&gt;
 *                      &lt;ConfigNode Name="Configuration1"&gt;
 *                              &lt;Property Name="commandIdentifiersFilter" Type="java.lang.String" Value="command-filter"/&gt;
 *                              &lt;Property Name="identifier" Type="java.lang.String" Value="key-identifier"/&gt;
 *                              &lt;Property Name="clusterIdentifier" Type="java.lang.Integer" Value="cluster-id"/&gt;
 *                      &lt;/ConfigNode&gt;
 *                      . . .
 *              &lt;/ConfigNode&gt;
 *              &lt;ConfigNode Name="template-n"&gt;
 *              . . .
 *              &lt;/ConfigNode&gt;
 *       &lt;/ConfigNode&gt;
 *       &lt;ConfigNode Name="group-n"&gt;
 *       . . .
 *       &lt;/ConfigNode&gt;
 * &lt;/ConfigNode&gt;
 * </pre>
 */
public class KeyConfiguration extends BaseConfigurable {
	
	/**
	 * Configurable type.
	 */
	public static final String CONFIGURABLE_TYPE = "ZigBeeKeyConfigurationTemplates";
	
	/**
	 * Filter configuration nodes.
	 */
	protected static final String CFT_FILTER_NODE = "Filter";
	
	/**
	 * Key configuration nodes.
	 */
	protected static final String CFT_CONFIGURATION_NODE = "Configuration";
	
	/**
	 * Key configuration property
	 */
	protected static final String CFT_COMMAND_IDENTIFIER_FILTER = "commandIdentifiersFilter";
	
	/**
	 * Key configuration property
	 */
	protected static final String CFT_IDENTIFIER = "identifier";
	
	/**
	 * Key configuration property
	 */
	protected static final String CFT_CLUSTER_IDENTIFIER = "clusterIdentifier";

	private final Log log;
	
	public KeyConfiguration(Log log) {
		super(CONFIGURABLE_TYPE);
		this.log = log;
	}
	
	/**
	 * Only the first template whose filter matches the device is used, in the order groups and
	 * templates are returned; null means no configuration or no match.
	 */
	public List<Key> findMatch(ZCLMetaDataService zclMeta, Map properties) {
		ConfigNode root = getConfig();
		if (root == null) {
			return null;
		}
		Collection groups = root.children();
		if (groups == null) {
			return null;
		}
		for (final Iterator gi = groups.iterator(); gi.hasNext();) { // for each group
			ConfigNode group = (ConfigNode) gi.next();
			// Templates are visited group by group, so a template in an earlier group wins over a
			// more specific one later.
			for (final Iterator ti = group.children().iterator(); ti.hasNext();) { // for each template
				ConfigNode tNode = (ConfigNode) ti.next();
				if (isMatching(tNode, properties)) {
					return toKeyInfo(tNode, zclMeta, properties);
				}
			}
		}
		return null;
	}
	
	
	/**
	 * A whole-tree update with an existing configuration is split into one update per group,
	 * stopping at the first status code other than 1.
	 */
	public Status setConfig(String[] parentTree, ConfigNode childNode) {
		Status status = null;
		if (parentTree == null && getConfig() != null && childNode != null && childNode.children() != null) {
			// Set one by one template to save correctly active configurations
			for (final Iterator it = childNode.children().iterator(); it.hasNext();) {
				childNode = (ConfigNode) it.next();
				parentTree = new String[0];
				status = super.setConfig(parentTree, childNode);
				if (status.getStatusCode() != 1) {
					return status;
				}
			}
		}
		if (status == null) {
			// Reached for partial updates, for a first configuration, or for a root without
			// children.
			status = super.setConfig(parentTree, childNode);
		}
		return status;
	}
	
	
	public void dispose() {
		super.dispose();
	}
	
	/**
	 * Validates specified configuration add and update parameters.
	 * 
	 * @param path cft path, used only to deliver more details in case of problems
	 * @param node the configuration to validate
	 * @throws CftException configuration validation failed
	 * 
	 * @see BaseConfigurable#validate(String[], ConfigNode)
	 */
	protected void validate(String path[], ConfigNode node) throws CftException {
		// The path depth selects the level being validated: none is a group, one element a
		// template inside that group, two a configuration inside that template.
		if (path == null || path.length == 0) {
			validateGroup(node);
		} else {
			switch (path.length) {
			case 1:
				validateTemplate(path[0], node);
				break;
			case 2:
				validateConfig(path[0], path[1], node);
				break;
			default:
				throw new CftException(CONFIGURABLE_TYPE, path, "Unexpected configuration tree depth", null, null);
			}
		}
	}
	
	/**
	 * Validates the group node
	 * 
	 * @param node the group node
	 * @throws CftException validation failed
	 */
	private void validateGroup(ConfigNode node) throws CftException {
		String group = node.getName();
		
		if (log.getDebug()) {
			log.debug("[ZigBeeKeyConfiguration] Validate group " + group, null); 
		}
		
		String path[] = {group};
		// Backslashes are rejected in every node name at each level.
		if (group.indexOf('\\') != -1) {
			throw new CftException(CONFIGURABLE_TYPE, path, "Backslash (\\) are not allowed character in group name", null, null);
		}
		
		if (node.hasProperties()) {
			throw new CftException(CONFIGURABLE_TYPE, path, "Unexpected properties", null, null);
		}
		
		for (final Iterator i = node.children().iterator(); i.hasNext(); ) {
			validateTemplate(group, (ConfigNode) i.next());
		}
	}
	
	/**
	 * Validates the template node
	 * 
	 * @param group the group of the template
	 * @param node the template node
	 * @throws CftException validation failed
	 */
	private void validateTemplate(String group, ConfigNode node) throws CftException {
		String template = node.getName();
		
		if (log.getDebug()) {
			log.debug("[ZigBeeKeyConfiguration] Validate template " + group + "->" + template, null); 
		}
		

		String path[] = {group, template};
		if (template.indexOf('\\') != -1) {
			throw new CftException(CONFIGURABLE_TYPE, path, "Backslash (\\) are not allowed character in template name", null, null);
		}
		
		if (node.hasProperties()) {
			throw new CftException(CONFIGURABLE_TYPE, path, "Unexpected properties", null, null);
		}
		
		// A template without a Filter node could never match a device in isMatching, so it is
		// refused here.
		if (!node.hasChild(CFT_FILTER_NODE)) {
			throw new CftException(CONFIGURABLE_TYPE, path, "Missing mandatory node " + CFT_FILTER_NODE, null, null);
		}
		
		for (final Iterator i = node.children().iterator(); i.hasNext(); ) {
			validateConfig(group, template, (ConfigNode) i.next());
		}
	}
	
	/**
	 * Validates the config node
	 * 
	 * @param group the group of the template
	 * @param template the template of the config
	 * @param node the config node
	 * @throws CftException validation failed
	 */
	private void validateConfig(String group, String template, ConfigNode node) throws CftException {
		String config = node.getName();
		
		if (log.getDebug()) {
			log.debug("[ZigBeeKeyConfiguration] Validate configuration " + group + "->" + template + "->" + config, null); 
		}
		
		String path[] = {group, template, config};
		// Configuration nodes are leaves; any child would make the tree deeper than the three
		// levels handled.
		if (node.getChildrenCount() > 0) {
			throw new CftException(CONFIGURABLE_TYPE, path, 
					"Unexpected configuration tree depth", null, null);
		}
		
		if (config.indexOf('\\') != -1) {
			throw new CftException(CONFIGURABLE_TYPE, path, "Backslash (\\) are not allowed character in config name", null, null);
		}
		
		if (!node.hasProperties()) {
			throw new CftException(CONFIGURABLE_TYPE, path, "Fitler and Config nodes must have atleast one property", null, null);
		}
		
		// The Filter node may hold any properties; only the ConfigurationN nodes are restricted to
		// the three known properties.
		if (!config.equals(CFT_FILTER_NODE)) {
			if (!config.startsWith(CFT_CONFIGURATION_NODE)) {
				throw new CftException(CONFIGURABLE_TYPE, path, "Set valid configuration name '" + CFT_CONFIGURATION_NODE + "[number]'", null, null);
			}
			try {
				// The numeric suffix is later parsed in toKeyInfo as the key code, so it must be
				// an int here; "Configuration7" gives key code 7.
				Integer.parseInt(config.substring(CFT_CONFIGURATION_NODE.length()));
			} catch (NumberFormatException e) {
				throw new CftException(CONFIGURABLE_TYPE, path, "Set valid configuration name '" + CFT_CONFIGURATION_NODE + "[number]'", null, null);
			}
			
			validateProperty(path, CFT_COMMAND_IDENTIFIER_FILTER, String.class, node);
			validateProperty(path, CFT_IDENTIFIER, String.class, node);
			validateProperty(path, CFT_CLUSTER_IDENTIFIER, Integer.class, node);
			
			for (final Iterator i = node.keys().iterator(); i.hasNext(); ) {
				String name = (String) i.next();
				if (!name.equals(CFT_COMMAND_IDENTIFIER_FILTER) 
						&& !name.equals(CFT_IDENTIFIER)
						&& !name.equals(CFT_CLUSTER_IDENTIFIER)) {
					Object value = node.getProperty(name);
					throw new CftException(CONFIGURABLE_TYPE, path, "Unexpected configuration property", name, value == null ? null : value.toString());
				}
			}
		}
		
	}
	
	/**
	 * Validates property value
	 * 
	 * @param path cft path where the property is located
	 * @param property the name of the property
	 * @param clazz the expected value type 
	 * @param node the config node
	 * @throws CftException
	 */
	private void validateProperty(String path[], String property, Class clazz, ConfigNode node)  throws CftException {
		Object value = node.getProperty(property);
		if (value == null) {
			throw new CftException(CONFIGURABLE_TYPE, path, "Missing mandatory property " + property, property, null);
		} else if (!clazz.isInstance(value)) {
			String vc = getClassType(value.getClass());
			String tc = getClassType(clazz);
			throw new CftException(CONFIGURABLE_TYPE, path, "Wrong property type '" + vc + "', expected type '" + tc + "'", property, value.toString());
		}
	}
	
	/**
	 * Get class type name without prefix
	 * 
	 * @param clazz the class
	 * @return string with the class name
	 */
	private String getClassType(Class clazz) {
		String name = clazz.getName();
		// Example: "java.lang.Integer" becomes "Integer".
		return name.substring(name.lastIndexOf('.') + 1);
	}
	
	/**
	 * Check if template is matching with the device 
	 * 
	 * @param template the template
	 * @param properties the device description
	 * @return true if there is a match, false otherwise
	 */
	private boolean isMatching(ConfigNode template, Map properties) {
		ConfigNode filter = template.getChild(CFT_FILTER_NODE);
		// An empty filter never matches, so a template cannot match every device by accident.
		if (filter == null || !filter.hasProperties()) {
			return false;
		}
		// All filter properties must match; one mismatch rejects the template.
		for (final Iterator fi = filter.entries().iterator(); fi.hasNext(); ) {
			Map.Entry entry = (Map.Entry) fi.next();
			// Filter names use dotted configuration names, mapped to the device property names
			// before lookup.
			if (!areEquals(entry.getValue(), properties.get(getProviderKey((String) entry.getKey())))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Compares 2 property values
	 * 
	 * @param fProperty the filter property
	 * @param dProperty the device property
	 * @return true if equals, false otherwise
	 */
	private boolean areEquals(Object fProperty, Object dProperty) {
		if (fProperty == null || dProperty == null) {
			//A null value never matches
			return false;
		} else if (dProperty instanceof Integer) {
			Integer iValue = (Integer) dProperty;
			// An Integer device property matches either its decimal text or its hex text from
			// ByteUtils.toHexString with 4 and true.
			return fProperty.equals(iValue.toString()) || fProperty.equals(ByteUtils.toHexString(iValue, 4, true));
		} else if (dProperty instanceof int[]) {
			return fProperty.equals(ByteUtils.intArrayToString((int []) dProperty));
		} 
		return fProperty.equals(dProperty);
	}
	
	/**
	 * Gets the mapping between the configuration name and the provider key
	 * 
	 * @param key the configuration property name
	 * 
	 * @return the provider property name
	 */
	private String getProviderKey(String key) {
	    if ("profile.id".equals(key)) {
	    	return "profileId";
	    } else if ("device.id".equals(key)) {
	    	return "deviceId";
	    } else if ("input.clusters".equals(key)) {
	    	return "inputClusters";
	    } else if ("output.clusters".equals(key)) {
	    	return "outputClusters";
	    } else if ("active.endpoint".equals(key)) {
	    	return "endpointNumber";
	    } else if ("cluster.id".equals(key)) {
	    	return "clusterId";
	    }
	    return key;
	}
	
	/**
	 * Creates keys based on the template configurations
	 * 
	 * @param template the template
	 * @param zclMeta the ZCL metadata service
	 * @param properties the device description
	 * @return the keys
	 */
	private List<Key> toKeyInfo(ConfigNode template, ZCLMetaDataService zclMeta, Map properties) { 
		List<Key> infos = new ArrayList<>();
		// Both arrays may be absent; createFilter then rejects the cluster through
		// ByteUtils.contains.
		int[] inputClusters = (int[]) properties.get("inputClusters");
		int[] outputClusters = (int[]) properties.get("outputClusters");
		for (final Iterator ci = template.children().iterator(); ci.hasNext(); ) {
			ConfigNode config = (ConfigNode) ci.next();
			String name = config.getName();
			
			//false for Filter configuration node
			if (name.startsWith(CFT_CONFIGURATION_NODE) && name.length() > CFT_CONFIGURATION_NODE.length()) {
				int clusterId = ((Integer) config.getProperty(CFT_CLUSTER_IDENTIFIER)).intValue();
				String sFilters = (String) config.getProperty(CFT_COMMAND_IDENTIFIER_FILTER);
				Map<Integer, String> filter = null;
				
				try {
					// A bad configuration is logged and skipped so the other keys of the template
					// still load.
					filter = createFilter(zclMeta, clusterId, inputClusters, outputClusters, sFilters);
				} catch(Exception e) {
					//log only wrong configurations
					log.warning("[ZigBeeKeyConfiguration] Wrong key configuration name: " + name, e);
				}
				
				if (filter != null) {
					String keyCode = name.substring(CFT_CONFIGURATION_NODE.length());
					String identifier = (String) config.getProperty(CFT_IDENTIFIER);
					infos.add( new Key(Integer.parseInt(keyCode), identifier, clusterId, filter) );
				}
			}
		}
		
		return infos;
	}
	
	/**
	 * Creates a filter for specified cluster and command identifiers
	 * 
	 * @param zclMeta the ZCL metadata service
	 * @param clusterId the cluster identifier
	 * @param inputClusters the input clusters of the device
	 * @param outputClusters the output clusters of the device
	 * @param sFilters JSON array with the command identifiers to listen to
	 * @return the command identifiers mapped to their expected parameters
	 */
	private Map<Integer, String> createFilter(ZCLMetaDataService zclMeta, int clusterId, int[] inputClusters, int[] outputClusters, String sFilters) {
	    // The cluster must be one the device exposes, either as input or output.
	    if ( !ByteUtils.contains(clusterId, inputClusters) && !ByteUtils.contains(clusterId, outputClusters)) {
	    	throw new IllegalArgumentException("Cluster identifier " + clusterId + " not found!");
	    }
	    ClusterDescription cluster = zclMeta.getGeneralClusterDescription(clusterId, Integer.MAX_VALUE);
	    
	    if (cluster == null) {
	    	throw new IllegalArgumentException("No metadata found for cluster identifier : " + clusterId);
	    }
	    
	    Map<Integer, String> filters = new HashMap<>();
	    String tePrefix = "Invalid format of " + CFT_COMMAND_IDENTIFIER_FILTER + ": ";
	    try {
			JSONArray jFilters = new JSONArray(sFilters);
			// Each element is either a command id, matching any parameters-free notification, or a
			// two element array [id, [params]] matched against the exact JSON text of the params.
			for(int i = 0; i < jFilters.length(); i++) {
				Object filter = jFilters.get(i);
				if (filter instanceof JSONArray) {
					JSONArray cmd = (JSONArray)filter;
					if(cmd.length() != 2) {
						throw new IllegalArgumentException(tePrefix + cmd + " -> Only two elements are expected!");
					}
					Integer cmdId = getCommandId(zclMeta, cluster, cmd.get(0));
					Object parameters = cmd.get(1); 
					if (!(parameters instanceof JSONArray)) {
						throw new IllegalArgumentException(tePrefix + parameters + " -> Missing parameters for command: " + cmdId);
					}
					// A repeated command id replaces the earlier entry, so only the last
					// parameters for that id are kept.
					filters.put(cmdId, parameters.toString());
				} else {
					filters.put(getCommandId(zclMeta, cluster, filter), "");
				}
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(tePrefix + sFilters + " -> " + e.getMessage());
		}
	    // An empty JSON array is rejected because the key could never fire.
	    if (filters.isEmpty()) {
	    	throw new IllegalArgumentException(tePrefix + sFilters + " -> Missing command identifier!");
	    }
		return filters;
	}
	
	private Integer getCommandId(ZCLMetaDataService zclMeta, ClusterDescription cluster, Object id) {
		if (id instanceof Integer) {
			Integer iCommandId = (Integer) id;
			int commandId = iCommandId.intValue();
			// Negative ids are refused before any metadata lookup.
			if (commandId < 0) {
                throw new IllegalArgumentException("Invalid value for command identifier: " + commandId);
            }
			ClusterSectionDescription csd =  cluster.getClientSectionDescription();
            if (hasCommand(commandId, csd)) {
               return iCommandId;
            }
            //Check in the general commands
            ClusterDescription gCluster = zclMeta.getGeneralCommandsDescription();
            if (gCluster != null) {
                csd = gCluster.getServerSectionDescription();
                if (hasCommand(commandId, csd)) {
                    return iCommandId;
                }
            }
            throw new IllegalArgumentException("Command " + commandId + " is not amongst the commands of cluster " + cluster.getIdentifier());
		}
		throw new IllegalArgumentException("Invalid format of " + CFT_COMMAND_IDENTIFIER_FILTER + ": " + id + " is not an Integer!");
	}
	
	private boolean hasCommand(int id, ClusterSectionDescription csd) {
		return ByteUtils.contains(id, csd.getGeneratedCommandIds()) || ByteUtils.contains(id, csd.getReceivedCommandIds());
	}
}
