package com.zalnoren.mbs.services.application;

import org.osgi.service.application.ApplicationAdminPermission;

public class ApplicationHandle {
  
	private org.osgi.service.application.ApplicationHandle handle;
	
	/**
	 * Checks the lifecycle permission for the descriptor of the wrapped
	 * <code>ApplicationHandle</code>.
	 */
  public final void destroy() {
	  /*
       * this method is protected with lifecycle permission
       * if security manager is installed
       */
	  SecurityManager sm = System.getSecurityManager();
	  if (sm != null) {
	  	// The permission is built from the wrapped handle's descriptor, so setApplicationHandle
	  	// must have been called first. A failed check throws SecurityException to the caller.
	  	sm.checkPermission(new ApplicationAdminPermission(handle.getApplicationDescriptor(),
	    		ApplicationAdminPermission.LIFECYCLE_ACTION));
	  }
  }

	/**
	 * Sets the corresponding ApplicationHandle.
	 * @param handle the corresponding ApplicationHandle.
	 * @param customDescriptor the additional custom data 
	 */
	public void setApplicationHandle(org.osgi.service.application.ApplicationHandle handle, Object customDescriptor) {
		this.handle = handle;
	}
}
