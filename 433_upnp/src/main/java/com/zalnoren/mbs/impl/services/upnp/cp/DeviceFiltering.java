package com.zalnoren.mbs.impl.services.upnp.cp;

import com.zalnoren.mbs.impl.services.upnp.util.Logger;
import com.zalnoren.mbs.impl.services.upnp.util.Shared;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/**
 * This class is responsible for the processing of the accept/reject filters
 * registered using addAcceptDeviceFilter/addRejectDeviceFilter methods.
 * Lookup Structures:
 * <ul>
 * <li>AcceptFilters.values() and RejectFilters.values() are org.osgi.framework.Filter
 * objects
 * <li>KA = Known Accept UDN
 * <li>KR = Known Reject UDN
 * </ul>
 */
public class DeviceFiltering implements ManagedService, PrivilegedDispatcher {
	private static final String ACCEPT_ID = "upnp.accept.filter", REJECT_ID = "upnp.reject.filter";

	private static final String PID = "mbs.upnp.filter.pid";

	/**
	 * The cache sets hold UDNs whose verdict is already known and let later checks skip filter
	 * matching; every filter change must clear both, or an old verdict would outlive the filter
	 * that produced it.
	 */
	private final Set rejectedUDNs = new HashSet();
	private final Set acceptedUDNs = new HashSet();

	/**
	 * Keys are either ACCEPT_ID/REJECT_ID for the filter from configuration, or a fresh Object
	 * returned by addAcceptDeviceFilter/addRejectDeviceFilter, so the two sources never overwrite
	 * each other.
	 */
	private final Map acceptFilters = new HashMap();
	private final Map rejectFilters = new HashMap();

	private final Object changeSync = new Object();

	/**
	 * The OSGi framework invokes this method as described in ManagedService.
	 * Checks the filters contain in the Dictionary. If failed revert the filters
	 * changes
	 * 
	 * @param properties
	 *            A Dictionary object, containing the managed service properties.
	 * @exception ConfigurationException
	 *                if the filter contains a bad filter
	 * @see org.osgi.service.cm.ManagedService#updated(Dictionary properties)
	 */
	public void updated(Dictionary properties) throws ConfigurationException {
		try {
			// Routes through dispatchPrivileged so updated0 runs with this code's own permissions
			// rather than the caller's; type 0 is not used by dispatchPrivileged.
			PrivilegedRunner.doPrivileged(null, this, 0, properties);
		} catch (ConfigurationException ce) {
			// A ConfigurationException is rethrown as is so its property name survives; any other
			// failure gets wrapped.
			throw ce;
		} catch (Exception e) {
			throw new ConfigurationException(null, "Device filtering configuration update fail.", e);
		}
	}

