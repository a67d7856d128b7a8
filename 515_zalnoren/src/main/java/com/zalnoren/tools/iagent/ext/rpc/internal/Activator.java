/*
 * Bundle activator that exposes platform services remotely: it opens service trackers for a thread
 * pool manager, capabilities manager, subsystems, application agent, TEE manager, software admin,
 * config registry, Configuration Admin, Event Admin and the web console's ManagedService, and
 * wraps each accepted service in a remote admin object registered with the framework.
 * addingService dispatches on the service's objectClass names to a matching *Registered callback,
 * which builds the wrapper and records the backing service in usedServices; removedService
 * dispatches the same way to *Unregistered, which tears the wrapper down and falls back to another
 * tracked service. The static context and instance fields let the static helpers reach the running
 * activator, so they return null until start has run.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.tools.iagent.event.EventSynchronizer;
import com.zalnoren.tools.iagent.ext.rpc.internal.console.ZalnoRenRemoteConsole;
import com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager;
import com.zalnoren.tools.iagent.rpc.console.RemoteConsoleServiceBase;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.subsystem.Subsystem;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator of the bundle containing required services so that other tools (building on the remote tools) access specified services.
 *
 * Extended iAgent RPC services provides:
 * <ul>
 * <li>{@link RemoteConfigAdminImpl}</li>
 * <li>{@link RemoteEventAdminImpl}</li>
 * <li>{@link RemoteMPRMAppAdminImpl}</li>
 * <li>{@link RemoteTEEAdminImpl} </li>
 * <li>{@code RemoteServerAdminImpl}</li>
 * </ul>
 */
public final class Activator implements BundleActivator, ServiceTrackerCustomizer{
	/**
	 * Prefix for the unique names made by getTempFile(String).
	 */
	private static final String TEMP_FILE_PREFIX = "iagent_";

	/**
	 * start creates the comms listener only when this system property equals "comms3".
	 */
	private static final String MBS_COMMS_PROP = "mbs.comms";
	private static final String MBS_COMMS_V3 = "comms3";

	/**
	 * Service class names kept as strings; addingService and removedService compare them against
	 * each service's OBJECTCLASS entries.
	 */
	private static final String CONFIGURATION_ADMIN_CLASS = "org.osgi.service.cm.ConfigurationAdmin"; //$NON-NLS-1$
	private static final String EVENT_ADMIN_CLASS="org.osgi.service.event.EventAdmin";
	private static final String MANAGED_SERVICE_CLASS = "org.osgi.service.cm.ManagedService"; //$NON-NLS-1$

    private static final String CAPABILITIES_MANAGER_CLASS = "com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager"; //$NON-NLS-1$

	private static final String SOFTWARE_ADMIN_CLASS = "com.zalnoren.mbs.services.swadmin.SoftwareAdmin"; //$NON-NLS-1$
	private static final String CONFIG_REGISTRY_CLASS = "com.zalnoren.syncml.dm.client.manager.ConfigurationRegistry"; //$NON-NLS-1$
	private static final String APPLICATION_MANAGEMENT_AGENT_CLASS="com.zalnoren.mprm.gateway.appagent.ApplicationManagementAgent";
	private static final String TEE_MANAGEMENT_CLASS="com.zalnoren.tee.execution.manager.TeeManager";

	/**
	 * Classes named here are loaded reflectively by instantiateService, so each needs a public
	 * (BundleContext, Object) constructor and must implement Unregisterable.
	 */
	private static final String AGENT_COMMS_LISTENER_CLASS = "com.zalnoren.tools.iagent.ext.rpc.internal.IAgentCommsListener";

	private static final String REMOTE_SERVER_ADMIN_CLASS = "com.zalnoren.tools.iagent.ext.remoteconfig.rpc.internal.RemoteServerAdminImpl";

	private static final String WEB_CONSOLE_PID="org.apache.felix.webconsole.internal.servlet.OsgiManager";
	/**
	 * Matches only a ManagedService whose PID is the web console's, so the web console's presence
	 * drives the web admin capability.
	 */
	private static final String WEB_ADMIN_FILTER = "(&(" + Constants.OBJECTCLASS + '=' + MANAGED_SERVICE_CLASS + ")(" + Constants.SERVICE_PID + '=' + WEB_CONSOLE_PID + "))"; //$NON-NLS-1$

