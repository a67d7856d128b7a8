package com.zalnoren.mbs.impl.services.application;

import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.mbs.impl.services.application.container.Activator;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.GuardedObject;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.application.ApplicationAdminPermission;
import org.osgi.service.application.ApplicationDescriptor;
import org.osgi.service.application.ApplicationException;
import org.osgi.service.application.ApplicationHandle;
import org.osgi.service.application.ScheduledApplication;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.event.TopicPermission;

/**
 * The class represents a scheduled application. It may be identified by schedule ID or receive event notifications.
 * When security is enabled, the methods of this class are executed privileged.
 * 
 */
public class ScheduledApplicationImpl implements ScheduledApplication, EventHandler, SystemListener, PrivilegedExceptionAction {
	/**
	 * Read once at class load. When the flag is set, the triggering event is passed to launched
	 * applications without a GuardedObject wrapper.
	 */
	static final boolean useGuardObject = !PropertyUtils.getBoolean(Activator.fBc, "mbs.osgimobile.scheduling.j9rmfix");
	/**
	 * Read once at class load. When the flag is set, the constructor rejects the topic "*" so that
	 * a schedule cannot match every event.
	 */
	static final boolean allowEmptyTopic = !PropertyUtils.getBoolean(Activator.fBc, "mbs.osgimobile.scheduling.disallowEmptyTopic");
	/**
	 * Number of consecutive failed launches that are tolerated before the schedule removes itself.
	 * It defaults to 10.
	 */
	static final int	retryCount	= PropertyUtils.getInteger(Activator.fBc, "mbs.osgimobile.scheduling.retryCount", 10);

	protected BundleContext	bc;
	String					scheduleId;
	String					pid;
	String					topic;
	String					eventFilter;
	boolean					recurring;
	Map						arguments;
	ServiceRegistration		srvReg;
	/**
	 * Counter for generated IDs. It is only advanced while the scheduleIds monitor is held, so two
	 * constructors never receive the same number.
	 */
	static long				currentScheduleID	= 0;
	/**
	 * IDs in use by live schedules. Its monitor also guards ID generation and the duplicate check.
	 */
	static Hashtable		scheduleIds			= new Hashtable(11);
	/**
	 * The constructor checks this table as well, so an ID listed here cannot be reused by a new
	 * schedule.
	 */
	static Hashtable		storedScheduleIds	= new Hashtable(11);
	/**
	 * Reset to retryCount after every successful launch and counted down on each failure. At 0 the
	 * schedule is removed.
	 */
	int						retryCountLeft		= retryCount;

	/**
	 * BundleContext of osgimobile.
	 */
	public static BundleContext staticBC;
	/**
	 * Set only once the constructor has finished its database step. remove0 frees the ID, deletes
	 * the database entry and clears bc only after this is true.
	 */
	boolean				inited	= false;
	/**
	 * The service is registered before the constructor completes, so remove() can run before init.
	 * The constructor checks this flag afterwards and finishes the cleanup itself.
	 */
	boolean				removed	= false;
	/**
	 * Operation that run() performs next. It is written by lock() and read by run().
	 */
	private int			type;

