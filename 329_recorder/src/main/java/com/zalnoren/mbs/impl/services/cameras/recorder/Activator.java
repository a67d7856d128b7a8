/*
 * Bundle lifecycle hook: start creates a Logger from the bundle context, then builds and opens a
 * RecordAdminImpl; stop closes them in reverse order, nulling each so a repeated stop does
 * nothing.
 */
package com.zalnoren.mbs.impl.services.cameras.recorder;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
    private static Logger logger;

    private BundleContext bc;
    private RecordAdminImpl recordAdmin;

    public void start(BundleContext bc) throws Exception {
	this.bc = bc;
	Activator.logger = new Logger(bc);
	this.recordAdmin = new RecordAdminImpl(bc);
	this.recordAdmin.open();
    }

    public void stop(BundleContext bc) throws Exception {
	if (recordAdmin != null) {
	    recordAdmin.close();
	    recordAdmin = null;
	}
	if (logger != null) {
	    Logger.close();
	    logger = null;
	}
    }
}
