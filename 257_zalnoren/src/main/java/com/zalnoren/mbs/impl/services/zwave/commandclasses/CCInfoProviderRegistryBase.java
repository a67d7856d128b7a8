/*
 * Keeps a list of provider descriptors, built from class annotations by register and kept sorted
 * by command class id. getCIPForCC binary-searches that list and walks the run of entries sharing
 * the requested id. It keeps the entries whose version range holds the requested version and hands
 * the one with the smallest maxVersion to the subclass's createInstance. A subclass must register
 * its classes before any lookup.
 */
package com.zalnoren.mbs.impl.services.zwave.commandclasses;

import com.zalnoren.mbs.impl.services.zwave.ZWaveCtrl;
import com.zalnoren.mbs.impl.services.zwave.ZWaveDev;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.CommandClass;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.HumanReadableName;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MaxVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.MinVersion;
import com.zalnoren.mbs.impl.services.zwave.commandclasses.annotations.PlaceHolder;
import com.zalnoren.mbs.services.zwave.util.loggerv2.ManagedLoggerV2;
import com.zalnoren.mbs.tool.zwave.annotations.LogSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

@LogSource
public abstract class CCInfoProviderRegistryBase {

    private static final ManagedLoggerV2 logger = new ManagedLoggerV2(CCInfoProviderRegistryBase.class);

    /**
     * Sorted by command class id only; entries for the same id stay in registration order because
     * Collections.sort is stable.
     */
    private ArrayList<CIPData> cipData = new ArrayList<>();
    /**
     * Orders descriptors by maxVersion ascending, so the narrowest upper bound comes first; for
     * example, maxVersion 3 against 5 gives -1.
     */
    private Comparator<? super CIPData> versionComparator = new Comparator<CCInfoProviderRegistryBase.CIPData>() {

        @Override
        public int compare(CIPData o1, CIPData o2) {
            int result = o1.maxVersion < o2.maxVersion ? -1 : 0;
            result = (o1.maxVersion > o2.maxVersion ? 1 : result);
            return result;
        }
    };

    protected abstract ClassInfoProvider createInstance(Class<? extends ClassInfoProvider> info, int version, int channel, ZWaveCtrl controller, ZWaveDev device, boolean isSecure, Map buggyStuff);

    /**
     * Missing annotations fall back to defaults: an empty name, versions 1 to Integer.MAX_VALUE
     * and placeholder true. A class with no CommandClass annotation is not added at all.
     */
    public void register(Class<? extends ClassInfoProvider> info) {
        CommandClass commandClass = info.getAnnotation(CommandClass.class);
        HumanReadableName humanReadableName = info.getAnnotation(HumanReadableName.class);
        MinVersion minVersion = info.getAnnotation(MinVersion.class);
        MaxVersion maxVersion = info.getAnnotation(MaxVersion.class);
        PlaceHolder ph = info.getAnnotation(PlaceHolder.class);

        if (commandClass != null) {
            int cc = commandClass.value();

            String hrn = "";
            if (humanReadableName != null) {
                hrn = humanReadableName.value();
            }

            int minv = 1;
            if (minVersion != null) {
                minv = minVersion.value();
            }

            int maxv = Integer.MAX_VALUE;
            if (maxVersion != null) {
                maxv = maxVersion.value();
            }

            boolean placeHolder = true;
            if (ph != null) {
                placeHolder = ph.value();
            }

            cipData.add(new CIPData(cc, minv, maxv, hrn, placeHolder, info));

            // Re-sorting after every add keeps the list valid for the binary search in
            // getCIPForCC, at O(n log n) per registration.
            Collections.sort(cipData);
        }
    }

    public ClassInfoProvider getCIPForCC(int ccId, int version, int channel, ZWaveCtrl controller, ZWaveDev device, boolean isSecure, Map buggyStuff) {
        ClassInfoProvider cip = null;

        // The probe carries only the id that compareTo looks at. When several entries share that
        // id, the search may land on any of them, and it returns a negative value when the id is
        // absent.
        int index = Collections.binarySearch(cipData, new CIPData(ccId, 1, Integer.MAX_VALUE, null, true, null));
        // Steps back to the first entry of the run: if entries 4, 5 and 6 share the id and the
        // search hit 5, index ends at 4.
        while (index > 0 && cipData.get(index - 1).cc == ccId) {
            index--;
        }
        int indexe = index;

        ArrayList<CIPData> matched = new ArrayList<CCInfoProviderRegistryBase.CIPData>();

        // An absent id yields -(insertion point) - 1, which is below 0, so nothing is matched and
        // null is returned.
        if (index > -1) {
            // Walks forward from the first entry of the run for ccId.
            for (CIPData cipd = cipData.get(indexe); cipd.cc == ccId; cipd = cipData.get(indexe)) {
                if (isInRange(version, cipd.minVersion, cipd.maxVersion)) {
                    matched.add(cipd);
                }

                indexe++;
                // Stops at the end of the list, since the loop header would otherwise read past
                // the last entry.
                if (indexe >= cipData.size()) {
                    break;
                }
            }
        }

        if (matched.size() > 0) {
            if (matched.size() > 1) {
                // When ranges 1..3 and 1..MAX both hold version 2, sorting picks the 1..3 entry; a
                // tie in maxVersion keeps list order.
                Collections.sort(matched, versionComparator);
            }

            cip = createInstance(matched.get(0).info, version, channel, controller, device, isSecure, buggyStuff);
        }

        return cip;
    }

    private boolean isInRange(int version, int minVersion, int maxVersion) {
        // Both bounds are inclusive, so version 3 matches a range of 1..3.
        return version >= minVersion && version <= maxVersion;
    }

    private class CIPData implements Comparable<CIPData>{

        public final int cc;
        public final int minVersion;
        public final int maxVersion;
        public final String hrn;
        public final boolean placeHolder;
        public final Class<? extends ClassInfoProvider> info;

        public CIPData(int cc, int minVersion, int maxVersion, String hrn, boolean placeHolder, Class<? extends ClassInfoProvider> info) {
            this.cc = cc;
            this.minVersion = minVersion;
            this.maxVersion = maxVersion;
            this.hrn = hrn;
            this.placeHolder = placeHolder;
            this.info = info;
        }

        @Override
        public int compareTo(CIPData o) {
            // Compares instead of subtracting, so ids at the ends of the int range cannot
            // overflow; only cc takes part, as in equals.
            int result = cc < o.cc ? -1 : 0;
            result = (cc > o.cc ? 1 : result);
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CIPData cipData = (CIPData) o;

            return cc == cipData.cc;

        }

        @Override
        public int hashCode() {
            int result = cc;
            result = 31 * result + maxVersion;
            result = 31 * result + (hrn != null ? hrn.hashCode() : 0);
            result = 31 * result + (placeHolder ? 1 : 0);
            result = 31 * result + (info != null ? info.hashCode() : 0);
            return result;
        }
    }

}
