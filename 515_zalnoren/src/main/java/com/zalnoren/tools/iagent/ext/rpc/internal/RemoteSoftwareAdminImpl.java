/*
 * Exposes a local SoftwareAdmin to remote callers and forwards its software events to an event
 * queue. register stores the bundle context and admin, publishes this object under the
 * RemoteSoftwareAdmin interface name, opens a tracker on EventAdmin and sets a capability flag.
 * unregister undoes these steps. Each remote method looks up a component by type and id and turns
 * the answer into ids, Dictionaries, Booleans or an iagent Error object, so admin failures come
 * back as values and are not thrown. While an EventAdmin is tracked, this object is also
 * registered as an EventHandler. handleEvent maps each of seven topics to an integer code and
 * enqueues a small Dictionary on the Activator's synchronizer. register must run before any other
 * method, because swAdmin and bc are first set there.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mbs.services.swadmin.SoftwareAdmin;
import com.zalnoren.mbs.services.swadmin.SoftwareComponent;
import com.zalnoren.mbs.services.swadmin.SoftwareComponentInstance;
import com.zalnoren.mbs.services.swadmin.SoftwareException;
import com.zalnoren.mbs.services.swadmin.SoftwareResource;
import com.zalnoren.tools.iagent.event.EventData;
import com.zalnoren.tools.iagent.event.EventSynchronizer;
import com.zalnoren.tools.iagent.ext.rpc.RemoteSoftwareAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager;
import com.zalnoren.tools.iagent.util.DebugUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * RemoteSoftwareAdmin implementation.
 */

public final class RemoteSoftwareAdminImpl extends AbstractRemoteAdmin implements RemoteSoftwareAdmin, EventHandler {

	/**
	 * Event name given to every EventData that handleEvent enqueues.
	 */
	private static final String COMPONENT_EVENT = "software_component_event"; //$NON-NLS-1$

	/**
	 * Keys of the Dictionary built by createComponentEvent: the integer event code, the
	 * component's software type and its id.
	 */
	private static final String EVENT_TYPE_KEY = "type"; //$NON-NLS-1$
	private static final String EVENT_COMPONENT_TYPE_KEY = "component.software.type"; //$NON-NLS-1$
	private static final String EVENT_COMPONENT_ID_KEY = "component.id"; //$NON-NLS-1$

	/**
	 * Class name passed to the ServiceTracker as a string, so the tracker filters by objectClass
	 * name.
	 */
	private static final String EVENT_ADMIN_CLASS = "org.osgi.service.event.EventAdmin"; //$NON-NLS-1$

	/**
	 * Keys of the two-entry Dictionary built by convertComponent; they are the same strings as the
	 * event keys above.
	 */
	private static final String PROP_COMPONENT_TYPE = "component.software.type"; //$NON-NLS-1$
	private static final String PROP_COMPONENT_ID = "component.id"; //$NON-NLS-1$

	/**
	 * Event codes 1 to 7, one for each topic matched in handleEvent and subscribed in
	 * registerEventHandler.
	 */
	private static final int COMPONENT_INSTALLED = 1;
	private static final int COMPONENT_UNINSTALLED = 2;
	private static final int COMPONENT_UPDATED = 3;
	private static final int COMPONENT_ACTIVATED = 4;
	private static final int COMPONENT_DEACTIVATED = 5;
	private static final int COMPONENT_ENABLED = 6;
	private static final int COMPONENT_DISABLED = 7;

	/**
	 * Error codes: -9500 when no component matches type and id, -9501 when no instance matches,
	 * and -9599 when the admin call itself throws.
	 */
	private static final int ERROR_COMPONENT_UNINSTALLED = -9500;
	private static final int ERROR_COMPONENT_DEACTIVATED = -9501;
	private static final int ERROR_COMPONENT_UNKNOWN = -9599;

	/**
	 * Single-element array holding the RemoteSoftwareAdmin interface, resolved through
	 * classForName and cached in the static field the first time it is needed.
	 */
	private static final Class[] CLASSES = new Class[] { RemoteSoftwareAdminImpl.remoteSoftwareAdminClass != null ? RemoteSoftwareAdminImpl.remoteSoftwareAdminClass : (RemoteSoftwareAdminImpl.remoteSoftwareAdminClass = RemoteSoftwareAdminImpl
			.classForName("com.zalnoren.tools.iagent.ext.rpc.RemoteSoftwareAdmin")) };