	private void updated0(Dictionary properties) throws ConfigurationException {

		synchronized (changeSync) {
			// remove previous filters
			Object oldAccept = acceptFilters.remove(ACCEPT_ID);
			// The old filters are removed first, so a null Dictionary or an empty or missing
			// property leaves no configured filter of that kind.
			Object oldReject = rejectFilters.remove(REJECT_ID);

			String acceptString = null;
			String rejectString = null;
			if (null != properties) {
				acceptString = (String) properties.get(ACCEPT_ID);
				rejectString = (String) properties.get(REJECT_ID);
			}

			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, "DeviceFiltering.java", 71, "DeviceFiltering", "updated",
						"Accept filter \"" + acceptString + "\"");
			}

			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, "DeviceFiltering.java", 72, "DeviceFiltering", "updated",
						"Reject filter \"" + rejectString + "\"");
			}

			boolean aDone = false;

			try {

				// A zero-length string counts as no filter rather than being passed to
				// createFilter.
				if ((acceptString != null) && (acceptString.length() > 0)) {
					Filter af = Shared.bc.createFilter(acceptString);
					acceptFilters.put(ACCEPT_ID, af);
					aDone = true;
				}

				if ((rejectString != null) && (rejectString.length() > 0)) {
					Filter rf = Shared.bc.createFilter(rejectString);
					rejectFilters.put(REJECT_ID, rf);
				}

				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, "DeviceFiltering.java", 84, "DeviceFiltering", "updated",
							"filters updated");
				}

				// Runs only when both filters parsed; on a syntax error the caches stay as they
				// were, because the filters are restored.
				resetCachedUDNsLCS();

			} catch (InvalidSyntaxException e) {
				Logger.trace(1, "DeviceFiltering.java", 87, "DeviceFiltering", "updated",
						"The provided filter is invalid! Configuration reset to previous values", e);

				// revert to old configuration
				if (oldAccept != null) {
					acceptFilters.put(ACCEPT_ID, oldAccept);
				} else {
					acceptFilters.remove(ACCEPT_ID);
				}
				if (oldReject != null) {
					rejectFilters.put(REJECT_ID, oldReject);
				}
				// aDone shows which property failed: once the accept filter has parsed, the error
				// must come from the reject filter.
				throw new ConfigurationException(aDone ? REJECT_ID : ACCEPT_ID, "The provided filter is invalid.", e);
			}
		}
	}

	/**
	 * This method returns whether a device should be considered for a filtering
	 * check with isDeviceAcceptedByFilters(String, Dictionary). Note that the
	 * speed of execution after this method returns true is not guaranteed.
	 * 
	 * @param udn
	 *            the device UDN
	 * @return false if the KR set contains the UDN.
	 * @see #isDeviceAcceptedByFilters(String, Dictionary)
	 */
	public boolean isDeviceAcceptedByFilters(String udn) {
		boolean accepted;
		synchronized (changeSync) {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, "DeviceFiltering.java", 109, "DeviceFiltering",
						"isDeviceAcceptedByFilters", "early check " + udn);
			}
			// Only the known-reject set is consulted, so an unseen UDN returns true; the full
			// decision needs the two-argument overload.
			accepted = !rejectedUDNs.contains(udn);
		}
		return accepted;
	}

	/**
	 * Checks whether the device with the given UDN and properties is accepted by
	 * the registered filters. Known accepted and known rejected UDNs are answered
	 * from the cache.
	 * 
	 * @param udn
	 *            the device UDN
	 * @param properties
	 *            the device properties to be used for a possible match by the
	 *            filter
	 * @return true if device should be accepted, false otherwise
	 */
	public boolean isDeviceAcceptedByFilters(String udn, Dictionary properties) {
		boolean accept = true;

		if (Logger.DEBUG && Logger.dbgProps[___dbgindex_verbose]) {
			Logger.trace(0, "DeviceFiltering.java", 116, "DeviceFiltering",
					"isDeviceAcceptedByFilters", "check " + udn);
		}

		synchronized (changeSync) {

			// A UDN is cached only after a decisive match, so a device that matches no accept
			// filter and no reject filter is filtered again on every call.
			if (!acceptedUDNs.contains(udn)) {
				if (!rejectedUDNs.contains(udn)) {

					// Accept runs before reject, and reject only sees devices that got through
					// accept, so a device matching both is turned down and is kept only in the
					// reject cache.
					accept = checkAccepted(udn, properties, accept);

					accept = checkRejected(udn, properties, accept);

				} else {
					accept = false;

					if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
						Logger.trace(0, "DeviceFiltering.java", 124, "DeviceFiltering",
								"isDeviceAcceptedByFilters", "device " + udn + " is known reject");
					}
				}
			} else {
				accept = true;
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, "DeviceFiltering.java", 128, "DeviceFiltering",
							"isDeviceAcceptedByFilters", "device " + udn + " is known accept");
				}
			}
		}
		return accept;
	}

	private boolean checkRejected(String udn, Dictionary properties, boolean accept) {
		if (accept) {
			// With no reject filters, the accept result is returned unchanged.
			if (rejectFilters.isEmpty()) {
				return accept;
			}

			Filter f;
			Iterator it = rejectFilters.values().iterator();

			while (it.hasNext()) {
				f = (Filter) it.next();
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex_verbose]) {
					Logger.trace(0, "DeviceFiltering.java", 142, "DeviceFiltering",
							"checkRejected", "will match to reject filter  " + f);
				}
				// A single matching reject filter is enough to reject, so the filters act as an OR
				// over rejections, whatever the class Javadoc says.
				accept = !f.match(properties);
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex_verbose]) {
					Logger.trace(0, "DeviceFiltering.java", 144, "DeviceFiltering",
							"checkRejected", accept ? "Device does not match this filter" : "Device matches this filter");
				}
				if (!accept) {
					rejectedUDNs.add(udn);
					acceptedUDNs.remove(udn);
					if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
						Logger.trace(0, "DeviceFiltering.java", 147, "DeviceFiltering",
								"checkRejected", "device " + udn + " rejected because of " + f);
					}
					break;
				}
			}

		}
		return accept;
	}

	private boolean checkAccepted(String udn, Dictionary properties, boolean accept) {
		// With no accept filters every device passes this stage, and it is not cached as accepted.
		if (acceptFilters.isEmpty()) {
			return accept;
		}

		Filter f;
		Iterator it = acceptFilters.values().iterator();
		// Once any accept filter exists, a device has to match at least one of them; the first
		// match wins.
		accept = false;
		while (it.hasNext()) {
			f = (Filter) it.next();
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex_verbose]) {
				Logger.trace(0, "DeviceFiltering.java", 163, "DeviceFiltering", "checkAccepted",
						"will match to accept filter  " + f);
			}
			accept = f.match(properties);
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex_verbose]) {
				Logger.trace(0, "DeviceFiltering.java", 165, "DeviceFiltering", "checkAccepted",
						!accept ? "Device does not match this filter" : "Device matches this filter");
			}
			if (accept) {
				acceptedUDNs.add(udn);
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
					Logger.trace(0, "DeviceFiltering.java", 168, "DeviceFiltering", "checkAccepted",
							"device " + udn + " accepted because of " + f);
				}
				break;
			}
		}
		return accept;
	}

	/**
	 * Registers a new accept filter that will be used in isDeviceAcceptedByFilters
	 * calls. Accept filters behave like logical OR.
	 * 
	 * @param ldapFilter
	 *            the filter to add
	 * @return the ID of the newly registered filter
	 * @throws InvalidSyntaxException
	 *             if ldapFilter syntax is not valid.
	 * @see #isDeviceAcceptedByFilters(String, Dictionary)
	 * @see #removeDeviceFilter(Object)
	 */
	public Object addAcceptDeviceFilter(String ldapFilter) throws InvalidSyntaxException {
		Filter f = Shared.bc.createFilter(ldapFilter);

		return addAcceptDeviceFilter(f);
	}

	private Object addAcceptDeviceFilter(Filter f) {
		// A new Object per call makes an identity key that cannot clash with the configuration ID
		// strings or with another registration.
		Object key = new Object();

		synchronized (changeSync) {
			acceptFilters.put(key, f);

			resetCachedUDNsLCS();

		}

		return key;
	}

	/**
	 * Registers a new reject filter that will be used in isDeviceAcceptedByFilters
	 * calls. Reject filters behave like logical AND.
	 * 
	 * @param ldapFilter
	 *            the filter to add
	 * @return the ID of the newly registered filter
	 * @throws InvalidSyntaxException
	 *             if ldapFilter syntax is not valid.
	 * @see #isDeviceAcceptedByFilters(String, Dictionary)
	 * @see #removeDeviceFilter(Object)
	 */
	public Object addRejectDeviceFilter(String ldapFilter) throws InvalidSyntaxException {
		Filter f = Shared.bc.createFilter(ldapFilter);

		return addRejectDeviceFilter(f);
	}

	private Object addRejectDeviceFilter(Filter f) throws InvalidSyntaxException {
		Object key = new Object();

		synchronized (changeSync) {
			rejectFilters.put(key, f);

			resetCachedUDNsLCS();

		}

		return key;
	}

	/**
	 * Removes a filter registered by addAcceptDeviceFilter or
	 * addRejectDeviceFilter.
	 * 
	 * @param key
	 *            the id of the filter as returned by any add...Filter call.
	 */
	public void removeDeviceFilter(Object key) {
		synchronized (changeSync) {
			acceptFilters.remove(key);
			rejectFilters.remove(key);
			// Removal with an unknown key still clears the caches and forces a new search.
			resetCachedUDNsLCS();
		}
	}

	/**
	 * Must be called while changeSync is held. It drops both verdict caches, tells the cache to
	 * drop filtered devices, and starts a new search so devices are checked again against the
	 * current filters.
	 */
	private void resetCachedUDNsLCS() {
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
			Logger.trace(0, "DeviceFiltering.java", 212, "DeviceFiltering",
					"resetRejectedUDNsLCS", "clean known rejects");
		}
		rejectedUDNs.clear();
		acceptedUDNs.clear();

		removeRejectedDevicesLCS();

		Statics.ssdp.upnpcpi.forceSearch();
	}

	private void removeRejectedDevicesLCS() {
		Cache cache = Statics.cache;
		if (cache != null) {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) {
				Logger.trace(0, "DeviceFiltering.java", 222, "DeviceFiltering",
						"removeRejectedDevicesLCS", "invoke cache clean up");
			}
			cache.cleanFilteredDevices();
		}
	}

	/**
	 * Returns the properties to register this ManagedService with.
	 * 
	 * @return a dictionary with the device filter pid id
	 */
	public Dictionary getServiceProperties() {
		// The capacity and load factor of 1 fit the single PID entry.
		Dictionary props = new Hashtable(1, 1);
		props.put(Constants.SERVICE_PID, PID);
		return props;
	}

	public Object dispatchPrivileged(int type, Object properties, Object extra1, Object extra2, Object extra3)
			throws ConfigurationException {
		// The properties argument is always the Dictionary passed by updated; the other arguments
		// are ignored.
		this.updated0((Dictionary) properties);
		return null;
	}

	private static int ___dbgindex = Logger.addDebugProperty("mbs.upnp.debug.cp.DeviceFiltering");
	private static int ___dbgindex_verbose = Logger.addDebugProperty("mbs.upnp.debug.cp.DeviceFiltering.VERBOSE");
}
