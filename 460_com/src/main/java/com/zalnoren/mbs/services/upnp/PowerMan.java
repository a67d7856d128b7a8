package com.zalnoren.mbs.services.upnp;

/**
 * Interface for Power Management Service. Device can publish Power Management
 * Service which provides ability to reduces the power consumption, like setting 
 * the device in sleep or deep sleep modes. 
 * <p>
 * If the device implements Power Management Service then {@link #doSuspend()} method
 * will be called when there is no active (client) subscribers and {@link #doResume()}
 * method will be called otherwise. 
 * <p>
 * Power Management Service will work as normal UPnP service and could be handled
 * by {@link org.osgi.service.upnp.UPnPService}. The UPnP Power Management Service
 * has one Boolean variable called Active and the following actions: 
 * <ul>
 * <li><b>SetActive.</b><p>Set the subsystem either in active or inactive mode. 
 * <p>Arguments: NewActiveValue(in) - New active state
 * <li><b>GetActive.</b><p>Get the current subsystem state (active or inactive). 
 * <p>Arguments: CurrentActiveValue(out) - Current active state
 * <li><b>GetAllowedActiveValues.</b><p>Values which the active mode could have. The allowed 
 * active values are: onBattery(0) and powerPlugged(1). It is possible for a subsystem to 
 * support only one of them or both. 
 * <p>Arguments: AllowedActiveValue(out) - The allowed values of active mode. The values are comma delimited
 * <li><b>GetCurrentActiveValue.</b><p>The current subsystem power source (onBattery or powerPlugged). 
 * <p>Arguments: CurrentActiveValue(out) - The current state of active mode. onBattery(0) state means 
 * battery based power source and powerPlugged(1) state means main source. 
 * </ul>
 *
 */
public interface PowerMan {
	
	/**
	 * Called to put the subsystem in "sleep" mode. This mean the subsystem has to
	 * go in low consumption mode whatever this means.
	 *<p> Note: implementer should properly implement 
	 * {@link #doResume()} method and ensure their usage in this method (doResume) to have proper power consumption logic.
	 * For example, a device could set its sub devices into standby mode.  
	 * <p>The method is run synchronously before control is returned to the caller.
	 * Any exceptions should be encapsulated into the return value.
	 * If {@link #doSuspend()} returns false then the system will retry to put the subsystem into suspended mode.
	 * If the subsystem has to ensure that it is put in low consumption mode in some asynchronous way then it should block
	 * the caller thread till the subsystem goes into low consumption mode. This ensure that the system can not
	 * utilize unnecessary resources because the same component may put the subsystem into low consumption mode 
	 * multiple times.
	 * @return true when resources of the subsystem is suspended or false otherwise. 
	 */
	boolean doSuspend();
	
	
	/**
	 * Called to put the subsystem in "ready" mode. Since returning from this method
	 * means that the subsystem is capable to handle all the operations and has all the resources it
	 * needs to carry on. Note: implementer should properly implement 
	 * {@link #doSuspend()} method and ensure their usage in this method (doResume) to have proper failover logic.
	 * For example, a device could set its sub devices into standby mode.  
	 * <br>The method is run synchronously before control is returned to the caller.
	 * Any exceptions should be encapsulated into the return value.
	 * If {@link #doResume()} returns false then the system will retry to put the subsystem into active mode.
	 * If the subsystem has to ensure that it is put in low consumption mode in some asynchronous way, then it 
	 * should block the caller thread till the subsystem goes into active mode. <br>
	 * @return true if the subsystem is ready or false otherwise. 
	 */
	boolean doResume();
	
}
