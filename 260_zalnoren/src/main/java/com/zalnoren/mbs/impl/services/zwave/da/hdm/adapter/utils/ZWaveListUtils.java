package com.zalnoren.mbs.impl.services.zwave.da.hdm.adapter.utils;

import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveAggregateDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.da.hdm.adapter.api.ZWaveDeviceClassSpi;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Utility class for quick search and some arrays copy functionality.
 * 
 */
@LogSource
public class ZWaveListUtils {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(ZWaveListUtils.class);

    /**
     * Sort the array by device class interface.
     * 
     * @return the sorted (copy) array of the passed one
     */
    public static final List<ZWaveDeviceClassSpi> sortByDeviceClassSpiInterface(List<ZWaveDeviceClassSpi> source) {
        // The list is copied so the caller's list is not reordered.
        List<ZWaveDeviceClassSpi> sorted = new ArrayList<ZWaveDeviceClassSpi>(source);
        Collections.sort(sorted, ZWaveDeviceClassSpiInterfaceComparator.getInstance());
        return sorted;
    }

    /**
     * Searches in <b>SORTED</b> <tt>source</tt> list for all items having the same interface.
     * 
     * @param spi
     *            the spi interface to test for
     * @param source
     *            the source list to search in
     * 
     * @return found list or empty list if nothing was found
     */
    public static List<ZWaveDeviceClassSpi> getAllByDeviceClassSpiInterface(ZWaveDeviceClassSpi spi,
                                                                            List<ZWaveDeviceClassSpi> source) {
        // The source must already be sorted with this same comparator, or both the binary search
        // and the forward scan give wrong results.
        int first = findFirst(source, spi, ZWaveDeviceClassSpiInterfaceComparator.getInstance());
        ZWaveDeviceClassSpi element;
        List<ZWaveDeviceClassSpi> result = new ArrayList<ZWaveDeviceClassSpi>();
        if (first < 0) {
            return result;
        }
        // Copy all other elements
        while (first < source.size()) {
            // While allowed
            if (ZWaveDeviceClassSpiInterfaceComparator.getInstance().compare(spi, element = source.get(first)) == 0) {
                result.add(element);
                first++;
            } else {
                // otherwise return to the caller
                break;
            }
        }
        return result;
    }

    /**
     * Finds the first index of a passed element in an <b>SORTED</b> List. The index is found using modified binary
     * search algorithm.
     * 
     * @param source
     *            must be <b>SORTED</b> List!!!
     * @param spi
     *            spi to be searched for
     * @param comparator
     *            for the ordering
     * @return the location if it is found and -1 if not
     */
    public static final int findFirst(List<ZWaveDeviceClassSpi> source,
                                      ZWaveDeviceClassSpi spi,
                                      ZWaveDeviceClassSpiInterfaceComparator comparator) {
        int startIdx = 0;
        int endIdx = source.size() - 1;

        while (startIdx <= endIdx) {
            // Get half
            int m = (startIdx + endIdx) / 2;
            ZWaveDeviceClassSpi dcSpi = source.get(m);
            // Test in progress the element
            if (comparator.compare(spi, dcSpi) == 0) {
                // if found but not first decrease half to find the first or return the half
                if (m > 0 && comparator.compare(dcSpi, source.get(m - 1)) == 0) {
                    endIdx = m - 1;
                } else {
                    return m;
                }
                // extend search to the "bigger" part
            } else if (comparator.compare(dcSpi, spi) < 0) {
                startIdx = m + 1;
                // or to the "smaller" depending of the comparison
            } else {
                endIdx = m - 1;
            }
        }

        return -1;
    }

