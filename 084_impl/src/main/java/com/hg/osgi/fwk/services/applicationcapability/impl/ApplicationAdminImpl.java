/*
 * Tracks ApplicationProvider services bound dynamically by the component runtime and answers
 * lookups over the applications they supply. Each returned application is a copy whose capability
 * map holds only the entry for the current user's role, read from the bound UserAdminExt. When the
 * configuration enables it, each application's version is published as a system property keyed by
 * the configured prefix plus the application name. It is set when the component activates or a
 * provider binds, and cleared when a provider unbinds.
 */
package com.hg.osgi.fwk.services.applicationcapability.impl;

import com.hg.osgi.fwk.services.applicationcapability.Application;
import com.hg.osgi.fwk.services.applicationcapability.ApplicationAdmin;
import com.hg.osgi.fwk.services.applicationcapability.ApplicationProvider;
import com.hg.osgi.fwk.services.applicationcapability.Capability;
import com.hg.osgi.fwk.services.useradministration.UserAdminExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, service = ApplicationAdmin.class)
@Designate(ocd = ApplicationAdminConfiguration.class)
public class ApplicationAdminImpl implements ApplicationAdmin {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    UserAdminExt userAdminExt;

    ApplicationAdminConfiguration config;

    /**
     * Synchronized because the dynamic reference lets the runtime add and remove providers while
     * the component is active.
     */
    private Set<ApplicationProvider> applicationProviders = Collections.synchronizedSet(new HashSet<>());

    @Activate
    public void activate(ApplicationAdminConfiguration config) {
        this.config = config;
        // Providers bound before activation skipped registration because config was still null in
        // setApplicationProviders, so their versions are published here.
        if(this.config.enableVersionProperties()){
            for (ApplicationProvider appPrv : applicationProviders) {
                if (appPrv.get() != null) {
                    registerProperties(appPrv.get());
                }
            }
        }
    }

    @Override
    public Application getById(String id) {
        // A null or empty id matches nothing; otherwise the first provider whose application id is
        // equal wins.
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (ApplicationProvider applicationProvider : applicationProviders) {
            Application application = applicationProvider.get();
            if (id.equals(application.getId())) {
                return filterCapabilitiesPerRole(application);
            }
        }
        return null;
    }

    @Override
    public List<Application> get(Map<String, String> filter) {
        if (filter == null) {
            return getAll();
        }
        // An id key takes precedence and the name and description keys are then ignored, so the
        // result holds at most one application.
        String id = filter.get("id");
        if(id != null) {
            Application application = getById(id);
            return application == null ? Collections.emptyList(): Arrays.asList(application);
        }

        // Name and description are case-sensitive substring filters that must both match; a
        // missing or empty key matches everything, so a name of Admin matches Portal Admin but not
        // portal admin.
        String name = filter.get("name");
        String description = filter.get("description");

        List<Application> applications = new ArrayList<>();
        List<Application> allApplications = getAll();
        for (Application application : allApplications) {
            if(sequenceMatch(application.getName(), name) && sequenceMatch(application.getDescription(), description)){
                applications.add(application);
            }
        }

        return applications;
    }

    @Override
    public boolean isAlive(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        // Answers with the provider's own liveness, not the state stored in the application.
        for (ApplicationProvider applicationProvider : applicationProviders) {
            Application application = applicationProvider.get();
            if (id.equals(application.getId())) {
                return applicationProvider.isAlive();
            }
        }
        return false;
    }

    private List<Application> getAll() {
        List<Application> applications = new ArrayList<>();
        // Order follows the hash set's iteration and is not defined.
        for (ApplicationProvider applicationProvider : applicationProviders) {
            Application application = applicationProvider.get();
            applications.add(filterCapabilitiesPerRole(application));
        }
        return applications;
    }

    // Returns a copy of the application exposing only the capabilities of the current user's role
    private Application filterCapabilitiesPerRole(Application application) {
        // With role operator and capabilities operator to [a], admin to [b], the copy holds only
        // operator to [a]; a role absent from the map yields an entry mapped to null. All other
        // fields are carried over unchanged.
        String role = userAdminExt.getCurrentRole().getName();
        Map<String, List<Capability>> apabilitiesPerRole = application.getCapabilitiesPerRole();
        Map<String, List<Capability>> filteredapabilitiesPerRole = new HashMap<>();
        filteredapabilitiesPerRole.put(role, apabilitiesPerRole.get(role));
        return new Application(filteredapabilitiesPerRole, application.getDescription(), application.getId(),
                application.getName(), application.getState(), application.getUrl(), application.getVersion(), application.getProperties());
    }

    private boolean sequenceMatch(String value, String sequence) {
        // An empty sequence counts as a match, the same as a missing one.
        return sequence == null || sequence.isEmpty() || value.contains(sequence);
    }

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, unbind = "unsetApplicationProviders", policy = ReferencePolicy.DYNAMIC)
    protected void setApplicationProviders(ApplicationProvider applicationProvider) {
        logger.debug("A new applicationProvider service has been bound: {}, hashcode: {}", applicationProvider.getClass(), applicationProvider.hashCode());
        // Before activation config is null, so publishing is left to activate, which walks the
        // providers added below.
        if (config != null && config.enableVersionProperties() && applicationProvider.get() != null) {
            registerProperties(applicationProvider.get());
        }
        applicationProviders.add(applicationProvider);
    }

    protected void unsetApplicationProviders(ApplicationProvider applicationProvider) {
        logger.debug("A new applicationProvider has been unbound: {}, hashCode: {}", applicationProvider.getClass(), applicationProvider.hashCode());
        // The key is rebuilt from the application's current name, so it clears the property only
        // if the name matches the one used at registration.
        if (config.enableVersionProperties() && applicationProvider.get() != null) {
            String versionProperty = config.systemPropertyPrefix() + applicationProvider.get().getName();
            System.clearProperty(versionProperty);
        }
        applicationProviders.remove(applicationProvider);
    }

    private void registerProperties(Application application) {
        String versionProperty = config.systemPropertyPrefix() + application.getName();
        System.setProperty(versionProperty, application.getVersion());
    }

    /**
     * A static mandatory reference, so it is bound before activate and is set whenever lookups
     * run.
     */
    @Reference
    public void setUserAdminExt(UserAdminExt userAdminExt) {
        this.userAdminExt = userAdminExt;
    }
}