	/**
	 * Creates a scheduled application and registers it as ScheduledApplication and EventHandler service.
	 * 
	 * @param bc
	 *            BundleContext of osgimobile
	 * @param inDB
	 *            true if this scheduled app is already stored in the database
	 * @see ScheduledApplication#getScheduleId()
	 * @see ScheduledApplication#getTopic()
	 * @see ScheduledApplication#getEventFilter()
	 * @see ScheduledApplication#isRecurring
	 * @see ScheduledApplication#getApplicationDescriptor()
	 * 
	 */
	ScheduledApplicationImpl(BundleContext bc, boolean inDB, String scheduleId, String pid, Map arguments, String topic,
			String eventFilter, boolean recurring) throws Exception {
		this.bc = bc;
		this.scheduleId = scheduleId;
		this.pid = pid;
		this.arguments = arguments;
		this.topic = topic;
		this.eventFilter = eventFilter;
		this.recurring = recurring;

		// The topic check comes before the ID is reserved, so a rejected topic leaves no entry in
		// scheduleIds.
		if (!allowEmptyTopic && "*".equals(topic)) {
			throw new Exception("Schedule topic is \"*\"! All topics scheduling is not allowed");
		}
		synchronized (scheduleIds) {
			if (scheduleId == null) {
				this.scheduleId = generateScheduleID();
			}
			// Checking for the ID and reserving it happen under one lock. Because put returns the
			// previous value, a second schedule with the same ID fails here instead of silently
			// replacing the first.
			if (!storedScheduleIds.isEmpty() && storedScheduleIds.containsKey(this.scheduleId)
					|| scheduleIds.put(this.scheduleId, "") != null) {
				throw new ApplicationException(5,
						NLS.fmt("The specified schedule id is already in use! The duplicated id is {0}", this.scheduleId));
			}
		}

		Hashtable props = new Hashtable(7);
		// Appending "" turns a null pid into the string "null", so the property is never null.
		props.put(Constants.SERVICE_PID, pid + "");
		props.put(EventConstants.EVENT_TOPIC, new String[] { topic });
		if (eventFilter != null) {
			props.put(EventConstants.EVENT_FILTER, eventFilter);
		}

		// register this object
		srvReg = bc.registerService(new String[] { ScheduledApplication.class.getName(), EventHandler.class.getName() }, this, props);
		// this object is now available outside
		synchronized (this) {
			try {
				// remove() ran while the service was visible but before init finished. Undo the
				// registration, the ID reservation and any database entry here, because remove0
				// skipped those steps while inited was false.
				if (removed) {
					Activator.INFO(NLS.fmt("Schedule with ID '{0}' was removed before being fully initialized! ", scheduleId));
					if (srvReg != null) {
						srvReg.unregister();
						srvReg = null;
					}
					scheduleIds.remove(this.scheduleId);
					if (inDB) {
						ScheduledApplicationDB.removeFromDB(this);
					}
				} else {
					if (!inDB) {
						ScheduledApplicationDB.addToDB(this);
					}
				}

			} catch (NoClassDefFoundError ignore) {
			}
			inited = true;
		}
		if (Activator.LOG_DEBUG) {
			Activator.DEBUG(NLS.fmt("Register new ScheduledApplication: pid {0} ; ID: {1} ; props: {2} ; arguments: {3} ; recurring: {4}",
					new Object[] { pid, this.scheduleId, props, arguments, recurring + "" }), null);
		}
	}

	/**
	 * Generates unique ID for each scheduled application.
	 * 
	 * @return String containing unique ID for schedule
	 */
	private static String generateScheduleID() {
		String id = "Schedule" + currentScheduleID++;
		// Skip generated IDs that were already taken explicitly. For example, if "Schedule3" was
		// supplied by a caller, the next generated ID becomes "Schedule4".
		while (scheduleIds.get(id) != null) {
			id = "Schedule" + (currentScheduleID++);
		}
		return id;
	}

	/**
	 * Obtains the service reference of the associated ScheduledApplication service. (from registration)
	 * 
	 * @invalidates if ScheduledApplication service is already unregistered throws IllegalStateException()
	 * @return ServiceReference of the associated ScheduledApplication service
	 */
	public ServiceReference getServReference() {
		if (bc == null) {
			throw new IllegalStateException("ScheduledApplication was unregistered");
		}
		if (srvReg != null) {
			return srvReg.getReference();
		}
		return null;
	}

	/**
	 * Obtains the unique identifier of this scheduled application. If a scheduled application is not active, it may be reactivated using
	 * this identifier at a later time.
	 * 
	 * @return the unique identifier of this scheduled application.
	 */
	public String getScheduleId() {
		return scheduleId;
	}

	/**
	 * Obtains the event topic of this scheduled application. All the application instances launched by this scheduled application will
	 * receive the event that has triggered the application instance creation.
	 * 
	 * @return the event topic of this scheduled application
	 * 
	 * @invalidates if ScheduledApplication service is already unregistered throws IllegalStateException()
	 */
	public String getTopic() {
		if (bc == null) {
			throw new IllegalStateException("ScheduledApplication was unregistered");
		}
		return topic;
	}

	/**
	 * Obtains the event filter of this scheduled application. The event filter allows to refine the scheduled application activation based
	 * on the event's properties. This value can be <code>null</code>, which means that no filtering is to be applied.
	 * 
	 * @return the event filter of this scheduled application or <code>null</code>.
	 * 
	 * @invalidates if ScheduledApplication service is already unregistered throws IllegalStateException()
	 */
	public String getEventFilter() {
		if (bc == null) {
			throw new IllegalStateException("ScheduledApplication was unregistered");
		}
		return eventFilter;
	}

