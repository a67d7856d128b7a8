/*
 * Keeps two lists from Configuration Admin: 16-character IEEE addresses, and IEEE/network pairs
 * written as xxxxxxxxxxxxxxxx/yyyy. From the pairs it builds a static set of 16-bit network
 * addresses, which isFiltered checks. updated validates the incoming lists, applies their
 * differences to the current lists and rebuilds the set. receivedMessage adds a pair when a listed
 * IEEE address first appears with a network address not yet filtered, then writes the pair list
 * back to the configuration on another thread. All list and set access is synchronized on the
 * static filter list.
 */
package com.zalnoren.mbs.impl.services.zigbee.telegesis;

import com.zalnoren.mbs.services.zigbee.driver.util.BasicTracker;
import com.zalnoren.mbs.services.zigbee.util.ByteUtils;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityUtil;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

/*
 * Managed service holding the filters for devices that send messages with invalid
 * sequence numbers. Devices are configured by IEEE address; once such a device is
 * seen, its IEEE/network address mapping is added and stored back in the configuration.
 */
public class TelegesisDeviceConfiguration implements ManagedService {

    /**
     * Used both to register the managed service and to find the configuration when writing the
     * pair list back.
     */
    private static final String PID = "mbs.zb.telegesis.invalid.sequence.number.devices";

    private static final String IEEE_FILTER = "ieeeAddressFilter";
    private static final String NWK_FILTER = "ieeeAndNetworkAddressFilter";
    private static final String THREAD_NAME = "[Telegesis] Update invalid sequence number device configuration";

    private final BundleContext bc;
    private final BasicTracker tracker;
    private final Log log;

    private ServiceRegistration msReg;
    final SecurityUtil security = new SecurityUtil(false);

    private final List<String> ieeeFilter = new ArrayList<String>();
    private final List<String> nwkFilter = new ArrayList<String>();
    /**
     * Network addresses as integers, rebuilt from nwkFilter. The field is static so that
     * isFiltered works without an instance, and it also serves as the lock for the instance lists.
     */
    private static final List<Integer> filter = new ArrayList<Integer>();

    /**
     * Stays true until the first non-null configuration arrives, so that first delivery is not
     * written back.
     */
    private boolean isInitial = true;

    public TelegesisDeviceConfiguration(BundleContext bc, BasicTracker tracker, Log log) {
        this.bc = bc;
        this.tracker = tracker;
        this.log = log;

        final Dictionary props = new Hashtable(1, 1.0f);
        props.put(Constants.SERVICE_PID, PID);

        // Registering with service.pid set to PID lets Configuration Admin deliver this
        // configuration to updated.
        msReg = security.registerService(ManagedService.class.getName(), this, props, bc);
    }

    public void unregister() {
        if (msReg != null) {
            msReg.unregister();
            msReg = null;
        }
    }

    /**
     * A null dictionary (no configuration yet) returns before isInitial is cleared. Both
     * properties must hold String arrays, or the casts fail.
     */
    public void updated(final Dictionary properties) throws ConfigurationException {
        if (properties == null) {
            return;
        }
        final List<String> ieeeRaw = toList((String[]) properties.get(IEEE_FILTER));
        final List<String> nwkRaw = toList((String[]) properties.get(NWK_FILTER));
        // Validation runs before any state changes, so a rejected configuration leaves the lists
        // and set untouched. It also removes empty entries from the raw lists.
        validate(ieeeRaw, nwkRaw);
        List nwkUpdated = null;
        synchronized (filter) {
            Result ieeeResult = new Result(ieeeRaw, ieeeFilter);
            Result nwkResult = new Result(nwkRaw, nwkFilter);
            if (!ieeeResult.isEmpty() || !nwkResult.isEmpty()) {
                process(ieeeResult, nwkResult);
                refresh();
                // The pair list is compared again after process, because removing an IEEE address
                // also removes its pairs. For example, if IEEE A is dropped but the raw pair list
                // still holds A/1234, the current list no longer matches and the reduced list is
                // written back.
                if (!(new Result(nwkRaw, nwkFilter)).isEmpty()) {
                    nwkUpdated = new ArrayList(nwkFilter);
                }
            }
        }
        // On calls after the first, the write-back runs on this thread, after the lock is
        // released.
        if (!isInitial && nwkUpdated != null) {
            doUpdateNetworkConfiguration(nwkUpdated);
        }
        isInitial = false;
    }

