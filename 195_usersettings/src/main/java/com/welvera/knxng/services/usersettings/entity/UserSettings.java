/*
 * Stores whether the user has browsed the wizard as a persisted entity. toMap and fromMap turn the
 * flag into a one-entry property map and back again. getConfigurable and getNodeName give the type
 * and node it is stored under; the type string is the same as the rocker settings entity's, but
 * the node differs.
 */
package com.welvera.knxng.services.usersettings.entity;

import com.hg.osgi.fwk.persistence.entity.MappableEntity;
import com.hg.osgi.fwk.persistence.service.exception.PersistenceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class UserSettings implements MappableEntity {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = -7931595129682428763L;

    public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";

    public static final String CONFIGURATION_NODE = "UserSettings";

    public static final String PROPERTY_HAS_BROWSED_WIZARD = "HasBrowsedWizard";

    public static final boolean PROPERTY_HAS_BROWSED_WIZARD_DEFAULT_VALUE = false;

    /**
     * Starts false, so a fresh instance reports the wizard as not yet browsed until a setter call
     * or a loaded Boolean changes it.
     */
    private boolean hasBrowsedWizard = false;

    /**
     * @return the hasBrowsedWizard
     */
    public boolean isHasBrowsedWizard() {
        return hasBrowsedWizard;
    }

    /**
     * @param hasBrowsedWizard the hasBrowsedWizard to set
     */
    public void setHasBrowsedWizard(boolean hasBrowsedWizard) {
        this.hasBrowsedWizard = hasBrowsedWizard;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, Object> toMap() {
        // A new map is built on each call, so a caller that changes the returned map does not
        // change this entity.
        Map<String, Object> props = new HashMap<>();
        props.put(PROPERTY_HAS_BROWSED_WIZARD, hasBrowsedWizard);
        return props;
    }

    /** {@inheritDoc} */
    @Override
    public void fromMap(Map<String, Object> properties) throws PersistenceException {
        // Only a Boolean value overwrites the field; a null map, an absent key or a value of any
        // other type keeps the current value, for example false on a fresh instance.
        if (properties != null) {
        	Object hasBrowsedWizard = properties.get(PROPERTY_HAS_BROWSED_WIZARD);
            if(hasBrowsedWizard instanceof Boolean) {
            	// The cast unboxes the value already checked as a Boolean, so it cannot fail here.
            	this.hasBrowsedWizard = (boolean) hasBrowsedWizard;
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
     * hashCode and equals both use only the flag, so they stay consistent with each other.
     */
    @Override
    public int hashCode() {
        return Objects.hash(hasBrowsedWizard);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof UserSettings)) {
            return false;
        }
        UserSettings other = (UserSettings) obj;
        return Objects.equals(this.hasBrowsedWizard, other.hasBrowsedWizard);
    }
}
