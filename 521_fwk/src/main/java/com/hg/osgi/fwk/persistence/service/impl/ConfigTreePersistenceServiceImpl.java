/*
 * Stores mappable entities in config tree configurables, each entity as a top-level child node of
 * the configurable's root. Each method first resolves the configurable by type through the config
 * tree admin and, except the read-only lookups that return empty or null, fails when it is missing
 * or not a memory configurable. Writes then build or edit the node and stamp the root, plus the
 * changed top-level entity node where it exists, with one timestamp. Dates are stored as strings
 * on the way in. Reads strip the stamp from each node's map, and getLastModified reads it back.
 */
package com.hg.osgi.fwk.persistence.service.impl;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.PersistenceConstants;
import com.hg.osgi.fwk.persistence.service.PersistenceService;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;
import com.zalnoren.mbs.services.configtree.CftException;
import com.zalnoren.mbs.services.configtree.ConfigNode;
import com.zalnoren.mbs.services.configtree.ConfigTreeAdmin;
import com.zalnoren.mbs.services.configtree.Configurable;
import com.zalnoren.mbs.services.configtree.MemoryConfigurable;
import com.zalnoren.mbs.services.configtree.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;

/**
 * {@link PersistenceService} on the config tree: each configurable name is the type of a
 * {@link Configurable} service that the config tree admin knows, each entity is a child node of
 * that configurable's root, named by the entity's node name, holding the entity's map (nested maps
 * become child nodes). Every change stamps the entity node and the root with
 * {@link PersistenceConstants#LAST_MODIFIED}.
 */
@Component(immediate = true)
@Service(PersistenceService.class)
@Properties({
	@Property(name = PersistenceConstants.SERVICE_TYPE, value = PersistenceConstants.CONFIG_TREE_SERVICE)
})
public class ConfigTreePersistenceServiceImpl implements PersistenceService {

	// Empty path: the root of a configurable, used as the parent for top-level entity nodes.
	private static final String[] ROOT = new String[0];

	@Reference
	ConfigTreeAdmin configTreeAdmin;

