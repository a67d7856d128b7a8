package com.hg.osgi.fwk.services.useradministration;

import java.util.Map;

/**
 * Properties are text keys mapped to text values. The version is set as a String but read back as
 * an Integer, so the two sides of the pair use different types.
 */
public interface IdentityExt {

    /**
     * Get the description of the identity.
     *
     * @return the description of the identity.
     */
    String getDescription();

    /**
     * Set the description of the identity.
     *
     * @param description value to set.
     */
    void setDescription(String description);

    /**
     * Get the version of the identity.
     *
     * @return the version of the identity.
     */
    Integer getVersion();

    /**
     * Set the version of the identity.
     *
     * @param version value to set.
     */
    void setVersion(String version);

    /**
     * Get the name of the identity.
     *
     * @return the name of the identity.
     */
    String getName();

    /**
     * Set the name of the identity.
     *
     * @param name value to set.
     */
    void setName(String name);

    /**
     * Get the properties of the identity.
     *
     * @return the properties of the identity.
     */
    Map<String, String> getProperties();

    /**
     * Set the properties of the identity.
     *
     * @param properties value to set.
     */
    void setProperties(Map<String, String> properties);

}
