/*
 * Keeps only the resources that satisfy every predicate in a list by chaining Guava filtered
 * views; subclasses derive the result from a property map instead.
 */
package com.hg.osgi.fwk.utils.filtering;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class AbstractResourceFilter<T> {

    public Collection<T> filter(Collection<T> resources, List<Predicate<T>> predicates) {

        // The HashSet copy drops duplicates and order; with an empty predicate list this copy is
        // returned as is.
        Collection<T> profilesToKeep = new HashSet<>(resources);

        for (Predicate<T> predicate : predicates) {
            profilesToKeep = Collections2.filter(profilesToKeep, predicate);
        }

        return profilesToKeep;
    }

    public abstract Collection<T> filter(Collection<T> resources, Map<String, Object> properties);


}
