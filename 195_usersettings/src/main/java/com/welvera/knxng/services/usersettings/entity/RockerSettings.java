/*
 * Stores the rocker activation flag as a persisted entity: toMap writes it under one key, fromMap
 * reads it back, and getConfigurable and getNodeName give the type and node it is stored under. A
 * new instance starts activated.
 */
package com.welvera.knxng.services.usersettings.entity;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RockerSettings implements MappableEntity {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -928974509570685625L;

    public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";

    public static final String CONFIGURATION_NODE = "RockerSettings";

    public static final String PROPERTY_IS_ACTIVATED = "isActivated";

    public static final boolean PROPERTY_IS_ACTIVATED_DEFAULT_VALUE = true;

    /**
     * Starts true, so an instance that was never loaded, or was loaded from a map with no Boolean
     * under the key, reports the rocker as activated.
     */
    private boolean isActivated = true;

    public boolean isActivated() {
        return isActivated;
    }

    public void setActivateRocker(boolean value) {
        this.isActivated = value;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> props = new HashMap<>();
        // The boolean is boxed to Boolean, which is the only value type that fromMap accepts when
        // it reads the map back.
        props.put(PROPERTY_IS_ACTIVATED, this.isActivated);
        
        return props;
    }

    /** {@inheritDoc} */
    @Override
    public void fromMap(Map<String, Object> properties) throws PersistenceException {
        // A null map, a missing key or a non-Boolean value such as the String "false" leaves the
        // current flag unchanged and raises no exception.
        if (properties != null) {
            Object isActivated = properties.get(PROPERTY_IS_ACTIVATED);
            if(isActivated instanceof Boolean) {
                this.isActivated = ((Boolean) isActivated).booleanValue();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getConfigurable() {
        return CONFIGURABLE_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public String getNodeName() {
        return CONFIGURATION_NODE;
    }

    /**
     * hashCode and equals both depend only on the flag, so any two instances with the same flag
     * compare equal and hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(isActivated);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof RockerSettings)) {
            return false;
        }
        RockerSettings other = (RockerSettings) obj;
        return Objects.equals(this.isActivated, other.isActivated);
    }
}
