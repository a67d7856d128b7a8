/*
 * Keeps a table of network adapters keyed by interface name, merging interfaces that
 * java.net.NetworkInterface lists with adapter names returned by an external script, and reports
 * adapter and connection changes to a NetworkManagerSPI. The constructor runs initialisation
 * through PrivilegedRunner, which fills the table silently and then tracks Timer services. The
 * first Timer found calls timer() every pooling interval, which rescans Java interfaces and their
 * addresses. getNetworkAdapters rescans external adapters and returns a snapshot. Both scans hold
 * the table's monitor, and all three actions reach their work via doPrivileged and
 * dispatchPrivileged, keyed by an integer action type.
 */
package com.zalnoren.mbs.impl.services.network.generic;

import com.zalnoren.mbs.services.network.NetworkAdapter;
import com.zalnoren.mbs.services.network.NetworkConnection;
import com.zalnoren.mbs.services.network.spi.NetworkManagerSPI;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class NetworkInterfacesManager implements TimerListener, ServiceTrackerCustomizer, PrivilegedDispatcher {
	private static final int TIMER_EVENT = 0;
	
	// privileged action types
	private static final int INIT = 0;
	/**
	 * Action codes read by dispatchPrivileged; each must differ from INIT and from the others, or
	 * the switch would run the wrong method.
	 */
	private static final int CHECK_EXTERNAL_ADAPTERS = 1;
	private static final int CHECK_ADAPTERS = 2;
	
	/**
	 * The timer service tracker.
	 */
	private ServiceTracker timerTracker;
	/**
	 * The timer pooling interval.
	 */
	private long poolingInterval;
	
	private final NetworkManagerSPI netManagerSPI;
	private final BundleContext bc;
	
	private final static int ADAPTERS_INITIAL_SIZE = 7;
	/**
	 * Maps an interface name (String) to its GenericNetworkAdapter, holding both Java-visible and
	 * script-reported adapters; its monitor also serialises the periodic and on-demand scans.
	 */
	private final Hashtable interfaceNameToAdapter;
	
	/**
	 * Guards only the timer field, so service tracker callbacks do not contend with scans that
	 * hold the table lock.
	 */
	private final Object timerLock = new Object();
	private Timer timer;
	/**
	 * System property for the connections timer pooling interval.
	 */
	private static final String POOLING_INTERVAL_SYSPROP = "mbs.network.generic.poolinterval";
	
	public NetworkInterfacesManager(
			NetworkManagerSPI netManagerSPI, BundleContext bc) {
		super();
		this.netManagerSPI = netManagerSPI;
		this.bc = bc;
		this.interfaceNameToAdapter = new Hashtable(ADAPTERS_INITIAL_SIZE);
		
		// Runs init0 inside PrivilegedRunner; timer callbacks can start during this call, because
		// the tracker is opened inside init0.
		doPrivileged(INIT, null, null, null, null);
	}
	
	private void init0() {
		initNetAdapters();
		
		// discover the connections every 3 seconds by default
		poolingInterval = PropertyUtils.getLong(bc, POOLING_INTERVAL_SYSPROP, 3000);
		
		// poolingInterval must be assigned before open(), since addingService may run during
		// open() and reads it.
		timerTracker = new ServiceTracker(bc, Timer.class.getName(), this);
		timerTracker.open();
	}
	
	private void initNetAdapters() {
		try {
			Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces();
	
			while (netInterfaces.hasMoreElements()) {
				NetworkInterface currentNetInterface = (NetworkInterface) netInterfaces.nextElement();
	
				if (null == currentNetInterface) {
					continue;
				}
	
				addNetworkAdapter(new JavaNetInterface(currentNetInterface));
			}
		
			// At startup external adapters are added with fireEvents false, so netManagerSPI hears
			// no add events for the initial set.
			checkExternalAdapters(false);
		} catch (SocketException e) {
			GenericActivator.error("[GenericNetworkProvider][NIM][getAdapters] Error occured.", e);
		}		
	}
	
	private void checkExternalAdapters(boolean fireEvents) {
		// A null result returns early and leaves every table entry unchanged, including existing
		// external adapters.
		String[] adaptersArray = Scripts.execScript("NetworkAdapterProvider_getNetworkAdapters", (Object[]) null, false);
		if (adaptersArray == null)
			return;
		
		// The flag is boxed to pass through the generic Object arguments and is unboxed again in
		// dispatchPrivileged.
		doPrivileged(CHECK_EXTERNAL_ADAPTERS, new Boolean(fireEvents), adaptersArray, null, null);
	}
	
	private void checkExternalAdapters0(boolean fireEvents, String[] adaptersArray) {
		try {			
			// This set is consumed by the loop below: each name that matches a table key is
			// removed, so duplicate script names collapse and only unseen names remain afterwards.
			Set extAdapters = new HashSet(Arrays.asList(adaptersArray));
			Enumeration netInterfacesEnum = NetworkInterface.getNetworkInterfaces();
			Set netInterfacesNames = new HashSet();
			
			while (netInterfacesEnum.hasMoreElements()) {
				NetworkInterface currentNetInterface = (NetworkInterface) netInterfacesEnum.nextElement();

				if (null == currentNetInterface) {
					continue;
				}
				netInterfacesNames.add(currentNetInterface.getName());
			}
			
			for(Iterator iter = interfaceNameToAdapter.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry)iter.next();
				
				String adapterName = (String)entry.getKey();
				GenericNetworkAdapter genericAdapter = (GenericNetworkAdapter)entry.getValue();
				
				// Example: script gives eth0 and ppp0, table has eth0 (Java, still listed) and
				// wlan0 (external). eth0 is matched and kept, wlan0 is absent and external so it
				// is dropped, and ppp0 is left over and added below.
				if (!extAdapters.remove(adapterName)) {
					// was external adapter
					if (genericAdapter.getInterface() instanceof ExternalInterface) {
						iter.remove();
						if (fireEvents)
							netManagerSPI.networkAdapterRemoved(genericAdapter);
						
						GenericActivator.debug("External Adapter Removed: " + genericAdapter);					
					}
				} else if (genericAdapter.getInterface() instanceof JavaNetInterface && !netInterfacesNames.contains(adapterName)) {// some adapters was both java and ext interfaces; this switch it to ext while it's not visible by java but does exists in external script.
					// The adapter is still named by the script but Java no longer lists it, so its
					// connections are reported destroyed and it is rebacked by an
					// ExternalInterface.
					removeOldConnections(genericAdapter, fireEvents);
					genericAdapter.setInterface(new ExternalInterface(adapterName));
				}
			} 
			
			// Whatever is left in extAdapters has no table entry yet.
			for(Iterator iter = extAdapters.iterator(); iter.hasNext();) {
				GenericNetworkAdapter genericAdapter = addNetworkAdapter(new ExternalInterface((String)iter.next()));
				if (fireEvents)
					netManagerSPI.networkAdapterAdded(genericAdapter);
				
				GenericActivator.debug("External Adapter Added: " + genericAdapter);
			}
		} catch (SocketException se) {
			GenericActivator.error("[GenericNetworkProvider][NIM][checkAdaptersAddedOrChanged] Error occured.", se);
		}
	}
	
	/**
	 * The external rescan fires events before the copy is taken, so the returned array reflects
	 * that rescan; element order follows the Hashtable's enumeration.
	 */
	NetworkAdapter[] getNetworkAdapters () {
		NetworkAdapter[] netAdapters;
		synchronized (interfaceNameToAdapter) {
			// The nested doPrivileged call runs on this thread, so holding the table's monitor
			// here does not block it.
			checkExternalAdapters(true);
			
			netAdapters = new NetworkAdapter[interfaceNameToAdapter.size()];
			Enumeration adapts = interfaceNameToAdapter.elements();
			int i = 0;
			while(adapts.hasMoreElements()) {
				netAdapters[i] = (NetworkAdapter)adapts.nextElement();
				i++;
			}
		}
		return netAdapters;
	}
	
	void quit () {
		// Closing the tracker makes it call removedService for the timer it holds, which
		// unregisters this listener.
		timerTracker.close();
	}
	
	/**
	 * The event code is ignored; the lock is shared with getNetworkAdapters so the two scans never
	 * interleave.
	 */
	public void timer(int event) {		
		synchronized (interfaceNameToAdapter) {	
			checkAdapters();						
		}
	}
	
	/**
	 * Only the first Timer is used; later ones are released and null is returned, so the tracker
	 * does not track them.
	 */
	public Object addingService(ServiceReference reference) {
		Timer timer = (Timer) bc.getService(reference);
		if (null == timer) {
			return null;
		}
		
		// for now, we get the first service available
		synchronized (timerLock) {
			if (null != this.timer) {
				timer = null;
			}
			else {
				this.timer = timer;
			}
		}
		
		if (null == timer) {
			bc.ungetService(reference);
			return null;
		}
		
		GenericActivator.debug("Starting the timer with pooling interval " + 
			poolingInterval + "ms.");
	
		timer.addNotifyListener(
			this, 5, 1, poolingInterval, TIMER_EVENT);
	
		return timer;
	}
	
	/**
	 * Only the timer accepted in addingService is tracked, so clearing the field here always
	 * refers to that one.
	 */
	public void removedService(ServiceReference reference, Object service) {
		Timer timer;
		synchronized (timerLock) {
			timer = this.timer;
			this.timer = null;
		}
		
		if (null == timer) {
			return;
		}
	
		GenericActivator.debug("Stoping the timer.");
		
		timer.removeListener(this, TIMER_EVENT);
	}
	
	public void modifiedService(ServiceReference reference, Object service) {
		// do nothing
	}
	
	private void checkAdapters() {
		doPrivileged(CHECK_ADAPTERS, null, null, null, null);
	}
	
	/**
	 * Adds newly listed Java interfaces with events, switches external adapters that Java now
	 * lists back to JavaNetInterface, and syncs their addresses. A freshly added adapter gets no
	 * connection check in this pass; its addresses are picked up on the next tick.
	 */
	private void checkAdapters0() {
		try {				
			Enumeration netInterfacesEnum = NetworkInterface.getNetworkInterfaces();
			Set processedInterfaceNames = new HashSet();
			
			while (netInterfacesEnum.hasMoreElements()) {
				NetworkInterface currentNetInterface = (NetworkInterface) netInterfacesEnum.nextElement();

				if (null == currentNetInterface) {
					continue;
				}

				String currentNetInterfaceName = currentNetInterface.getName();
				processedInterfaceNames.add(currentNetInterfaceName);
				
				GenericNetworkAdapter currentAdapter = (GenericNetworkAdapter) interfaceNameToAdapter.get(currentNetInterfaceName);
				if (currentAdapter == null) {
					
					currentAdapter = addNetworkAdapter(new JavaNetInterface(currentNetInterface));
					
					netManagerSPI.networkAdapterAdded(currentAdapter);
					GenericActivator.debug("Adapter Added: " + currentAdapter);
				} else {						
					// it was an external adapter, now its a java interface
					if (!(currentAdapter.getInterface() instanceof JavaNetInterface)) {
						removeOldConnections(currentAdapter, true);
						currentAdapter.setInterface(new JavaNetInterface(currentNetInterface));
					}
					
					checkAdapterConnections(currentNetInterface, currentAdapter);
				}
			}
			
			// removed adapters and connections
			Iterator interfaceNameIter = interfaceNameToAdapter.keySet().iterator();
			// Table entries not listed by Java this pass are candidates for removal; external ones
			// are skipped and left to checkExternalAdapters.
			while(interfaceNameIter.hasNext()) {
				String currentNetInterfaceName = (String) interfaceNameIter.next();
				
				if(!processedInterfaceNames.contains(currentNetInterfaceName)) {
					GenericNetworkAdapter removedAdapter = (GenericNetworkAdapter) interfaceNameToAdapter.get(currentNetInterfaceName);
					
					// only removed java interfaces are dropped here
					if (!(removedAdapter.getInterface() instanceof JavaNetInterface))
						continue;
					
					// Removing through the iterator keeps the Hashtable key-set iteration valid.
					interfaceNameIter.remove();
					
					netManagerSPI.networkAdapterRemoved(removedAdapter);
					GenericActivator.debug("Adapter Removed: " + removedAdapter);
				}
			}
		} catch (SocketException se) {
			GenericActivator.error("[GenericNetworkProvider][NIM][checkAdaptersAddedOrChanged] Error occured.", se);
		}
	}
	
	private void removeOldConnections(NetworkAdapter adapter,
			boolean fireEvents) {
		List connections = adapter.getConnections();
		int len = connections.size();
		for(int i = 0; i < len; i++) {
			NetworkConnection connection = (NetworkConnection) connections.get(i);
			if (fireEvents)
				netManagerSPI.networkConnectionDestroyed(adapter, connection);
			
			GenericActivator.debug("Connection Destroyed: " + connection);
		}
	}
	
	/**
	 * Each address is matched by equals against the connections that existed on entry, and matches
	 * are flagged. An unmatched address becomes a new connection appended after those, so it is
	 * outside the flag array and never removed in this pass.
	 */
	private void checkAdapterConnections(NetworkInterface netInterface, GenericNetworkAdapter netAdapter) {
		Enumeration inetAddresses = netInterface.getInetAddresses();
		
		Vector connections = netAdapter.getMutableConnections();
		int connectionsSize = connections.size();
		boolean[] availableConnections = new boolean[connectionsSize];
		
		while(inetAddresses.hasMoreElements()) {
			InetAddress currentInetAddress = (InetAddress) inetAddresses.nextElement();
			int connectionIndex = -1;
			for(int i = 0; i < connectionsSize; i++) {
				GenericConnection currentConnection = (GenericConnection) connections.get(i);
				if(currentInetAddress.equals(currentConnection.getInetAddress())) {
					connectionIndex = i;
					break;
				}
			}

			if (-1 == connectionIndex) {
				NetworkConnection newNetConnection = new GenericConnection(currentInetAddress, netAdapter.getInterface());
				connections.add(newNetConnection);
				// The adapter's NetworkInterface is refreshed before listeners are told about the
				// change.
				netAdapter.setNetworkInterface(netInterface);
				netManagerSPI.networkConnectionCreated(netAdapter, newNetConnection);
				GenericActivator.debug("Connection Created: " + newNetConnection);
			}
			else {
				availableConnections[connectionIndex] = true;
			}
		}
		
		// connectionIndex lags i by one for each removal. Example: [A,B,C] with flags
		// [true,false,true]: at i=1 B is removed and the index drops to 0, so at i=2 the index is
		// 1, which is where C now sits.
		for(int i = 0, connectionIndex = 0; i < availableConnections.length; i++, connectionIndex++) {
			if(!availableConnections[i]) {
				NetworkConnection removedNetConnection = (NetworkConnection) connections.remove(connectionIndex);
				netAdapter.setNetworkInterface(netInterface);
				netManagerSPI.networkConnectionDestroyed(netAdapter, removedNetConnection);
				GenericActivator.debug("Connection Destroyed: " + removedNetConnection);
				connectionIndex--;
			}
		}
	}
	
	/**
	 * put replaces any adapter already stored under the same name.
	 */
	private GenericNetworkAdapter addNetworkAdapter(NetInterface iface) {
		GenericNetworkAdapter genericAdapter = NetworkAdapterFactory.newNetworkAdapter(iface);
		interfaceNameToAdapter.put(iface.getName(), genericAdapter);
		
		return genericAdapter;
	}

	/**
	 * Checked exceptions from the runner are swallowed and RuntimeExceptions are rethrown; the
	 * result is always null, so callers rely only on side effects.
	 */
	Object doPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) {
		try {
			PrivilegedRunner.doPrivileged(
					null, this, type, arg1, arg2, arg3, arg4);
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) { /* should never come here */}
		return null;
	}
	
	/**
	 * CHECK_EXTERNAL_ADAPTERS expects a Boolean in arg1 and a String[] in arg2; any unknown type
	 * throws IllegalArgumentException, which doPrivileged passes on.
	 */
	public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) {
		switch (type) {
		case INIT: 
			init0();
			break;
		case CHECK_EXTERNAL_ADAPTERS:
			checkExternalAdapters0(((Boolean)arg1).booleanValue(), (String[])arg2);
			break;
		case CHECK_ADAPTERS:
			checkAdapters0();
			break;
		default:
			throw new IllegalArgumentException("The privileged action type is not " +
			"supported: " + type);
		}
		return null;
	}
}
