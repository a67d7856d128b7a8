/*
 * Keeps the four agent settings in fields that updated fills from a Configuration Admin dictionary
 * and the ThingAdminConfiguration getters return; until a non-null dictionary arrives, the field
 * initializers give the defaults.
 */
package com.zalnoren.mbs.impl.services.things.agent;

import com.zalnoren.mbs.services.metatype.annotations.Configurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * Holds the things agent's settings from Configuration Admin; a null dictionary gives the defaults.
 */
public class ThingAdminConfigurationImpl implements ManagedService, ThingAdminConfiguration {
    /**
     * A boolean field starts as false, which is the declared default.
     */
    private boolean selfConfig;
    private String activateOption = "NONE";
    private String thingExcludingFilter = "";
    private String featureExcludingFilter = "";

    @Override
    public void updated(Dictionary properties) throws ConfigurationException {
        // A null dictionary leaves every field as it was, so the first null call keeps the
        // defaults and a later one keeps the last settings.
        if (properties != null) {
            Boolean self = Configurable.BOOLEAN.convert(Configurable.get("selfConfig", properties, false), Boolean.FALSE);
            String option = Configurable.STRING.convert(Configurable.get("activateOption", properties, false), "NONE");
            String things = Configurable.STRING.convert(Configurable.get("thingExcludingFilter", properties, false), "");
            String features = Configurable.STRING.convert(Configurable.get("featureExcludingFilter", properties, false), "");
            // All four values are converted before any field is set, so a conversion that throws
            // leaves the earlier settings whole.
            this.selfConfig = self;
            this.activateOption = option;
            this.thingExcludingFilter = things;
            this.featureExcludingFilter = features;
        }
    }

    @Override
    public boolean selfConfig() {
        return selfConfig;
    }

    @Override
    public String activateOption() {
        return activateOption;
    }

    @Override
    public String thingExcludingFilter() {
        return thingExcludingFilter;
    }

    @Override
    public String featureExcludingFilter() {
        return featureExcludingFilter;
    }

    @Override
    public String toString() {
        return "{selfConfig=" + selfConfig + ", activateOption=" + activateOption
                + ", thingExcludingFilter=" + thingExcludingFilter
                + ", featureExcludingFilter=" + featureExcludingFilter + '}';
    }
}
