package com.welvera.domovea.utils.beans;

import java.util.HashMap;
import java.util.Map;

/**
 * Bean containing the properties to remove, set and create functional element.
 *
 */
public class FunctionalItemBackup {

    /**
     * functional item uid.
     */
    private String uid;

    /**
     * object class.
     */
    private String objectClass;

    /**
     * properties of functional item.
     */
    private Map<String, Object> properties;

    /**
     * Create functional item backup.
     * 
     * @param uid
     *            identifier
     * @param objectClass
     *            class
     * @param properties
     *            properties
     */
    public FunctionalItemBackup(final String uid, final String objectClass, final Map<String, Object> properties) {
        this.uid = uid;
        this.objectClass = objectClass;
        // The map is copied, so later changes to the caller's map do not affect this bean; a null
        // map becomes an empty one.
        this.properties = properties != null ? new HashMap<String, Object>(properties) : new HashMap<String, Object>();
    }

    public String getUid() {
        return uid;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public Map<String, Object> getProperties() {
        // The live internal map is returned, so changes made through it change this backup.
        return properties;
    }

    public Map<String, Object> getCreationProperties() {
        // A copy is made so the "uid" entry is not stored in the bean's own properties.
        final Map<String, Object> result = new HashMap<String, Object>(properties);

        // This overrides any "uid" key already present in the properties.
        result.put("uid", getUid());
        return result;
    }

    /**
     * Set on object property.
     * 
     * @param key
     *            key
     * @param value
     *            value
     */
    public void setProperty(final String key, final Object value) {
        properties.put(key, value);
    }

}
