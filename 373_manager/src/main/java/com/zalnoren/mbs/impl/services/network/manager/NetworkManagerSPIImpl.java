/*
 * Turns adapter, connection and WLAN callbacks from network providers into NetworkEvent objects
 * and posts them through the OSGi EventAdmin service, which delivers them asynchronously. start
 * opens a tracker for EventAdmin and must run before any callback, and stop closes it. Each
 * posting looks up the service through PrivilegedRunner, which calls back dispatchPrivileged here
 * to read the tracker. When no EventAdmin is tracked, the event is dropped and only a debug
 * message is written.
 */
package com.zalnoren.mbs.impl.services.network.manager;

import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.NetworkEvent;
import com.zalnoren.mbs.services.network.WLANAccessPoint;
import com.zalnoren.mbs.services.network.WLANAdapter;
import com.zalnoren.mbs.services.network.spi.NetworkManagerSPI;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class NetworkManagerSPIImpl 
	implements NetworkManagerSPI, PrivilegedDispatcher {
	
	/**
	 * No customizer is given, so the tracker only records EventAdmin services and getService
	 * returns one of them or null.
	 */
	private ServiceTracker eventAdminTracker;
	
	public void start(BundleContext bc) throws InvalidSyntaxException {
		eventAdminTracker =
			new ServiceTracker(
					bc, 
					EventAdmin.class.getName(),
					null);
		eventAdminTracker.open();
	}
	
	public void stop() {
		eventAdminTracker.close();
	}
	
	/**
	 * Shared by the adapter and connection callbacks. These events carry no property table, only
	 * the topic, the adapter and the connection. The debug text is built only when debugging is
	 * on, and it includes the adapter name and the connection only when they are non-null.
	 */
	private void postEvent(
			String topic, 
			NetworkAdapter adapter,
			NetworkConnection connection) {
		
		EventAdmin eventAdmin = getEventAdmin();
		if (eventAdmin != null) {
			if (ManagerActivator.debug) {
				String dbgMsg = "topic: " + topic;
				if (adapter != null) { 
					dbgMsg += ", adapter: "
						+ adapter.getName();
				}
				if (connection != null) {
					dbgMsg += ", connection: "
						+ connection;
				}
				ManagerActivator.debug("Send event: " + dbgMsg);
			}
			
			NetworkEvent event =
				new NetworkEvent(
						topic,
						null,
						adapter,
						connection);
			eventAdmin.postEvent(event);
		} else if (ManagerActivator.debug) {
			ManagerActivator.debug("Event Admin service is missing.");
		}
	}
	
	/**
	 * A RuntimeException from the lookup reaches the caller. Any other exception is turned into
	 * null, which callers treat the same as a missing EventAdmin.
	 */
	private EventAdmin getEventAdmin() {
		try {
			return (EventAdmin) PrivilegedRunner.doPrivileged(
					null,
					this,
					-1,
					null);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The access point is put in the event properties under a key equal to the topic. The
	 * connection is null because this event is about the WLAN adapter alone.
	 */
	public void accessPointSignal(WLANAdapter adapter, WLANAccessPoint ap) {
		EventAdmin eventAdmin = getEventAdmin();
		if (eventAdmin != null) {
			Dictionary props =
				new EventProperties(1, 1.0F);
			props.put("NetworkAdapter/WLAN/Signal", ap);
			NetworkEvent event =
				new NetworkEvent(
						"NetworkAdapter/WLAN/Signal",
						props,
						adapter,
						null);
			eventAdmin.postEvent(event);
		} else if (ManagerActivator.debug) {
			ManagerActivator.debug("Event Admin service is missing.");
		}
	}

	/**
	 * Same as accessPointSignal, but the property holds the whole array of found access points.
	 */
	public void accessPointsFound(WLANAdapter adapter, WLANAccessPoint[] ap) {
		EventAdmin eventAdmin = getEventAdmin();
		if (eventAdmin != null) {
			Dictionary props = 
				new EventProperties(
						1,
						1.0F);
			props.put("NetworkAdapter/WLAN/Found", ap);
			NetworkEvent event =
				new NetworkEvent(
						"NetworkAdapter/WLAN/Found",
						props,
						adapter,
						null);
			eventAdmin.postEvent(event);
		} else if (ManagerActivator.debug) {
			ManagerActivator.debug("Event Admin service is missing.");
		}
	}

	/**
	 * The adapter lifecycle callbacks differ only in topic, and each passes a null connection.
	 */
	public void networkAdapterAdded(NetworkAdapter adapter) {
		postEvent(
				"NetworkAdapter/Added",
				adapter,
				null);
	}

	public void networkAdapterDisabled(NetworkAdapter adapter) {
		postEvent(
				"NetworkAdapter/Disabled",
				adapter,
				null);
	}

	public void networkAdapterEnabled(NetworkAdapter adapter) {
		postEvent(
				"NetworkAdapter/Enabled",
				adapter,
				null);
	}

	public void networkAdapterLinked(NetworkAdapter adapter) {
		postEvent(
				"NetworkAdapter/Linked",
				adapter,
				null);
	}

	public void networkAdapterRemoved(NetworkAdapter adapter) {
		postEvent(
				"NetworkAdapter/Removed",
				adapter,
				null);
	}

	public void networkAdapterUnlinked(NetworkAdapter adapter) {
		postEvent(
				"NetworkAdapter/Unlinked",
				adapter,
				null);
	}

	/**
	 * The connection callbacks pass both the adapter and the connection, so subscribers can tell
	 * which connection on which adapter changed.
	 */
	public void networkConnectionConnected(
			NetworkAdapter adapter, 
			NetworkConnection con) {
		
		postEvent(
				"NetworkConnection/Connected",
				adapter,
				con);
	}

	public void networkConnectionCreated(
			NetworkAdapter adapter, 
			NetworkConnection con) {
		
		postEvent(
				"NetworkConnection/Created",
				adapter,
				con);
	}

	public void networkConnectionDestroyed(
			NetworkAdapter adapter, 
			NetworkConnection con) {
		
		postEvent(
				"NetworkConnection/Destroyed",
				adapter,
				con);
	}

	public void networkConnectionDisabled(
			NetworkAdapter adapter, 
			NetworkConnection con) {
		
		postEvent(
				"NetworkConnection/Disabled",
				adapter,
				con);
	}

	public void networkConnectionDisconnected(
			NetworkAdapter adapter, 
			NetworkConnection con) {
		
		postEvent(
				"NetworkConnection/Disconnected",
				adapter,
				con);
	}

	public void networkConnectionEnabled(
			NetworkAdapter adapter, 
			NetworkConnection con) {
		
		postEvent(
				"NetworkConnection/Enabled",
				adapter,
				con);
	}

	public void networkConnectionStatusChanged(
			NetworkAdapter adapter, 
			NetworkConnection con) {
		
		postEvent(
				"NetworkConnection/Status",
				adapter,
				con);
	}

	/**
	 * Ignores every argument and returns the currently tracked EventAdmin or null. It is reached
	 * only through getEventAdmin, so the tracker lookup runs inside PrivilegedRunner.
	 */
	public Object dispatchPrivileged(int type, 
			Object first, 
			Object second,
			Object third,
			Object fourth) {
		return eventAdminTracker.getService();
	}
	
}
