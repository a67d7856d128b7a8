/*
 * Maps each kind of home item to its interface's fully qualified name and to an implementation
 * class. Lookups work from a name string or from an item instance. Both scan values() in
 * declaration order and return the first match. Declaration order therefore decides which constant
 * wins when several associated classes match the same object.
 */
package com.welvera.domovea.homeitems.enumerations;

import com.welvera.domovea.homeitems.HomeItem;
import com.welvera.domovea.homeitems.HomeItemExcludable;
import com.welvera.domovea.homeitems.HomeItemExcludableLight;
import com.welvera.domovea.homeitems.HomeItemExcludableShutter;
import com.welvera.domovea.homeitems.HomeItemExcludableThermostat;
import com.welvera.domovea.homeitems.HomeItemGroup;
import com.welvera.domovea.homeitems.impl.AbstractHomeItemExcludableImpl;
import com.welvera.domovea.homeitems.impl.HomeItemExcludableLightImpl;
import com.welvera.domovea.homeitems.impl.HomeItemExcludableShutterImpl;
import com.welvera.domovea.homeitems.impl.HomeItemExcludableThermostatImpl;
import com.welvera.domovea.homeitems.impl.HomeItemGroupImpl;
import com.welvera.domovea.homeitems.impl.HomeItemImpl;

public enum HomeItemTypeEnum {
	HOMEITEM_GROUP(HomeItemGroup.class.getName(), HomeItemGroupImpl.class),
	HOMEITEM_SHUTTER(HomeItemExcludableShutter.class.getName(), HomeItemExcludableShutterImpl.class),
	HOMEITEM_LIGHT(HomeItemExcludableLight.class.getName(), HomeItemExcludableLightImpl.class),
	HOMEITEM_THERMOSTAT(HomeItemExcludableThermostat.class.getName(), HomeItemExcludableThermostatImpl.class),
	HOMEITEM_EXCLUDABLE(HomeItemExcludable.class.getName(), AbstractHomeItemExcludableImpl.class),
	HOMEITEM(HomeItem.class.getName(), HomeItemImpl.class),
	;

	/**
	 * Holds the result of Class.getName(), so it is compared with fully qualified names, not
	 * simple names.
	 */
	private final String interfaceName;
	private final Class<?> associatedClazz;

	private HomeItemTypeEnum(String interfaceName, Class<?> clazz) {
		this.interfaceName = interfaceName;
		this.associatedClazz = clazz;
	}

	public String getInterfaceName() {
		return this.interfaceName;
	}

	public Class<?> getAssociatedClass() {
		return this.associatedClazz;
	}

	/**
	 * Uses exact string equality against each constant. A null or unmatched name falls through the
	 * loop and returns null.
	 */
	public static HomeItemTypeEnum getEnumFromInterfaceName(String interfaceName) {
		for (final HomeItemTypeEnum homeItemType: values()) {
			if (homeItemType.getInterfaceName().equals(interfaceName)) {
				return homeItemType;
			}
		}

		return null;
	}

	/**
	 * Tests the item with isInstance against each associated class in declaration order. An item
	 * matching several classes gets the earliest constant.
	 */
	public static HomeItemTypeEnum getEnumFromHomeItem(HomeItem homeItem) {
		if (homeItem == null) {
			return null;
		}

		for (final HomeItemTypeEnum homeItemType: values()) {
			final Class<?> clazz = homeItemType.getAssociatedClass();
			if (!clazz.isInstance(homeItem)) {
				continue;
			}

			// If the first match is the abstract excludable class, the result is null rather than
			// continuing on to HOMEITEM.
			if (homeItemType == HOMEITEM_EXCLUDABLE) {
				return null;
			}

			return homeItemType;
		}

		// Reached when the item is an instance of none of the associated classes.
		return null;
	}
}
