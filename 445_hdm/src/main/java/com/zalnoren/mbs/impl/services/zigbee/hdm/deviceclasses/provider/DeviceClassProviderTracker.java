/*
 * Keeps a live list of the DeviceClassProvider services registered in the OSGi framework, giving
 * each provider the adapter when it arrives and clearing it when it leaves. The tracker callbacks
 * change the list under one lock, and each change drops the cached device class names and types so
 * that the next query rebuilds both from the current providers. getDeviceClassMatches asks every
 * provider in list order and keeps only the best-scoring matches, plus any matches forced with a
 * score of -1. Nothing is tracked until open is called, and close stops tracking and empties the
 * list and caches.
 */
package com.zalnoren.mbs.impl.services.zigbee.hdm.deviceclasses.provider;

import com.zalnoren.mbs.impl.services.zigbee.hdm.adapter.ZigBeeHomeProtocolAdapter;
import com.zalnoren.mbs.services.zigbee.ZigBeeDevice;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassMatch;
import com.zalnoren.mbs.services.zigbee.hdm.deviceclasses.provider.DeviceClassProvider;
import com.zalnoren.util.ref.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracker that listens for services of the type DeviceClassProvider.
 *
 */
public class DeviceClassProviderTracker implements ServiceTrackerCustomizer {

    private final ZigBeeHomeProtocolAdapter adapter;
    private final Log log;
    private final BundleContext bc;
    /**
     * Both bundles are read in removedService to skip per-provider cleanup while the framework or
     * this bundle is stopping.
     */
    private final Bundle systemBundle;
    private final Bundle adapterBundle;

    private final ServiceTracker tracker;

    /**
     * Providers in arrival order, guarded by deviceClassProvidersListLock; among matches with
     * equal scores, this order decides which comes first in the result.
     */
    private final List<DeviceClassProvider> providers = new ArrayList<DeviceClassProvider>(5);

    /**
     * Set by close before the tracker is closed, so the removedService calls that closing triggers
     * return early and the list is emptied in one step instead.
     */
    private boolean closing = false;

    private final Object deviceClassProvidersListLock = new Object();

    /**
     * Both caches are null when stale; every add or remove nulls them together and
     * refreshDeviceClassCache rebuilds them together.
     */
    private String[] deviceClassNamesCache;
    private Map<String, String[]> deviceClassTypesCache;

    /**
     * Instantiate the tracker
     *
     * @param bc Bundle context
     * @param log Logger
     * @param adapter Adapter
     */
    public DeviceClassProviderTracker (
                    BundleContext bc,
                    Log log,
                    ZigBeeHomeProtocolAdapter adapter) {
        this.bc = bc;
        this.log = log;
        this.adapter = adapter;
        systemBundle = bc.getBundle(Constants.SYSTEM_BUNDLE_ID);
        adapterBundle = bc.getBundle();
        // Passing this as the customizer routes the tracker's adding and removed callbacks to the
        // methods below.
        tracker = new ServiceTracker(bc, DeviceClassProvider.class.getName(), this);
    }

    /**
     * Open service tracker.
     */
    public void open() {
        closing = false;
        tracker.open();
    }

    /**
     * Close service tracker.
     */
    public void close() {
        closing = true;
        tracker.close();
        synchronized (deviceClassProvidersListLock) {
            providers.clear();
            deviceClassNamesCache = null;
            deviceClassTypesCache = null;
        }
    }

    @Override
    public Object addingService(ServiceReference sRef) {
        // Returning null tells ServiceTracker not to track this reference, so no removedService
        // call will come for it later.
        if (closing) {
            return null;
        }
        String providerSymbolicName = sRef.getBundle().getSymbolicName();
        if (providerSymbolicName == null) {
            return null;
        }
        DeviceClassProvider provider =(DeviceClassProvider) bc.getService(sRef);
        if (provider == null) {
            return null;
        }
        // The adapter is set before the provider joins the list, so a query made under the lock
        // never reaches a provider without it.
        provider.setHomeDeviceAdminSpiAccess(adapter);
        if (log.getDebug()) {
            log.debug("[ZigBeeDeviceClassProvidersManager] Tracked DeviceClassProvider registred by " + providerSymbolicName, null);
        }
        // A new provider may bring new classes or types, so both caches are dropped.
        synchronized (deviceClassProvidersListLock) {
            providers.add(provider);
            deviceClassNamesCache = null;
            deviceClassTypesCache = null;
        }
        return provider;
    }