	/**
	 * Set by start and read by the static helpers, which return null while it is null.
	 */
	private static BundleContext context;
	/**
	 * Lets static accessors reach the tracker and manager fields of the started activator.
	 */
	private static Activator instance;

	/**
	 * All of these trackers except eventSyncTrack use this activator as their customizer.
	 */
	private ServiceTracker confRegTracker;
	private ServiceTracker confAdminTrack;
	private ServiceTracker eventAdminTracker;
	private ServiceTracker threadPoolTrack;
	private ServiceTracker eventSyncTrack;
	private ServiceTracker swAdminTrack;
	private ServiceTracker subsystemsTracker;
	private ServiceTracker appMgmtAgentTrack;
	private ServiceTracker teeMgmtTrack;
	private ServiceTracker webConsoleTracker;
	private ServiceTracker capabilitiesManagerTrack;

	/**
	 * Each wrapper stays null while no backing service is in use; the *Registered guards test this
	 * to wrap only one service at a time.
	 */
	private ZalnoRenThreadPool threadPool;
	private RemoteConsoleServiceBase console;
	private Unregisterable serverAdmin;
	private Unregisterable commsListener;

    /**
     * Created in start and never replaced; it forwards to whichever tracked
     * RemoteCapabilitiesManager is current, or to null when none is.
     */
    private ForwardingCapabilitiesManager capabilitiesManager;

	private SoftwareAdminHandler swAdminHandler;
	private RemoteMPRMAppAdminImpl appMgmtAdmin;
	private RemoteSubsystemAdminImpl subSystemsAdmin;
	private RemoteTEEAdminImpl teeMgmtAdmin;
	private RemoteConfigAdminImpl configAdmin;
	private RemoteEventAdminImpl eventAdmin;
	private RemoteVMAdminImpl vmAdmin;

	/**
	 * Maps a service class name to the service object behind the current wrapper; the
	 * *Unregistered callbacks compare a removed object with this entry by identity. Hashtable
	 * rejects null keys and values.
	 */
	private final Map usedServices=new Hashtable();

