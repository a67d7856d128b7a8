package com.zalnoren.mbs.impl.services.deploymentadmin;

import com.zalnoren.mbs.services.deploymentadmin.DeploymentEventHandler;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.service.deploymentadmin.DeploymentPackage;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This class implements a mechanism for sending of events that are related to the deployment activities.
 */
final class DeploymentEventSender {

	/**Indicates whether the events will be posted asynchronously through the EventAdmin.*/
	private boolean eventsAsynch;
	/**Indicates whether the intermediate events will be sent.*/
	public boolean enableIntermediateEvents;

	/**Reference to a service tracker for tracking the deployment listener services.*/
	private ServiceTracker deploymentEventHandlerTracker;
	/**Reference to a service tracker for tracking the event admin service.*/
	private ServiceTracker eventAdminTracker;

	/**
	 * Constructor.
	 * @param deploymentEventHandlerTracker Reference to a service tracker for tracking the deployment listener services.
	 * @param eventAdminTracker Reference to a service tracker for tracking the event admin service.
	 */
	public DeploymentEventSender(ServiceTracker deploymentEventHandlerTracker, ServiceTracker eventAdminTracker) {
		// Both flags are read once at construction; changing the properties later has no effect on
		// this sender.
		this.eventsAsynch = PropertyUtils.getBoolean(DeploymentActivator.bc, "mbs.deploymentadmin.asynchronousEvents");
		this.enableIntermediateEvents = PropertyUtils.getBoolean(DeploymentActivator.bc, "mbs.deploymentadmin.intermediateEvents");
		this.deploymentEventHandlerTracker = deploymentEventHandlerTracker;
		this.eventAdminTracker = eventAdminTracker;
	}

	/**
	 * @param b The bundle to be installed.
	 * Sends INSTALL_BUNDLE event.
	 */
	public void sendEvent(Bundle b) {
		Dictionary eventProps = new EventProperties(1, 1.0F);
		eventProps.put("DATA", b);
		sendEvent("org/osgi/service/deployment_private/INSTALL_BUNDLE", eventProps);
	}

	/**
	 * @param name The name of the deployment package passed in parameter of the installation method.
	 * @param targetDp The requested installing deployment package.
	 * @param currentDp The current installed deployment package.
	 * Sends INSTALL event.
	 */
	public Event sendInstallEvent(String name, DeploymentPackage targetDp, DeploymentPackage currentDp) {
		Dictionary props = new EventProperties(4, 1.0F);
		props.put("deploymentpackage.name", name);
		String readableName = targetDp.getDisplayName();

		if (null != readableName) {
			props.put("deploymentpackage.readablename", readableName);
		}
		if (currentDp != null) {
			props.put("deploymentpackage.currentversion", currentDp.getVersion());
		}
		props.put("DEPLOYMENTPACKAGE", targetDp);
		Event evt = sendEvent("org/osgi/service/deployment/INSTALL", props);

		return evt;
	}

	/**
	 * @param deploymentPackageName The name of the deployment package passed in parameter of the uninstall method.
	 * @param deploymentPackage The deployment package to be uninstalled.
	 * Sends UNINSTALL event.
	 */
	protected Event sendUninstallEvent(String deploymentPackageName, DeploymentPackage deploymentPackage) {
		Dictionary props = new EventProperties(7);
		props.put("deploymentpackage.name", deploymentPackageName);
		if (deploymentPackage != null) {
			String readableName = deploymentPackage.getDisplayName();
			if (null != readableName) {
				props.put("deploymentpackage.readablename", readableName);
			}	
			props.put("deploymentpackage.currentversion", deploymentPackage.getVersion());
			props.put("DEPLOYMENTPACKAGE", deploymentPackage);
		}
		return sendEvent("org/osgi/service/deployment/UNINSTALL", props);
	}