	/**
	 * Queries whether the activation rule of this scheduled application is still valid after it has been triggered.
	 * 
	 * @return <code>true</code>if this scheduled application will still be valid after it has been triggered; <code>false</code>
	 *         otherwise.
	 * 
	 * @invalidates if ScheduledApplication service is already unregistered throws IllegalStateException()
	 */
	public boolean isRecurring() {
		if (bc == null) {
			throw new IllegalStateException("ScheduledApplication was unregistered");
		}
		return recurring;
	}

	/**
	 * Returns the application descriptor associated with the scheduled application. If security is enabled, the lookup is executed
	 * privileged.
	 * 
	 * @return the application descriptor associated with the scheduled application or null if there is no service registered for the
	 *         service PID.
	 */
	public ApplicationDescriptor getApplicationDescriptor() {
		ApplicationDescriptor appD = null;
		if (Activator.security) {
			try {
				// The lock hands the operation type to run(). run() releases the lock itself, so
				// it must not be unlocked here.
				lock(getApplicationDescriptor);
				appD = (ApplicationDescriptor) AccessController.doPrivileged(this);
			} catch (PrivilegedActionException e) {
				// Only unchecked exceptions are expected from run() for this operation. Any
				// checked exception would fail with a ClassCastException at this cast.
				throw (RuntimeException) e.getException();
			}
		} else {
			appD = getApplicationDescriptor0();
		}
		return appD;
	}

	private ApplicationDescriptor getApplicationDescriptor0() {
		ApplicationDescriptor result;
		// A local copy of bc keeps the value stable if a concurrent unregister sets the field to
		// null.
		BundleContext bc = this.bc;
		if (bc == null) {
			throw new IllegalStateException("ScheduledApplication was unregistered");
		}
		String filter = "(" + Constants.SERVICE_PID + "=" + pid + ")";
		ServiceReference[] all;
		try {
			all = bc.getServiceReferences(ApplicationDescriptor.class.getName(), filter);
		} catch (InvalidSyntaxException e) {
			Activator.ERROR("[SCHEDULEAPP] Error while getting ApplicationDescriptor's service reference", e);
			throw new IllegalStateException(NLS.fmt(
					"Fail to get ApplicationDescriptor service reference for PID: {0} ", pid));
		}
		// No matching descriptor is not an error: callers receive null. Only the first match is
		// used when several services share the pid.
		if (all == null) {
			return null;
		}
		ApplicationDescriptor appDesc = (ApplicationDescriptor) bc.getService(all[0]);
		if (appDesc != null) {
			result = appDesc;
		} else {
			throw new IllegalStateException(NLS.fmt(
					"Fail to get registered ApplicationDescriptor service for PID: {0} ", pid));
		}
		return result;
	}

	/**
	 * Returns the arguments <code>Map</code> given for this scheduled application. A <code>Hashtable</code> is returned as a copy.
	 * 
	 * @return the arguments <code>Map</code> for this scheduled application instance or<code> null</code> if no arguments were
	 *         specified.
	 * 
	 * @invalidates if ScheduledApplication service is already unregistered throws IllegalStateException()
	 */
	public Map getArguments() {
		if (bc == null) {
			throw new IllegalStateException("ScheduledApplication was unregistered");
		}
		// Only Hashtable arguments are copied. Any other Map is returned as the shared instance.
		if (arguments == null || !(arguments instanceof Hashtable)) {
			return arguments;
		} else {
			return (Map) ((Hashtable) arguments).clone();
		}
	}

	/**
	 * Remove this scheduled application. The identifier of this scheduled application can not be used anymore. The ScheduledApplication
	 * service specific for this scheduled application is being unregistered.
	 * 
	 * If ApplicationAdminPermission(context, "schedule") is required, but not allowed, remove() will not unregister this service! <br>
	 * A call to remove() may throw SecurityException if the caller does not have ApplicationAdminPermission.
	 * 
	 */
	public synchronized void remove() {
		if (Activator.security) {
			// acc is assigned after taking the lock, so that a concurrent operation cannot
			// overwrite it before run() copies it.
			lock(remove);
			acc = AccessController.getContext();
			try {
				AccessController.doPrivileged(this);
			} catch (PrivilegedActionException e) {
				throw (RuntimeException) e.getException();
			}
		} else {
			remove0(null);
		}
	}

