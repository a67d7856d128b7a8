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
 * Holds the lock flag and runs the argument, permission and lock checks that precede launching or
 * scheduling the application identified by the pid.
 */
public class ApplicationDescriptor {

	private org.osgi.service.application.ApplicationDescriptor descriptor;
	private String pid;

	boolean appLocked = false;

	/**
	 * Checks the start-up arguments, the caller's permission and the lock
	 * state of this application before it is launched.
	 * 
	 * @param args
	 *            Start-up arguments for the launched application
	 */
	public final void launch(Map args) throws ApplicationException {

		// A null map skips validation; only a non-null map has its keys checked.
		if (args != null) {
			checkArguments(args);
		}

		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new ApplicationAdminPermission(descriptor,
					ApplicationAdminPermission.LIFECYCLE));
		}

		// The lock is checked after the permission check, so a caller without LIFECYCLE permission
		// gets a SecurityException, not APPLICATION_LOCKED.
		if (isLocked()) {
			throw new ApplicationException(
					ApplicationException.APPLICATION_LOCKED,
					"ApplicationDescriptor is locked: " + pid);
		}
	}

	/**
	 * Creates a new schedule for this application and returns an instance of a
	 * <code>ScheduledApplication</code> that represents it.
	 * 
	 * @param scheduleId
	 *            A string that identifies the new schedule request.
	 * @param args
	 *            A map of start-up arguments.
	 * @param topic
	 *            An event topic that triggers the scheduling.
	 * @param eventFilter
	 *            An LDAP filter used to filter the triggering events.
	 * @param recurring
	 *            <code>true</code> if the caller wants to re-schedule the
	 *            trigger condition upon its fulfillment, and <code>false</code>
	 *            if it doesn't.
	 * @return the created schedule
	 */
	public final ScheduledApplication schedule(String scheduleId, Map args,
			String topic, String eventFilter, boolean recurring)
			throws InvalidSyntaxException, ApplicationException {
		if (args != null) {
			checkArguments(args);
		}

		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new ApplicationAdminPermission(descriptor,
					ApplicationAdminPermission.SCHEDULE));
		}

		// The null check comes after the permission check, so an unpermitted caller is refused
		// before argument errors surface.
		if (topic == null) {
			throw new NullPointerException("topic is null!");
		}

		// An empty topic becomes "*", so that schedule matches every topic.
		if (topic.length() == 0) {
			topic = "*";
		}

		// Parsing the filter throws InvalidSyntaxException before any schedule is added; the
		// parsed result is discarded.
		if (eventFilter != null) {
			FrameworkUtil.createFilter(eventFilter);
		}

		try {
			ScheduledApplication sa = ApplicationScheduler.addSchedule(
					scheduleId, pid, args, topic, eventFilter, recurring);
			return sa;
		} catch (ApplicationException ae) {
			throw ae;
		} catch (Throwable t) {
			String errorMsg = "Scheduling of application with pid " + pid
					+ " failed";
			throw new ApplicationException(4, errorMsg, t);
		}
	}

	/**
	 * Every key must be a non-empty String; values are not examined. The first bad key aborts with
	 * IllegalArgumentException.
	 */
	private void checkArguments(Map args) {
		Set keys = args.keySet();
		for (Iterator it = keys.iterator(); it.hasNext();) {
			Object keyObj = it.next();
			if (keyObj == null) {
				throw new IllegalArgumentException("Found key which is null");
			}
			if (!(keyObj instanceof String)) {
				throw new IllegalArgumentException(
						"Found key which is not String");
			}
			String key = (String) keyObj;
			if (key.length() == 0) {
				throw new IllegalArgumentException("Found key which is empty");
			}
		}
	}

	public final void lock() {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new ApplicationAdminPermission(descriptor,
					ApplicationAdminPermission.LOCK));
		}

		// The flag only blocks later launch calls; it is not synchronized.
		appLocked = true;
	}

	public final void unlock() {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(new ApplicationAdminPermission(descriptor,
					ApplicationAdminPermission.LOCK));
		}
		appLocked = false;
	}

	public boolean isLocked() {
		return appLocked;
	}

	/**
	 * Must be called before the permission checks or error messages use descriptor and pid.
	 */
	public void setApplicationDescriptor(
			org.osgi.service.application.ApplicationDescriptor descriptor,
			String pid) {
		this.descriptor = descriptor;
		this.pid = pid;
	}

}
