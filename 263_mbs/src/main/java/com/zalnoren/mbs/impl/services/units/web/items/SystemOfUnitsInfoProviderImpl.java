/*
 * Functional item that turns each tracked system of units into a description tree. For every
 * system, units are grouped by quantity type, each unit gets a readable name taken from the public
 * constants of a matching unit class, and a fixed prefix list is chosen by system name.
 * SystemOfUnitsTracker feeds systems in through the constructor, add and remove, while getInfos
 * serves a sorted read-only snapshot. A single lock guards the list and the snapshot, and each
 * change fires a property change event.
 */
package com.zalnoren.mbs.impl.services.units.web.items;

import com.zalnoren.mbs.services.fim.spi.AbstractFunctionalItem;
import com.zalnoren.mbs.services.units.SystemOfUnits;
import com.zalnoren.mbs.services.units.Unit;
import com.zalnoren.mbs.services.units.system.Colors;
import com.zalnoren.mbs.services.units.system.Imperial;
import com.zalnoren.mbs.services.units.system.Information;
import com.zalnoren.mbs.services.units.system.NonSI;
import com.zalnoren.mbs.services.units.system.SI;
import com.zalnoren.mbs.services.units.system.SI3;
import com.zalnoren.mbs.services.units.system.SeismicScale;
import com.zalnoren.mbs.services.units.system.USCustomary;
import com.zalnoren.mbs.services.units.web.items.PrefixInfo;
import com.zalnoren.mbs.services.units.web.items.QuantityInfo;
import com.zalnoren.mbs.services.units.web.items.SystemOfUnitsInfo;
import com.zalnoren.mbs.services.units.web.items.SystemOfUnitsInfoProvider;
import com.zalnoren.mbs.services.units.web.items.UnitInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * Implementation of {@link SystemOfUnitsInfoProvider}.
 *
 */
class SystemOfUnitsInfoProviderImpl extends AbstractFunctionalItem implements SystemOfUnitsInfoProvider {
	
