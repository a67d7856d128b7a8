/*
 * Base property set for the item interfaces here: name, description, creation timestamp,
 * additional information, a free-form string data map and a version. Each property is declared as
 * a constant and bound to accessors by @Getter or @Setter. Through Versionable, implementations
 * also handle version upgrade and downgrade. Only name and description have setters; the other
 * properties are read through getters and changed, where possible, by dedicated methods or
 * operations. FunctionalItemWithFlags and FunctionalItemWithExternalId extend it.
 */
package com.welvera.domovea.utils.services;

import com.hg.osgi.fwk.utils.swagger.SwaggerDescription;
import com.hg.osgi.fwk.utils.swagger.SwaggerIgnore;
import com.hg.osgi.fwk.utils.swagger.SwaggerTag;
import com.zalnoren.mbs.services.fim.FunctionalItem;
import com.zalnoren.mbs.services.fim.annotations.Description;
import com.zalnoren.mbs.services.fim.annotations.Getter;
import com.zalnoren.mbs.services.fim.annotations.Item;
import com.zalnoren.mbs.services.fim.annotations.Name;
import com.zalnoren.mbs.services.fim.annotations.Operation;
import com.zalnoren.mbs.services.fim.annotations.Property;
import com.zalnoren.mbs.services.fim.annotations.Setter;
import com.zalnoren.mbs.services.fim.annotations.Version;

import java.util.List;
import java.util.Map;

/**
 * {@link FunctionalItemWithName} exposes the generic properties common to
 * functional items.
 */
@Item
@Name(value = "Item")
@SwaggerTag("Item")
@SwaggerDescription("Common properties for all items")
@SwaggerIgnore
@Version("1.0.1")
@Description(value = "Interface to display generic item properties")
public interface FunctionalItemWithName extends FunctionalItem, Versionable {

    static final String EXTENDED_FI_PROPERTY_PERM_KEY = "EXTENDED_FI_PERM";

    @Property(access = "RWE")
    @Description(value = "Functional item name")
    static final String PROPERTY_ITEM_NAME = "itemName";

    @Property(access = "RWE")
    @Description(value = "Functional item description")
    static final String PROPERTY_ITEM_DESCRIPTION = "itemDescription";

    /**
     * Has a getter only and returns a long, with no method here to change it.
     */
    @Property(access = "R")
    @Description(value = "Functional item creation timestamp")
    static final String PROPERTY_ITEM_TIMESTAMP = "itemTimestamp";

    /**
     * Exposed read-only; changes go through addAdditionalInformation and
     * removeAdditionalInformation rather than a setter.
     */
    @Property(access = "R")
    @Description(value = "Functional item additional information")
    static final String PROPERTY_ITEM_ADDITIONAL_INFORMATION = "itemAdditionalInformation";

    @Property(access = "RE")
    @Description(value = "Functional item data")
    static final String PROPERTY_ITEM_DATA = "itemData";

    @Property(access = "RE")
    @Description(value = "Functional item version")
    static final String PROPERTY_ITEM_VERSION = "itemVersion";

    @Getter(PROPERTY_ITEM_NAME)
    public String getItemName();

    @Setter(PROPERTY_ITEM_NAME)
    public void setItemName(String itemName);

    @Getter(PROPERTY_ITEM_DESCRIPTION)
    public String getItemDescription();

    @Setter(PROPERTY_ITEM_DESCRIPTION)
    public void setItemDescription(String itemDescription);

    @Getter(PROPERTY_ITEM_TIMESTAMP)
    public long getItemTimestamp();

    @Getter(PROPERTY_ITEM_ADDITIONAL_INFORMATION)
    public Map<String, String> getItemAdditionalInformation();

    public void addAdditionalInformation(String key, String value);

    public void removeAdditionalInformation(String key);

    @Description(value = "Getter for generic data, data is meant for :<br>" + " - in favorites<br>"
            + " - out favorites<br>" + " - widgets<br>" + " - and much more, it's up to client to "
            + "define/store/get what it needs<br>")
    @Getter(PROPERTY_ITEM_DATA)
    public Map<String, String> getItemData();

    /**
     * Values are strings, so any collection stored under one key must be encoded by the client
     * into a single string.
     */
    @Description(value = "Get data by key : <br>" + " - IN_FAVORITES for a set of in favorites<br>"
            + " - OUT_FAVORITES for a set of out favorites<br>"
            + " - WIDGETS for a set of Strings representing a a widget in json format<br>"
            + " - or much more, it's up to the client to store what is useful for its display<br>")
    @Operation
    public String getItemDataByKey(@Description(value = "key representing a collection of data") String key);

    @Description(value = "Permits to remove key/value pairs stored in data container")
    @Operation
    public void removeItemDataByKey(@Description(value = "a list of keys") List<String> keys);

    @Description(value = "Update data, permits to add new key/value pair or modify value of an existing key")
    @Operation
    public void updateItemData(@Description(value = "a list of keys") Map<String, String> data);

    @Override
    @Getter(PROPERTY_ITEM_VERSION)
    public int getItemVersion();

    public Map<String, Object> getPropertiesToBackup();

}
