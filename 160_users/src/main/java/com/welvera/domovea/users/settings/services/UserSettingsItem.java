/*
 * Declares the functional item that stores one user's settings: the owning username, a dashboard
 * background id, a map of room background ids and a language. Each of the four properties is named
 * by a constant string and declared with RWE access. Each is bound to a getter and a setter by
 * passing that same constant to @Getter and @Setter, so changing a constant's value renames the
 * property for both accessors at once.
 */
package com.welvera.domovea.users.settings.services;

import com.welvera.domovea.users.enums.LanguageEnum;
import com.welvera.domovea.utils.services.FunctionalItemWithName;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.Map;

/**
 * <code>UserSettingsItem</code> represents the Functional Item holding user settings.
 */
@Item
@Name("User Settings Item")
@Description("a Functional Item that holds user settings.")
@Version("1.0.0")
public interface UserSettingsItem extends FunctionalItemWithName {

    /**
     * The <code>PROPERTY_USER_USERNAME</code> field is a <code>String</code> that hold the name of the user associated with the settings.
     */
    @Property(access = "RWE")
    @Description("Get or set the user name.")
    public static final String PROPERTY_USER_USERNAME = "username";
    
    /**
     * The <code>PROPERTY_DASHBOARD_BACKGROUND_ID</code> field is a <code>String</code> that hold the id of the background associated with dashbard.
     */
    @Property (access = "RWE")
    @Description ("Get or set the dashboard background identifier.")
    public static final String PROPERTY_DASHBOARD_BACKGROUND_ID = "dashboardBackgroundId";

    /**
    * The <code>PROPERTY_ROOMS_BACKGROUND_IDS</code> field names the map of rooms and their associated background ids.
    */
    @Property (access = "RWE")
    @Description ("Get or set rooms background identifiers.")
    public static final String PROPERTY_ROOMS_BACKGROUND_IDS = "roomsBackgroundIds";

    /**
     * The <code>PROPERTY_LANGUAGE</code> field names the language associated with the settings.
     */
    @Property (access = "RWE")
    @Description ("Get or set the language.")
    public static final String PROPERTY_LANGUAGE = "language";


    /**
     * The username links these settings to a user; it is exposed under the property name username
     * and can be changed after creation through the setter below.
     */
    @Getter (PROPERTY_USER_USERNAME)
    String getUsername();

    @Setter (PROPERTY_USER_USERNAME)
    void setUsername(final String username);

    /**
     * Returns the background identifier as a plain String, which the setter's description allows
     * to be a link to an external picture or a picture name.
     */
    @Getter (PROPERTY_DASHBOARD_BACKGROUND_ID)
    String getDashboardBackgroundId();

    @Description("Change dashboard background :<br>"
                + "- changes the link of the dashboard background picture link or name.<br>"
                + "- resources may be stored externally.<br>"
                + "- this function is accessible to all roles.<br>"
                + "- may be the client can browse external server for pictures, or he can also upload to that server and apply its image.<br>"
                + "- dashBkgId may be the link returned by the external server.<br>"
    )
    @Setter (PROPERTY_DASHBOARD_BACKGROUND_ID)
    void setDashboardBackgroundId(String dashboardBackgroundId);

    /**
     * Keys and values are both Strings; by the setter's description, each key is a room UID and
     * each value that room's background id.
     */
    @Getter (PROPERTY_ROOMS_BACKGROUND_IDS)
    Map<String, String> getRoomsBackgroundIds();

    @Description("Change room background :<br>"
            + "- changes the map of rooms and their associated backgrounds.<br>"
            + "- this function is accessible to all roles.<br>"
            + "- may be the client can browse external server for pictures, or he can also upload to that server and apply its image.<br>"
            + "- roomBkgId is a jsoned String representing room's UID and room's background id, ex. {\"uid\":\"uid1\",\"bkgId\":\"12ssksz74z\"} without backslach character !.<br>"
    )
    @Setter (PROPERTY_ROOMS_BACKGROUND_IDS)
    void setRoomsBackgroundIds(final Map<String, String> roomsBackgroundIds);
    
    /**
     * Typed as LanguageEnum, so the value is one of its sixteen constants; the property name
     * language is the same string as SettingsAdmin.LANGUAGE.
     */
    @Getter (PROPERTY_LANGUAGE)
    LanguageEnum getLanguage();

    /**
     * Takes a LanguageEnum, so text such as LanguageEnum.DEFAULT_LANGUAGE must first be converted,
     * for example with LanguageEnum.valueOf, before it is set.
     */
    @Setter (PROPERTY_LANGUAGE)
    void setLanguage(final LanguageEnum language);
        
}
