/*
 * Holds the home's global settings (language, hour format, currency symbol, address, time zone,
 * GPS coordinates and the derived sunrise and sunset times) and acts as the factory for per-user
 * UserSettingsItem items. Configuration values become defaults that only fill settings still
 * unset, both at activation and on later modification. When the base class calls registerCallback,
 * it seeds or recomputes the sun times, registers itself twice as an EventHandler, and creates an
 * item for every UserExt identity that lacks one. From then on, handleEvent keeps items in step
 * with created and deleted identities and recomputes sunrise and sunset when the day changes. Each
 * setter checks the ADMIN_USER_SETTINGS permission, stores the new value and passes new and old
 * values to propertyChanged.
 */
package com.welvera.domovea.users.settings.services.impl;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.welvera.domovea.system.application.services.DomoveaFactoryListener;
import com.welvera.domovea.system.datetime.services.AstroCalculator;
import com.welvera.domovea.users.beans.GPSCoordinates;
import com.welvera.domovea.users.enums.LanguageEnum;
import com.welvera.domovea.users.settings.services.SettingsAdmin;
import com.welvera.domovea.users.settings.services.UserSettingsItem;
import com.welvera.domovea.users.settings.services.config.SettingsAdminConfig;
import com.welvera.domovea.utils.FIUtils;
import com.welvera.domovea.utils.LdapFilterUtils;
import com.welvera.domovea.utils.StringUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItem;
import com.welvera.domovea.utils.services.impl.AbstractVisibleExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.services.useradministration.IdentityExt;
import com.hg.osgi.fwk.services.useradministration.UserAdminExt;
import com.hg.osgi.fwk.services.useradministration.UserExt;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.hg.osgi.fwk.utils.validation.EnumUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.chrono.GregorianChronology;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.metatype.annotations.Designate;

/**
 * Implementation of the Settings Admin FIM.
 *
 */
@Component(service = {})
@Designate(ocd = SettingsAdminConfig.class)
public class SettingsAdminImpl extends AbstractVisibleExtendedFunctionalItemAdmin<UserSettingsItem> implements SettingsAdmin, EventHandler {

    /**
     * Topic for listening user deleted event
     */
    private static final String IDENTITY_DELETED_TOPIC = "com/welvera/osgi/fw/useradmin/IDENTITY_DELETED";

    /**
     * Topic for listening for user created event
     */
    private static final String IDENTITY_CREATED_TOPIC = "com/welvera/osgi/fw/useradmin/IDENTITY_CREATED";

    /**
     * Event handled to listen when day change has occured.
     * 
     * Property for this event :
     * 
     * -	"granularity" :     month,day, hh:mm
     * -	"month":    month with range [1,12]
     * -	"day":day of month with range [1,31]
     * -	"year":year
     * -	"hour": hh with range [0,23]
     * -	"minute":minute with range [0,59]
     */
    private static final String DATE_TIME_CHANGE_TOPIC = "com/welvera/osgi/fw/services/datetime/DateEvent/CHANGED";

    // Used in registerCallback to list identities and in getCurrentUserSettings to resolve the
    // current user's name.
    @Reference
    UserAdminExt userAdmin;

    // Supplies sunrise and sunset as fractional UTC hours, which getDateTimeFromHour turns into
    // timestamps.
    @Reference
    AstroCalculator astroCalculator;
    // This admin's UID is added at the end of registerCallback and removed again in
    // unregister(boolean).
    @Reference
    DomoveaFactoryListener factoryListener;
    /**
     * Service registration for the Event Handler implementation
     */
    private ServiceRegistration<?> serviceRegistration;

    /**
     * Default application language (as this is not in fi configuration).
     */
    private LanguageEnum defaultLanguage = LanguageEnum.valueOf(SettingsAdminConfig.DEFAULT_LANGUAGE);
    /**
     * Global application language.
     */
    @PropertyOption(name = "language", isPersistable = true)
    private LanguageEnum language;

    /**
     * Default application hour format (as this is not in fi configuration), "HH" or "hh"
     */
    private String defaultHourFormat = SettingsAdminConfig.DEFAULT_HOUR_FORMAT;
    /**
     * Application hour format, "HH" or "hh"
     */
    @PropertyOption(name = "hourFormat", isPersistable = true)
    private String hourFormat;

    /**
     * Default currency symbol format
     */
    private String defaultCurrencySymbol = SettingsAdminConfig.DEFAULT_CURRENCY_SYMBOL;
    /**
     *  Currency symbol format
     */
    @PropertyOption(name = "currencySymbol", isPersistable = true)
    private String currencySymbol;