	/**
	 * Shared by every system whose name has no prefix list; all four lists are unmodifiable, so
	 * one instance can back many SystemOfUnitsInfo objects.
	 */
	private static final List<PrefixInfo> EMPTY_PREFIXES = Collections.unmodifiableList(new ArrayList<PrefixInfo>(0));
	private static final List<PrefixInfo> SI_PREFIXES;
	private static final List<PrefixInfo> SI3_PREFIXES;
	private static final List<PrefixInfo> INFORMATION_PREFIXES;
	static {
	    final List<PrefixInfo> siPrefixes = new ArrayList<>(20);
	    siPrefixes.add(new PrefixInfoImpl("y", "yocto"));
	    siPrefixes.add(new PrefixInfoImpl("z", "zepto"));
	    siPrefixes.add(new PrefixInfoImpl("a", "atto"));
	    siPrefixes.add(new PrefixInfoImpl("f", "femto"));
	    siPrefixes.add(new PrefixInfoImpl("p", "pico"));
	    siPrefixes.add(new PrefixInfoImpl("n", "nano"));
	    siPrefixes.add(new PrefixInfoImpl("\u00b5", "micro"));
	    siPrefixes.add(new PrefixInfoImpl("m", "milli"));
	    siPrefixes.add(new PrefixInfoImpl("c", "centi"));
	    siPrefixes.add(new PrefixInfoImpl("d", "deci"));
	    siPrefixes.add(new PrefixInfoImpl("da", "deca"));
	    siPrefixes.add(new PrefixInfoImpl("h", "hecto"));
	    siPrefixes.add(new PrefixInfoImpl("k", "kilo"));
	    siPrefixes.add(new PrefixInfoImpl("M", "mega"));
	    siPrefixes.add(new PrefixInfoImpl("G", "giga"));
	    siPrefixes.add(new PrefixInfoImpl("T", "tera"));
	    siPrefixes.add(new PrefixInfoImpl("P", "peta"));
	    siPrefixes.add(new PrefixInfoImpl("E", "exa"));
	    siPrefixes.add(new PrefixInfoImpl("Z", "zetta"));
	    siPrefixes.add(new PrefixInfoImpl("Y", "yotta"));
	    SI_PREFIXES = Collections.unmodifiableList(siPrefixes);
	    
	    // Holds the same twenty prefixes as the SI list, kept as a separate list for the SI 3-D
	    // system.
	    final List<PrefixInfo> si3Prefixes = new ArrayList<>(20);
	    si3Prefixes.add(new PrefixInfoImpl("y", "yocto"));
	    si3Prefixes.add(new PrefixInfoImpl("z", "zepto"));
	    si3Prefixes.add(new PrefixInfoImpl("a", "atto"));
	    si3Prefixes.add(new PrefixInfoImpl("f", "femto"));
	    si3Prefixes.add(new PrefixInfoImpl("p", "pico"));
	    si3Prefixes.add(new PrefixInfoImpl("n", "nano"));
	    si3Prefixes.add(new PrefixInfoImpl("\u00b5", "micro"));
	    si3Prefixes.add(new PrefixInfoImpl("m", "milli"));
	    si3Prefixes.add(new PrefixInfoImpl("c", "centi"));
	    si3Prefixes.add(new PrefixInfoImpl("d", "deci"));
	    si3Prefixes.add(new PrefixInfoImpl("da", "deca"));
	    si3Prefixes.add(new PrefixInfoImpl("h", "hecto"));
	    si3Prefixes.add(new PrefixInfoImpl("k", "kilo"));
	    si3Prefixes.add(new PrefixInfoImpl("M", "mega"));
	    si3Prefixes.add(new PrefixInfoImpl("G", "giga"));
	    si3Prefixes.add(new PrefixInfoImpl("T", "tera"));
	    si3Prefixes.add(new PrefixInfoImpl("P", "peta"));
	    si3Prefixes.add(new PrefixInfoImpl("E", "exa"));
	    si3Prefixes.add(new PrefixInfoImpl("Z", "zetta"));
	    si3Prefixes.add(new PrefixInfoImpl("Y", "yotta"));
	    SI3_PREFIXES = Collections.unmodifiableList(si3Prefixes);
	    
        // Binary prefixes for the Information system; the capacity of eight matches the number
        // added.
        final List<PrefixInfo> informationPrefixes = new ArrayList<>(8);
        informationPrefixes.add(new PrefixInfoImpl("Ki", "kibi"));
        informationPrefixes.add(new PrefixInfoImpl("Mi", "mebi"));
        informationPrefixes.add(new PrefixInfoImpl("Gi", "gibi"));
        informationPrefixes.add(new PrefixInfoImpl("Ti", "tebi"));
        informationPrefixes.add(new PrefixInfoImpl("Pi", "pebi"));
        informationPrefixes.add(new PrefixInfoImpl("Ei", "exbi"));
        informationPrefixes.add(new PrefixInfoImpl("Zi", "zebi"));
        informationPrefixes.add(new PrefixInfoImpl("Yi", "yobi"));
        INFORMATION_PREFIXES = Collections.unmodifiableList(informationPrefixes);
	}

    /**
     * Entries in the order they were added; only getInfos sorts this list in place, and after
     * construction every access happens under lock.
     */
    private final List<SystemOfUnitsInfo> infos;
    private final Object lock = new Object();
    
    /**
     * This is a cached sorted copy of infos. It is null whenever infos has changed and is rebuilt
     * on the next call to getInfos.
     */
    private List<SystemOfUnitsInfo> unmodifiableInfosSnapshot;
        
    SystemOfUnitsInfoProviderImpl(BundleContext bc, ServiceReference<SystemOfUnits>[] references) {
        super("units:web:provider:system");
        
        this.infos = new ArrayList<>();
        
        // Systems already present when the tracker opens reach SystemOfUnitsTracker.addingService
        // while its provider field is still null, so they are skipped there and picked up here
        // instead; getServiceReferences returns null when there are none.
        if (references != null) {
            for (ServiceReference<SystemOfUnits> reference : references) {
                // The service id is read from the service.id property, which the framework sets as
                // a Long.
                infos.add(buildInfo(((Long)reference.getProperty(Constants.SERVICE_ID)).longValue(), bc.getService(reference)));
            }
        }
    }
	  
    /*
     * Returns tree structure containing all available information for {@link SystemOfUnits}s.
     */
    @Override
    public List<SystemOfUnitsInfo> getInfos() {
        synchronized (lock) {
            // A null snapshot means infos changed since the last call or nothing has been read
            // yet; later calls return the same list until add or remove clears it.
            if (null == unmodifiableInfosSnapshot) {
                Collections.sort(infos);
                // The copy is taken under the lock, so callers can iterate it while systems come
                // and go; the field is reset so the next call sorts and copies again.
                unmodifiableInfosSnapshot = Collections.unmodifiableList(new ArrayList<>(infos));
            }
            return unmodifiableInfosSnapshot;
        }
    }

