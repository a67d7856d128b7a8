/*
 * Ties the OSGi bundle lifecycle to static state. start stores the BundleContext and fetches the
 * LogServiceManagerV2 singleton for it. stop clears the context, stops that manager and drops it,
 * so stop needs a prior start.
 */
package com.zalnoren.mbs.impl.services.zwave;

import com.zalnoren.mbs.impl.services.zwave.util.loggerv2.LogServiceManagerV2;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	public static LogServiceManagerV2 logManagerV2;
	
	public static BundleContext bc;
	
	@Override
	public void start(BundleContext bc) throws Exception {
		Activator.bc=bc;
		logManagerV2=LogServiceManagerV2.getSingleton(bc);
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		Activator.bc=null;
		logManagerV2.stop();
		logManagerV2=null;
	}

}
