package com.welvera.domovea.devices.functional.impl;

import com.welvera.domovea.devices.functional.PulseDevice;
import com.welvera.domovea.utils.services.ExtendedFunctionalItemFactory;
import com.hg.osgi.fwk.utils.fim.annotations.PropertyOption;
import com.zalnoren.util.timer.Timer;

import java.util.Map;

/**
 * On/off device that switches itself off again once pulseDuration milliseconds have passed after a
 * switch on.
 */
public abstract class AbstractPulseDeviceImpl extends AbstractOnOffDeviceImpl
														implements PulseDevice
{
	static final String PREFIX_ONOFF = "onoff";
	
	/**
	 * Valid pulse durations run from 500 to 30000 ms inclusive; persisted values outside this
	 * range are replaced by 5000 at initialization.
	 */
	private static final long MAX_PULSE_DURATION_LONG = 30000L;
	private static final long MIN_PULSE_DURATION_LONG = 500L;
	private static final long DEFAULT_PULSE_DURATION = 5000L;

	@PropertyOption(name = "pulseDuration", isPersistable = true)
	private long pulseDuration;

	/**
	 * Constructor for inheriting class to make a call to super(...)
	 * Inheriting class must implement an OSGi argument Constructor similar to this one and call this one.
	 * @param uid Item UID
	 * @param properties the OSGi ComponentContext properties field of the inheriting OSGi component
	 * @param factory the {@link ExtendedFunctionalItemFactory} instance
	 * @param isOnProperty name of the "is on" property inheriting class uses
	 */ 
	protected AbstractPulseDeviceImpl(String uid,
									  Map<String, ?> properties,
									  ExtendedFunctionalItemFactory<?> factory,
									  String isOnProperty)
	{
		super(uid, properties, factory, isOnProperty, PREFIX_ONOFF);
	}
	
	@Override
	protected void initializeDeviceFields()
	{
		super.initializeDeviceFields();
		// A never-persisted long is 0, which is below the minimum, so a new device gets the 5000
		// ms default here.
		if (pulseDuration < MIN_PULSE_DURATION_LONG || pulseDuration > MAX_PULSE_DURATION_LONG)
			setPulseDuration(DEFAULT_PULSE_DURATION);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public long getPulseDuration()
	{
		logDebug("getPulseDuration : {}", pulseDuration);
		return pulseDuration;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <p>A user must be connected on Osgi HUB and have ADMIN_KNX_DEVICE:EXEC permission to perform such operations.
	 */
	public void setPulseDuration(long duration)
	{
		logInfo("setPulseDuration({})", duration);
		checkFIPermission("ADMIN_KNX_DEVICE", "EXEC");
		// Checked after the permission check and before the assignment, so an out-of-range value
		// never reaches the field.
		checkInRange(duration, "pulseDuration");
		Long oldValue = pulseDuration;
		pulseDuration = duration;
		fireUpdatedValue("pulseDuration", pulseDuration, oldValue);
	}
	
	@Override
	public void switchOn()
	{
		// The timer is started only after the on command; each switchOn schedules its own pulse,
		// so several may be pending at once.
		super.switchOn();
		
		// start pulse timer that switches the device off again
		startTimerPulse();
	}
	
	@Override
	protected void stopAllTimersOnUnregister()
	{
		super.stopAllTimersOnUnregister();
		
		// Stop pulse timer
		stopTimerPulse();
	}
	
	/**
	 * Called in order to start next pulse on/off timer.
	 */
	private void startTimerPulse()
	{
		logInfo("startTimerPulse");
		// Event id 10003 must match the case in timer() and the id given to removeListener.
		Timer timer = getTimer();
		if (timer != null)
			timer.addNotifyListener(this,
									5,
									0,
									getPulseDuration(),
									10003);
		else
			logError("Timer reference is null. Pulse device [{}] cannot automatically 'switchOff'."
																	+ " This might be a major issue, please check that ZalnoRen"
																	+ " Timer Service implementation is available.", getUID());
	}
	
	/**
	 * Called in order to stop current pulse timer when the device is unregistered.
	 */
	private void stopTimerPulse()
	{
		logInfo("stopTimerPulse");
		Timer timer = getTimer();
		if (timer != null)
			timer.removeListener(this, 10003);
		else
			logWarn("Timer reference is null. Pulse device [{}] cannot stop existing timer."
										+ " This might be a major issue, please check that ZalnoRen"
										+ " Timer Service implementation is available.", getUID());
	}

	@Override
	public void timer(int event)
	{
		switch (event)
		{
		// Pulse expiry: the item is switched off through the same "onoff" prefix it was created
		// with.
		case 10003:
			switchOff(PREFIX_ONOFF);
			break;

		default:
			// Other timer ids are left to the parent class.
			super.timer(event);
		}
	}
}
