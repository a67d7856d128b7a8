/*
 * Records the type strings of Configurable services that match the filter
 * IS_INSTALLATION_CONFIGURATION=1. The reference is dynamic and optional-multiple, so services can
 * appear and disappear at runtime, and bind and unbind keep the set current. Readers get an array
 * or a copy of the set.
 */
package com.welvera.knxng.services.installation.impl;

import com.zalnoren.mbs.services.configtree.Configurable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component to record configurable types binding per OSGI (installation) bundle context.
 */
@Component
@Service(InstallationConfigurableBinder.class)
public class InstallationConfigurableBinder {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The field is never injected directly; it stays null until the first bind and is then filled
     * and emptied by bind and unbind.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE,
            bind = "bind",
            unbind = "unbind",
            referenceInterface = Configurable.class,
            target = "(IS_INSTALLATION_CONFIGURATION=1)",
            policy = ReferencePolicy.DYNAMIC)
    private Set<String> configurableTypes;

    protected void bind(Configurable configurable) {
        logger.debug("A new configurable service has been bound: {0}, hashcode: {1}", configurable.getType(),
                configurable.hashCode());
        // The set is created lazily on the first bind and wrapped as synchronized because binds
        // and reads can run on different threads. Two services that report the same type produce a
        // single entry.
        if (configurableTypes == null) {
            configurableTypes = Collections.synchronizedSet(new HashSet<>());
        }
        configurableTypes.add(configurable.getType());

    }

    protected void unbind(Configurable configurable) {
        logger.debug("A new configurable service has been unbound: {0}, hashCode: {1}", configurable.getType(),
                configurable.hashCode());
        configurableTypes.remove(configurable.getType());
    }

    /**
     * Returns an empty array before any bind. toArray on the synchronized wrapper copies the set
     * under its lock.
     */
    public String[] getConfigurableTypesAsArray() {
        if (configurableTypes == null) {
            return new String[0];
        }
        return configurableTypes.toArray(new String[0]);
    }

    public Set<String> getConfigurableTypes() {
        // the set is copied so that callers do not iterate over the live Set
        if (configurableTypes == null) {
            return new HashSet<>();
        }
        return new HashSet<>(configurableTypes);
    }
}