    @Override
    public void modifiedService(ServiceReference sRef, Object service) {
        //do nothing
    }

    @Override
    public void removedService(ServiceReference sRef, Object service) {
        if (closing) {
            return;
        }
        // While the framework or this bundle is stopping, the provider is neither detached nor
        // removed from the list.
        if (systemBundle.getState() == Bundle.STOPPING || adapterBundle.getState() == Bundle.STOPPING) {
            return;
        }
        String providerSymbolicName = sRef.getBundle().getSymbolicName();
        if (providerSymbolicName == null) {
            return;
        }
        DeviceClassProvider provider =(DeviceClassProvider) service;
        // Detaches the adapter from the departing provider before it leaves the list.
        provider.setHomeDeviceAdminSpiAccess(null);

        if (log.getDebug()) {
            log.debug("[ZigBeeDeviceClassProvidersManager] Untracked DeviceClassProvider unregistered by " + providerSymbolicName, null);
        }
        synchronized (deviceClassProvidersListLock) {
            deviceClassNamesCache = null;
            deviceClassTypesCache = null;
            providers.remove(provider);
        }
    }

    /**
     * returns the list with all available device classes provided by all
     * tracked DeviceClassProviders.
     *
     * @return device class list
     */
    public String[] getDeviceClasses () {
        synchronized (deviceClassProvidersListLock) {
            // The cache is rebuilt once after a change, and later calls return that same array
            // instance, so all callers share it.
            if (deviceClassNamesCache == null) {
                refreshDeviceClassCache();
            }
            return deviceClassNamesCache;
        }
    }

    /**
     * returns the given device class types.
     *
     * @param deviceClass device class
     * @return types of a device class
     */
    public String[] getDeviceClassTypes (String deviceClass) {
        synchronized (deviceClassProvidersListLock) {
            if (deviceClassTypesCache == null) {
                refreshDeviceClassCache();
            }
            // Yields null for an unknown class and also for a known class that no provider gave
            // types for.
            return deviceClassTypesCache.get(deviceClass);
        }
    }

