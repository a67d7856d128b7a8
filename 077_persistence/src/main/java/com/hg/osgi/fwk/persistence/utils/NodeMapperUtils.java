package com.hg.osgi.fwk.persistence.utils;

import com.zalnoren.mbs.services.configtree.ConfigNode;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class responsible for mapping between entities and nodes.
 * <p>
 * Contains static methods for getting a property of a node and for adding a property to a node.
 * 
 * 
 */
public final class NodeMapperUtils {

    private static Logger logger = LoggerFactory.getLogger(NodeMapperUtils.class);

    private NodeMapperUtils() {
    }

    /**
     * Gets a property from a node.
     * 
     * @param node - the {@link ConfigNode} object that should be used.
     * @param key - key of the property to retrieve.
     * @param clazz - the class of the property
     * @return - property from the given node of the given key and class
     */
    public static <T> T getProperty(ConfigNode node, String key, Class<T> clazz) {
        // A null node gives null, the same as a missing property or one of the wrong type.
        if (node == null) {
            return null;
        }

        Object objectValue = node.getProperty(key);
        if (objectValue != null) {
            try {
                // Class.cast fails on a value of another type rather than converting it.
                return clazz.cast(objectValue);
            } catch (ClassCastException e) {
                // A wrong type is logged and turned into null instead of being passed on to the
                // caller.
                logger.info("Could not cast property", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Sets a property to a node in case the property is not null.
     * 
     * @param node - the {@link ConfigNode} where the property should be added.
     * @param propertyName - name of the property to be added to the node.
     * @param value - value of the property to be added to the node.
     */
    public static void addPropertyIfNotNull(ConfigNode node, String propertyName, Object value) {
        // A null value leaves any existing property on the node unchanged rather than clearing it.
        if (value != null) {
            // DateTime values are stored as their string form, so readers get back a String and
            // must parse it.
            if (value instanceof DateTime) {
                node.setProperty(propertyName, value.toString());
            } else {
                node.setProperty(propertyName, value);
            }
        }
    }
}
