package com.zalnoren.mbs.services.kitmanager;

/**
 * KitManagerService.uninstallKit returns this value.
 */
public class DependencyList {

    /**
     * The arrays are stored and returned as given, not copied, so a caller that changes an element
     * changes what every later getter call sees.
     */
    private final long[] independentBundles;
    private final long[] allBundles;
    private final String dependenciesDescr;

    /**
     * No argument is checked; a null description or array passes straight through to the getters.
     */
    public DependencyList(String descr, long[] independentBundles,
                          long[] allBundles) {
        this.dependenciesDescr = descr;
        this.independentBundles = independentBundles;
        this.allBundles = allBundles;
    }

    /**
     *
     * @return a representation of the dependencies in a human-readable
     * format. May be an empty string.
     */
    public String getDescription() {
        // Returns the description exactly as passed to the constructor, including null.
        return dependenciesDescr;
    }

    /**
     * Returns the independently uninstallable bundles. These
     * are bundles that can be uninstalled without causing any other bundle
     * to fail and therefore can be safely taken offline. May be empty.
     * @return the id's as reported by the framework.
     */
    public long[] getIndependentBundles() {
        return independentBundles;
    }

    /**
     * Returns all the bundles the uninstallKit will affect. This is the list
     * of bundles from the kit plus bundles dependent upon any of these.
     * May be empty.
     * @return the id's as reported by the framework.
     */
    public long[] getAllBundles() {
        return allBundles;
    }

}