    /**
     * House address
     */
    @PropertyOption(name = "address", isPersistable = true)
    private String address = "";

    /**
     * Default timeZone
     */
    private String defaultTimeZone = SettingsAdminConfig.DEFAULT_TIMEZONE;

    /**
     * TimeZone, ex: Europe/Paris
     */
    @PropertyOption(name = "timeZone", isPersistable = true)
    private String timeZone;

    /**
     * GPS coordinates of the house.
     */
    @PropertyOption(name = "gpsCoordinates", isPersistable = true)
    private GPSCoordinates gpsCoordinates;

    /**
     * Sun rise time, synchronized with the event DATE_TIME_CHANGE_TOPIC for day.
     * in milliseconds. 
     */
    @PropertyOption(name = "sunrise", isPersistable = false)
    private Long sunriseTimestamp;

    /**
     * Sun set time, synchronized with the event DATE_TIME_CHANGE_TOPIC for day.
     * in milliseconds. 
     */
    @PropertyOption(name = "sunset", isPersistable = false)
    private Long sunsetTimestamp;

    /**
     * Service registration for the date time event subscribing
     */
    private ServiceRegistration<?> dateChangeSR;

    /**
     * Constructor is mandatory
     */
    public SettingsAdminImpl() {
        // Fixed UID of the manager itself; items use the separate prefix returned by
        // getPrefixItemUID.
        super("fim:users:settings:manager");
    }

    /**
     * Activate the FI.
     * Store the bundle context in the super class to be able to use it in other methods.
     * @param cc ComponentContext from DS4
     * @param config Configuration provided by user admin to parameter application
     */
    @Activate
    protected void activate(ComponentContext cc, SettingsAdminConfig config) { // NOSONAR
        logDebug("SettingsAdminImpl activating");
        // The base activation must run before the config is applied, since later steps depend on
        // state the base class sets up.
        super.activate(cc);
        applySettingsAdminConfig(config);
        logDebug("SettingsAdminImpl activated");
    }

    /**
     * Modified the FI.
     * @param config Configuration provided by user admin to parameter application
     */
    @Modified
    protected void modified(SettingsAdminConfig config) {
        // Reapplying only changes the defaults; a language, format, currency or zone that already
        // has a value keeps it.
        applySettingsAdminConfig(config);
    }

    @SuppressWarnings("deprecation")
    private void applySettingsAdminConfig(SettingsAdminConfig config) {
        if (config != null) {
            // The default language is replaced only when EnumUtils.isInEnum accepts the configured
            // name and it differs from the current default; an unknown name is ignored and the
            // previous default stays.
            if (EnumUtils.isInEnum(LanguageEnum.class, config.defaultLanguage()) && !Objects.equal(defaultLanguage.toString(), config.defaultLanguage())) {
                defaultLanguage = LanguageEnum.valueOf(config.defaultLanguage());
                logInfo("New value for defaultLanguage : " + defaultLanguage);
            }
            // Only a null language is filled, so a value restored or set through setLanguage is
            // never overwritten by a config change.
            if (language == null) {
                language = defaultLanguage;
            }
            // Unlike the language, this default and the currency and zone defaults are copied as
            // given, without validation.
            if (!Objects.equal(defaultHourFormat, config.defaultHourFormat())) {
                defaultHourFormat = config.defaultHourFormat();
                logInfo("New value for defaultHourFormat : " + defaultHourFormat);
            }
            // Here an empty string also counts as unset, while the language only falls back when
            // it is null.
            if (Strings.isNullOrEmpty(hourFormat)) {
                hourFormat = defaultHourFormat;
            }
            if (!Objects.equal(defaultCurrencySymbol, config.defaultCurrencySymbol())) {
                defaultCurrencySymbol = config.defaultCurrencySymbol();
                logInfo("New value for defaultCurrencySymbol : " + defaultCurrencySymbol);
            }
            if (Strings.isNullOrEmpty(currencySymbol)) {
                currencySymbol = defaultCurrencySymbol;
            }
            if (!Objects.equal(defaultTimeZone, config.defaultTimeZone())) {
                defaultTimeZone = config.defaultTimeZone();

                logInfo("New value for defaultTimeZone : " + defaultTimeZone);
            }
            if (Strings.isNullOrEmpty(timeZone)) {
                timeZone = defaultTimeZone;
            }
        }
    }

