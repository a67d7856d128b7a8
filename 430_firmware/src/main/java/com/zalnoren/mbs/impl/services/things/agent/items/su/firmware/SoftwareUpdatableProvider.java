/*
 * Keeps one SoftwareUpdatableImpl per bound FirmwareUpdate service, keyed by UID, and passes
 * firmware status changes to it. FirmwareUpdate references can bind before activation. Those are
 * parked in a list until activate opens the custom DB and builds their wrappers, while later
 * bindings get a wrapper at once. Status-change events carry the item uid, which is used to find
 * the wrapper that receives the new status. Deactivation clears each wrapper, empties the map and
 * releases the DB. Map access is guarded by the instance lock, and when a security manager is
 * present the work runs under doPrivileged.
 */
package com.zalnoren.mbs.impl.services.things.agent.items.su.firmware;

import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate;
import com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdateStatus;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.fim.spi.FunctionalItemAdminSpi;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The filter limits delivery to PROPERTY_CHANGED events whose objectClass matches FirmwareUpdate
 * and whose property.name is status, so handleEvent sees only status changes.
 */
@Component(
        service = EventHandler.class,
        property = {
                "event.topics=com/zalnoren/mbs/services/fim/FunctionalItemEvent/PROPERTY_CHANGED",
                "event.filter=(&(objectClass=*com.zalnoren.mbs.services.da.items.maintenance.FirmwareUpdate*)" +
                        "(property.name=status))"
        }
)
public class SoftwareUpdatableProvider implements EventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoftwareUpdatableProvider.class);
    private static final String DB_NAME = "software.updatable";
    private static final SecurityManager SECURITY_MANAGER = System.getSecurityManager();

    // Map<uid, SoftwareUpdatableImpl>
    private final Map<String, SoftwareUpdatableImpl> updatables = new HashMap<>();
    // Holds FirmwareUpdate services bound while bc is still null, that is before activateSecure
    // has run.
    private final List<FirmwareUpdate> initial = new ArrayList<>();

    private FunctionalItemAdminSpi fiAdminSpi;
    private DBManager dbManager;
    private DB db;
    private BundleContext bc;

    @Activate
    void activate(final BundleContext bc) throws IOException {
        if (SECURITY_MANAGER != null) {
            try {
                AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                    activateSecure(bc);
                    return null;
                });
            } catch (PrivilegedActionException ex) {
                // The wrapped action can only throw IOException from activateSecure, so the cast
                // of the cause holds.
                throw (IOException) ex.getException();
            }
        } else {
            activateSecure(bc);
        }
    }

    private synchronized void activateSecure(BundleContext bc) throws IOException {
        this.bc = bc;
        try {
            // If the DB cannot be obtained the exception is rethrown and activation fails, leaving
            // the parked updates unprocessed.
            db = dbManager.getCustomDB(DB_NAME);
        } catch (IOException e) {
            LOGGER.error("Failed to get custom DB: " + DB_NAME);
            throw e;
        }
        // Each parked update gets a wrapper that shares the one DB, bundle context and admin SPI.
        // The list is emptied afterwards so the same updates are not wrapped again.
        initial.forEach(fu -> {
            SoftwareUpdatableImpl impl = updatables.put(fu.getUID(), SoftwareUpdatableImpl.create(fu, db, bc, fiAdminSpi));
            // None added from setFirmwareUpdate, otherwise impl should be cleared
        });
        initial.clear();
    }

    @Deactivate
    void deactivate() {
        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                deactivateSecure();
                return null;
            });
        } else {
            deactivateSecure();
        }
    }

    private synchronized void deactivateSecure() {
        // Each wrapper is cleared before the map is emptied, and the DB is released only after
        // that.
        updatables.values().forEach(updatable -> updatable.clear());
        updatables.clear();
        try {
            dbManager.ungetCustomDB(DB_NAME);
        } catch (Exception e) {
            LOGGER.error("Failed to unget custom DB: " + DB_NAME, e);
        }
    }

    // Mandatory static references are set before activate runs, so fiAdminSpi and dbManager are
    // non-null inside activateSecure.
    @Reference(
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.STATIC
    )
    void setFunctionalItemAdminSpi(FunctionalItemAdminSpi fiAdminSpi) {
        this.fiAdminSpi = fiAdminSpi;
    }

    @Reference(
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.STATIC
    )
    void setDBManager(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    // Dynamic binding means updates can arrive and leave while the component is active, hence the
    // synchronized bind and unbind methods.
    @Reference(
            cardinality = ReferenceCardinality.AT_LEAST_ONE,
            policy = ReferencePolicy.DYNAMIC
    )
    synchronized void setFirmwareUpdate(FirmwareUpdate fu) {
        LOGGER.debug("[TA Firmware] [{}] Registered", fu.getUID());
        // Register; before activation the update is kept until activate
        if (bc == null) {
            initial.add(fu);
        } else {
            updatables.put(fu.getUID(), SoftwareUpdatableImpl.create(fu, db, bc, fiAdminSpi));
        }
    }

    synchronized void unsetFirmwareUpdate(FirmwareUpdate fu) {
        LOGGER.debug("[TA Firmware] [{}] Unregistered", fu.getUID());
        // Unregister
        SoftwareUpdatableImpl updatable = updatables.remove(fu.getUID());
        // Null when no wrapper is stored under this UID, for example after deactivateSecure has
        // already emptied the map.
        if (updatable != null) {
            updatable.clear();
        }
    }

    @Override
    public void handleEvent(final Event event) {
        if (SECURITY_MANAGER != null) {
            AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                handleEventSecure(event);
                return null;
            });
        } else {
            handleEventSecure(event);
        }
    }

    private void handleEventSecure(final Event event) {
        Object uid = event.getProperty("uid");
        // Events with no new value are ignored by the null check below.
        FirmwareUpdateStatus status = (FirmwareUpdateStatus) event.getProperty("property.value.new");
        LOGGER.debug("[TA Firmware] [{}] Status changed to {}", uid, status == null ? null : status.getState());
        if (status != null) {
            SoftwareUpdatableImpl updatable;
            // The lock covers only the lookup. fuStatusChanged runs outside it, so a slow wrapper
            // does not block binding or unbinding.
            synchronized (this) {
                updatable = updatables.get(uid);
            }
            if (updatable != null) {
                updatable.fuStatusChanged(status);
            }
        }
    }

    // Copies only device.uid from the update's attributes into a new read-only map. If that
    // attribute is absent, the key maps to null.
    static Map<String, Object> getMappingAttributes(FirmwareUpdate fu) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("device.uid", fu.getAttributes().get("device.uid"));
        return Collections.unmodifiableMap(attributes);
    }
}
