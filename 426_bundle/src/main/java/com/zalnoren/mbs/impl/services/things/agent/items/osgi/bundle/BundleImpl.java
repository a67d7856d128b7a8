/*
 * Wraps one framework bundle as a functional item. Symbolic name, version and state are cached at
 * construction and returned by permission-checked getters. Lifecycle calls go to the bundle
 * through BundleOperationHandler.execDoPrivileged and then post an operation event.
 * updateFunctionalItemProperties refreshes the cache from a newer view of the bundle and reports
 * each changed value. A management-bundle flag blocks every lifecycle operation, and permission
 * checks and events are skipped while bundleContext is null.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.osgi.bundle;

import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.osgi.framework.BundleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleImpl extends AbstractFunctionalItem implements com.zalnoren.mbs.services.things.agent.items.osgi.bundle.Bundle {
    private static final Logger LOGGER = LoggerFactory.getLogger(BundleImpl.class);
    /**
     * Shared by uninstallBundle and unregister, so an uninstall and an unregistration of this item
     * never run at the same time.
     */
    private final Object lock = new Object();
    private final org.osgi.framework.Bundle bundle;
    /**
     * When true, start, stop, update and updateFromURL throw UnsupportedOperationException, while
     * uninstallBundle only logs and returns.
     */
    private final boolean isManagementBundle;
    /**
     * These three cached values change only in updateFunctionalItemProperties, which reports each
     * change.
     */
    private String symbolicName;
    private State state;
    private String version;
    /**
     * Filled once in the constructor and then wrapped read-only.
     */
    private Map<String, Object> attributes;

    public BundleImpl(String bundleItemUID, org.osgi.framework.Bundle bundle, boolean isManagementBundle) {
        super(bundleItemUID);
        this.bundle = bundle;
        this.isManagementBundle = isManagementBundle;
        this.symbolicName = bundle.getSymbolicName();
        this.version = bundle.getVersion().toString();
        // Null when the bundle's state code is not one of the five mapped codes, for example
        // UNINSTALLED.
        this.state = getStateFromCode(bundle.getState());
        this.attributes = new HashMap<>();
        this.attributes.put("factory.uid", "edge:services:bundles");
        // For bundle id 42 this entry is "id" -> "42", stored as a String rather than a long.
        this.attributes.put("id", String.valueOf(bundle.getBundleId()));
        // Wrapping the map makes getAttributes hand out a view that callers cannot change.
        this.attributes = Collections.unmodifiableMap(this.attributes);
    }

    @Override
    public long getId() {
        this.checkFIPermission("id", "READ");
        // Read from the bundle each time rather than cached, since a bundle's id does not change.
        return this.bundle.getBundleId();
    }

    @Override
    public State getState() {
        this.checkFIPermission("state", "READ");
        return state;
    }

    @Override
    public String getSymbolicName() {
        this.checkFIPermission("symbolicName", "READ");
        return symbolicName;
    }

    @Override
    public String getVersion() {
        this.checkFIPermission("version", "READ");
        return version;
    }

    @Override
    public Map<String, Object> getAttributes() {
        // Unlike the other getters, this does no permission check.
        return this.attributes;
    }

    @Override
    public void start() throws BundleException {
        this.checkFIPermission("start", "EXEC");
        if (this.isManagementBundle) {
            LOGGER.error("Can't start management bundle!");
            throw new UnsupportedOperationException("Can't start management bundle!");
        }
        LOGGER.debug("Starting bundle {} ...", bundle);
        // If the start throws, the exception propagates before operationExecuted, so a failed
        // start posts no event.
        BundleOperationHandler.execDoPrivileged(this.bundle::start);
        this.operationExecuted("start", null, null);
        LOGGER.info("Bundle {} started.", bundle);

    }

    @Override
    public void stop() throws BundleException {
        this.checkFIPermission("stop", "EXEC");
        if (this.isManagementBundle) {
            LOGGER.error("Can't stop management bundle!");
            throw new UnsupportedOperationException("Can't stop management bundle!");
        }
        LOGGER.debug("Stopping bundle {} ...", bundle);
        BundleOperationHandler.execDoPrivileged(this.bundle::stop);
        this.operationExecuted("stop", null, null);
        LOGGER.info("Bundle {} stopped.", bundle);

    }

    @Override
    public void uninstall() throws BundleException {
        this.checkFIPermission("uninstall", "EXEC");
        // Passes true so that a call through the public API posts the uninstall event; package
        // callers can pass false to suppress it.
        this.uninstallBundle(true);
    }

    void uninstallBundle(boolean postEvent) throws BundleException {
        synchronized (this.lock) {
            // Unlike start, stop and update, a management bundle here is silently skipped rather
            // than rejected with an exception.
            if (this.isManagementBundle) {
                LOGGER.debug("Bundle {} could not be uninstalled.", bundle);
                // don't throw exception, just ignore
            } else {
                LOGGER.debug("Uninstalling bundle {} ...", bundle);
                BundleOperationHandler.execDoPrivileged(this.bundle::uninstall);
                if (postEvent) {
                    this.operationExecuted("uninstall", null, null);
                }
                LOGGER.info("Bundle {} uninstalled.", bundle);
            }
        }
    }

    @Override
    public void unregister() {
        synchronized (this.lock) {
            super.unregister();
        }
    }

    @Override
    public void update() throws BundleException {
        this.checkFIPermission("update", "EXEC");
        if (this.isManagementBundle) {
            LOGGER.error("Can't update management bundle!");
            throw new UnsupportedOperationException("Can't update management bundle!");
        }
        LOGGER.debug("Updating bundle {} ...", bundle);
        BundleOperationHandler.execDoPrivileged(this.bundle::update);
        this.operationExecuted("update", null, null);
        LOGGER.info("Bundle {} updated.", bundle);
    }

    @Override
    public void updateFromURL(String url) throws BundleException {
        this.checkFIPermission("updateFromURL", "EXEC");
        if (this.isManagementBundle) {
            LOGGER.error("Can't update management bundle!");
            throw new UnsupportedOperationException("Can't update management bundle!");
        }
        LOGGER.debug("Updating bundle {} from URL {} ...", bundle, url);
        if (url == null) {
            // With no URL the bundle is updated from its own location, the same as update().
            BundleOperationHandler.execDoPrivileged(this.bundle::update);
        } else {
            // Try-with-resources closes the stream after the update returns, whether or not it
            // succeeded.
            try (InputStream input = new URL(url).openStream()) {
                BundleOperationHandler.execDoPrivileged(this.bundle::update, input);
            } catch (IOException ioe) {
                LOGGER.error("Error reading input stream from URL {}", url, ioe);
                throw new BundleException("Could not execute bundle operation on URL " + url, BundleException.READ_ERROR, ioe);
            }
        }
        this.operationExecuted("updateFromURL", null, null);
        LOGGER.info("Bundle {} updated from URL {}.", bundle, url);

    }

    void updateFunctionalItemProperties(org.osgi.framework.Bundle updatedBundle) {
        // State is compared by reference, which is correct for enum constants; an unmapped code
        // makes the new state null and still counts as a change.
        if (this.state != getStateFromCode(updatedBundle.getState())) {
            State old = this.state;
            this.state = getStateFromCode(updatedBundle.getState());
            this.propertyChanged("state", this.state, old, false);
        }
        // The cached version is never null because it always comes from toString(), so equals is
        // safe here; the symbolic name can be null, hence Objects.equals below.
        if (!this.version.equals(updatedBundle.getVersion().toString())) {
            String old = this.version;
            this.version = updatedBundle.getVersion().toString();
            this.propertyChanged("version", this.version, old, false);
        }
        if (!Objects.equals(this.symbolicName, updatedBundle.getSymbolicName())) {
            String old = this.symbolicName;
            this.symbolicName = updatedBundle.getSymbolicName();
            this.propertyChanged("symbolicName", this.symbolicName, old, false);
        }
    }

    /**
     * Maps a framework state constant to the item's State enum; any other code, such as
     * UNINSTALLED, yields null.
     */
    private static State getStateFromCode(int value) {
        switch (value) {
            case org.osgi.framework.Bundle.INSTALLED:
                return State.INSTALLED;
            case org.osgi.framework.Bundle.RESOLVED:
                return State.RESOLVED;
            case org.osgi.framework.Bundle.STARTING:
                return State.STARTING;
            case org.osgi.framework.Bundle.STOPPING:
                return State.STOPPING;
            case org.osgi.framework.Bundle.ACTIVE:
                return State.ACTIVE;
            default:
                return null;
        }
    }

    // Skipped while the item is not registered.
    @Override
    protected void checkFIPermission(String name, String accessType) {
        if (this.bundleContext != null) {
            super.checkFIPermission(name, accessType);
        }
    }

    // Skipped while the item is not registered.
    @Override
    protected void operationExecuted(String operation, String memberAccessName,
                                     Map<String, Object> eventProperties) {
        if (this.bundleContext != null) {
            super.operationExecuted(operation, memberAccessName, eventProperties);
        }
    }
}