	void add(long id, SystemOfUnits system) {
	    synchronized (lock) {
	        // The info is built inside the lock, so the reflection scan of unit constants runs
	        // while callers of getInfos wait.
	        final SystemOfUnitsInfo newInfo = buildInfo(id, system);
            infos.add(newInfo);
	        unmodifiableInfosSnapshot = null;
	        propertyChanged("infoRegistered", newInfo, null, true);
	    }
	}

    void remove(SystemOfUnits system) {
        synchronized (lock) {
            for (int i = 0; i < infos.size(); i++) {
                final SystemOfUnitsInfo info = infos.get(i);
                // Entries are matched by system name, not by service id, and only the first match
                // is dropped; the snapshot reset and the infoUnregistered event happen even when
                // nothing matched.
                if (info.getName().equals(system.getName())) {
                    infos.remove(i);
                    break;
                }
            }
            unmodifiableInfosSnapshot = null;
            propertyChanged("infoUnregistered", system.getName(), null, true);
        }
    }

	
	/**
	 * Combines three steps: group units by quantity, wrap each group as a sorted QuantityInfo
	 * list, and pick the prefix list by system name.
	 */
	private static SystemOfUnitsInfo buildInfo(long id, SystemOfUnits system) {
	    final Map<String, List<UnitInfo>> quantityData = extractData(system);
        final List<QuantityInfo> quantityInfos = createQuantityInfos(quantityData);
        final List<PrefixInfo> prefixInfos = preparePrefixes(system.getName());
        return new SystemOfUnitsInfoImpl(id, system.getName(), Collections.unmodifiableList(quantityInfos), prefixInfos);
	}
	
	private static Map<String, List<UnitInfo>> extractData(SystemOfUnits system) {
        final boolean filterUnits = filterUnits(system.getName());
	    final Map<String, List<UnitInfo>> quantityInfos = new HashMap<>();
	    final Set<Unit<?>> units = system.getUnits();
	    // When the system name has no constants class, this map is empty and every unit gets a
	    // null name.
	    final Map<Unit<?>, String> unitNames = findUnitNames(system.getName());
	    for (Unit<?> unit : units) {
	        // Only the SI system is filtered, so the kilogram stays listed in any other system
	        // that contains it.
	        if (filterUnits && !isAcceptableUnit(unit)) {
	            continue;
	        }
	        // Units are keyed by the fully qualified class name of their quantity type, so all
	        // units of one quantity share one list.
	        final String quantityClassName = unit.getQuantityType().getName();
	        List<UnitInfo> quantityUnits = quantityInfos.get(quantityClassName);
	        if (null == quantityUnits) {
	            quantityUnits = new ArrayList<>();
	            quantityInfos.put(quantityClassName, quantityUnits);
	        }
	        // for each unit keep its symbol and name
	        quantityUnits.add(new UnitInfoImpl(unit.getSymbol(), unitNames.get(unit)));
	        // sort units
	        Collections.sort(quantityUnits);
	    }
	    return quantityInfos;
	}
	
    /**
     * Each map entry becomes one QuantityInfo whose readable name comes from extractQuantityName;
     * the result is sorted by that name, since the HashMap gives no order.
     */
    private static List<QuantityInfo> createQuantityInfos(Map<String, List<UnitInfo>> quantityData) {
        final List<QuantityInfo> quantityInfos = new ArrayList<>(quantityData.size());
        for (Map.Entry<String, List<UnitInfo>> quantityEntry : quantityData.entrySet()) {
            quantityInfos.add(new QuantityInfoImpl(quantityEntry.getKey(), extractQuantityName(quantityEntry.getKey()), 
                                                   Collections.unmodifiableList(quantityEntry.getValue())));
        }
        Collections.sort(quantityInfos);
        return quantityInfos;
    }
    
    /**
     * Matches exact system names only; for example, a system named si gets the empty list.
     */
    private static List<PrefixInfo> preparePrefixes(String systemName) {
        if ("SI".equals(systemName)) {
            return SI_PREFIXES;
        } else if ("SI 3-D".equals(systemName)) {
            return SI3_PREFIXES;
        } else if ("Information".equals(systemName)) {
            return INFORMATION_PREFIXES;
        } else {
            return EMPTY_PREFIXES;
        }
    }
    
