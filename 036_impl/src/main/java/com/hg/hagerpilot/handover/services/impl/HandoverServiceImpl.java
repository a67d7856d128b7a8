/*
 * Persists the handover state and the country as enum names in a custom DB from the injected
 * DBManager, and reads them back as enums. Each public getter and setter first calls
 * loadDBIfNeeded, which opens the DB on the first successful try and retries on later calls while
 * it is still null. It then reads or writes under the shared DB_LOCK, and every write saves the DB
 * at once. Reading the state when none is stored writes and returns the factory default, and a
 * stored state that cannot be read posts a reinitialization event through EventAdmin.
 */
package com.hg.hagerpilot.handover.services.impl;

import com.google.common.base.Strings;
import com.hg.hagerpilot.handover.enums.Country;
import com.hg.hagerpilot.handover.enums.HandoverState;
import com.hg.hagerpilot.handover.services.HandoverService;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service is an OSGi-DS instantiated service.
 * After the activation method is called (activate service method),
 * the service will be available for other components
 * (with a lifecycle according to the component's ones, service.* parameters)
 */
@Component(
    name = "HandoverServiceImpl",
    immediate = true,
    service = { HandoverService.class }
)
public class HandoverServiceImpl implements HandoverService
{

    static final String HANDOVER_SERVICE_COMPONENT_NAME = "HandoverServiceImpl";

    // Static monitor shared by all instances, so the DB load and every read and write are
    // serialized, and setValue plus save run as one step.
    static final Object DB_LOCK = new Object();

    private static Logger LOGGER = LoggerFactory.getLogger(HandoverServiceImpl.class);

    static final String HANDOVER_DB = "handover.db";

    static final String[] HANDOVER_STATE_KEY = { "state" };

    static final String[] HANDOVER_COUNTRY_KEY = { "country" };

    ///
    /// Bundle Services to be injected
    ///

     // Basic Event Service used to notify other components
    private EventAdmin eventAdmin;

    // Set by the DS runtime through @Reference and used only to post the reinitialization event
    // when a stored state cannot be read.
    @Reference
    protected void setEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }


    ///
    /// Injected framework services
    ///

    private DBManager dbManager;

    @Reference
    protected synchronized void setDBManager(DBManager dbManager) {
        this.dbManager = dbManager;
    }

    ///
    /// Local Services
    ///

    /**
     * The Handover DB used to storage Handover state
     */
    private DB handoverDb;

    // Opens the DB at activation so it is ready before the first call; if that fails the error is
    // only logged and each later call retries.
    @Activate
    protected void activate() {

        // Load / check the service DB - ready at the beginning
        this.loadDBIfNeeded();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHandoverState(HandoverState state) {
        this.loadDBIfNeeded();

        // handoverDb stays null when loading failed, so the write is skipped and only logged, and
        // the caller gets no exception.
        if (this.handoverDb != null) {
            this.saveHandoverStateDB(state);
        }
        else {
            LOGGER.error("No Handover DB - impossible do store value");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCountry(Country country) {
        this.loadDBIfNeeded();

        if (this.handoverDb != null) {
            this.saveCountryDB(country);
        }
        else {
            LOGGER.error("No Handover DB - impossible do store value");
        }
    }

    private void saveHandoverStateDB(HandoverState state) {
        synchronized (DB_LOCK) {
            try {
                // The state is stored as the enum constant's name, which readHandoverStateDB turns
                // back with valueOf; save follows at once so the change is persisted.
                this.handoverDb.setValue(HANDOVER_STATE_KEY, state.name(), (byte) 2);
                this.handoverDb.save();
            }
            catch (IOException e) {
                LOGGER.error(MessageFormat.format("Error storing value {0} for key {1} into Handover DB",
                    state.name(), HANDOVER_STATE_KEY), e);
            }
        }
    }

    private void saveCountryDB(Country country) {
        synchronized (DB_LOCK) {
            try {
                // Stored and saved the same way as the state; an IOException from either step is
                // logged and swallowed.
                this.handoverDb.setValue(HANDOVER_COUNTRY_KEY, country.name(), (byte) 2);
                this.handoverDb.save();
            }
            catch (IOException e) {
                LOGGER.error(MessageFormat.format("Error storing value {0} for key {1} into Handover DB",
                    country.name(), HANDOVER_COUNTRY_KEY), e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HandoverState getHandoverState() {
        this.loadDBIfNeeded();

        HandoverState state = null;
        if (this.handoverDb != null) {
            // This returns null both when nothing is stored and when reading failed, so a stored
            // name matching no constant posts the reinitialization event and is then overwritten
            // with the factory state.
            state = this.readHandoverStateDB();
            // Only an absent value triggers the default; the default is written and also
            // returned by this call.
            if (state == null) {
                // Store the factory state as default when the DB holds no value
                this.setHandoverState(HandoverState.FACTORY_NO_INSTALLER_NO_MYHAGER);
                state = HandoverState.FACTORY_NO_INSTALLER_NO_MYHAGER;
            }
        }
        else {
            LOGGER.error("No Handover DB - no value to read");
        }

        return state;
    }

    private HandoverState readHandoverStateDB() {
        HandoverState state = null;
        synchronized (DB_LOCK) {
            try {
                String handoverStateAsString = (String)this.handoverDb.getValue(HANDOVER_STATE_KEY);
                // An empty or absent string maps to null; a non-empty string that names no
                // constant makes valueOf throw IllegalArgumentException, caught below.
                state = !Strings.isNullOrEmpty(handoverStateAsString) ? HandoverState.valueOf(handoverStateAsString) : null;
            }
            catch (IOException | IllegalArgumentException e) {
                LOGGER.error(MessageFormat.format("Error reading {0} value from DB", new Object[] { HANDOVER_STATE_KEY }), e);
                // postEvent delivers asynchronously, and the method still returns null.
                this.eventAdmin.postEvent(new Event("com/welvera/server/handover/HandoverEvent/HANDOVER_TO_REINITIALIZE", new HashMap<>()));
            }
        }
        return state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Country getCountry() {
        this.loadDBIfNeeded();

        Country country = null;
        // Unlike getHandoverState, no default is stored here, so an empty DB or a failed load both
        // give null.
        if (this.handoverDb != null) {
            country = this.readCountryDB();
        }
        return country;
    }

    private Country readCountryDB() {
        Country country = null;
        synchronized (DB_LOCK) {
            try {
                String countryAsString = (String)this.handoverDb.getValue(HANDOVER_COUNTRY_KEY);
                country = !Strings.isNullOrEmpty(countryAsString) ? Country.valueOf(countryAsString) : null;
            }
            catch (IOException e) {
                LOGGER.error(MessageFormat.format("Error reading {0} value from DB", new Object[] { HANDOVER_COUNTRY_KEY }), e);
            }
        }

        return country;
    }

    /**
     * A common method use to load / check the services DB.
     */
    private synchronized void loadDBIfNeeded() {
        synchronized (DB_LOCK) {
            try {
                if (this.handoverDb == null) {

                    // Assigned only on success; after a SecurityException or IOException the field
                    // stays null and the next public call tries again.
                    this.handoverDb = this.dbManager.getCustomDB(HANDOVER_DB);
                }
            }
            catch (SecurityException | IOException e) {
                LOGGER.error("Error loading Handover DB", e);
            }
        }
    }
}
