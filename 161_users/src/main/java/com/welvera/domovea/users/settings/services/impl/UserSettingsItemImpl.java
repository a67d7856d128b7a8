/*
 * Holds one user's settings as a functional item: a username, a dashboard background id, room
 * background ids keyed by room location ID, and a language. Each field is bound to a named
 * property through PropertyOption. The item type and username are registration properties, while
 * the other fields are only persisted. Setting the language notifies the base class and can also
 * fill in a global language property.
 */
package com.welvera.domovea.users.settings.services.impl;

import com.welvera.domovea.users.enums.LanguageEnum;
import com.welvera.domovea.users.settings.services.UserSettingsItem;
import com.welvera.domovea.utils.StringUtils;
import com.welvera.domovea.utils.enums.FunctionalItemTypeEnum;
import com.welvera.domovea.utils.services.impl.AbstractExtendedFunctionalItemWithName;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.util.common.PropertyUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation class of the User Settings FI.
 *
 */
public class UserSettingsItemImpl extends AbstractExtendedFunctionalItemWithName implements UserSettingsItem {

    /**
     * The item type is registered but never persisted, because it is fixed for every instance of
     * this class.
     */
    @PropertyOption(name = "functionalItemType", isPersistable = false, isRegistrationProperty = true)
    private static final String FUNCTIONAL_ITEM_TYPE = FunctionalItemTypeEnum.USER_SETTINGS.toString();

    /**
     * Username
     */
    @PropertyOption(name = "username", isPersistable = true, isRegistrationProperty = true)
    private String username;

    /**
     * Dashboard background id
     */
    @PropertyOption(name = "dashboardBackgroundId", isPersistable = true)
    private String dashboardBackgroundId;

    /**
     * Map of RoomLocation ID keys and background id values
     */
    @SuppressWarnings("squid:S1948")
    @PropertyOption(name = "roomsBackgroundIds", isPersistable = true)
    private Map<String, String> roomsBackgroundIds;

    /**
     * Application language for the concerned user
     */
    @PropertyOption(name = "language", isPersistable = true)
    private LanguageEnum language;

    /**
     * Default constructor
     * @param uid UID of the FI
     * @param properties Configuration properties to create the FI
     * @param factory FI Admin controler
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public UserSettingsItemImpl(String uid, Map<String, ?> properties, SettingsAdminImpl factory) {
        // The raw cast lets the wildcard-typed properties map reach the superclass constructor,
        // which expects a different map type.
        super(uid, (Map) properties, factory);
        isVisible = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUsername() {
        return this.username;
    }

    /**
     * {@inheritDoc}
     */
    public void setUsername(String username) {
        // The stored value is the result of trunkStringProperty, so the getter can return
        // something other than the raw argument.
        this.username = StringUtils.trunkStringProperty(username);
    }

    /**
     * {@inheritDoc}
     */
    public String getDashboardBackgroundId() {
        return this.dashboardBackgroundId;
    }

    /**
     * {@inheritDoc}
     */
    public void setDashboardBackgroundId(String dashboardBackgroundId) {
        this.dashboardBackgroundId = dashboardBackgroundId;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("squid:S2384")
    public Map<String, String> getRoomsBackgroundIds() {
        // The field itself is returned, so changes a caller makes to this map also change the
        // item's state.
        return roomsBackgroundIds;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("squid:S2384")
    public void setRoomsBackgroundIds(Map<String, String> roomsBakgroundIds) {
        // A null argument becomes an empty map, so the getter returns non-null after any call to
        // this setter. A non-null map is kept as given.
        this.roomsBackgroundIds = roomsBakgroundIds == null ? new HashMap<>() : roomsBakgroundIds;
    }

    public LanguageEnum getLanguage() {
        return language;
    }

    public void setLanguage(LanguageEnum language) {
        this.language = language;
        // The base class is notified only after the field is assigned, so anything it reads back
        // sees the new language.
        propertyChanged("language", this.language, null, true);

        // The global property is written only while it is empty or unset, so the first language
        // set becomes the fallback and later calls leave it unchanged.
        if (StringUtils.isEmptyOrNull(PropertyUtils.getProperty(getBundleContext(), "language"))) {
            PropertyUtils.setProperty("language", language.toString());
        }
    }
}