	private void remove0(AccessControlContext acc) {
		if (bc == null) {
			throw new IllegalStateException("ScheduledApplication was unregistered");
		}
		if (Activator.security) {
			// check the "schedule" permission of the caller's context
			ApplicationDescriptor ad = getApplicationDescriptor0();
			// The permission check is skipped when there is no descriptor, so removal goes ahead
			// without it.
			if (ad != null && acc != null) {
				ApplicationAdminPermission aap_schedule = new ApplicationAdminPermission(ad, "schedule");
				System.getSecurityManager().checkPermission(aap_schedule, acc);
			}
		}
		if (Activator.LOG_DEBUG && !removed) {
			Activator.DEBUG(NLS.fmt("Remove ScheduledApplication ID {0}", scheduleId), null);
		}
		// unregister this ScheduledApplication service
		if (srvReg != null) {
			srvReg.unregister();
			srvReg = null;
		}

		// Before init, the constructor owns cleanup of the ID and the database entry. This method
		// only sets removed.
		if (inited) {
			scheduleIds.remove(scheduleId);
			try {
				ScheduledApplicationDB.removeFromDB(this);
			} catch (NoClassDefFoundError ignore) {
			} catch (Exception ignore) {
			}
			bc = null;
		}
		removed = true;
	}

	/**
	 * The associated service is being unregistered from registry, but remains in the database.
	 */
	private void unregister() {
		if (Activator.LOG_DEBUG) {
			Activator.DEBUG(NLS.fmt("Unregister ScheduledApplication ID {0}", scheduleId), null);
		}
		if (srvReg != null) {
			srvReg.unregister();
			srvReg = null;
		}
		bc = null;
	}

	private boolean					locked						= false;
	private int						waiting						= 0;
	private static final int			handleEvent					= 1;
	private static final int			getApplicationDescriptor	= 2;
	private static final int			remove						= 3;
	private Event					event						= null;
	private AccessControlContext	acc							= null;

	/**
	 * Single thread entrance.
	 * 
	 * @param type
	 *            the operation to be executed by run()
	 */
	synchronized void lock(int type) {
		while (locked) {
			waiting++;
			try {
				this.wait();
			} catch (Exception ignore) {
			}
			waiting--;
		}
		locked = true;
		this.type = type;
	}

	/**
	 * Release a single thread.
	 */
	synchronized void unlock() {
		locked = false;
		if (waiting > 0) {
			this.notifyAll();
		}
	}

	/**
	 * run() method of PrivilegedExceptionAction.
	 */
	public Object run() throws Exception {
		// Parameters are copied into locals before unlock(), because the next waiting thread may
		// overwrite the fields as soon as the lock is released.
		int type = this.type;
		Event event = this.event;
		AccessControlContext acc = this.acc;
		unlock();
		switch (type) {
		case handleEvent:
			handleEvent0(event);
			break;
		case getApplicationDescriptor:
			return getApplicationDescriptor0();
		case remove:
			remove0(acc);
			break;
		}
		return null;
	}

	/**
	 * Handles receiving of an event. A new application instance is launched for the scheduled application. If launching fails
	 * too many times in a row, the schedule is removed.
	 * 
	 * @param event
	 *            the triggering event
	 */
	public synchronized void handleEvent(Event event) {
		if (Activator.security) {
			try {
				lock(handleEvent);
				this.event = event;
				AccessController.doPrivileged(this);
			} catch (PrivilegedActionException e) {
				throw (RuntimeException) e.getException();
			}
		} else {
			handleEvent0(event);
		}
	}

	private Hashtable threads = new Hashtable(3);
	public static final String PREFIX  = "[SCHEDULEAPP] ";