    /**
     * Returns early when either address is null, no IEEE address is configured, the network
     * address is already filtered, or the IEEE address is not listed. Otherwise it records the
     * pair and the network address, for example {0x12, 0x34} as 4660.
     */
    public void receivedMessage(byte[] ieeeAddress, byte[] nwkAddress) {
        List nwkUpdated = null;

        synchronized (filter) {
            if (ieeeAddress == null || nwkAddress == null || ieeeFilter.isEmpty()) {
                return;
            }
            Integer nwk = toInt(nwkAddress);
            if (filter.contains(nwk)) {
                return;
            }
            final String ieee = ByteUtils.bytesToHexStringAsIs(ieeeAddress);
            if (!ieeeSearch(ieee, ieeeFilter)) {
                return;
            }
            String dMap = ieee + '/' + ByteUtils.bytesToHexStringAsIs(nwkAddress);
            nwkFilter.add(dMap);
            log.info("[TelegesisDeviceConfiguration] Added device filter mapping: " + dMap);
            filter.add(nwk);
            nwkUpdated = new ArrayList(nwkFilter);
        }

        // The write-back runs outside the lock and off the caller's thread.
        doUpdateNetworkConfigurationTh(nwkUpdated);
    }

    /**
     * nwkAddress needs at least two bytes, because toInt reads index 0 and index 1.
     */
    public static boolean isFiltered(byte[] nwkAddress) {
        synchronized (filter) {
            return filter.contains(toInt(nwkAddress));
        }
    }

    /**
     * Uses the tracker's thread pool when one is available, otherwise a new named thread.
     */
    private void doUpdateNetworkConfigurationTh(final List nwk) {
        Runnable task = new Runnable() {
            public void run() {
                doUpdateNetworkConfiguration(nwk);
            }
        };

        ThreadPoolManager tp = tracker.getThreadPoolManager();
        if (tp != null) {
            tp.execute(task, THREAD_NAME);
        } else {
            (new Thread(task, THREAD_NAME)).start();
        }
    }

    /**
     * Looks up ConfigurationAdmin, lists the configurations matching PID and updates the first
     * one. Only the pair list property is replaced, and any other stored properties are kept. Each
     * failure is logged and ends the method.
     */
    private void doUpdateNetworkConfiguration(final List nwk) {
        ServiceReference caRef = bc.getServiceReference(ConfigurationAdmin.class.getName());
        if (caRef == null) {
            log.error("Unable to get ConfigurationAdmin service reference!" ,null);
            return;
        }
        ConfigurationAdmin ca = (ConfigurationAdmin) bc.getService(caRef);
        if (ca == null) {
            log.error("Unable to get ConfigurationAdmin service!", null);
            return;
        }
        Configuration[] configs = null;
        try {
            configs = ca.listConfigurations("(" + Constants.SERVICE_PID + '=' + PID + ')');
        } catch (IOException e) {
            log.error("Unable to list configuration with PID: " + PID, e);
        } catch (InvalidSyntaxException e) {
            log.error("Unable to list configuration with PID: " + PID, e);
        }
        if (configs == null || configs.length == 0) {
            log.error("Unable to find configuration with PID: " + PID ,null);
            return;
        }

        Configuration config = configs[0];
        Dictionary props = config.getProperties();
        // Stored as a String array, the same type that updated casts it to.
        props.put(NWK_FILTER, nwk.toArray(new String[nwk.size()]));

        try {
            config.update(props);
        } catch (IOException e) {
            log.error("Unable to update configuration with PID: " + PID, e);
        }
        bc.ungetService(caRef);
    }

    /**
     * Removes empty entries in place. It checks only each entry's length, 16 for IEEE and 21 for a
     * pair, and that a pair has '/' at index 16. The first bad entry raises ConfigurationException
     * for its property.
     */
    private void validate(List<String> ieee, List<String> nwk) throws ConfigurationException {
        String address = null;

        if (ieee != null) {
            for (Iterator<String> i = ieee.iterator(); i.hasNext(); ) {
                address = i.next();
                if (address.length() == 0) {
                    i.remove();
                    continue;
                }
                if (address.length() != 16) {
                    throw new ConfigurationException(IEEE_FILTER, "An entry with incompatible length (16): " + address);
                }
            }
        }
        if (nwk != null) {
            for (Iterator<String> i = nwk.iterator(); i.hasNext(); ) {
                address = i.next();
                if (address.length() == 0) {
                    i.remove();
                    continue;
                }
                if (address.length() != 21) {
                    throw new ConfigurationException(NWK_FILTER, "An entry with incompatible length (21): " + address);
                }
                if (address.charAt(16) != '/') {
                    throw new ConfigurationException(NWK_FILTER, "An entry with incompatible format (xxxxxxxxxxxxxxxx/yyyy): " + address);
                }
            }
        }
    }