    /**
     * @see com.welvera.domovea.users.settings.services.SettingsAdmin#createUserSettingsItem(String)
     */
    @SuppressWarnings("deprecation")
    public String createUserSettingsItem(String username) {
        // The new item gets the current global language, which is the default language when none
        // has been set.
        checkFIPermission("ADMIN_USER_SETTINGS", "EXEC");
        Map<String, Object> configurationProperties = new HashMap<>();
        configurationProperties.put("username", username);
        configurationProperties.put("language", getLanguage());
        // The base create method calls createFunctionalItemInternal, which builds the
        // UserSettingsItemImpl with a fresh UID from createItemUID.
        UserSettingsItem item = create(UserSettingsItem.class.getName(), configurationProperties);
        return item.getUID();
    }

    /**
     * @see com.welvera.domovea.users.settings.services.SettingsAdmin#remove(String)
     */
    @Override
    public void remove(String functionalItemUID) {
        checkFIPermission("ADMIN_USER_SETTINGS", "EXEC");
        super.remove(functionalItemUID);
    }

    // The items' UID prefix, kept distinct from the manager UID passed to super.
    protected String getPrefixItemUID() {
        return "fim:users:settings:item:";
    }

    // Restored items get null configuration properties, unlike new ones, so their state comes from
    // what is restored for that UID. A SecurityException is logged and not rethrown.
    protected void restoreFunctionalItem(String uid, BundleContext bc) {
        logDebug("[FACTORY] registerFunctionalItem(): register the persistant FI with UID: {}", uid);
        try {
            UserSettingsItem userSettings = new UserSettingsItemImpl(uid, null, this);
            registerFunctionalItem(userSettings, bc);
        } catch (SecurityException ex) {
            logError("Error registering group {}", uid, ex);
        }
    }

    protected Class<UserSettingsItem> functionalItemClass() {
        return UserSettingsItem.class;
    }

    @Override
    protected FunctionalItemTypeEnum getFunctionalItemType(UserSettingsItem item) {
        return FunctionalItemTypeEnum.USER_SETTINGS;
    }

    /**
     * Called by super class method create.
     */
    @Override
    protected UserSettingsItem createFunctionalItemInternal(String className, Map<String, ?> configurationProperties) {
        // The class name is validated before any item is built.
        checkFunctionalItemsClass(className);
        return createUserSettingsItem(configurationProperties);
    }

    /**
     * Create method for UserSettingsItem.
     * @param configurationProperties Configuration properties of the new item.
     * @return The new UserSettingsItem.
     */
    private UserSettingsItem createUserSettingsItem(Map<String, ?> configurationProperties) {
        return new UserSettingsItemImpl(createItemUID(), configurationProperties, this);
    }

    // These names are the @PropertyOption names, not the field names: "sunrise" and "sunset" stand
    // for sunriseTimestamp and sunsetTimestamp.
    protected String[] getPersistableProperties() {
        List<String> persistableProperties = new ArrayList<>();
        persistableProperties.add("language");
        persistableProperties.add("hourFormat");
        persistableProperties.add("address");
        persistableProperties.add("currencySymbol");
        persistableProperties.add("timeZone");
        persistableProperties.add("gpsCoordinates");
        persistableProperties.add("sunrise");
        persistableProperties.add("sunset");
        return persistableProperties.toArray(new String[persistableProperties.size()]);
    }

    /**
     * Overrides FIM {@link AbstractExtendedFunctionalItemAdmin#loadData()} to update sunrise/sunset after property are loaded
     * {@inheritDoc}
     */
    @Override
    protected synchronized void loadData() {
        // The base load must run first so that gpsCoordinates is restored before the sun times are
        // computed from it.
        super.loadData();
        updateSunriseSet();
    }

    /**
     * {@inheritDoc}
     */
    public LanguageEnum getLanguage() {
        return language == null ? defaultLanguage : language;
    }

    /**
     * {@inheritDoc}
     */
    public void setLanguage(LanguageEnum language) {
        checkFIPermission("ADMIN_USER_SETTINGS", "EXEC");
        // A null language is rejected before any state changes.
        AbstractExtendedFunctionalItem.checkNotNull(language, "language");
        LanguageEnum oldLanguage = this.language;
        this.language = language;
        propertyChanged("language", this.language, oldLanguage, true);
    }

    /**
     * {@inheritDoc}
     */
    public String getAddress() {
        return address;
    }