	/**
	 * @param successfull Indicates whether the requested processing is successfully completed or not.
	 * @param completeInstall Indicates whether the current execution is for installation or not.
	 * @param completedDP The completed deployment package.
	 * @param startEvent The event sent when the processing started.
	 * Sends COMPLETE event.
	 */
	protected void sendCompleteEvent(boolean successfull, boolean completeInstall, DeploymentPackageImpl completedDP, Event startEvent) {
		
		// Without the start event there is nothing to copy name and versions from, so no COMPLETE
		// event is sent.
		if (null == startEvent) {				
			return;
		}
		Dictionary eventProps = new EventProperties(11);
		
		eventProps.put("deploymentpackage.name", startEvent.getProperty("deploymentpackage.name"));
				
		if (startEvent.getProperty("deploymentpackage.readablename") != null) {
			eventProps.put("deploymentpackage.readablename", startEvent.getProperty("deploymentpackage.readablename"));
		}	
		
		// Current and next versions are only reported when completing an install; an uninstall
		// completion carries just the name, package and flags.
		if (startEvent.getTopic().equals("org/osgi/service/deployment/INSTALL")) {
			
			if (startEvent.getProperty("deploymentpackage.currentversion") != null) {
				eventProps.put("deploymentpackage.currentversion", startEvent.getProperty("deploymentpackage.currentversion"));
			}		
			
			Version edition = completedDP != null ? completedDP.getVersion() : null;
			if (edition != null) {
				eventProps.put("deploymentpackage.nextversion", edition);
			}				
		}
		
		if (completedDP != null) {
			eventProps.put("DEPLOYMENTPACKAGE", completedDP);
		}
		eventProps.put("successful", successfull ? Boolean.TRUE : Boolean.FALSE);
		eventProps.put("Is_Install_Event", completeInstall ? Boolean.TRUE : Boolean.FALSE);
		sendEvent("org/osgi/service/deployment/COMPLETE", eventProps);
	}

	/**
	 * @param topic The topic of the event.
	 * @param props The properties of the event.
	 * Sends a new event with the specified topic and properties.
	 */
	private Event sendEvent(final String topic, final Dictionary props) {
		if (DeploymentActivator.LOG_DEBUG) {
			DeploymentActivator.debug(NLS.fmt("Send event with topic {0}", topic), null);			
		}
		final EventAdmin eventAdmin = (EventAdmin) this.eventAdminTracker.getService();
		// With no EventAdmin the event is not built, deployment event handlers are skipped, and
		// null is returned, so a later sendCompleteEvent for this start event sends nothing.
		if (eventAdmin == null) {
			DeploymentActivator.error("EventAdmin service not found!", null);
			return null;
		}
		final Event event = new Event(topic, props);
		// Runs privileged so delivery depends on this bundle's permissions rather than those of
		// the code that started the deployment.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// Internal handlers are always called synchronously and before EventAdmin
				// delivery, whatever eventsAsynch is set to.
				sendDeploymentEvent(event);
				if (eventsAsynch) {
					eventAdmin.postEvent(event);
				} else {
					eventAdmin.sendEvent(event);
				}
				return null;
			}
		});
		return event;
	}

	/**
	 * @param status The topic of the event.
	 * @param eventVisiter The event visitor that is processing.
	 * @param dp The processed deployment package.
	 * @param index The index of the currently processed resources from the list of all resources in the currently processed deployment package.
	 * Sends an intermediate events with the specified topic, event visitor for the currently processed step, processed deployment package and
	 * the index of the currently processed resource.
	 */
	public void sendEvent(String status, Object eventVisiter, DeploymentPackage dp, int index) {
		// Intermediate events are off unless the property enables them.
		if (!this.enableIntermediateEvents) {
			return;
		}
		Dictionary eventProps = new EventProperties(3, 1.0F);
		eventProps.put("DATA", eventVisiter);
		eventProps.put("DEPLOYMENTPACKAGE", dp);
		eventProps.put("CURRENTINDEX", new Integer(index));
		Event event = new Event(status, eventProps);

		// Unlike sendEvent(String, Dictionary), internal handlers still get the event when
		// EventAdmin is missing, and the call runs without a privileged block.
		sendDeploymentEvent(event);
		EventAdmin eventAdmin = (EventAdmin) this.eventAdminTracker.getService();
		if (null == eventAdmin) {
			return;
		}
		if (this.eventsAsynch) {
			eventAdmin.postEvent(event);
		} else {
			eventAdmin.sendEvent(event);
		}

	}

	/**
	 * @param e The event that will be sent.
	 * Sends internal event synchronously to all currently registered deployment event handlers.
	 */
	private void sendDeploymentEvent(Event e) {
		// Handlers are snapshotted from the tracker; one registered during the loop is not called,
		// and an exception from any handler stops the remaining ones.
		Object[] ehs = deploymentEventHandlerTracker.getServices();
		if ((null == ehs) || (0 == ehs.length)) {
			return;
		}
		for (int i = 0; i < ehs.length; i++) {
			((DeploymentEventHandler) ehs[i]).handleDeploymentEvent(e);
		}
	}

}