    /*
     * Hide SI.KILOGRAM unit from units' collections of the SI quantities. 
     */
    private static boolean filterUnits(String systemName) {
        return "SI".equals(systemName);
    }
    
    private static boolean isAcceptableUnit(Unit<?> unit) {
        return !SI.KILOGRAM.equals(unit);
    }
	
	/**
	 * Turns a quantity class name into lowercase words: for com.example.ElectricCurrent the
	 * package is cut to give ElectricCurrent, the first letter is lowered to give electricCurrent,
	 * then a space is inserted before the C at index 8 and that letter is lowered, giving electric
	 * current.
	 */
	private static String extractQuantityName(String quantityClass) {
	    String name = quantityClass;
	    // remove package name
	    int lastSeparatorIndex = quantityClass.lastIndexOf('.');
	    // A name with no dot is used whole.
	    if (-1 != lastSeparatorIndex) {
	        name = quantityClass.substring(lastSeparatorIndex + 1);
	    }
	    
	    final StringBuilder result = new StringBuilder(name);
        char currentChar = result.charAt(0);
        if (Character.isUpperCase(currentChar)) {
            result.replace(0, 1, String.valueOf(Character.toLowerCase(currentChar)));
        }
        
        for (int i = 1; i < result.length(); i++) {
            currentChar = result.charAt(i);
            if (Character.isUpperCase(currentChar)) {
                if (i > 0) {
                    result.insert(i, ' ');
                    // The insert shifts the capital one place right, so i is advanced to keep
                    // pointing at it before it is lowered.
                    i++;
                }
                result.replace(i, i + 1, String.valueOf(Character.toLowerCase(currentChar)));
            }
        }
        return result.toString();
	}
	
	/**
	 * Maps a system name to the class whose public constants name its units; names must match
	 * exactly, and unknown systems yield an empty map.
	 */
	private static Map<Unit<?>, String> findUnitNames(String systemName) {
	    if ("SI".equals(systemName)) {
	        return findUnitNames(SI.class);
	    } else if ("Imperial".equals(systemName)) {
	        return findUnitNames(Imperial.class);
	    } else if ("U.S. Customary".equals(systemName)) {
	        return findUnitNames(USCustomary.class);
	    } else if ("Non-SI".equals(systemName)) {
	        return findUnitNames(NonSI.class);
	    } else if ("Information".equals(systemName)) {
	        return findUnitNames(Information.class);
	    } else if ("Seismic Scale".equals(systemName)) {
	        return findUnitNames(SeismicScale.class);
	    } else if ("Colors".equals(systemName)) {
	        return findUnitNames(Colors.class);
	    } else if ("SI 3-D".equals(systemName)) {
	        return findUnitNames(SI3.class);
	    } else {
	        return Collections.emptyMap();
	    }
	}
	
	/**
	 * Collects every public static final field whose value is a Unit, keyed by that unit; if two
	 * constants hold equal units, the one getFields lists later overwrites the earlier name.
	 */
	private static Map<Unit<?>, String> findUnitNames(Class<?> unitConstantClass) {
	    final Map<Unit<?>, String> result = new HashMap<>();

        for (Field field : unitConstantClass.getFields()) {
            int modifier = field.getModifiers();
            if ((modifier & java.lang.reflect.Modifier.STATIC) != 0 && (modifier & java.lang.reflect.Modifier.FINAL) != 0) {
                try {
                    Object currentUnit = field.get(null);
                    if (currentUnit instanceof Unit) {
                        result.put((Unit<?>) currentUnit, extractUnitName(field.getName()));
                    }
                } catch (IllegalAccessException iae) {
                    // The access failure is turned into an unchecked exception, which propagates
                    // out through buildInfo to the constructor or add.
                    throw new IllegalArgumentException("There is an inaccessible unit field: " + iae.getMessage());
                }
            }
        }
        
        return result;
	}
	
	/**
	 * Builds a readable name from a constant name, e.g. CUBIC_METRE gives cubic metre: lower-case
	 * everything, then replace each underscore with a space; the length never changes, so the
	 * fixed loop bound holds.
	 */
	private static String extractUnitName(String unitFieldName) {
	    final StringBuilder result = new StringBuilder(unitFieldName.toLowerCase());
	    final int length = result.length();
	    for (int i = 0; i < length; i++) {
	        if ('_' == result.charAt(i)) {
	            result.replace(i, i + 1, " ");
	        }
	    }
	    return result.toString();
	}
}