	@Override
	public void addOrUpdateEntity(MappableEntity mappableEntity) throws PersistenceException {
		MemoryConfigurable configurable = configurable(mappableEntity.getConfigurable());
		try {
			ConfigNode node = toNode(mappableEntity.getNodeName(), mappableEntity.toMap());
			// Stamped on the node before it is written, because the touch below gets null and
			// stamps only the root.
			node.setProperty(PersistenceConstants.LAST_MODIFIED, Long.valueOf(System.currentTimeMillis()));
			// A failed status becomes a PersistenceException carrying the status text.
			check(configurable.setConfig(ROOT, node));
			touch(configurable, null);
		} catch (IllegalArgumentException e) {
			// Rewrapped with the entity and configurable names so the caller sees where the store
			// failed.
			throw new PersistenceException("Cannot store " + mappableEntity.getNodeName() + " in "
					+ mappableEntity.getConfigurable() + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void deleteEntity(String nodeName, String configurableName) throws PersistenceException {
		MemoryConfigurable configurable = configurable(configurableName);
		try {
			configurable.removeConfig(new String[] { nodeName });
			touch(configurable, null);
		} catch (CftException e) {
			throw new PersistenceException("Cannot delete " + nodeName + " from " + configurableName, e);
		}
	}

	@Override
	public Map<String, Map<String, Object>> getEntity(String configurable, String nodeName) throws PersistenceException {
		// A missing configurable throws; a missing node returns null instead.
		ConfigNode node = configurable(configurable).getConfig(new String[] { nodeName });
		if (node == null) {
			return null;
		}
		// A one-entry map keyed by the node name, the same shape getAllEntities returns.
		Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
		result.put(nodeName, toMap(node));
		return result;
	}

	@Override
	public Map<String, Map<String, Object>> getAllEntities(String configurable) {
		Map<String, Map<String, Object>> result = new HashMap<String, Map<String, Object>>();
		Configurable service = configTreeAdmin.getConfigurable(configurable);
		ConfigNode root = service instanceof MemoryConfigurable ? ((MemoryConfigurable) service).getConfig() : null;
		if (root != null) {
			// Children are copied before the loop so the walk does not run over the live child
			// list.
			for (Object child : new ArrayList<Object>(root.children())) {
				result.put(((ConfigNode) child).getName(), toMap((ConfigNode) child));
			}
		}
		return result;
	}

	@Override
	public void updateProperty(String configurableName, String id, String propertyKey, Object value)
			throws PersistenceException {
		MemoryConfigurable configurable = configurable(configurableName);
		String[] path = new String[] { id };
		// The entity must already exist; this method does not create it.
		if (configurable.getConfig(path) == null) {
			throw new PersistenceException("No entity " + id + " in " + configurableName);
		}
		try {
			// Dates are turned into strings as storable does for whole maps, so both paths store
			// the same form.
			configurable.setProperty(path, propertyKey, value instanceof DateTime ? value.toString() : value);
			touch(configurable, id);
		} catch (CftException | IllegalArgumentException e) {
			throw new PersistenceException("Cannot set " + propertyKey + " of " + id + " in " + configurableName, e);
		}
	}

	@Override
	public void updateNode(String configurableName, String[] pathToNode, String nodeName, Map<String, Object> data)
			throws PersistenceException {
		MemoryConfigurable configurable = configurable(configurableName);
		// Null means the root, so the node becomes a top-level entity.
		String[] parent = pathToNode == null ? ROOT : pathToNode;
		try {
			check(configurable.setConfig(parent, toNode(nodeName, data)));
			// Stamps the top-level entity holding the change: for pathToNode {"a","b"} that is
			// "a", and for a null or empty path it is the node just written.
			touch(configurable, parent.length > 0 ? parent[0] : nodeName);
		} catch (IllegalArgumentException e) {
			throw new PersistenceException("Cannot store " + nodeName + " in " + configurableName + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void deleteConfigurable(String configurable) throws PersistenceException {
		MemoryConfigurable service = configurable(configurable);
		ConfigNode root = service.getConfig();
		if (root == null) {
			return;
		}
		try {
			// Names are copied because each removeConfig changes the root's child list; the root
			// node itself stays and gets the stamp.
			for (Object name : new ArrayList<Object>(root.childrenNames())) {
				service.removeConfig(new String[] { (String) name });
			}
			touch(service, null);
		} catch (CftException e) {
			throw new PersistenceException("Cannot empty " + configurable, e);
		}
	}

	@Override
	public Long getLastModified(String configurable, String path) {
		Configurable service = configTreeAdmin.getConfigurable(configurable);
		if (!(service instanceof MemoryConfigurable)) {
			return null;
		}
		// A null path reads the root's stamp, which each write refreshes; otherwise it reads the
		// stamp of the named top-level entity.
		ConfigNode node = path == null ? ((MemoryConfigurable) service).getConfig()
				: ((MemoryConfigurable) service).getConfig(new String[] { path });
		Object value = node == null ? null : node.getProperty(PersistenceConstants.LAST_MODIFIED);
		// Anything other than a Long, including a missing stamp, gives null.
		return value instanceof Long ? (Long) value : null;
	}

	@Override
	public Long getLastModifiedDateOfConfigurables(Set<String> configurable) {
		// Newest root stamp across the set; configurables without a stamp are ignored, and null
		// comes back when none has one. For stamps 100, none and 250, the result is 250.
		Long latest = null;
		for (String name : configurable) {
			Long modified = getLastModified(name, null);
			if (modified != null && (latest == null || modified.longValue() > latest.longValue())) {
				latest = modified;
			}
		}
		return latest;
	}

	/** The configurable service of the given type, which keeps its tree in memory and in the config DB. */
	private MemoryConfigurable configurable(String type) throws PersistenceException {
		Configurable service = configTreeAdmin.getConfigurable(type);
		if (!(service instanceof MemoryConfigurable)) {
			throw new PersistenceException("No configurable " + type + " in the config tree");
		}
		return (MemoryConfigurable) service;
	}

	/** Stamps the entity node (when given and present) and the root with the time of the change. */
	private static void touch(MemoryConfigurable configurable, String nodeName) throws PersistenceException {
		// One instant for both stamps, so the entity and the root agree.
		Long now = Long.valueOf(System.currentTimeMillis());
		try {
			// Only an existing node is stamped; a null name or a deleted entity leaves just the
			// root stamp.
			if (nodeName != null && configurable.getConfig(new String[] { nodeName }) != null) {
				configurable.setProperty(new String[] { nodeName }, PersistenceConstants.LAST_MODIFIED, now);
			}
			if (configurable.getConfig() != null) {
				// A null path addresses the root node.
				configurable.setProperty(null, PersistenceConstants.LAST_MODIFIED, now);
			}
		} catch (CftException e) {
			throw new PersistenceException("Cannot stamp the change in " + configurable.getType(), e);
		}
	}

	private static void check(Status status) throws PersistenceException {
		if (!status.isOK()) {
			throw new PersistenceException(status.toString());
		}
	}

	/** A node of the given name holding the map; dates are kept in their string form. */
	private static ConfigNode toNode(String name, Map<String, Object> data) {
		ConfigNode node = new ConfigNode(name);
		// storable builds a new map, so the caller's map keeps its DateTime values.
		node.setMap(storable(data));
		return node;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> storable(Map<String, Object> data) {
		// A null map stays null; nested maps are converted recursively with their keys unchanged.
		if (data == null) {
			return null;
		}
		Map<String, Object> result = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof DateTime) {
				value = value.toString();
			} else if (value instanceof Map) {
				value = storable((Map<String, Object>) value);
			}
			result.put(entry.getKey(), value);
		}
		return result;
	}

	/** The node's map without the persistence's own time stamp. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(ConfigNode node) {
		Map<String, Object> map = node.toMap();
		// Only the stamp at the top level of the map is removed.
		map.remove(PersistenceConstants.LAST_MODIFIED);
		return map;
	}

	protected void bindConfigTreeAdmin(ConfigTreeAdmin configTreeAdmin) {
		this.configTreeAdmin = configTreeAdmin;
	}

	protected void unbindConfigTreeAdmin(ConfigTreeAdmin configTreeAdmin) {
		// Cleared only when the departing admin is the one held, so a replacement bound first is
		// kept.
		if (this.configTreeAdmin == configTreeAdmin) {
			this.configTreeAdmin = null;
		}
	}
}
