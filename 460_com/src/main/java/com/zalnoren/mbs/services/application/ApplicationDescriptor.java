package com.zalnoren.mbs.services.application;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.application.ApplicationAdminPermission;
import org.osgi.service.application.ApplicationException;
import org.osgi.service.application.ScheduledApplication;

/**
 * Wraps an OSGi ApplicationDescriptor and adds argument checks, permission checks and a lock flag.
 * Call setApplicationDescriptor first, since the permission checks use descriptor and the messages
 * use pid.
 */
public class ApplicationDescriptor {
  boolean appLocked = false;
  
  /**
   * The org.osgi.service.ApplicationDescriptor
   * implementation wrapped by this class.
   */
  private org.osgi.service.application.ApplicationDescriptor descriptor;
  
  /**
   * The pid of this application descriptor. 
   */
  private String pid;

  /**
   * Validates the launch arguments, checks the lifecycle permission and
   * fails if the application is locked.
   */
  public final void launch(Map arguments) throws ApplicationException {
    // A null map skips the key check. Arguments are checked before permission, so a bad map throws
    // IllegalArgumentException even for a caller without permission.
    if (arguments != null) {
      checkArguments(arguments);
    }
    
    /*
     * this method is protected with lifecycle permission
     * if security manager is installed
     */
	SecurityManager sm = System.getSecurityManager();
	if (sm != null) {
		sm.checkPermission(new ApplicationAdminPermission(descriptor,
				ApplicationAdminPermission.LIFECYCLE_ACTION));
	}
	
    // The lock is tested only after the permission check. Launching a locked application throws
    // APPLICATION_LOCKED.
    if (isLocked()) {
      throw new ApplicationException(ApplicationException.APPLICATION_LOCKED, "ApplicationDescriptor is locked: " + pid);
    }
  }

  /**
   * Validates the arguments and the event filter, checks the schedule
   * permission and adds the schedule through the ApplicationScheduler.
   */
  public final ScheduledApplication schedule(String scheduleId, Map args, String topic, String eventFilter, boolean recurring) throws InvalidSyntaxException, ApplicationException {
  	if (args != null) {
  		checkArguments(args);
  	}

  	/*
  	 * this method is protected with schedule permission
  	 * if security manager is installed
  	 */
  	SecurityManager sm = System.getSecurityManager();
  	if (sm != null) {
  		sm.checkPermission(new ApplicationAdminPermission(descriptor, ApplicationAdminPermission.SCHEDULE_ACTION));
  	}

  	// A null topic is rejected here, but an empty one is widened to "*" below.
  	if (topic == null) {
  		throw new NullPointerException("topic is null!");
  	}
  	if (topic.length() == 0) {
  		// match all topics
  		topic = "*";
  	}
  	
  	// The filter is parsed only to check its syntax. A bad filter throws InvalidSyntaxException
  	// before anything is scheduled, and the parsed Filter is discarded.
  	if (eventFilter != null) {
  		FrameworkUtil.createFilter(eventFilter);
  	}
  	
  	try {
  		return ApplicationScheduler.addSchedule(scheduleId, pid, args, topic, eventFilter, recurring);
  	} catch (ApplicationException ae) {
  		throw ae;
  	} catch (Throwable t) {
  		String errorMsg = "Scheduling of application with pid " + pid + " failed";
  		throw new ApplicationException(ApplicationException.APPLICATION_SCHEDULING_FAILED, errorMsg, t);
  	}
  }
  
  /**
   * Rejects null, non-String and empty keys. Values are not checked, and an empty map passes.
   */
  private void checkArguments(Map args) {
	  Set keys = args.keySet();
	  for (Iterator it = keys.iterator(); it.hasNext();) {
		  Object keyObj = it.next();
		  if (keyObj == null) {
			  throw new IllegalArgumentException("Found key which is null");
		  }
		  
		  if (!(keyObj instanceof String)) {
			  throw new IllegalArgumentException("Found key which is not String");
		  }
		  String key = (String) keyObj;
		  
		  if (key.length() == 0) {
			  throw new IllegalArgumentException("Found key which is empty");
		  }
	  }
  }

  /**
   * Checks the lock permission and marks the application as locked.
   */
  public final void lock() {
  	/*
  	 * this method is protected with lock permission
  	 * if security manager is installed
  	 */
  	SecurityManager sm = System.getSecurityManager();
  	if (sm != null) {
  		sm.checkPermission(new ApplicationAdminPermission(descriptor, ApplicationAdminPermission.LOCK_ACTION));
  	}
  	
  	appLocked = true;
  }

  /**
   * Checks the lock permission and marks the application as unlocked.
   */
  public final void unlock() {
  	/*
  	 * this method is protected with lock permission
  	 * if security manager is installed
  	 */	
	SecurityManager sm = System.getSecurityManager();
  	if (sm != null) {
  		sm.checkPermission(new ApplicationAdminPermission(descriptor, ApplicationAdminPermission.LOCK_ACTION));
  	}

  	appLocked = false;
  }

  /**
   * Returns whether the application is locked.
   */
  public boolean isLocked() {
    return appLocked;
  }

  /**
   * Sets the org.osgi.service.ApplicationDescriptor
   * implementation wrapped by this customization class.
   * 
   * @param descriptor The org.osgi.service.ApplicationDescriptor
   * implementation wrapped by this customization class.
   * @param pid The pid of the application descriptor.
   */
  public void setApplicationDescriptor(org.osgi.service.application.ApplicationDescriptor descriptor, String pid) {
	this.descriptor = descriptor;
    this.pid = pid;
  }
}
