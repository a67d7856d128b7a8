/*
 * Declares the name, description, timestamp, additional information and data properties common to
 * items. Each property is a string constant carrying @Property, and accessors are bound to it
 * through @Getter or @Setter naming that constant. Name and description have RWE access and a
 * getter and setter each; the other three have only getters. Data, a string map, is changed only
 * through the key-based operations at the end. None of the five properties is flagged as affecting
 * configuration metadata.
 */
package com.hg.osgi.fwk.utils.fim.services;

import com.hg.osgi.fwk.utils.fim.annotations.PropertyMetadata;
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

@Item
@Name("Item")
@SwaggerTag("Item")
@SwaggerDescription("Common properties for all items")
@SwaggerIgnore
@Version("1.0.0")
@Description("Interface to display generic item properties")
public interface FunctionalItemWithName extends FunctionalItem {

	String EXTENDED_FI_PROPERTY_PERM_KEY = "EXTENDED_FI_PERM";

	/**
	 * The constant's value is the property name, and the accessors below refer to the constant
	 * rather than repeating the string.
	 */
	@Property(access = "RWE")
	@PropertyMetadata(hasImpactOnConfigurationMetadata = false)
	@Description("Functional item name")
	String PROPERTY_ITEM_NAME = "itemName";

	@Property(access = "RWE")
	@PropertyMetadata(hasImpactOnConfigurationMetadata = false)
	@Description("Functional item description")
	String PROPERTY_ITEM_DESCRIPTION = "itemDescription";

	/**
	 * Access R with no setter: the timestamp can only be read, and it is returned as a primitive
	 * long, so it is never null.
	 */
	@Property(access = "R")
	@PropertyMetadata(hasImpactOnConfigurationMetadata = false)
	@Description("Functional item creation timestamp")
	String PROPERTY_ITEM_TIMESTAMP = "itemTimestamp";

	@Property(access = "R")
	@PropertyMetadata(hasImpactOnConfigurationMetadata = false)
	@Description("Functional item additional information")
	String PROPERTY_ITEM_ADDITIONAL_INFORMATION = "itemAdditionalInformation";

	/**
	 * Access RE has no W, so no setter exists for data; entries are added, changed or removed
	 * through updateItemData and removeItemDataByKey.
	 */
	@Property(access = "RE")
	@PropertyMetadata(hasImpactOnConfigurationMetadata = false)
	@Description("Functional item data")
	String PROPERTY_ITEM_DATA = "itemData";

	@Getter(PROPERTY_ITEM_NAME)
	String getItemName();

	@Setter(PROPERTY_ITEM_NAME)
	void setItemName(String itemName);

	@Getter(PROPERTY_ITEM_DESCRIPTION)
	String getItemDescription();

	@Setter(PROPERTY_ITEM_DESCRIPTION)
	void setItemDescription(String itemDescription);

	@Getter(PROPERTY_ITEM_TIMESTAMP)
	long getItemTimestamp();

	@Getter(PROPERTY_ITEM_ADDITIONAL_INFORMATION)
	Map<String, String> getItemAdditionalInformation();

	// -- Data container

	@Description("Getter for generic data, data is meant for :<br>"
			+ " - in favorites<br>"
			+ " - out favorites<br>"
			+ " - widgets<br>"
			+ " - and much more, it's up to client to define/store/get what it needs<br>")
	@Getter(PROPERTY_ITEM_DATA)
	Map<String, String> getItemData();

	/**
	 * @param key
	 *            a key matching a collection of data
	 * @return the value stored for the key
	 */
	@Description("Get data by key : <br>"
			+ " - IN_FAVORITES for a set of in favorites<br>"
			+ " - OUT_FAVORITES for a set of out favorites<br>"
			+ " - WIDGETS for a set of Strings representing a a widget in json format<br>"
			+ " - or much more, it's up to the client to store what is useful for its display<br>")
	@Operation
	String getItemDataByKey(
			@Description("key representing a collection of data") String key);

	/**
	 * Takes a list of keys, so several entries can be removed in one call.
	 */
	@Description("Permits to remove key/value pairs stored in data container")
	@Operation
	void removeItemDataByKey(@Description("a list of keys") List<String> keys);

	/**
	 * The argument is a whole map of entries, so several keys can be added or replaced in one
	 * call.
	 */
	@Description("Update data, permits to add new key/value pair or modify value of an existing key")
	@Operation
	void updateItemData(@Description("a list of keys") Map<String, String> data);
}
