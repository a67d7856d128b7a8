package com.zalnoren.mbs.services.subsystem;

import org.osgi.framework.Bundle;
import org.osgi.service.subsystem.Subsystem;

/**
 * This interface define track of bundles and subsystems installed from subsystem or reference tracker.
 */
public interface ReferenceTracker {

	/**
	 * 
	 * @param subsystem the subsystem
	 * @return the reference count of the subsystem
	 */
	public int getCount(Subsystem subsystem);
	
	/**
	 * 
	 * @param bundle the bundle
	 * @return the reference count of the bundle
	 */
	public int getCount(Bundle bundle);
	
}
