/*
 * Holds an OSGi application handle and, on destroy, checks the caller's lifecycle permission for
 * that handle's descriptor.
 */
package com.zalnoren.mbs.services.application;

import org.osgi.service.application.ApplicationAdminPermission;

public class ApplicationHandle {

	private org.osgi.service.application.ApplicationHandle handle;

	/**
	 * With no security manager this does nothing; with one, setApplicationHandle must run first.
	 */
	final public void destroy() {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new ApplicationAdminPermission(handle
					.getApplicationDescriptor(),
					ApplicationAdminPermission.LIFECYCLE));
		}
	}

	public void setApplicationHandle(
			org.osgi.service.application.ApplicationHandle handle, Object metaType) {
		this.handle = handle;
	}

}
