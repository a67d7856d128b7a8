package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.GenericDeviceLabellable;
import com.welvera.domovea.utils.StringUtils;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;

import java.util.Map;

/**
 * Adds persisted user labels for the on and off states to an inverted on/off device.
 */
public abstract class AbstractOnOffInvertedDeviceWithLabelsImpl extends AbstractOnOffInvertedDeviceImpl
										implements GenericDeviceLabellable
{
	@PropertyOption(name = "customLabelOn", isPersistable = true)
	private String customLabelOn;
	
	@PropertyOption(name = "customLabelOff", isPersistable = true)
	private String customLabelOff;
	
	/**
	 * Constructor for inheriting class to make a call to super(...)
	 * Inheriting class must implement an OSGi argument Constructor similar to this one and call this one.
	 * @param uid Item UID
	 * @param properties the OSGi ComponentContext properties field of the inheriting OSGi component
	 * @param factory the {@link ExtendedFunctionalItemFactory} instance
	 * @param isOnProperty name of the "isOn" property inheriting class uses
	 * @param isOnSubItem name of the item suffix inheriting class uses for "isOn" property and command.
	 */
	protected AbstractOnOffInvertedDeviceWithLabelsImpl(String uid,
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
	public final String getCustomLabelOn()
	{
		return customLabelOn;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>A user must be connected on Osgi HUB and have ADMIN_KNX_DEVICE:EXEC permission to perform such operations.
	 */
	public final void setCustomLabelOn(String labelOn)
	{
		logInfo("setCustomLabelOn({})", labelOn);
		// The permission check comes before the field changes, so a refused caller leaves the
		// label and listeners untouched.
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		String oldValue = customLabelOn;
		// The stored label is the truncated one, and that same value is what the update event
		// carries.
		customLabelOn = StringUtils.trunkStringProperty(labelOn);
		fireUpdatedValue("customLabelOn", customLabelOn, oldValue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public final String getCustomLabelOff()
	{
		return customLabelOff;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>A user must be connected on Osgi HUB and have ADMIN_KNX_DEVICE:EXEC permission to perform such operations.
	 */
	public final void setCustomLabelOff(String labelOff)
	{
		logInfo("setCustomLabelOff({})", labelOff);
		// Same order as setCustomLabelOn: the permission check first, then the truncated value is
		// stored and fired.
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		String oldValue = customLabelOff;
		customLabelOff = StringUtils.trunkStringProperty(labelOff);
		fireUpdatedValue("customLabelOff", customLabelOff, oldValue);
	}
}
