package com.zalnoren.mbs.impl.services.zigbee.hdm.adapter;

import com.zalnoren.mbs.services.zigbee.hdm.adapter.ZigBeeHomeDeviceCustomizer;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks services of the type ZigBeeHomeDeviceCustomizer.
 */
public class ZigBeeHomeDeviceCustomizerTracker implements ServiceTrackerCustomizer {

	/**
	 * Method identifiers passed to customizers, numbered 0 to 4.
	 */
	static final int METHOD_BEFORE_INIT = 0;

	static final int METHOD_ON_INIT = 1;

	static final int METHOD_ON_ADD = 2;

	static final int METHOD_ON_UPDATE = 3;

	static final int METHOD_ON_REMOVE = 4;

	/**
	 * Container with available customizer services and theirs filter properties.
	 */
	private final Map /*<ZigBeeHomeDeviceCustomizer,ZigBeeHomdeDeviceCustomizerFilter>*/ trackedCustomizers;

	/** Bundle context */
	private final BundleContext bc;

	/** The system bundle. */
	private final Bundle systemBundle;

	/** Logger for diagnostic purposes. */
	private final Log log;

	/** This bundle */
	private final Bundle adapterBundle;

	/**
	 * Tracker for the customizer services.
	 */
	private final ServiceTracker tracker;

	/**
	 * Closing stage flag.
	 */
	private boolean closing = false;

	/** Lock. */
	private final Object lock = new Object();

	/**
	 * Constructor
	 *
	 * @param bc   bundle context
	 * @param _log logger
	 */
	public ZigBeeHomeDeviceCustomizerTracker(BundleContext bc, Log _log) {
		this.trackedCustomizers = new HashMap(5);
		this.bc = bc;
		this.log = _log;
		this.systemBundle = bc.getBundle(0);
		this.adapterBundle = bc.getBundle();
		this.tracker = new ServiceTracker(bc, ZigBeeHomeDeviceCustomizer.class.getName(), this);
	}

	/**
	 * Open tracker.
	 */
	public void open() {
		closing = false;
		tracker.open();
	}

	/**
	 * Close tracker.
	 */
	public void close() {
		closing = true;
		tracker.close();
		synchronized (lock) {
			// Cleared after tracker.close() so that entries put by callbacks still running during
			// close are dropped too.
			trackedCustomizers.clear();
		}
	} //ZigBeeHomeDeviceCustomizerTracker.close()

	/**
	 * Method from ServiceTrackerCustomizer.
	 *
	 * @param sRef ServiceReference
	 * @return Object
	 */
	public Object addingService(final ServiceReference sRef) {
		// While closing, new services are refused so that close() can clear the map without
		// entries being added again.
		if (closing) {
			return null;
		}

		String customizerSymbolicName = sRef.getBundle().getSymbolicName();
		if (customizerSymbolicName != null) {
			final ZigBeeHomeDeviceCustomizer customizer = (ZigBeeHomeDeviceCustomizer) this.bc.getService(sRef);

			Number manufacturerCode = (Number) sRef.getProperty("match_manufacturer_code");
			Number endpoint = (Number) sRef.getProperty("match_endpoint");
			Number endpointProfileId = (Number) sRef.getProperty("match_endpoint_profile_id");
			Number endpointDeviceId = (Number) sRef.getProperty("match_endpoint_device_id");
			Number endpointDeviceVersion = (Number) sRef.getProperty("match_endpoint_device_version");
			ZigBeeHomdeDeviceCustomizerFilter filter = null;
			boolean wrongEndpointsFilters = false;

			// A filter is built only when at least one match property is set; otherwise the
			// customizer is stored with a null filter.
			if ((manufacturerCode != null) || (endpoint != null) || (endpointProfileId != null)
					|| (endpointDeviceId != null) || (endpointDeviceVersion != null)) {

				// check values
				if ((endpoint != null) && (endpoint.intValue() < 0)
						&& !endpoint.equals(ZigBeeHomeDeviceCustomizer.CUSTOMIZE_ALL_ENDPOINTS)
						&& !endpoint.equals(ZigBeeHomeDeviceCustomizer.CUSTOMIZE_MATCHED_ENDPOINTS)) {
					// Negative endpoints are accepted only as the two policy constants; any other
					// negative value rejects the whole customizer.
					wrongEndpointsFilters = true;
				} else if ((endpoint != null) && ((endpoint.intValue() == 0) || (endpoint.intValue() > 240))) {
					// Endpoint 0 and values above 240 are rejected, so a concrete endpoint must
					// lie in 1..240.
					wrongEndpointsFilters = true;
				}

				if (wrongEndpointsFilters) {
					log.error("Tracked ProtocolPropertiesCustomizer is registred by " + customizerSymbolicName
							+ " with a wrong filter for endpoints. Property Customizer will be ignored.", null);
				} else { // value are valid add to container
					filter = new ZigBeeHomdeDeviceCustomizerFilter(manufacturerCode, endpoint, endpointProfileId,
							endpointDeviceId, endpointDeviceVersion);
				}
			}

			// A rejected customizer is not stored and null is returned, so the tracker does not
			// track this service at all.
			if (!wrongEndpointsFilters) {
				if (log.getDebug()) {
					log.debug("[ZigBeeProtocolPropertiesTracker] Tracked ProtocolPropertiesCustomizer is registred by "
							+ customizerSymbolicName, null);
				}

				// save values
				synchronized (lock) {
					// The customizer object is the map key, so a second registration of the same
					// service object replaces the earlier filter.
					this.trackedCustomizers.put(customizer, filter);
				} //synchronized ()

				return customizer;
			}
		}
		return null;
	} //ZigBeeHomeDeviceCustomizerTracker.addingService()