	/**
	 * Here all needed classes are not directly referenced, to prevent NoClassDefFoundError when they are missing
	 */
	static Class threadPoolManagerClass=null;
	/**
	 * Lazily filled by classForName at each use through the inline ternary, so the classes are
	 * resolved only when first needed.
	 */
	static Class eventSynchronizerClass=null;
	static Class subsystemClass=null;
	static Class bundleContextClass = null;
	static Class objectClass = null;

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception{
		// Must be set before any tracker opens, because open() may call addingService at once for
		// services already registered, and addingService reads the static context.
		Activator.context = context;
		instance=this;

		threadPoolTrack = new ServiceTracker(context, (threadPoolManagerClass==null ? (threadPoolManagerClass=classForName("com.zalnoren.util.threadpool.ThreadPoolManager")):threadPoolManagerClass).getName(), this);
		threadPoolTrack.open();

		// With a null customizer the tracker tracks every matching service unchanged;
		// getSynchronizer reads from it directly.
		eventSyncTrack = new ServiceTracker(context, (eventSynchronizerClass==null ? (eventSynchronizerClass=classForName("com.zalnoren.tools.iagent.event.EventSynchronizer")):eventSynchronizerClass).getName(), null);
		eventSyncTrack.open();

        // Created before its tracker opens, since capabilitiesManagerRegistered and
        // handleWebAdminSupport use it during open().
        capabilitiesManager = new ForwardingCapabilitiesManager();
        capabilitiesManagerTrack = new ServiceTracker(context, CAPABILITIES_MANAGER_CLASS, this);
        capabilitiesManagerTrack.open();

		console = new ZalnoRenRemoteConsole();
		console.register(context);

		subsystemsTracker = new ServiceTracker(context, (subsystemClass==null ? (subsystemClass=classForName("org.osgi.service.subsystem.Subsystem")):subsystemClass).getName(), this);
		subsystemsTracker.open();

		appMgmtAgentTrack = new ServiceTracker(context, APPLICATION_MANAGEMENT_AGENT_CLASS, this);
		appMgmtAgentTrack.open();

		teeMgmtTrack = new ServiceTracker(context, TEE_MANAGEMENT_CLASS, this);
		teeMgmtTrack.open();

		swAdminTrack = new ServiceTracker(context, SOFTWARE_ADMIN_CLASS, this);
		// open(true) tracks all matching services, including those whose classes this bundle may
		// not share with the registrant.
		swAdminTrack.open(true);

		confRegTracker = new ServiceTracker(context, CONFIG_REGISTRY_CLASS, this);
		confRegTracker.open(true);

		confAdminTrack = new ServiceTracker(context, CONFIGURATION_ADMIN_CLASS, this);
		confAdminTrack.open(true);

		eventAdminTracker = new ServiceTracker(context, EVENT_ADMIN_CLASS, this);
		eventAdminTracker.open(true);

		try {
			// The filter is a constant, so a syntax failure is only logged and webConsoleTracker
			// stays null; stop checks it for null.
			Filter webAdminFilter = FrameworkUtil.createFilter(WEB_ADMIN_FILTER);
			webConsoleTracker = new ServiceTracker(context, webAdminFilter, this);

			webConsoleTracker.open(true);
		} catch (InvalidSyntaxException e) {
			DebugUtils.error(this, NLSMessages.Activator_LDAPParseFailed, e);
		}

		// If the property is unset, getProperty returns null and the equals check fails, so no
		// listener is created.
		if(MBS_COMMS_V3.equals(System.getProperty(MBS_COMMS_PROP))){
			try{
				// Throwable is caught because the class may be absent or its constructor may fail;
				// the bundle still starts without it.
				commsListener = instantiateService(AGENT_COMMS_LISTENER_CLASS, context, null);
			} catch(Throwable e){
				DebugUtils.error(this, NLSMessages.Activator_CommsRegFailed, e);
			}
		}

		vmAdmin = new RemoteVMAdminImpl();
		vmAdmin.register(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference reference){
		// A null service is returned as null so the tracker ignores the reference.
		String[] classes = (String[])reference.getProperty(Constants.OBJECTCLASS);
		Object service = context.getService(reference);

		if(service == null){
			return null;
		}

		// Dispatch follows the first name in the service's objectClass array that matches, not the
		// tracker that delivered it. recognized is reset per name so an earlier unknown name does
		// not mark the service as unknown; for ["x", EVENT_ADMIN_CLASS] it is false after "x",
		// then true and the loop breaks.
		boolean recognized = true;
		try{
			for(int i=0;i<classes.length;i++){
				recognized = true;

				if(classes[i].equals((threadPoolManagerClass==null ? (threadPoolManagerClass=classForName("com.zalnoren.util.threadpool.ThreadPoolManager")):threadPoolManagerClass).getName())){
					threadpoolRegistered(service);
					break;
				} else if(classes[i].equals(SOFTWARE_ADMIN_CLASS)){
					softwareAdminRegistered(service);
					break;
				} else if(classes[i].equals(APPLICATION_MANAGEMENT_AGENT_CLASS)){
					appManagementAgentRegistered(service);
					break;
				} else if(classes[i].equals(TEE_MANAGEMENT_CLASS)){
					teeManagementRegistered(service);
					break;
				} else if(classes[i].equals(CONFIG_REGISTRY_CLASS)){
					configRegistryRegistered(service);
					break;
				} else if(classes[i].equals(MANAGED_SERVICE_CLASS)){
					// The web console object itself is not used; keeping it tracked means its
					// removal reaches removedService.
					handleWebAdminSupport(true);
					break;
				} else if(classes[i].equals(CONFIGURATION_ADMIN_CLASS)){
					configurationAdminRegistered(service);
					break;
				} else if(classes[i].equals(CAPABILITIES_MANAGER_CLASS)){
					capabilitiesManagerRegistered(service);
					break;
				} else if(classes[i].equals(EVENT_ADMIN_CLASS)){
					eventAdminRegistered(service);
					break;
				} else if (classes[i].equals((subsystemClass==null ? (subsystemClass=classForName("org.osgi.service.subsystem.Subsystem")):subsystemClass).getName())) {
					subsystemAdminRegistered(service);
					break;
				} else {
					recognized = false;
				}
			}
		} finally{
			// An unmatched service is released and null is returned, so its tracker drops it and
			// never calls removedService for it.
			if(!recognized){
				service = null;
				context.ungetService(reference);
			}
		}

		return service;
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference,	Object obj){
		// no action needed
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference reference, Object obj){
		// Dispatches on the same names as addingService, so a service goes to the same handler on
		// removal as on arrival.
		String[] classes = (String[])reference.getProperty(Constants.OBJECTCLASS);

		try{
			for(int i=0;i<classes.length;i++) {
				if (classes[i].equals((threadPoolManagerClass == null ? (threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass).getName())) {
					threadpoolUnregistered(obj);
					break;
				} else if (classes[i].equals(SOFTWARE_ADMIN_CLASS)) {
					softwareAdminUnregistered(obj);
					break;
				} else if (classes[i].equals(TEE_MANAGEMENT_CLASS)) {
					teeManagementUnregistered(obj);
					break;
				} else if (classes[i].equals(APPLICATION_MANAGEMENT_AGENT_CLASS)) {
					appManagementAgentUnregistered(obj);
					break;
				} else if (classes[i].equals(CONFIG_REGISTRY_CLASS)) {
					configRegistryUnregistered(obj);
					break;
				} else if (classes[i].equals(MANAGED_SERVICE_CLASS)) {
					// The capability is cleared only when the web console tracker reports no other
					// matching service.
					if (webConsoleTracker.getService() == null) {
						handleWebAdminSupport(false);
					}
					break;
				} else if (classes[i].equals(CONFIGURATION_ADMIN_CLASS)) {
					configurationAdminUnregistered(obj);
					break;
				} else if (classes[i].equals(CAPABILITIES_MANAGER_CLASS)) {
					capabilitiesManagerUnregistered(obj);
					break;
				} else if (classes[i].equals(EVENT_ADMIN_CLASS)) {
					eventAdminUnregistered(obj);
					break;
				} else if (classes[i].equals((subsystemClass == null ? (subsystemClass = classForName("org.osgi.service.subsystem.Subsystem")) : subsystemClass).getName())) {
					subsystemAdminUnregistered(obj);
					break;
				}
			}
		} finally{
			// Releases the reference obtained by getService in addingService, whether or not a
			// handler matched.
			context.ungetService(reference);
		}
	}

	/**
	 * Returns null before start or when no EventSynchronizer is tracked; instance is copied to a
	 * local so it is read once.
	 */
	public static EventSynchronizer getSynchronizer(){
		EventSynchronizer synchronizer = null;

		Activator inst=instance;
		if(inst!=null){
			ServiceTracker eventSyncTrack = inst.eventSyncTrack;
			synchronizer = (EventSynchronizer) (eventSyncTrack!=null ? eventSyncTrack.getService():null);
		}

		return synchronizer;
	}

	/**
	 * Loads the class through this bundle's loader and calls its (BundleContext, Object)
	 * constructor. Any failure propagates: missing class, missing constructor, a constructor
	 * exception, or a ClassCastException if the result is not Unregisterable; callers catch
	 * Throwable.
	 */
	private Unregisterable instantiateService(String clazz,
			BundleContext context, Object servObject) throws Exception{
		Class serviceClass = getClass().getClassLoader().loadClass(clazz);
		Constructor constructor = serviceClass.getConstructor(new Class[] {bundleContextClass==null ? (bundleContextClass=classForName("org.osgi.framework.BundleContext")):bundleContextClass,
				objectClass==null ? (objectClass=classForName("java.lang.Object")):objectClass});
		return (Unregisterable) constructor.newInstance(new Object[] { context,
				servObject });
	}

	// ***************** Call backs for registered and unregistered service *****************
	private void threadpoolRegistered(Object service){
		if (threadPool != null) {
			return;
		}

		threadPool = new ZalnoRenThreadPool();
		threadPool.register(context, service);
		usedServices.put((threadPoolManagerClass==null ? (threadPoolManagerClass=classForName("com.zalnoren.util.threadpool.ThreadPoolManager")):threadPoolManagerClass).getName(), service);
	}

	/**
	 * A constructor failure is swallowed, leaving swAdminHandler null so the next arrival tries
	 * again; usedServices is filled only after success.
	 */
	private void softwareAdminRegistered(Object service) {
		if (swAdminHandler != null) {
			return;
		}
		try {
			swAdminHandler = new SoftwareAdminHandler(service, context);
			usedServices.put(SOFTWARE_ADMIN_CLASS, service);
		} catch (Throwable t) {
			// no package lifecycle support
		}
	}

	/**
	 * Failures are swallowed; usedServices is filled only after register returns.
	 */
	private void appManagementAgentRegistered(Object service) {
		if (appMgmtAdmin != null) {
			return;
		}

		try{
			appMgmtAdmin = new RemoteMPRMAppAdminImpl();
			appMgmtAdmin.register(context, service);
			usedServices.put(APPLICATION_MANAGEMENT_AGENT_CLASS, service);
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Only the root subsystem is wrapped; other subsystems return early but stay tracked, so
	 * getSubsystemsTracker still exposes them.
	 */
	private void subsystemAdminRegistered(Object service) {
		if (subSystemsAdmin != null) {
			return;
		}

		try{
			Subsystem system = (Subsystem) service;
			if(!"org.osgi.service.subsystem.root".equals(system.getSymbolicName())){
				return;
			}

			subSystemsAdmin = new RemoteSubsystemAdminImpl();

			usedServices.put((subsystemClass==null ? (subsystemClass=classForName("org.osgi.service.subsystem.Subsystem")):subsystemClass).getName(), system);

			subSystemsAdmin.register(context, system);
		}
		catch (Throwable t) {
		}
	}

	/**
	 * Same pattern as appManagementAgentRegistered, for the TEE manager.
	 */
	private void teeManagementRegistered(Object service) {
		if (teeMgmtAdmin != null) {
			return;
		}
		try{
			teeMgmtAdmin = new RemoteTEEAdminImpl();
			teeMgmtAdmin.register(context, service);
			usedServices.put(TEE_MANAGEMENT_CLASS, service);
		}
		catch(Throwable t){
		}
	}

	/**
	 * The server admin is built reflectively, so a missing class is caught here and the other
	 * services keep working.
	 */
	private void configRegistryRegistered(Object service) {
		if (serverAdmin != null) {
			return;
		}
		try {
			serverAdmin = instantiateService(REMOTE_SERVER_ADMIN_CLASS,
					context, service);
			usedServices.put(CONFIG_REGISTRY_CLASS, service);
		} catch (Throwable t) {
			// no package config lifecycle support
		}

	}

	/**
	 * The wrapper does not take the service object; it is stored only so eventAdminUnregistered
	 * can match it on removal.
	 */
	private void eventAdminRegistered(Object service) {
		if (eventAdmin != null) {
			return;
		}
		try {
			eventAdmin=new RemoteEventAdminImpl();
			eventAdmin.register(context);
			usedServices.put(EVENT_ADMIN_CLASS, service);
		} catch (Throwable t) {
			// no package config lifecycle support
		}
	}

	/**
	 * The service is passed to the wrapper constructor, which does the registration.
	 */
	private void configurationAdminRegistered(Object service) {
		if (configAdmin != null) {
			return;
		}
		try {
			configAdmin=new RemoteConfigAdminImpl(service, context);
			usedServices.put(CONFIGURATION_ADMIN_CLASS, service);
		} catch (Throwable t) {
			// no package config lifecycle support
		}
	}

    /**
     * The guard uses usedServices, not a wrapper field, because the forwarding manager always
     * exists. A service that is not a RemoteCapabilitiesManager makes the cast throw out of
     * addingService.
     */
    private void capabilitiesManagerRegistered(Object service){
        if (usedServices.get(CAPABILITIES_MANAGER_CLASS) != null) {
            // There is already a registered capabilities manager;
            return;
        }

        capabilitiesManager.capabilitiesManagerRegistered((RemoteCapabilitiesManager)service);
        usedServices.put(CAPABILITIES_MANAGER_CLASS, service);
    }

	/**
	 * Teardown happens only if the removed object is the one in use. With managers A then B
	 * tracked and A in use, removing B does nothing; removing A unregisters the wrapper, then the
	 * tracker's getService hands back B, which is wrapped.
	 */
	private void threadpoolUnregistered(Object obj){
		if (threadPool == null) {
			return;
		}
		if (obj == usedServices.get((threadPoolManagerClass == null ? (threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass).getName())) {
			threadPool.unregister();
			threadPool = null;
			usedServices.remove((threadPoolManagerClass == null ? (threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass).getName());
			Object service = threadPoolTrack.getService();
			if (service != null) {
				threadpoolRegistered(service);
			}
		}

	}

	private void softwareAdminUnregistered(Object obj) {
		if (swAdminHandler == null) {
			return;
		}
		if (obj == usedServices.get(SOFTWARE_ADMIN_CLASS)) {
			swAdminHandler.dispose();
			swAdminHandler = null;
			usedServices.remove(SOFTWARE_ADMIN_CLASS);
			Object service = swAdminTrack.getService();
			if (service != null) {
				softwareAdminRegistered(service);
			}
		}
	}

	private void appManagementAgentUnregistered(Object obj) {
		if (appMgmtAdmin == null) {
			return;
		}
		if (obj == usedServices.get(APPLICATION_MANAGEMENT_AGENT_CLASS)) {
			appMgmtAdmin.unregister();
			appMgmtAdmin = null;
			usedServices.remove(APPLICATION_MANAGEMENT_AGENT_CLASS);
			Object service = appMgmtAgentTrack.getService();
			if (service != null) {
				appManagementAgentRegistered(service);
			}
		}
	}

	/**
	 * Unlike the other callbacks, no replacement subsystem is looked up after teardown.
	 */
	private void subsystemAdminUnregistered(Object obj) {
		if (subSystemsAdmin == null) {
			return;
		}
		if (obj == usedServices.get((subsystemClass==null ? (subsystemClass=classForName("org.osgi.service.subsystem.Subsystem")):subsystemClass).getName())) {
			Subsystem system = (Subsystem) obj;
			if("org.osgi.service.subsystem.root".equals(system.getSymbolicName())){
				usedServices.remove((subsystemClass==null ? (subsystemClass=classForName("org.osgi.service.subsystem.Subsystem")):subsystemClass).getName());
				subSystemsAdmin.unregister();
				subSystemsAdmin = null;
			}
		}
	}

	/**
	 * Same identity check and fallback as threadpoolUnregistered.
	 */
	private void teeManagementUnregistered(Object obj) {
		if (teeMgmtAdmin == null) {
			return;
		}
		if (obj == usedServices.get(TEE_MANAGEMENT_CLASS)) {
			teeMgmtAdmin.unregister();
			teeMgmtAdmin = null;
			usedServices.remove(TEE_MANAGEMENT_CLASS);
			Object service = teeMgmtTrack.getService();
			if (service != null) {
				teeManagementRegistered(service);
			}
		}
	}

	/**
	 * Same identity check and fallback as threadpoolUnregistered, for the reflectively built
	 * server admin.
	 */
	private void configRegistryUnregistered(Object obj) {
		if (serverAdmin == null) {
			return;
		}
		if (obj == usedServices.get(CONFIG_REGISTRY_CLASS)) {
			serverAdmin.unregister();
			serverAdmin = null;
			usedServices.remove(CONFIG_REGISTRY_CLASS);
			Object service = confRegTracker.getService();
			if (service != null) {
				configRegistryRegistered(service);
			}
		}

	}

	/**
	 * Same identity check and fallback as threadpoolUnregistered.
	 */
	private void eventAdminUnregistered(Object obj) {
		if (eventAdmin == null) {
			return;
		}
		if (obj == usedServices.get(EVENT_ADMIN_CLASS)) {
			eventAdmin.unregister();
			eventAdmin=null;
			usedServices.remove(EVENT_ADMIN_CLASS);
			Object service = eventAdminTracker.getService();
			if (service != null) {
				eventAdminRegistered(service);
			}
		}
	}

	/**
	 * Same identity check and fallback as threadpoolUnregistered.
	 */
	private void configurationAdminUnregistered(Object obj) {
		if (configAdmin == null) {
			return;
		}
		if (obj == usedServices.get(CONFIGURATION_ADMIN_CLASS)) {
			configAdmin.unregister();
			configAdmin=null;
			usedServices.remove(CONFIGURATION_ADMIN_CLASS);
			Object service = confAdminTrack.getService();
			if (service != null) {
				configurationAdminRegistered(service);
			}
		}

	}

    /**
     * Passing null detaches the forwarding manager from the removed service before a remaining
     * tracked manager, if any, is attached.
     */
    private void capabilitiesManagerUnregistered(Object obj){
        if (obj == usedServices.get(CAPABILITIES_MANAGER_CLASS)) {
            capabilitiesManager.capabilitiesManagerRegistered(null);

            usedServices.remove(CAPABILITIES_MANAGER_CLASS);
            Object servie = capabilitiesManagerTrack.getService();
            if (servie != null) {
                capabilitiesManagerRegistered(servie);
            }
        }
    }

	/**
	 * Sets the capability value of remote.web.admin.support to the given status, if a capabilities manager is available.
	 * @param set Flag to know if the capability should be enabled(true) or disabled(false)
	 */
	protected static void handleWebAdminSupport(boolean set){
		RemoteCapabilitiesManager capMan = getCapabilitiesManager();
		if (capMan != null) {
		    Boolean enable = set ? Boolean.TRUE : Boolean.FALSE;
			capMan.setCapability("remote.web.admin.support", enable);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		if(console!=null){
			console.unregister();
			console=null;
		}

		if(eventSyncTrack!=null){
			eventSyncTrack.close();
			eventSyncTrack=null;
		}

		if(swAdminTrack!=null){
			swAdminTrack.close();
			swAdminTrack=null;
		}

		if(appMgmtAgentTrack!=null){
			appMgmtAgentTrack.close();
			appMgmtAgentTrack=null;
		}

		if (teeMgmtTrack != null) {
			teeMgmtTrack.close();
			teeMgmtTrack = null;
		}

		if(confRegTracker!=null){
			confRegTracker.close();
			confRegTracker=null;
		}

		if (commsListener!=null){
			commsListener.unregister();
			commsListener=null;
		}

		if(vmAdmin!=null){
			vmAdmin.unregister();
			vmAdmin=null;
		}

		if(webConsoleTracker!=null){
			webConsoleTracker.close();
			webConsoleTracker=null;
		}

		if(eventAdminTracker!=null){
			eventAdminTracker.close();
			eventAdminTracker=null;
		}

		if(confAdminTrack!=null){
			confAdminTrack.close();
			confAdminTrack = null;
		}

		if(subsystemsTracker!=null){
			subsystemsTracker.close();
			subsystemsTracker=null;
		}

        if (capabilitiesManagerTrack!=null){
            capabilitiesManagerTrack.close();
            capabilitiesManagerTrack=null;
        }

        // Nulled only after its tracker is closed, because closing calls
        // capabilitiesManagerUnregistered, which still uses it.
        capabilitiesManager=null;

		if(threadPoolTrack!=null){
			threadPoolTrack.close();
			threadPoolTrack=null;
		}
	}

	/**
	 * Saves file from InputStream content to jar's data file with name given as a parameter
	 * @param in InputStream used for writing file
	 * @param fileName String representing the desired name for the file
	 * @return File representing the created file
	 */
	public static File saveFile(InputStream in,String fileName, String extension) throws IOException {
		// getTempFile returns null before start, so this needs a started activator.
		File f = getTempFile(fileName, extension);

		return saveFile0(in, f);
	}
	/**
	 * Saves file from InputStream content to jar's data file with internal generated file name with extension given as a parameter
	 * @param in InputStream used for writing file
	 * @param extension String representing the desired extension for the file
	 * @return File representing the created file
	 */
	public static File saveFile(InputStream in, String extension) throws IOException{
		File f = getTempFile(extension);

		return saveFile0(in, f);
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, so a 10000-byte stream is written as 4096,
	 * 4096 and 1808 bytes. On an IOException the partial file is deleted and the error rethrown;
	 * close errors are ignored, and the input stream is left open for the caller.
	 */
	private static File saveFile0(InputStream in, File f) throws IOException{
		OutputStream out = null;
		try{
			out = new FileOutputStream(f);
			int read = 0;
			byte bytes[]=new byte[4096];
			while ((read = in.read(bytes))!=-1){
				out.write(bytes, 0, read);
			}
		} catch (IOException e){
			f.delete();
			throw e;
		} finally {
			if (out!=null){
				try {
					out.close();
				} catch (IOException e){
				}
			}
		}
		return f;
	}

	/**
	 * Gets a File with name given as a parameter from jar's data area
	 * @param name The fle name without extension
	 * @param extension The file extension
	 * @return A File object or <code>null</code> if the BundleContext is null
	 * @throws IOException If the temp file could not be created
	 */
	public static File getTempFile(String name, String extension) throws IOException{
		// The extension gets a leading dot if missing: name "app" with "jar" or ".jar" gives
		// "app.jar"; a null or empty extension leaves the name unchanged. Only a File object is
		// made, marked for deletion when the JVM exits.
		if (context!=null){
			if (extension!=null && extension.length()>0){
				extension = extension.startsWith(".") ? extension : ("." + extension);
				name += extension;
			}

			File f = new File(context.getDataFile(""),name);
			f.deleteOnExit();

			return f;
		}

		return null;
	}

	/**
	 * Gets a File with unique for the jar data area generated name with extension given as a parameter.
	 * @param extension Extension of the file
	 * @return A File object or <code>null</code> if the BundleContext is null
	 * @throws IOException If the temp file could not be created
	 */
	public static File getTempFile(String extension) throws IOException{
		if (context!=null){
			// Normalised as in getTempFile(String, String).
			if (extension!=null && extension.length()>0){
				extension = extension.startsWith(".") ? extension : ("." + extension);
			} else {
				// An empty suffix keeps createTempFile from adding its default ".tmp".
				extension = "";
			}

			// createTempFile makes a new empty file with a unique name in the bundle data area.
			File f = File.createTempFile(TEMP_FILE_PREFIX, extension, context.getDataFile(""));
			f.deleteOnExit();

			return f;
		}

		return null;
	}

	/**
	 * Helper function for internal usage
	 * @return The remote capability manager
	 */
    public static RemoteCapabilitiesManager getCapabilitiesManager(){
        RemoteCapabilitiesManager capMan = null;

        Activator inst=instance;
        if(inst!=null){
            capMan = inst.capabilitiesManager;
        }

        return capMan;
    }
	/**
	 * Helper function for internal usage
	 * @return A ServiceTracker for tracking the Subsystem services on remote side
	 */
	public static ServiceTracker getSubsystemsTracker(){
		ServiceTracker subsystemsTracker = null;

		Activator inst=instance;
		if(inst!=null){
			subsystemsTracker = inst.subsystemsTracker;
		}

		return subsystemsTracker;
	}

	/**
	 * Extract filename from path/location and format it e.g. remove remote: prefix/protocol
	 * @param location - location of jar file
	 * @return formated filename
	 */
	public static String getFileNameFromLocation(String location){
		// Keeps the last path element, strips a "remote:" prefix, then turns colons and spaces
		// into underscores: "remote:my app.jar" gives "my_app.jar". A null location returns null.
		if (location==null){
			return null;
		}

		String name = new File(location).getName();
		if (name.startsWith("remote:")){
			name = name.substring("remote:".length(),name.length());
		}
		name = name.replace(':','_');
		name = name.replace(' ','_');

		return name;
	}
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
	 * cause attached, so lookups fit inline in expressions; the error propagates out of the
	 * tracker callbacks.
	 */
	static Class classForName(String className){
		try {
			return Class.forName(className);
		}catch (ClassNotFoundException e){
			NoClassDefFoundError error = new NoClassDefFoundError();
			error.initCause(e);
			throw error;
		}
	}

}
