package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

/**
 * Base for on/off devices whose hardware reports and accepts the opposite boolean: a reported true
 * is shown as off, and switching on sends the off command.
 */
public abstract class AbstractOnOffInvertedDeviceImpl extends AbstractOnOffDeviceImpl
{
	/**
	 * Constructor for inheriting class to make a call to super(...)
	 * Inheriting class must implement an OSGi argument Constructor similar to this one and call this one.
	 * @param uid Item UID
	 * @param properties the OSGi ComponentContext properties field of the inheriting OSGi component
	 * @param factory the {@link ExtendedFunctionalItemFactory} instance
	 * @param isOnProperty name of the "isOn" property inheriting class uses
	 * @param isOnSubItem name of the item suffix inheriting class uses for "isOn" property and command.
	 */
	protected AbstractOnOffInvertedDeviceImpl(String uid,
											  Map<String, ?> properties,
											  ExtendedFunctionalItemFactory<?> factory,
											  String isOnProperty,
											  String isOnSubItem)
	{
		super(uid, properties, factory, isOnProperty, isOnSubItem);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleDeviceEvent(String property, String itemUid, String deviceUid, String displayItemName, Object newValue, Object oldValue)
	{
		if (property.equals("on") || property.equals("state"))
		{
			String isOnProperty = getIsOnProperty(displayItemName);
			// A null value is passed through unchanged rather than inverted, so an unknown state
			// stays unknown; a non-Boolean value makes the cast throw ClassCastException.
			Boolean newStatus = (Boolean) newValue;
			if (newStatus != null)
				newStatus = !newStatus;

			updateBooleanState(newStatus, isOnProperty);
		}
		else
			logUnhandledEvent(property, itemUid, deviceUid, displayItemName, newValue, oldValue);
	}
	
	@Override
	protected void switchOn(String uid)
	{
		// Inverted on purpose: the user's "on" is the hardware's "off", so these two overrides
		// must stay swapped together.
		super.switchOff(uid);
	}
	
	@Override
	protected void switchOff(String uid)
	{
		super.switchOn(uid);
	}
}