    /**
     * Divides a list of ZWave DC spi on a map with keys their DC interface and values the spis implementing it. In this
     * way there is a fast and easy way to know what DCs (spis) are present in the network if anyone ask for the
     * interface (key) which in fact represents the DC itself.
     */
    public static Map<Class<?>, List<ZWaveDeviceClassSpi>> getAllByDeviceClassSpiInterfaceAsMap(List<ZWaveDeviceClassSpi> sList) {
        // Get sorted list copy
        List<ZWaveDeviceClassSpi> sorted = sortByDeviceClassSpiInterface(sList);
        ZWaveDeviceClassSpi spi;
        List<ZWaveDeviceClassSpi> result;
        ZWaveDeviceClassSpi[] source = new ZWaveDeviceClassSpi[sorted.size()];

        // Copy array
        sorted.toArray(source);

        int first = 0;
        Hashtable<Class<?>, List<ZWaveDeviceClassSpi>> res = new Hashtable<Class<?>, List<ZWaveDeviceClassSpi>>();
        Class<?> inteface;

        ZWaveDeviceClassSpi nextSpi;
        ZWaveDeviceClassSpiInterfaceComparator comparator = ZWaveDeviceClassSpiInterfaceComparator.getInstance();

        // Iterate the spis
        while (first < source.length) {

            // Get curr spi to test for and take its interface
            spi = source[first++];
            result = new ArrayList<ZWaveDeviceClassSpi>();
            result.add(spi);
            inteface = spi.getDeviceClassInterface();

            // Copy all the other elements
            while (first < source.length) {
                // While allowed
                if (comparator.compare(spi, nextSpi = source[first]) == 0) {
                    result.add(nextSpi);
                    first++;
                } else {
                    break;
                }
            }
            // Hashtable rejects null keys, so an spi with a null interface makes this throw.
            res.put(inteface, result);
        }
        return res;
    }

    /**
     * Generates a map with {@link ZWaveDeviceClassSpi#getDeviceClassInterface() DC interface} as key and a list with
     * DC spis implementing the interface.
     * 
     * <p>
     * Basically this method aggregates DC spis with the same DC interface, so that one device class can be
     * represented by multiple DC spis.
     * </p>
     * 
     * @param source
     *            the list with the matched DC spis to be mapped (not mapped are {@link ZWaveAggregateDeviceClassSpi}
     *            instances).
     * 
     * @return the resulting map.
     */
    public static Map<Class<?>, List<ZWaveDeviceClassSpi>> generateDCInterfaceToSpisMap(List<ZWaveDeviceClassSpi> source) {
        if (logger.enabled) {
            if (logger.enabled) {
                logger.trace_debug_new("ZWaveListUtils.java", 153, 2, "Will sort :", new Object[0]);
            }

            for (ZWaveDeviceClassSpi s : source) {
                if (logger.enabled) {
                    logger.trace_debug_new("ZWaveListUtils.java", 155, 2, "%s", new Object[] {s});
                }
            }
        }

        Map<Class<?>, List<ZWaveDeviceClassSpi>> res = new Hashtable<Class<?>, List<ZWaveDeviceClassSpi>>();
        for (ZWaveDeviceClassSpi spi : source) {

            // Aggregate spis are left out of the map entirely.
            if (spi instanceof ZWaveAggregateDeviceClassSpi) {
                continue; // Currently we skip spis of the type 'ZWaveAggregateDeviceClassSpi'.
            }

            if (logger.enabled) {
                logger.trace_debug_new("ZWaveListUtils.java", 163, 2, "Getting DC interface for: %s",
                                       new Object[] {spi});
            }
            Class<?> dcInterface = spi.getDeviceClassInterface();

            List<ZWaveDeviceClassSpi> spisPerDCInterface = res.get(dcInterface);
            if (spisPerDCInterface == null) {
                spisPerDCInterface = new ArrayList<ZWaveDeviceClassSpi>();
                res.put(dcInterface, spisPerDCInterface);
            }
            spisPerDCInterface.add(spi);
        }
        return res;
    }

    /**
     * A comparator for ZWaveDcSpi interfaces
     * 
     * 
     */
    public static final class ZWaveDeviceClassSpiInterfaceComparator implements Comparator<ZWaveDeviceClassSpi> {

        private static ZWaveDeviceClassSpiInterfaceComparator instance;

        public static final ZWaveDeviceClassSpiInterfaceComparator getInstance() {
            // Lazy creation is not synchronized; a race can only create extra instances, because
            // the comparator has no state.
            if (instance == null) {
                instance = new ZWaveDeviceClassSpiInterfaceComparator();
            }
            return instance;
        }

        /**
         * Compares the device class interfaces
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(ZWaveDeviceClassSpi dcSpi1, ZWaveDeviceClassSpi dcSpi2) {
            // Interfaces are compared by class name, so two classes with the same name from
            // different class loaders count as equal.
            return dcSpi1.getDeviceClassInterface().getName().compareTo(dcSpi2.getDeviceClassInterface().getName());
        }
    }
}