    /**
     * Removals run before additions. Removing an IEEE address drops every pair whose first 16
     * characters match it. Removing a pair drops the IEEE address that matches its IEEE part.
     * Additions are then appended.
     */
    private void process(Result ieeeResult, Result nwkResult) {
        if (!ieeeResult.toRemove.isEmpty()) {
            ieeeFilter.removeAll(ieeeResult.toRemove);

            for (Iterator<String> i = nwkFilter.iterator(); i.hasNext(); ) {
                if (ieeeSearch(i.next().substring(0, 16), ieeeResult.toRemove)) {
                    i.remove();
                }
            }
        }
        if (!nwkResult.toRemove.isEmpty()) {
            nwkFilter.removeAll(nwkResult.toRemove);

            for (Iterator<String> i = ieeeFilter.iterator(); i.hasNext(); ) {
                if (nwkSearch(i.next(), nwkResult.toRemove)) {
                    i.remove();
                }
            }
        }
        if (!ieeeResult.toAdd.isEmpty()) {
            ieeeFilter.addAll(ieeeResult.toAdd);
        }
        if (!nwkResult.toAdd.isEmpty()) {
            nwkFilter.addAll(nwkResult.toAdd);
        }
    }

    /**
     * Rebuilds the set from characters 17–20 of each pair, read as hex. For example,
     * 0011223344556677/1A2B gives 0x1A2B = 6699. The trailing comma in the log line is replaced
     * with ']'.
     */
    private void refresh() {
        filter.clear();
        if (nwkFilter.isEmpty()) {
            log.info("[TelegesisDeviceConfiguration] Filtered devices [none]");
            return;
        }
        StringBuilder sb = new StringBuilder("[TelegesisDeviceConfiguration] Filtered devices [");

        for (Iterator<String> i = nwkFilter.iterator(); i.hasNext(); ) {
            String sNetworkAddress = i.next().substring(17, 21);
            filter.add(Integer.valueOf(sNetworkAddress, 16));
            sb.append(sNetworkAddress).append(',');
        }

        sb.setCharAt(sb.length() -1 , ']');
        log.info(sb.toString());
    }

    /**
     * Case-insensitive match of a full IEEE address against the list.
     */
    private static boolean ieeeSearch(String address, List<String> in) {
        for (Iterator<String> i = in.iterator(); i.hasNext(); ) {
            if (address.equalsIgnoreCase(i.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares an IEEE address, ignoring case, with the first 16 characters (the IEEE part) of
     * each pair in the list.
     */
    private static boolean nwkSearch(String address, List<String> in) {
        for (Iterator<String> i = in.iterator(); i.hasNext(); ) {
            if (address.equalsIgnoreCase(i.next().substring(0, 16))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads two bytes big-endian, so {0x12, 0x34} gives 0x1234 = 4660.
     */
    private static Integer toInt(byte[] nwk) {
        return (0xFF & nwk[0]) << 8 | (0xFF & nwk[1]);
    }

    /**
     * A null array stays null, and Result then treats it as an empty list.
     */
    private List<String> toList(String[] array) {
        if (array == null) {
            return null;
        }
        List ls = new ArrayList();
        for (String entry : array) {
            ls.add(entry);
        }
        return ls;
    }

    /**
     * Difference between new and current entries: toAdd is updated minus old, and toRemove is old
     * minus updated. For example, updated [A, B] and old [B, C] give toAdd [A] and toRemove [C].
     */
    private static class Result {
        final List<String> toAdd;
        final List<String> toRemove;

        Result(List<String> updated, List<String> old) {
            if (updated == null) {
                updated = Collections.emptyList();
            }
            if (updated.isEmpty() && old.isEmpty()) {
                toAdd = new ArrayList<String>();
                toRemove = new ArrayList<String>();
                return;
            }
            toAdd = new ArrayList<String>(updated);
            toAdd.removeAll(old);
            toRemove = new ArrayList<String>(old);
            toRemove.removeAll(updated);
        }

        boolean isEmpty() {
            return toAdd.isEmpty() && toRemove.isEmpty();
        }
    }
}