    /**
     * {@inheritDoc}
     */
    public void setAddress(String address) {
        checkFIPermission("ADMIN_USER_SETTINGS", "EXEC");
        String oldAddress = this.address;
        // Unlike the other string setters, the address has no null check and goes through
        // trunkProperty with an explicit limit of 200.
        this.address = StringUtils.trunkProperty(address, 200);
        propertyChanged("address", this.address, oldAddress, true);
    }

    /**
     * {@inheritDoc}
     */
    public void setCurrencySymbol(String currencySymbol) {
        checkFIPermission("ADMIN_USER_SETTINGS", "EXEC");
        AbstractExtendedFunctionalItem.checkNotNull(currencySymbol, "currencySymbol");
        String oldCurrencySymbol = this.currencySymbol;
        // The stored value is the result of trunkStringProperty, which may differ from the
        // argument, and it is what propertyChanged receives.
        this.currencySymbol = StringUtils.trunkStringProperty(currencySymbol);
        propertyChanged("currencySymbol", this.currencySymbol, oldCurrencySymbol, true);
    }

    /**
     * {@inheritDoc}
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * {@inheritDoc}
     */
    public String getHourFormat() {
        return hourFormat;
    }

    /**
     * {@inheritDoc}
     */
    public String getUserSettings(String username) {
        String result = null;
        // A null or empty username returns null without any service lookup.
        if (!Strings.isNullOrEmpty(username)) {
            String filter = LdapFilterUtils.stringEqual("username", username);
            try {
                // Looks up a UserSettingsItem service by an LDAP equality filter on its "username"
                // property and maps the match to its UID. A filter syntax error is logged at info
                // level and leaves the result null.
                result = FIUtils.runServiceByFilter(filter, UserSettingsItem.class, bundleContext, item -> item.getUID());
            } catch (InvalidSyntaxException e) {
                logInfo("Unable to retreive UserSettings for {}", username, e);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void setHourFormat(String hourFormat) {
        checkFIPermission("ADMIN_USER_SETTINGS", "EXEC");
        AbstractExtendedFunctionalItem.checkNotNull(hourFormat, "hourFormat");
        String oldHourFormat = this.hourFormat;
        this.hourFormat = StringUtils.trunkStringProperty(hourFormat);
        propertyChanged("hourFormat", this.hourFormat, oldHourFormat, true);

    }

    /**
     * {@inheritDoc}
     */
    public long getServerTimestamp() {
        // Server wall-clock time in epoch milliseconds; the millisecond value does not depend on
        // the default time zone DateTime uses.
        DateTime datetime = new DateTime();
        return datetime.getMillis();
    }

    /**
     * {@inheritDoc}
     */
    public String getCurrentUserSettings() {
        // Resolves the current user's name and delegates to getUserSettings, so an empty name
        // yields null.
        String currentUserUsername = userAdmin.getCurrentUser().getName();
        return getUserSettings(currentUserUsername);

    }

    /**
     * Overrides FIM {@link AbstractExtendedFunctionalItemAdmin#registerCallback()} to create UserSettingsItem in it.
     * {@inheritDoc}
     */
    @Override
    public void registerCallback() {
        logDebug("SettingsAdminImpl callback activating");
        super.registerCallback();
        // On a first start with no persisted coordinates, fixed coordinates are stored through
        // setGpsCoordinates, which also computes the sun times. Otherwise the else branch
        // recomputes them from the restored coordinates.
        if (gpsCoordinates == null) {
            setGpsCoordinates(new GPSCoordinates(48.85661, 2.35222));
        } else {
            updateSunriseSet();
        }
        // The same object is registered twice as an EventHandler: once for the date topic here and
        // once for the identity topics below. Both registrations lead into handleEvent.
        subscribeToDateTimeChangeEvent();
        registerEventHandler();

        // First gathers the usernames that already own an item, then creates items only for
        // identities that are UserExt and have none; other IdentityExt kinds are skipped.
        List<IdentityExt> users = userAdmin.get(Collections.emptyMap());
        List<String> settingsUserName = new ArrayList<>();
        FIUtils.forEachServiceByClass(UserSettingsItem.class, bundleContext, item -> {
            settingsUserName.add(item.getUsername());
        });

        for (IdentityExt user : users) {
            String userName = user.getName();
            if (user instanceof UserExt && !settingsUserName.contains(userName)) {
                logInfo("No UserSettingsItem found for user {}, creating a new item.", userName);
                createUserSettingsItem(userName);
            }
        }

        // This step runs last, after the missing items have been created.
        factoryListener.addFactoryUid(getUID());
        logDebug("SettingsAdminImpl callback ending");
    }

    /**
     * Removes this factory from the factory listener before unregistering.
     */
    @Override
    protected void unregister(boolean clean) {
        // The finally block makes super.unregister(clean) run even if removing the UID from the
        // factory listener throws.
        try {
            factoryListener.removeFactoryUid(getUID());
        } finally {
            super.unregister(clean);
        }
    }

    /**
     * Get the UID of the UserSettingsItem for a given username.
     * @param userExtName Username.
     * @return The UID of the item.
     */
    String getUserSettingsItemUidWithUserName(String userExtName) {
        // Returns null when the filter has invalid syntax. The error is logged at error level
        // here, while getUserSettings logs at info.
        String result = null;
        try {
            result = FIUtils.runServiceByFilter(LdapFilterUtils.stringEqual("username", userExtName), UserSettingsItem.class,
                    bundleContext, item -> item.getUID());
        } catch (InvalidSyntaxException e) {
            logError("Unable to retrieve UserSettingsItem for username {}", userExtName, e);
        }
        return result;
    }

    /**
     * Delete an user setting for a given UserExt name.
     * @param userExtName Username.
     */
    public void deleteSettingsUserWithName(String userExtName) {
        // Does nothing when no UID is found; remove checks the ADMIN_USER_SETTINGS permission
        // again.
        String userSettingUid = getUserSettingsItemUidWithUserName(userExtName);
        if (userSettingUid != null) {
            remove(userSettingUid);
        }
    }

    /**
     * Register the service as EventHandler
     */
    private void registerEventHandler() {
        Dictionary<String, Object> properties = new Hashtable<>();
        // One registration covers both identity topics, so creation and deletion events reach the
        // same handleEvent.
        properties.put(EventConstants.EVENT_TOPIC, new String[] { IDENTITY_CREATED_TOPIC, IDENTITY_DELETED_TOPIC });
        serviceRegistration = bundleContext.registerService(EventHandler.class, this, properties);
    }

    /**
     * Overrides FIM {@link AbstractExtendedFunctionalItemAdmin#unregister()} to unregister event handler and time change event.
     * {@inheritDoc}
     */
    @Override
    public void unregister() {
        // Tears down in order: the date subscription, the identity handler, then the base class.
        // Nulling each registration makes a repeated call skip it.
        unsubscribeToDateChangeEvent();
        if (serviceRegistration != null) {
            serviceRegistration.unregister();
            serviceRegistration = null;
        }
        super.unregister();
    }

    /**
     * @see EventHandler#handleEvent(Event)
     */
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        // Date events recompute only at "day" granularity, so an event with granularity "hh:mm" is
        // ignored. Unknown topics are only logged.
        switch (topic) {
        case DATE_TIME_CHANGE_TOPIC:
            String granularity = (String) event.getProperty("granularity");
            if ("day".equals(granularity)) {
                updateSunriseSet();
            }
            break;
        case IDENTITY_DELETED_TOPIC:
            handleDelete(event);
            break;
        case IDENTITY_CREATED_TOPIC:
            handleCreate(event);
            break;
        default:
            logInfo("Topic unused ({})", topic);
            break;
        }
    }

    /**
     * Handle delete event in order to remove the related user setting item.
     * @param event Event to handle
     */
    private void handleDelete(Event event) {
        // The username is read from the event's "identityExtName" property.
        String userExtName = (String) event.getProperty("identityExtName");
        logInfo("User deleted: add a new user setting for {}", userExtName);
        deleteSettingsUserWithName(userExtName);
    }

    /**
     * Handle create event in order to create the related user setting item.
     * @param event
     */
    private void handleCreate(Event event) {
        String userExtName = (String) event.getProperty("identityExtName");
        logInfo("User created: add a new user setting for {}", userExtName);
        // Delegates to the public createUserSettingsItem, so the ADMIN_USER_SETTINGS permission
        // check also applies to event-driven creation.
        createUserSettingsItem(userExtName);
    }

    /**
     * {@inheritDoc}
     */
    public String getTimeZone() {
        return timeZone;
    }

    /**
     * {@inheritDoc}
     */
    public void setTimeZone(String timeZone) {
        checkFIPermission("ADMIN_USER_SETTINGS", "EXEC");
        AbstractExtendedFunctionalItem.checkNotNull(timeZone, "timeZone");
        String oldTimeZone = this.timeZone;
        this.timeZone = StringUtils.trunkStringProperty(timeZone);
        propertyChanged("timeZone", this.timeZone, oldTimeZone, true);
    }

    /**
     * {@inheritDoc}
     */
    public GPSCoordinates getGpsCoordinates() {
        logInfo("getGPSCoordinates()");
        // Returns a clone rather than the stored instance, so a caller cannot change the stored
        // coordinates through the returned object.
        return gpsCoordinates != null ? gpsCoordinates.clone() : null;
    }

    /**
     * {@inheritDoc}
     */
    public void setGpsCoordinates(GPSCoordinates coordinates) {
        logInfo("setGPSCoordinates({})", (coordinates == null ? "null" : coordinates));
        // The null check comes before the permission check, so null is rejected even for a caller
        // without permission.
        AbstractExtendedFunctionalItem.checkNotNull(coordinates, "gpsCoordinates");
        checkFIPermission("ADMIN_USER_SETTINGS", "EXEC");
        // Both the old and the new value are cloned, so neither the caller's object nor the
        // reported old value shares the stored instance.
        GPSCoordinates oldGpsCoordinates = gpsCoordinates != null ? gpsCoordinates.clone() : null;
        gpsCoordinates = coordinates.clone();
        propertyChanged("gpsCoordinates", gpsCoordinates, oldGpsCoordinates, true);
        // The sun times are recomputed after the change is reported, so they follow the new
        // position.
        updateSunriseSet();
    }

    /**
     * {@inheritDoc}
     */
    public Long getSunrise() {
        return sunriseTimestamp;
    }

    /**
     * {@inheritDoc}
     */
    public Long getSunset() {
        return sunsetTimestamp;
    }

    /**
     * Register EventHandler for DATE_TIME_CHANGE_TOPIC
     */
    protected void subscribeToDateTimeChangeEvent() {
        Dictionary<String, Object> dictDateChangedEvent = new Hashtable<>();
        dictDateChangedEvent.put(EventConstants.EVENT_TOPIC, new String[] { DATE_TIME_CHANGE_TOPIC });
        // Kept separate from serviceRegistration so the date subscription can be removed on its
        // own.
        dateChangeSR = bundleContext.registerService(EventHandler.class, this, dictDateChangedEvent);
    }

    /**
     * Unregister EventHandler for DATE_TIME_CHANGE_TOPIC
     */
    protected void unsubscribeToDateChangeEvent() {
        if (dateChangeSR != null) {
            dateChangeSR.unregister();
            dateChangeSR = null;
        }
    }

    /**
     * Updates sunrise set using the AstroCalculator service
     */
    private void updateSunriseSet() {
        // Without coordinates, both timestamps keep their previous values. The date passed to the
        // calculator is today's date in the default time zone. Longitude comes before latitude,
        // following the calculator's signature.
        if (gpsCoordinates != null) {
            DateTime now = new DateTime();
            Long oldSunrise = this.sunriseTimestamp;
            Long oldSunset = this.sunsetTimestamp;
            this.sunriseTimestamp = getDateTimeFromHour(astroCalculator.getSunriseUTCTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(),
                    gpsCoordinates.getLongitude(), gpsCoordinates.getLatitude())).getMillis();
            this.sunsetTimestamp = getDateTimeFromHour(astroCalculator.getSunsetUTCTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(),
                    gpsCoordinates.getLongitude(), gpsCoordinates.getLatitude())).getMillis();
            // While bundleContext is null, the timestamps are still updated but no change is
            // reported through propertyChanged.
            if (bundleContext != null) {
                propertyChanged("sunrise", this.sunriseTimestamp, oldSunrise, true);
                propertyChanged("sunset", this.sunsetTimestamp, oldSunset, true);
            }
        }
    }

    /**
     * Returns datetime using the Joda library from a math calculation of sunrise/sunset.
     * @param hourMinute
     *            Hour.minutes in float format
     * @return DateTime from Joda library
     */
    @SuppressWarnings("deprecation")
    private DateTime getDateTimeFromHour(double hourMinute) {
        // The hour is truncated, then the fraction becomes minutes and seconds, with milliseconds
        // set to 0. For example, 7.2578125 gives hour 7, minute 0.2578125*60 = 15.46875 (truncated
        // to 15) and second 0.46875*60 = 28.125 (truncated to 28), so 07:15:28 UTC today. Joda's
        // withTime throws for hours outside 0 to 23.
        int hour = (int) hourMinute;
        double minute = (hourMinute - hour) * 60;
        int second = (int) (((minute) - (int) minute) * 60);
        return new DateTime(GregorianChronology.getInstanceUTC().withUTC()).withTime(hour, (int) minute, second, 0);
    }

}