	/**
	 * Set by register and later used by registerEventHandler from the tracker callback, so it must
	 * be assigned before the tracker opens.
	 */
	private BundleContext bc;
	/**
	 * Non-null exactly while this object is registered as an EventHandler; it also keeps
	 * registerEventHandler from registering twice.
	 */
	private ServiceRegistration eventHandleRegistration;
	/**
	 * Created by register and closed and cleared by unregister.
	 */
	private ServiceTracker eventAdminTracker;

	/**
	 * Backing admin that every remote method delegates to; it is null until register runs.
	 */
	private SoftwareAdmin swAdmin;
	/**
	 * Registration of this object as RemoteSoftwareAdmin; it is returned by getServiceRegistration
	 * and cleared on unregister.
	 */
	private ServiceRegistration registration;

	// lazily resolved class objects
	static Class remoteSoftwareAdminClass;
	/**
	 * Cached EventHandler class, filled on the first registerEventHandler call.
	 */
	static Class eventHandlerClass;

	/**
	 * Returns the shared static array itself, so a caller that changes it changes it for every
	 * caller.
	 */
	public Class[] remoteInterfaces() {
		return RemoteSoftwareAdminImpl.CLASSES;
	}

	/**
	 * The second argument is cast to SoftwareAdmin, so any other type fails here with
	 * ClassCastException before anything is registered.
	 */
	public void register(final BundleContext context, final Object admin) {
		if (DebugUtils.DEBUG_ENABLED) {
			DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_RegRemoteSwAdmin);
		}
		// Both fields are assigned before the tracker opens, because opening can call
		// addingService at once when an EventAdmin already exists, and that path uses bc.
		bc = context;
		swAdmin = (SoftwareAdmin) admin;
		// Published under the interface name with no service properties.
		registration = bc.registerService((RemoteSoftwareAdminImpl.remoteSoftwareAdminClass != null ? RemoteSoftwareAdminImpl.remoteSoftwareAdminClass
				: (RemoteSoftwareAdminImpl.remoteSoftwareAdminClass = RemoteSoftwareAdminImpl.classForName("com.zalnoren.tools.iagent.ext.rpc.RemoteSoftwareAdmin"))).getName(), this, null); //$NON-NLS-1$