	private void handleEvent0(Event event) {
		BundleContext bc = this.bc;
		if (Activator.LOG_DEBUG)
			Activator.DEBUG(NLS.fmt("Schedule_ID {0} handleEvent: {1}", scheduleId, event), null);
		if (bc == null || removed) {
			return;
		}
		Thread current = Thread.currentThread();
		// Guards against re-entry from the same thread, for example when a launched application
		// posts an event that triggers this schedule synchronously.
		if (threads.get(current) != null) {
			return;
		} else {
			threads.put(current, "");
		}
		boolean appLaunched = false;
		String filter = "(" + Constants.SERVICE_PID + "=" + pid + ")";
		try {
			ServiceReference[] all = bc.getServiceReferences(ApplicationDescriptor.class.getName(), filter);

			if (all == null) {
				if (Activator.LOG_DEBUG)
					Activator.DEBUG(NLS.fmt("No registered ApplicationDescriptor for PID {0}", pid), null);
			} else {
				ApplicationDescriptor appDesc = (ApplicationDescriptor) bc.getService(all[0]);
				if (appDesc != null) {
					if (Activator.LOG_DEBUG)
						Activator.DEBUG(NLS.fmt("Launch scheduled application PID {0} from app schedule with ID {1}  ", pid, scheduleId),
								null);
					ApplicationHandle appHandle = null;
					try {
						Map args = arguments;
						if (args == null) {
							args = new Hashtable();
						} else {
							// A fresh map is made on every launch, so adding the triggering
							// event never modifies the stored arguments.
							args = new HashMap(arguments);
						}
						Object triggeringEvent = event;
						if (useGuardObject) {
							// The wrapper requires the receiver to hold subscribe permission on
							// the event's topic before it can read the event.
							triggeringEvent = new GuardedObject(event,
									new TopicPermission(event.getTopic(), TopicPermission.SUBSCRIBE));
						}
						args.put("org.osgi.triggeringevent", triggeringEvent);
						appHandle = appDesc.launch(args);
					} catch (Throwable t) {
						Activator.ERROR(NLS.fmt(PREFIX + "The application schedule was not able to launch: {0}", appDesc
								.getApplicationId()), t);
					}
					if (appHandle != null) {
						appLaunched = true;
						// reset the retry count
						retryCountLeft = retryCount;
						if (Activator.LOG_DEBUG)
							Activator.DEBUG(NLS.fmt("Launch successful appHandle instanceID {0}", appHandle.getInstanceId()), null);
					} else {
						if (Activator.LOG_DEBUG)
							Activator.DEBUG(NLS.fmt("Launch fail - PID {0}", pid), null);
						// The count stops at 0. A further failure at 0 still calls remove() again.
						if (retryCountLeft > 0) {
							retryCountLeft--;
						}
						if (retryCountLeft == 0) {
							Activator.INFO(NLS.fmt(PREFIX + "Launch retry count limit reached! Removing schedule with PID: {0}", pid));
							this.remove();
						}
					}
				}

			}
		} catch (final Throwable t) {
			Activator.DEBUG("Exception while handling event.", t);
		} finally {
			threads.remove(current);
		}

		// A one-shot schedule removes itself only after a successful launch. Failed launches keep
		// it alive until the retry limit is reached.
		if (appLaunched && !recurring) {
			try {
				this.remove();
			} catch (IllegalStateException ise) {
				// ignore if the schedule was already unregistered
				if (this.bc != null)
					throw ise;
			}
		}
	}

