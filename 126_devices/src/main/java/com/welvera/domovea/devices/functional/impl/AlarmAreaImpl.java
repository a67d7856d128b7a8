package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.AlarmArea;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;

import java.util.Map;

/**
 * {@link AlarmArea} implementation deriving from {@link AbstractAlarmImpl}.
 */
public class AlarmAreaImpl extends AbstractAlarmImpl
								implements AlarmArea
{
	/**
	 * Item prefix used for the "isArmed" property and its arm command.
	 */
	static final String PREFIX_ARM = "arm";
	
	/**
	 * Constructor for {@link AlarmArea} instances.
	 * @param uid Generic items unique identifier
	 * @param properties OSGi bundle properties
	 * @param factory The {@link ExtendedFunctionalItemFactory} instance.
	 */
	protected AlarmAreaImpl(String uid,
										Map<String, ?> properties,
										ExtendedFunctionalItemFactory<?> factory)
	{
		super(uid,
			  properties,
			  factory,
			  "isArmed",
			  PREFIX_ARM);
	}

	public Boolean getIsArmed()
	{
		Boolean isArmed = getBooleanState("isArmed");
		logInfo("isArmed : {}", isArmed);
		return isArmed;
	}
	
	@Override
	protected void internalArmAfterCodeVerification()
	{
		// Just switch on the relay.
		switchOn();
	}
	
	@Override
	protected void internalDisarmAfterCodeVerification()
	{
		// Just switch off the relay.
		switchOff();
	}
}