		eventAdminTracker = new ServiceTracker(context, RemoteSoftwareAdminImpl.EVENT_ADMIN_CLASS, new ServiceTrackerCustomizer() {
			// Only the first EventAdmin seen leads to a handler registration. For a later one
			// registerEventHandler returns false, and returning null tells the tracker not to
			// track that service.
			public Object addingService(final ServiceReference sr) {
				if (registerEventHandler()) {
					return bc.getService(sr);
				}
				if (DebugUtils.DEBUG_ENABLED) {
					DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_AddingService);
				}
				return null;
			}

			// Property changes on EventAdmin need no action, because the handler registration does
			// not depend on them.
			public void modifiedService(final ServiceReference sr, final Object service) {
				// do nothing
			}

			// When the tracked EventAdmin goes away the handler is withdrawn, so events stop until
			// addingService runs again.
			public void removedService(final ServiceReference sr, final Object service) {
				unregisterEventHandler();
			}
		});
		// With true, the tracker also sees EventAdmin services whose package is not
		// class-compatible with this bundle.
		eventAdminTracker.open(true);

		// Announces remote software component support; when no capabilities manager exists the
		// flag is skipped.
		final RemoteCapabilitiesManager capabilitiesManager = Activator.getCapabilitiesManager();
		if (capabilitiesManager != null) {
			capabilitiesManager.setCapability("remote.software.components.support", Boolean.TRUE); //$NON-NLS-1$
		}
		if (DebugUtils.DEBUG_ENABLED) {
			DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_RegRemoteSwAdminDone);
		}
	}

	/**
	 * Steps run in the reverse order of register. The service registration goes first, then the
	 * event handler, then the tracker.
	 */
	public void unregister(final BundleContext bc) {
		if (DebugUtils.DEBUG_ENABLED) {
			DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_UnregRemoteSw);
		}

		if (registration != null) {
			registration.unregister();
			registration = null;
		}
		// Withdrawn before the tracker closes. The removedService call that close makes then finds
		// the registration already null and does nothing.
		unregisterEventHandler();
		if (eventAdminTracker != null) {
			eventAdminTracker.close();
			eventAdminTracker = null;
		}

		final RemoteCapabilitiesManager capabilitiesManager = Activator.getCapabilitiesManager();
		if (capabilitiesManager != null) {
			// Clears the capability that register set to TRUE.
			capabilitiesManager.setCapability("remote.software.components.support", Boolean.FALSE); //$NON-NLS-1$
		}
		if (DebugUtils.DEBUG_ENABLED) {
			DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_UnregRemoteSwDone);
		}
	}

	// ------------ RemoteSoftwareAdmin implementation --------------------

	public Object getSupportedTypes() {
		// Passed straight through from the admin with no conversion.
		return swAdmin.getSupportedTypes();
	}

	public Object getComponentIDs(final String type) {
		return swAdmin.getComponentIDs(type);
	}

	/**
	 * Returns only the id of the match, or null for an unknown component, and not the Error that
	 * the other getters give.
	 */
	public Object getComponent(final String type, final String id) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		return component == null ? null : component.getID();
	}

	/**
	 * Sends back ids only, in the admin's order. A null array from the admin yields null and an
	 * empty array yields an empty array.
	 */
	public Object getComponents(final String type) {
		final SoftwareComponent[] componenets = swAdmin.getComponents(type);
		if (componenets == null) {
			return null;
		}
		final String[] ids = new String[componenets.length];
		for (int i = 0; i < componenets.length; i++) {
			ids[i] = componenets[i].getID();
		}
		return ids;
	}

	/**
	 * Saves the stream to a temporary file, using the base name from the optional "file.name"
	 * parameter, then installs through the source-string overload with that file's URL.
	 */
	public Object installComponent(final String type, final InputStream is, final Dictionary params) {
		if (DebugUtils.DEBUG_ENABLED) {
			DebugUtils.debug(this, NLS.fmt(NLSMessages.RemoteSoftwareAdminImpl_InstallFromStreamDebug, type));
		}

		File tempComponent = null;
		try {
			String name = params != null ? (String) params.get("file.name") : null; //$NON-NLS-1$
			if (name != null) {
				name = Activator.getFileNameFromLocation(name);
			}
			// The two saveFile overloads differ only in whether a file name is passed.
			tempComponent = name != null ? Activator.saveFile(is, name, null) : Activator.saveFile(is, null);
			// The nested call catches its own exceptions and returns an Error, so this catch
			// mostly covers failures while saving the file or building the URL.
			return installComponent(type, tempComponent.toURL().toExternalForm(), params);
		} catch (Exception e) {
			final com.zalnoren.tools.iagent.Error error = new com.zalnoren.tools.iagent.Error(RemoteSoftwareAdminImpl.ERROR_COMPONENT_UNKNOWN,
					NLSMessages.RemoteSoftwareAdminImpl_InstallFailed + DebugUtils.toString(e));
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_InstallFailed, e);
			}
			return error;
		} finally {
			// The finally block runs after the nested install has returned, so the temporary file
			// is deleted only once installation is done with it, on success and failure alike.
			if (tempComponent != null) {
				tempComponent.delete();
			}
		}
	}

	/**
	 * Opens the source as a resource of the given type, downloads it, installs it, and reports the
	 * first installed component as a type/id Dictionary. The same params Dictionary goes to all
	 * three steps.
	 */
	public Object installComponent(final String type, final String source, final Dictionary params) {
		if (DebugUtils.DEBUG_ENABLED) {
			DebugUtils.debug(this, NLS.fmt(NLSMessages.RemoteSoftwareAdminImpl_InstallDebug, source, type));
		}
		try {
			final SoftwareResource swResource = swAdmin.openResource(source, type, params);
			swResource.download(params);
			final SoftwareComponent[] swComponents = swResource.install(params);
			// Only the first element is reported, even when install returns several components.
			return convertComponent(swComponents[0]);
		} catch (Exception e) {
			final com.zalnoren.tools.iagent.Error error = new com.zalnoren.tools.iagent.Error(RemoteSoftwareAdminImpl.ERROR_COMPONENT_UNKNOWN,
					NLSMessages.RemoteSoftwareAdminImpl_InstallFailed + DebugUtils.toString(e));
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_InstallFailed, e);
			}
			return error;
		}

	}

	/**
	 * The null argument is passed through to getName unchanged. An unknown component gives the
	 * -9500 Error.
	 */
	public Object getComponentName(final String type, final String id) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		if (component == null) {
			return errorNoSuchComponent();
		}
		return component.getName(null);
	}

	public Object getComponentDescription(final String type, final String id) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		if (component == null) {
			return errorNoSuchComponent();
		}
		return component.getDescription(null);
	}

	public Object getComponentVendor(final String type, final String id) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		if (component == null) {
			return errorNoSuchComponent();
		}
		return component.getVendor();
	}

	public Object getComponentVersion(final String type, final String id) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		if (component == null) {
			return errorNoSuchComponent();
		}
		return component.getVersion();
	}

	/**
	 * Each referenced component becomes a type/id Dictionary. An unknown source component gives an
	 * Error, and a null reference array gives null.
	 */
	public Object getIncomingReferences(final String componentType, final String componentId, final String referenceType, final Dictionary params) {
		final SoftwareComponent component = swAdmin.getComponent(componentType, componentId);
		if (component == null) {
			return errorNoSuchComponent();
		}
		final SoftwareComponent[] refs = component.getIncomingReferences(referenceType, params);
		if (refs == null) {
			return null;
		}
		final Dictionary[] result = new Dictionary[refs.length];
		for (int i = 0; i < refs.length; i++) {
			result[i] = convertComponent(refs[i]);
		}
		return result;
	}

	/**
	 * Mirrors getIncomingReferences but asks for outgoing references.
	 */
	public Object getOutgoingReferences(final String componentType, final String componentId, final String referenceType, final Dictionary params) {
		final SoftwareComponent component = swAdmin.getComponent(componentType, componentId);
		if (component == null) {
			return errorNoSuchComponent();
		}
		final SoftwareComponent[] refs = component.getOutgoingReferences(referenceType, params);
		if (refs == null) {
			return null;
		}
		final Dictionary[] result = new Dictionary[refs.length];
		for (int i = 0; i < refs.length; i++) {
			result[i] = convertComponent(refs[i]);
		}
		return result;
	}

	/**
	 * Copies each property into a Hashtable sized to the name count. Hashtable.put throws
	 * NullPointerException on a null value, so every named property must have a value.
	 */
	public Object getComponentProperties(final String type, final String id) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		if (component == null) {
			return errorNoSuchComponent();
		}
		final String[] keys = component.getPropertyNames();
		final Dictionary props = new Hashtable(keys.length, 1);
		for (int i = 0; i < keys.length; i++) {
			final Object value = component.getProperty(keys[i]);
			props.put(keys[i], value);
		}
		return props;
	}

	/**
	 * Returns the Boolean constants so the result is one of two shared objects.
	 */
	public Object isComponentEnabled(final String type, final String id) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		if (component == null) {
			return errorNoSuchComponent();
		}
		return component.isEnabled() ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Returns null on success; only an unknown component produces an Error.
	 */
	public Object setComponentEnabled(final String type, final String id, final Boolean enabled) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		if (component == null) {
			return errorNoSuchComponent();
		}
		component.setEnabled(enabled);
		return null;
	}

	/**
	 * Activates the component and returns the new instance's id. Only SoftwareException becomes a
	 * -9599 Error, so other runtime exceptions reach the caller.
	 */
	public Object activateComponent(final String type, final String id, final Dictionary startupArgs) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		if (component == null) {
			return errorNoSuchComponent();
		}
		try {
			final SoftwareComponentInstance instance = component.activate(startupArgs);
			return instance.getInstanceId();
		} catch (SoftwareException se) {
			final com.zalnoren.tools.iagent.Error error = new com.zalnoren.tools.iagent.Error(RemoteSoftwareAdminImpl.ERROR_COMPONENT_UNKNOWN,
					NLSMessages.RemoteSoftwareAdminImpl_ActivateFailed + DebugUtils.toString(se));
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_ActivateFailed + error);
			}
			return error;
		}
	}

	/**
	 * Looks for the instance whose id equals instanceId and deactivates it. A null instance list
	 * or no match gives the -9501 Error.
	 */
	public Object deactivateComponent(final String type, final String id, final String instanceId, final Dictionary params) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		if (component == null) {
			return errorNoSuchComponent();
		}
		try {
			final SoftwareComponentInstance[] instances = component.getInstances();
			if (instances == null) {
				return errorNoSuchComponentInstance();
			}
			SoftwareComponentInstance instance = null;
			for (int i = 0; i < instances.length; i++) {
				// Matching uses the stored id's equals, so a null instanceId never matches and
				// leads to the -9501 Error.
				if (instances[i].getInstanceId().equals(instanceId)) {
					instance = instances[i];
					break;
				}
			}
			if (instance == null) {
				return errorNoSuchComponentInstance();
			}
			// Returns null once the deactivation has succeeded.
			instance.deactivate(params);
			return null;
		} catch (SoftwareException se) {
			final com.zalnoren.tools.iagent.Error error = new com.zalnoren.tools.iagent.Error(RemoteSoftwareAdminImpl.ERROR_COMPONENT_UNKNOWN,
					NLSMessages.RemoteSoftwareAdminImpl_DeactivateFailed + DebugUtils.toString(se));
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_DeactivateFailed + error);
			}
			return error;
		}
	}

	/**
	 * Returns the ids of the current instances, or null when the component reports none.
	 */
	public Object getComponentInstances(final String type, final String id) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		if (component == null) {
			return errorNoSuchComponent();
		}

		final SoftwareComponentInstance[] instances = component.getInstances();
		if (instances == null) {
			return null;
		}
		final String[] instanceIds = new String[instances.length];
		for (int i = 0; i < instances.length; i++) {
			instanceIds[i] = instances[i].getInstanceId();
		}
		return instanceIds;
	}

	/**
	 * Same temporary-file flow as the stream install, but no file name is taken from the
	 * parameters, so saveFile chooses the name.
	 */
	public Object updateComponent(final String type, final String id, final Dictionary parameters, final InputStream is) {
		File tempComponent = null;
		try {
			tempComponent = Activator.saveFile(is, null);
			return updateComponent(type, id, parameters, tempComponent.toURL().toExternalForm());
		} catch (Exception e) {
			final com.zalnoren.tools.iagent.Error error = new com.zalnoren.tools.iagent.Error(RemoteSoftwareAdminImpl.ERROR_COMPONENT_UNKNOWN,
					NLSMessages.RemoteSoftwareAdminImpl_UpdateFailed + DebugUtils.toString(e));
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_UpdateFailed, e);
			}
			return error;
		} finally {
			if (tempComponent != null) {
				tempComponent.delete();
			}
		}
	}

	/**
	 * The component is looked up before its resource is opened, so an unknown id returns -9500
	 * without downloading anything.
	 */
	public Object updateComponent(final String type, final String id, final Dictionary parameters, final String source) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		if (component == null) {
			return errorNoSuchComponent();
		}
		try {
			final SoftwareResource swResource = swAdmin.openResource(source, type, parameters);
			swResource.download(parameters);
			final SoftwareComponent[] components = component.update(swResource, parameters);
			// Reports the id of the first component that update returns.
			return components[0].getID();
		} catch (Exception e) {
			final com.zalnoren.tools.iagent.Error error = new com.zalnoren.tools.iagent.Error(RemoteSoftwareAdminImpl.ERROR_COMPONENT_UNKNOWN,
					NLSMessages.RemoteSoftwareAdminImpl_UpdateFailed + DebugUtils.toString(e));
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_UpdateFailed, e);
			}
			return error;
		}
	}

	/**
	 * Returns null after a successful uninstall. Any exception from the admin becomes a -9599
	 * Error.
	 */
	public Object uninstallComponent(final String type, final String id, final Dictionary parameters) {
		final SoftwareComponent component = swAdmin.getComponent(type, id);
		if (component == null) {
			return errorNoSuchComponent();
		}
		try {
			component.uninstall(parameters);
			return null;
		} catch (Exception e) {
			final com.zalnoren.tools.iagent.Error error = new com.zalnoren.tools.iagent.Error(RemoteSoftwareAdminImpl.ERROR_COMPONENT_UNKNOWN,
					NLSMessages.RemoteSoftwareAdminImpl_UninstallFailed + DebugUtils.toString(e));
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_UninstallFailed, e);
			}
			return error;
		}
	}

	// ------------ EventHandler implementation --------------------

	public void handleEvent(final Event event) {
		// Both properties are cast to String, so a non-String value here throws
		// ClassCastException.
		final String componentId = (String) event.getProperty("component.id"); //$NON-NLS-1$
		// The type is read under the "swadmin." key but forwarded under "component.software.type"
		// by createComponentEvent.
		final String componentSoftwareType = (String) event.getProperty("swadmin.component.software.type"); //$NON-NLS-1$
		if (DebugUtils.DEBUG_ENABLED) {
			DebugUtils.debug(this, NLS.fmt(NLSMessages.RemoteSoftwareAdminImpl_EventDebug, componentId, event.getTopic()));
		}
		// Events missing either the id or the type are dropped before any topic matching.
		if (componentSoftwareType == null || componentId == null) {
			return;
		}

		// Maps the topic to a code. For example, a topic ending in ACTIVATED gives 4, and a topic
		// outside the seven returns without enqueueing.
		int eventType = 0;
		final String topic = event.getTopic();
		if ("com/zalnoren/mbs/services/swadmin/SoftwareEvent/INSTALLED".equals(topic)) { //$NON-NLS-1$
			eventType = RemoteSoftwareAdminImpl.COMPONENT_INSTALLED;
		} else if ("com/zalnoren/mbs/services/swadmin/SoftwareEvent/UNINSTALLED".equals(topic)) { //$NON-NLS-1$
			eventType = RemoteSoftwareAdminImpl.COMPONENT_UNINSTALLED;
		} else if ("com/zalnoren/mbs/services/swadmin/SoftwareEvent/UPDATED".equals(topic)) { //$NON-NLS-1$
			eventType = RemoteSoftwareAdminImpl.COMPONENT_UPDATED;
		} else if ("com/zalnoren/mbs/services/swadmin/SoftwareEvent/ACTIVATED".equals(topic)) { //$NON-NLS-1$
			eventType = RemoteSoftwareAdminImpl.COMPONENT_ACTIVATED;
		} else if ("com/zalnoren/mbs/services/swadmin/SoftwareEvent/DEACTIVATED".equals(topic)) { //$NON-NLS-1$
			eventType = RemoteSoftwareAdminImpl.COMPONENT_DEACTIVATED;
		} else if ("com/zalnoren/mbs/services/swadmin/SoftwareEvent/ENABLED".equals(topic)) { //$NON-NLS-1$
			eventType = RemoteSoftwareAdminImpl.COMPONENT_ENABLED;
		} else if ("com/zalnoren/mbs/services/swadmin/SoftwareEvent/DISABLED".equals(topic)) { //$NON-NLS-1$
			eventType = RemoteSoftwareAdminImpl.COMPONENT_DISABLED;
		} else {
			return;
		}

		// When no synchronizer is available the event is dropped silently.
		final EventSynchronizer synchronizer = Activator.getSynchronizer();
		if (synchronizer != null) {
			final Dictionary eventProps = createComponentEvent(eventType, componentSoftwareType, componentId);
			synchronizer.enqueue(new EventData(eventProps, RemoteSoftwareAdminImpl.COMPONENT_EVENT));
		}
	}

	// ------------ methods from AbstractRemoteAdmin -----------------------

	protected ServiceRegistration getServiceRegistration() {
		// Lets the base class reach the RemoteSoftwareAdmin registration; it is null before
		// register and after unregister.
		return registration;
	}

	// ------------ Other private methods --------------------

	private com.zalnoren.tools.iagent.Error errorNoSuchComponent() {
		// Uses the "uninstalled" code -9500 for any failed lookup, whether the component was
		// removed or never existed.
		final com.zalnoren.tools.iagent.Error error = new com.zalnoren.tools.iagent.Error(RemoteSoftwareAdminImpl.ERROR_COMPONENT_UNINSTALLED,
				NLSMessages.RemoteSoftwareAdminImpl_NoSuchComponent);
		if (DebugUtils.DEBUG_ENABLED) {
			DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_NoSuchComponent);
		}
		return error;
	}

	private com.zalnoren.tools.iagent.Error errorNoSuchComponentInstance() {
		// Uses code -9501 for a missing instance.
		final com.zalnoren.tools.iagent.Error error = new com.zalnoren.tools.iagent.Error(RemoteSoftwareAdminImpl.ERROR_COMPONENT_DEACTIVATED,
				NLSMessages.RemoteSoftwareAdminImpl_NoSuchInstance);
		if (DebugUtils.DEBUG_ENABLED) {
			DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_NoSuchInstance);
		}
		return error;
	}

	/**
	 * Builds a two-entry Hashtable with a load factor of 1 holding the component's type and id.
	 * Hashtable rejects nulls, so both must be non-null.
	 */
	private static Dictionary convertComponent(final SoftwareComponent component) {
		final Hashtable componentProps = new Hashtable(2, 1);

		componentProps.put(RemoteSoftwareAdminImpl.PROP_COMPONENT_TYPE, component.getType());
		componentProps.put(RemoteSoftwareAdminImpl.PROP_COMPONENT_ID, component.getID());

		return componentProps;
	}

	/**
	 * Returns true only when it has just registered. It returns false when a registration already
	 * exists, which makes addingService decline any later EventAdmin.
	 */
	private boolean registerEventHandler() {
		if (eventHandleRegistration == null) {
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_RegEvHandler);
			}
			final Dictionary eventProps = new Hashtable(1, 1);
			// These seven topics must stay in step with the string comparisons in handleEvent, or
			// subscribed events will be dropped or expected events never arrive.
			eventProps.put(EventConstants.EVENT_TOPIC, new String[] { "com/zalnoren/mbs/services/swadmin/SoftwareEvent/INSTALLED", //$NON-NLS-1$
					"com/zalnoren/mbs/services/swadmin/SoftwareEvent/UNINSTALLED", //$NON-NLS-1$
					"com/zalnoren/mbs/services/swadmin/SoftwareEvent/UPDATED", //$NON-NLS-1$
					"com/zalnoren/mbs/services/swadmin/SoftwareEvent/ACTIVATED", //$NON-NLS-1$
					"com/zalnoren/mbs/services/swadmin/SoftwareEvent/DEACTIVATED", //$NON-NLS-1$
					"com/zalnoren/mbs/services/swadmin/SoftwareEvent/ENABLED", //$NON-NLS-1$
					"com/zalnoren/mbs/services/swadmin/SoftwareEvent/DISABLED" }); //$NON-NLS-1$
			eventHandleRegistration = bc.registerService(
					(RemoteSoftwareAdminImpl.eventHandlerClass != null ? RemoteSoftwareAdminImpl.eventHandlerClass : (RemoteSoftwareAdminImpl.eventHandlerClass = RemoteSoftwareAdminImpl
							.classForName("org.osgi.service.event.EventHandler"))).getName(), this, eventProps); //$NON-NLS-1$
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_RegEvHandlerDone);
			}
			return true;
		}
		return false;
	}

	/**
	 * Safe to call repeatedly. After the first call the field is null and later calls do nothing,
	 * which both unregister and removedService rely on.
	 */
	private void unregisterEventHandler() {
		if (eventHandleRegistration != null) {
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_UnregDPHandler);
			}
			eventHandleRegistration.unregister();
			eventHandleRegistration = null;
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.RemoteSoftwareAdminImpl_UnregDPHandlerDone);
			}
		}
	}

	/**
	 * Example: eventType 1 with type "bundle" and id "42" gives {type=1,
	 * component.software.type=bundle, component.id=42}.
	 */
	private static Dictionary createComponentEvent(final int eventType, final String componentType, final String componentId) {
		final Dictionary event = new Hashtable(3, 1);
		event.put(RemoteSoftwareAdminImpl.EVENT_TYPE_KEY, new Integer(eventType));
		event.put(RemoteSoftwareAdminImpl.EVENT_COMPONENT_TYPE_KEY, componentType);
		event.put(RemoteSoftwareAdminImpl.EVENT_COMPONENT_ID_KEY, componentId);
		return event;
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError with the original exception as its
	 * cause, so callers such as the static initialiser need no checked-exception handling.
	 */
	static Class classForName(final java.lang.String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException ex) {
			throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(ex);
		}
	}
}