	/**
	 * Create a new scheduled application.
	 * 
	 * @param scheduleId
	 *            the ID of the schedule. If it is <code> null</code> the method will generate unique ID. If given ID is already used
	 *            this will throw ApplicationException.
	 * @param pid
	 *            service pid of the application to be launched
	 * @param arguments
	 *            Map containing the arguments that should be passed to application instance launched in response to this schedule.
	 * @param topic
	 *            The event topic
	 * @param eventFilter
	 *            The event filter
	 * @param recurring
	 *            If true the schedule will remain active after triggered.
	 * @return the associated scheduled application
	 * 
	 * @throws IllegalArgumentException
	 *             if the <code>Map</code> contains incorrect type.
	 * @throws ApplicationException
	 *             if the scheduled application identifier is already used.
	 */
	public static ScheduledApplication addSchedule(final String scheduleId, final String pid, final Map arguments, final String topic,
			final String eventFilter, final boolean recurring) throws Exception {

		if (arguments != null && !isCorrectType(arguments)) {
			throw new IllegalArgumentException("Arguments contain incorrect type!");
		}

		final BundleContext bc = staticBC;
		if (bc == null) {
			throw new RuntimeException("No main BundleContext. Bundle osgimobile is not started!");
		}

		ScheduledApplicationImpl schAppImpl = null;
		if (Activator.security) {
			try {
				// The constructor registers services and writes to the database under this code's
				// own permissions, not the caller's.
				schAppImpl = (ScheduledApplicationImpl) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
						return new ScheduledApplicationImpl(bc, false, scheduleId, pid, arguments, topic, eventFilter, recurring);
					}
				});
			} catch (PrivilegedActionException e) {
				throw e.getException();
			}
		} else {
			schAppImpl = new ScheduledApplicationImpl(bc, false, scheduleId, pid, arguments, topic, eventFilter, recurring);
		}
		return schAppImpl;
	}

	/**
	 * String representation of ScheduledApplication object
	 * 
	 * @return String of ScheduledApplication object
	 */
	public String toString() {
		return NLS.fmt(
				"ScheduledApplication: ID: {0} ; PID: {1} ; TOPIC: {2} ; FILTER: {3} ; RECURRING: {4} ; REGISTERED: {5} ", new Object[] {
						scheduleId, pid, topic, eventFilter, recurring + "", (bc != null) + "" });
	}

	/**
	 * Unregisters all ScheduledApplication services of this implementation from the registry.
	 */
	public static void unregisterAll(BundleContext bc) throws Exception {

		ServiceReference[] all = bc.getServiceReferences(ScheduledApplication.class.getName(), null);

		if (all != null) {
			for (int i = 0; i < all.length; i++) {
				Object obj = bc.getService(all[i]);
				if (obj instanceof ScheduledApplicationImpl) {
					ScheduledApplicationImpl schAppImpl = (ScheduledApplicationImpl) obj;
					schAppImpl.unregister();
				}
				// Every getService is paired with ungetService, including for services that are
				// not instances of this class.
				bc.ungetService(all[i]);
			}
			// Only scheduleIds is cleared. storedScheduleIds is kept.
			scheduleIds.clear();
		}
		staticBC = null;
	}

	private static boolean isCorrectType(Map props) {

		Iterator iter = props.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (!isCorrectObject(entry.getValue())) {
				return false;
			}
		}
		return true;
	}

	private static boolean isBasicClass(String name) {
		if (name.equals(String.class.getName()) || name.equals(Integer.class.getName()) || name.equals(Long.class.getName())
				|| name.equals(Float.class.getName()) || name.equals(Double.class.getName()) || name.equals(Byte.class.getName())
				|| name.equals(Short.class.getName()) || name.equals(Character.class.getName()) || name.equals(Boolean.class.getName())
				|| name.equals("I") || name.equals("J") || name.equals("C") || name.equals("S") || name.equals("D") || name.equals("F")
				|| name.equals("B") || name.equals("Z")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Array class names look like "[Ljava.lang.String;" or "[I". The element name is either the
	 * text between 'L' and ';', or the last character for primitive types. For example,
	 * "[Ljava.util.Vector;" gives "java.util.Vector", and "[[I" gives "I".
	 */
	private static boolean isCorrectArray(String className, Object arr) {
		int i = className.indexOf('L');
		if (i > 0) {
			className = className.substring(i + 1, className.length() - 1);
		} else {
			className = className.substring(className.length() - 1);
		}

		if (className.equals(Vector.class.getName())) {
			Vector[] v = (Vector[]) arr;
			if (v.length > 0) {
				for (i = 0; i < v.length; i++) {
					if (v[i] == null) {
						continue;
					}
					if (!isCorrectVector(v[i])) {
						return false;
					}
				}
			}
			return true;
		} else {
			return isBasicClass(className);
		}
	}

	/**
	 * Null values are accepted. Nested Vectors are checked recursively.
	 */
	private static boolean isCorrectObject(Object o) {
		if (o == null) {
			return true;
		}
		Class c = o.getClass();
		if (isBasicClass(c.getName())) {
			return true;
		} else if (c.isArray() && isCorrectArray(c.getName(), o)) {
			return true;
		} else if (c.equals(Vector.class) && isCorrectVector((Vector) o)) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isCorrectVector(Vector v) {
		for (Enumeration e = v.elements(); e.hasMoreElements();) {
			Object o = e.nextElement();
			if (!isCorrectObject(o)) {
				return false;
			}
		}
		return true;
	}

	public boolean timeoutOccured() {
		return false;
	}
}
