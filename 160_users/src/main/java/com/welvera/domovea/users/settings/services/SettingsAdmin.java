package com.welvera.domovea.users.settings.services;

import com.welvera.domovea.users.beans.GPSCoordinates;
import com.welvera.domovea.users.constants.UsersConstants;
import com.welvera.domovea.users.enums.LanguageEnum;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemAdmin;
import com.hg.osgi.fwk.utils.swagger.SwaggerUID;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

/**
 * Settings admin Functional Item factory.
 */
@Item
@Name("Settings admin")
@Description("Domovea FIM user settings factory.")
@Version("1.0.0")
@SwaggerUID(value = UsersConstants.SETTINGS_ADMIN_UID, prefixOperationId = "settingsAdmin")
public interface SettingsAdmin extends ExtendedFunctionalItemAdmin<UserSettingsItem> {

    /**
     * The <code>LANGUAGE</code> field is a String representing the language displayed.
     */
    @Property(access = "RWE")
    @Description("Get or set the language.")
    public static final String LANGUAGE = "language";

    /**
     * The <code>HOUR_FORMAT</code> field is a String representing the time expressed in text format.
     */
    @Property(access = "RWE")
    @Description("Get or set the hour format.")
    public static final String HOUR_FORMAT = "hourFormat";

    /**
     * The <code>ADDRESS</code> field is a String representing the address expressed in text format.
     */
    @Property(access = "RWE")
    @Description("Get or set the address.")
    public static final String ADDRESS = "address";

    /**
     * The <code>CURRENCY_SYMBOL</code> field is a String representing the currency symbol.
     */
    @Property(access = "RWE")
    @Description("Get or set the currency symbol.")
    public static final String CURRENCY_SYMBOL = "currencySymbol";

    /**
     * The <code>TIMEZONE</code> field is a String representing the time zone.
     */
    @Property(access = "RWE")
    @Description("Get or set the timezone.")
    public static final String TIMEZONE = "timeZone";

    /**
     * The <code>GPS_COORDINATES</code> field is a <code>GPSCoordinates</code> holding the coordinates.
     */
    @Property(access = "RWE")
    @Description("Get or set GPS coordinates/")
    public static final String GPS_COORDINATES = "gpsCoordinates";

    /**
     * The <code>SUNRISE</code> field is a <code>Long</code> representing the timestamp for the current sunrise.
     */
    @Property(access = "RE")
    @Description("Get timestamp in millisecond for the current sunrise of the day or null if GPS coordinates not set.")
    public static final String SUNRISE = "sunrise";

    /**
     * The <code>SUNSET</code> field is a <code>Long</code> representing the timestamp for the current sunset.
     */
    @Property(access = "RE")
    @Description("Get timestamp in millisecond for the current sunset of the day or null if GPS coordinates not set.")
    public static final String SUNSET = "sunset";

    /**
     * Language is typed as LanguageEnum even though the property comment calls it a String.
     */
    @Getter(LANGUAGE)
    LanguageEnum getLanguage();

    @Setter(LANGUAGE)
    void setLanguage(LanguageEnum value);

    @Getter(HOUR_FORMAT)
    String getHourFormat();

    @Setter(HOUR_FORMAT)
    void setHourFormat(String value);

    @Getter(CURRENCY_SYMBOL)
    String getCurrencySymbol();

    @Setter(CURRENCY_SYMBOL)
    void setCurrencySymbol(String value);

    @Getter(ADDRESS)
    String getAddress();

    @Setter(ADDRESS)
    void setAddress(String value);

    @Getter(TIMEZONE)
    String getTimeZone();

    @Setter(TIMEZONE)
    void setTimeZone(String value);
        
    /**
     * The returned object's getters round values to 5 decimals.
     */
    @Getter(GPS_COORDINATES)
    GPSCoordinates getGpsCoordinates();

    @Setter(GPS_COORDINATES)
    void setGpsCoordinates(GPSCoordinates value);

    /**
     * Returns a boxed value, null when no GPS coordinates are set. Callers must null-check before
     * unboxing.
     */
    @Getter(SUNRISE)
    Long getSunrise();

    /**
     * Like getSunrise, returns null until coordinates are set.
     */
    @Getter(SUNSET)
    Long getSunset();

    
    /**
     * Creates a user settings Functional item.
     * @param title the title of the Functional item
     * @return the uid of the created Functional item
     */
    @Description("Creates a user settings Functional item")
    String createUserSettingsItem(String title);

    
    @Operation
    @Description("Get server timestamp in milliseconds")
    long getServerTimestamp();

    
    @Operation
    @Description("Get current user settings")
    String getCurrentUserSettings();
    

    /**
     * Looks up settings by username, while getCurrentUserSettings uses the caller's own identity.
     * Both return a String rather than a typed object.
     */
    @Operation
    @Description("Get a user settings")
    String getUserSettings(@Description("Username")String username);
}
