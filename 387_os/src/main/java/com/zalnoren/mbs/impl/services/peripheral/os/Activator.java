/*
 * Picks a NativeSupport implementation from the lowercased os.name property, creates it by
 * reflection and installs it as the shared instance. Stopping the bundle only clears the static
 * context.
 */
package com.zalnoren.mbs.impl.services.peripheral.os;

import com.zalnoren.mbs.services.peripheral.os.NativeSupport;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
* Activator class for Native Support.
*/
public class Activator implements BundleActivator{
	
	private static final String MAC_CLASS ="com.zalnoren.mbs.impl.services.peripheral.os.mac.NativeSupportM";
	private static final String LINUX_CLASS = "com.zalnoren.mbs.impl.services.peripheral.os.lin.NativeSupportL";
	private static final String WIN_CLASS = "com.zalnoren.mbs.impl.services.peripheral.os.win.NativeSupportW";
	
	/**
	 * Static so that other classes can reach the bundle context; it is null again after stop.
	 */
	public static BundleContext context;
	
	private String osclass;
	private NativeSupport ns;
	
	public void start(BundleContext context) throws Exception {
		Activator.context = context;

		String os = PropertyUtils.getProperty(context, "os.name");
		if (os != null) {
			os = os.toLowerCase();
			// The "win" check runs first, so "Windows 10" maps to the Windows class. Any name
			// without "win" or "mac" gets the Linux class.
			if (os.indexOf("win") != -1) {
				osclass = WIN_CLASS;
			} else if (os.indexOf("mac") != -1){
				osclass = MAC_CLASS;
			}else {
				osclass = LINUX_CLASS;
			}
		}
		
				
		NativeSupport.log = new Log(context);
		ns = (NativeSupport)Class.forName(osclass).newInstance();
		
		NativeSupport.setInstance(ns);
	}
	
	public void stop(BundleContext context) {
		Activator.context = null;		
	}
}