    /**
     * returns the device class matches for the given match properties and
     * devices.
     *
     * @param matchProperties match properties
     * @param device device
     * @return device class match result
     */
    public DeviceClassMatchResult[] getDeviceClassMatches (Map<String, Object> matchProperties,
                                                            ZigBeeDevice device) {
        if (log.getDebug()) {
            log.debug("[ZigBeeDeviceClassProvidersManager] Getting all device class matches for match properties : " +  matchProperties, null);
        }
        List<DeviceClassMatchResult> lCurrentMatches = new ArrayList<DeviceClassMatchResult>();
        List<DeviceClassMatchResult> lAdditiveMatches = new ArrayList<DeviceClassMatchResult>();
        // Because the best score starts at 0, a match scored 0, or any negative score other than
        // -1, never enters the result. Example: providers returning scores 2, 3, 3 and -1 in that
        // order: 2 is kept, the first 3 clears it, the second 3 is appended, and -1 is set aside,
        // so the result is both 3-matches followed by the -1 match.
        int cBestIndex = 0;
        synchronized (deviceClassProvidersListLock) {
            int ln = providers.size();
            for (int i=0; i < ln; i++) {
                DeviceClassProvider provider = providers.get(i);
                DeviceClassMatch[] matches = null;
                // A RuntimeException from one provider is logged and only that provider is
                // skipped; the others are still asked.
                try {
                    matches = provider.getDeviceClassMatch(matchProperties, device);
                } catch (RuntimeException e) {
                    log.warning("[ZigBeeDeviceClassProvidersManager] DeviceClassProvider "
                                    + provider.getClass().getName()
                                    + " throws an unexpected exception for match properties : "
                                    + matchProperties, e);
                }
                if (matches == null || matches.length == 0) {
                    if (log.getDebug()) {
                        log.debug("[ZigBeeDeviceClassProvidersManager] DeviceClassProvider "
                                + provider.getClass().getName()
                                + " returns null or empty matches for match properties : "
                                + matchProperties, null);
                    }
                } else {
                    for (int j = 0; j < matches.length; j++) {
                        DeviceClassMatch match = matches[j];
                        // A score of -1 is kept whatever the best score turns out to be.
                        if (match.getMatch() == -1) {
                            //force the result
                            lAdditiveMatches
                                    .add(new DeviceClassMatchResult(match,
                                                                    provider));
                        } else if ((match.getMatch() == cBestIndex)
                                        && (match.getMatch() > 0)) {
                            lCurrentMatches
                                    .add(new DeviceClassMatchResult(match,
                                                                    provider));
                        } else if (match.getMatch() > cBestIndex) {
                            // A higher score discards every match collected so far, including
                            // those from earlier providers.
                            lCurrentMatches.clear();
                            lCurrentMatches
                                    .add(new DeviceClassMatchResult(match, provider));
                            cBestIndex = match.getMatch();
                        }
                    }
                }
            }
        }
        //Make sure that mandatory matches for the given properties are
        //always appended to the result.
        lCurrentMatches.addAll(lAdditiveMatches);
        // With no matches at all, the result is an empty array rather than null.
        DeviceClassMatchResult[] result = lCurrentMatches
                .toArray(new DeviceClassMatchResult[lCurrentMatches.size()]);
        if (log.getDebug() && result.length > 0) {
            StringBuilder sResult = new StringBuilder();
            sResult.append("[ZigBeeDeviceClassProvidersManager] Found device class match for match properties: ").append(matchProperties);
            for (int i = 0; i < result.length; i++) {
                sResult.append('\n').append(result[i]);
            }
            sResult.append('\n');
            log.debug(sResult.toString(), null);
        }
        return result;
    }


    /**
     * Runs only inside the lock held by getDeviceClasses and getDeviceClassTypes, and merges the
     * names and types of every provider. A class stays mapped to null while no provider gives
     * types for it; once one does, "general" is added to stand for the providers without types.
     * Example: provider A offers class X with null types and provider B offers X with {t1}, giving
     * {general, t1}; with B first, A's null adds "general" to {t1}, so the result is the same in
     * either order.
     */
    private void refreshDeviceClassCache() {
        if (log.getDebug()) {
            log.debug("[ZigBeeDeviceClassProvidersManager] Refreshing device class names and types cache ...", null);
        }

        Map<String, Set<String>> temp = new HashMap<String, Set<String>>();
        for (DeviceClassProvider provider: providers) {
            String[] deviceClassNames = provider.getDeviceClasses();
            for (String deviceClassName : deviceClassNames) {
                String[] newTypes = provider.getDeviceClassTypes(deviceClassName);
                if (temp.containsKey(deviceClassName)) {
                    Set<String> types = temp.get(deviceClassName);
                    if (newTypes == null) {
                        if (types != null) {
                            types.add("general");
                        }
                    } else {
                        if (types == null) {
                            types = new HashSet<String>();
                            types.add("general");
                            temp.put(deviceClassName, types);
                        }
                        types.addAll(Arrays.stream(newTypes).collect(Collectors.toSet()));
                    }
                } else {
                    temp.put(deviceClassName, (newTypes == null) ? null : Arrays.stream(newTypes).collect(Collectors.toSet()));
                }
            }
        }

        // Names come from the HashMap key set, so their order does not follow provider order.
        this.deviceClassNamesCache = temp.keySet().toArray(new String[temp.size()]);

        // A load factor of 1 with capacity temp.size lets the map hold all entries without
        // resizing.
        this.deviceClassTypesCache = new HashMap<>(temp.size(), 1f);
        temp.forEach((k,v)-> {
            String[] types = deviceClassTypesCache.put(k, (v == null ? null : v.toArray(new String[v.size()])));
        });
    }
}
