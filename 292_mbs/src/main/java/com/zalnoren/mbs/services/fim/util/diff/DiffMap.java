package com.zalnoren.mbs.services.fim.util.diff;

import com.zalnoren.mbs.services.fim.util.TypeUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * This class is used in comparing maps. The result is an object with 4 types:
 *  - EQUAL, when maps are equal.
 *  - CHANGED, when maps are not equal, and the result can reflects the changes
 *  - ADDED, when old value is an empty map
 *  - REMOVED, when new value is an empty map
 *  - nulls are treated as empty maps.
 * The current class is the result.
 * if the type is EQUAL getEqual returns the current element
 * if the type is REMOVED or ADDED, getRemoved or getAdded returns elements otherwise
 * if the type is CHANGED, getAdded, getRemoved, getEqual, getChanged returns the correspond collection.
 */
public final class DiffMap<E, T> {

    public static enum Type {
        ADDED("Added"),
        CHANGED("Changed"),
        EQUAL("Equal"),
        REMOVED("Removed");

        private String description;

        private Type(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * A null argument counts as an empty map.
     */
    public static <E, T> DiffMap<E, T> compare(Map<E, T> oldValue, Map<E, T> newValue) {
        return new DiffMap<E, T>(oldValue, newValue);
    }

    private Type type;
    private Map<E, T> added;
    private Map<E, T> equal;
    private Map<E, T> removed;
    private Map<E, DiffEntry<T>> diffMap;

    private DiffMap(Map<E, T> oldValue, Map<E, T> newValue) {

        type = getType(oldValue, newValue);
        if (type == Type.CHANGED) {
            compareMaps(oldValue, newValue);
        }
    }

    public Map<E, T> getAdded() {
        if (type == Type.ADDED || type == Type.CHANGED) {
            return added;
        }
        return Collections.emptyMap();
    }

    public Map<E, T> getRemoved() {
        if (type == Type.REMOVED || type == Type.CHANGED) {
            return removed;
        }
        return Collections.emptyMap();
    }

    public Map<E, T> getEqual() {
        if (type == Type.EQUAL || type == Type.CHANGED) {
            return equal;
        }
        return Collections.emptyMap();
    }

    public Map<E, DiffEntry<T>> getChanged() {
        if (type == Type.CHANGED) {
            return diffMap;
        }
        return Collections.emptyMap();
    }

    public Type getType() {
        return type;
    }

    private Type getType(Map<E, T> oldValue, Map<E, T> newValue) {
        int oldSize = oldValue == null ? 0 : oldValue.size();
        int newSize = newValue == null ? 0 : newValue.size();
        if (oldSize == 0) {
            if (newSize == 0) {
                equal = Collections.emptyMap();
                return Type.EQUAL;
            }
            // The caller's map is returned as is rather than copied.
            added = newValue;
            return Type.ADDED;
        }
        if (newSize == 0) {
            removed = oldValue;
            return Type.REMOVED;
        }
        // Map equality here uses the values' own equals, while compareMaps uses deepEquals; when
        // they disagree the result is reset to EQUAL after the comparison.
        if (oldValue.equals(newValue)) {
            equal = newValue;
            return Type.EQUAL;
        } else {
            return Type.CHANGED;
        }
    }

    /**
     * Keys present on both sides go to equal or changed, keys only in the new map go to added, and
     * what remains in the old copy goes to removed. Old {a=1, b=2} against new {a=1, b=3, c=4}
     * gives equal {a}, changed {b: 2 to 3}, added {c}.
     */
    private void compareMaps(Map<E, T> oldValue, Map<E, T> newValue) {
        added = new HashMap<E, T>(newValue.size());
        removed = new HashMap<E, T>(oldValue.size());
        equal = new HashMap<E, T>(oldValue.size());
        // The copy lets matched keys be removed without touching the caller's map; whatever is
        // left afterwards is exactly the removed keys.
        Map<E, T> mapOldCopy = new HashMap<E, T>(oldValue);
        diffMap = new HashMap<E, DiffEntry<T>>();
        for (Map.Entry<E, T> op : newValue.entrySet()) {
            E key = op.getKey();
            T elemNew = op.getValue();
            // containsKey is needed because a key mapped to null is still a present key.
            if (mapOldCopy.containsKey(key)) {
                T elemOld = mapOldCopy.get(key);
                if (TypeUtil.deepEquals(elemNew, elemOld)) {
                    equal.put(key, elemNew);
                } else {
                    diffMap.put(key, new DiffEntry<T>(elemOld, elemNew));
                }
                mapOldCopy.remove(key);
            } else {
                added.put(key, elemNew);
            }
        }
        for (Map.Entry<E, T> op : mapOldCopy.entrySet()) {
            E key = op.getKey();
            T elemOld = op.getValue();
            removed.put(key, op.getValue());
        }
        // Reached when equals differed but deepEquals matched every value.
        if(added.isEmpty() && removed.isEmpty() && diffMap.isEmpty()) {
            type = Type.EQUAL;
        }
    }
}