	/**
	 * Method from ServiceTrackerCustomizer.
	 *
	 * @param reference ServiceReference
	 * @param service Object
	 */
	public void modifiedService(ServiceReference reference, Object service) {
	}

	/**
	 * Method from ServiceTrackerCustomizer.
	 *
	 * @param sRef ServiceReference
	 * @param service Object
	 */
	public void removedService(final ServiceReference sRef, final Object service) {
		// During closing or while either bundle is stopping the entry is left in the map; close()
		// clears it anyway.
		if (!closing && (systemBundle.getState() != Bundle.STOPPING) &&
				(adapterBundle.getState() != Bundle.STOPPING)) {
			String customizerSymbolicName = sRef.getBundle().getSymbolicName();
			if (customizerSymbolicName != null) {
				final ZigBeeHomeDeviceCustomizer customizer = (ZigBeeHomeDeviceCustomizer) service;
				if (log.getDebug()) {
					log.debug(
							"[ZigBeeProtocolPropertiesTracker] Untracked ProtocolPropertiesCustomizer is unregistered by "
							+ customizerSymbolicName, null);
				}

				synchronized (lock) {
					trackedCustomizers.remove(customizer);
				}
			}
		}
	}

	/**
	 * Collects the tracked customizers whose filters match the given filter and records the
	 * endpoint for each of them.
	 *
	 * @param filter      filter describing the device and endpoint
	 * @param customizers container to fill with customizer to filter entry mappings
	 * @param endpoint    endpoint to record for matching customizers
	 */
	void collectCustomizers(ZigBeeHomdeDeviceCustomizerFilter filter, Map customizers, int endpoint) {

		// The lock is held for the whole scan, so callers must not call back into this tracker
		// from inside it.
		synchronized (lock) {
			Iterator it = trackedCustomizers.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry customizerEntry = (Map.Entry) it.next();
				ZigBeeHomeDeviceCustomizer customizer = (ZigBeeHomeDeviceCustomizer) customizerEntry.getKey();
				ZigBeeHomdeDeviceCustomizerFilter customizerFilter =
						(ZigBeeHomdeDeviceCustomizerFilter) customizerEntry.getValue();

				// 1. check manufacturer code
				if ((customizerFilter != null) && (customizerFilter.manufacturerCode != null)
						&& !customizerFilter.manufacturerCode.equals(filter.manufacturerCode)) {
					continue;
				}

				// 2. check endpoint policy
				if ((customizerFilter != null) && (customizerFilter.endpointPolicy != null)
						&& !customizerFilter.endpointPolicy.equals(ZigBeeHomeDeviceCustomizer.CUSTOMIZE_ALL_ENDPOINTS)
						&& !customizerFilter.endpointPolicy.equals(ZigBeeHomeDeviceCustomizer.CUSTOMIZE_MATCHED_ENDPOINTS)
						&& !customizerFilter.endpointPolicy.equals(filter.endpointPolicy)) {
					continue;
				}

				// 3. profile id
				if ((customizerFilter != null) && (customizerFilter.endpointProfileId != null)
						&& !customizerFilter.endpointProfileId.equals(filter.endpointProfileId)) {
					continue;
				}

				// 4. device id
				if ((customizerFilter != null) && (customizerFilter.endpointDeviceId != null)
						&& !customizerFilter.endpointDeviceId.equals(filter.endpointDeviceId)) {
					continue;
				}

				// 5. device version
				if ((customizerFilter != null) && (customizerFilter.endpointDeviceVersion != null)
						&& !customizerFilter.endpointDeviceVersion.equals(filter.endpointDeviceVersion)) {
					continue;
				}

				// all filters are passed
				ZigBeeHomdeDeviceCustomizerFilterEntry filterEntry =
						(ZigBeeHomdeDeviceCustomizerFilterEntry) customizers.get(customizer);
				// One entry per customizer collects every endpoint it matched across repeated
				// calls with the same map, e.g. endpoints 1 and 3 give [1, 3].
				if (filterEntry == null) {
					filterEntry = new ZigBeeHomdeDeviceCustomizerFilterEntry(customizerFilter);
					customizers.put(customizer, filterEntry);
				}

				filterEntry.endpoints.add(new Integer(endpoint));
			} // while (it ...
		} // sync
	} //ZigBeeHomeDeviceCustomizerTracker.collectCustomizers()

	/**
	 * Class to hold some of the service properties bound to a customizer.
	 */
	static class ZigBeeHomdeDeviceCustomizerFilter {

		public final Number manufacturerCode;

		public final Number endpointPolicy;

		public final Number endpointProfileId;

		public final Number endpointDeviceId;

		public final Number endpointDeviceVersion;

		/**
		 * Constructor
		 *
		 * @param manufacturerCode Number
		 * @param endpointPolicy Number
		 * @param endpointProfileId Number
		 * @param endpointDeviceId Number
		 * @param endpointDeviceVersion Number
		 */
		public ZigBeeHomdeDeviceCustomizerFilter(Number manufacturerCode,
												 Number endpointPolicy,
												 Number endpointProfileId,
												 Number endpointDeviceId,
												 Number endpointDeviceVersion) {
			this.manufacturerCode = manufacturerCode;
			this.endpointPolicy = endpointPolicy;
			this.endpointProfileId = endpointProfileId;
			this.endpointDeviceId = endpointDeviceId;
			this.endpointDeviceVersion = endpointDeviceVersion;
		}


		/**
		 * @return String
		 */
		public String toString() {
			return "ProtocolPropertiesCustomizerFilter [" +
					"manufacturerCode=" + manufacturerCode +
					", endpoint=" + endpointPolicy +
					", endpointProfileId=" + endpointProfileId +
					", endpointDeviceId=" + endpointDeviceId +
					", endpointDeviceVersion=" + endpointDeviceVersion +
					']';
		}
	} //ZigBeeHomdeDeviceCustomizerFilter

	/**
	 * This class is used by ZigBeeHomeDeviceCustomizerTracker to store applicable
	 * customizers and their set of applicable endpoints.
	 */
	static class ZigBeeHomdeDeviceCustomizerFilterEntry {

		public final ZigBeeHomdeDeviceCustomizerFilter filter;

		public final List /*Integer*/ endpoints;

		/**
		 * Created with the first matching endpoint; collectCustomizers appends that endpoint and
		 * any later ones to endpoints.
		 */
		ZigBeeHomdeDeviceCustomizerFilterEntry(ZigBeeHomdeDeviceCustomizerFilter filter) {
			this.filter = filter;
			this.endpoints = new ArrayList(2);
		}
	}
} //ZigBeeHomeDeviceCustomizerTracker
