package com.zalnoren.mbs.services.philipshue;

import java.util.Set;

/**
 * Group ids and light ids are strings, matching the id arguments of the bridge's group methods.
 */
public interface PhilipsHueGroup {

    /**
     * Group's name */
    String NAME = "name";
    String getName();

    /**
     * Group's id */
    String ID = "id";
    String getId();

    /**
     * Set of light's ids */
    String LIGHT_IDS = "lightIds";
    Set<String> getLightIds();

    @Override String toString();
}
