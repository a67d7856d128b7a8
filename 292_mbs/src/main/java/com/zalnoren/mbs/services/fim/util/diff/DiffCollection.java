/*
 * Compares an old and a new collection, or two arrays of any element type copied into lists, and
 * sorts the outcome into one of four types. The constructor does all the work: the private getType
 * classifies by size and deep equality and fills the single matching field. Only a CHANGED result
 * allocates the added, removed and equal lists and runs a detailed pass. That pass is positional
 * when both inputs are Lists, and a multiset match otherwise. If the pass finds nothing added,
 * removed or changed, the type drops back to EQUAL, and each getter returns its field only for the
 * types that fill it.
 */
package com.zalnoren.mbs.services.fim.util.diff;

import com.zalnoren.mbs.services.fim.util.TypeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*
 * This class is used in comparing collections, that could contains duplicates.
 * The result is an object with 4 types:
 *  - EQUAL, when collections are equal.
 *  - CHANGED, when collections are not equal, and has elements that are added, removed, equal, changed
 *  - ADDED, when old value is an empty collection
 *  - REMOVED, when new value is an empty collection
 *  - nulls are treated as empty collections.
 * The current class is the result.
 * if the type is EQUAL getEqual returns the current element
 * if the type is REMOVED or ADDED, getRemoved or getAdded returns elements otherwise
 * if the type is CHANGED, getAdded, getRemoved, getEqual, getChanged returns the corresponding collection.
 */
public final class DiffCollection<T> {

    /**
     * Kind of difference; toString gives the capitalised description instead of the constant name.
     */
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
     * Null counts as empty. For ADDED, REMOVED and non-empty EQUAL results, the caller's
     * collection is kept by reference, so later changes to it show through the getters.
     */
    public static <T> DiffCollection<T> compare(Collection<T> oldValue, Collection<T> newValue) {
        return new DiffCollection<T>(oldValue, newValue);
    }

    /**
     * A null array stays null, so it counts as empty. The elements are copied in order into
     * ArrayLists, so a CHANGED result is compared index by index rather than as a multiset.
     */
    public static <T> DiffCollection compare(T[] oldValue, T[] newValue) {
        List<T> oldElements = null;
        if (oldValue != null) {
            oldElements = new ArrayList<T>(oldValue.length);
            for (T element : oldValue) {
                oldElements.add(element);
            }
        }
        List<T> newElements = null;
        if (newValue != null) {
            newElements = new ArrayList<T>(newValue.length);
            for (T element : newValue) {
                newElements.add(element);
            }
        }
        return new DiffCollection<T>(oldElements, newElements);
    }

    /**
     * The primitive overloads below all box each element in order into an ArrayList and delegate
     * to the Collection overload, so they always take the positional path.
     */
    public static DiffCollection<Integer> compare(int[] oldValue, int[] newValue) {
        List<Integer> oldElements = null;
        if (oldValue != null) {
            oldElements = new ArrayList<Integer>(oldValue.length);
            for (int element : oldValue) {
                oldElements.add(Integer.valueOf(element));
            }
        }
        List<Integer> newElements = null;
        if (newValue != null) {
            newElements = new ArrayList<Integer>(newValue.length);
            for (int element : newValue) {
                newElements.add(Integer.valueOf(element));
            }
        }
        return DiffCollection.compare(oldElements, newElements);
    }

    public static DiffCollection<Long> compare( long[] oldValue, long[] newValue) {
        List<Long> oldElements = null;
        if (oldValue != null) {
            oldElements = new ArrayList<Long>(oldValue.length);
            for (long element : oldValue) {
                oldElements.add(new Long(element));
            }
        }
        List<Long> newElements = null;
        if (newValue != null) {
            newElements = new ArrayList<Long>(newValue.length);
            for (long element : newValue) {
                newElements.add(new Long(element));
            }
        }
        return DiffCollection.compare(oldElements, newElements);
    }

    public static DiffCollection<Double> compare( double[] oldValue, double[] newValue) {
        List<Double> oldElements = null;
        if (oldValue != null) {
            oldElements = new ArrayList<Double>(oldValue.length);
            for (double element : oldValue) {
                oldElements.add(new Double(element));
            }
        }
        List<Double> newElements = null;
        if (newValue != null) {
            newElements = new ArrayList<Double>(newValue.length);
            for (double element : newValue) {
                newElements.add(new Double(element));
            }
        }
        return DiffCollection.compare(oldElements, newElements);
    }

    public static DiffCollection<Float> compare( float[] oldValue, float[] newValue) {
        List<Float> oldElements = null;
        if (oldValue != null) {
            oldElements = new ArrayList<Float>(oldValue.length);
            for (float element : oldValue) {
                oldElements.add(new Float(element));
            }
        }
        List<Float> newElements = null;
        if (newValue != null) {
            newElements = new ArrayList<Float>(newValue.length);
            for (float element : newValue) {
                newElements.add(new Float(element));
            }
        }
        return DiffCollection.compare(oldElements, newElements);
    }

    public static DiffCollection<Short> compare( short[] oldValue, short[] newValue) {
        List<Short> oldElements = null;
        if (oldValue != null) {
            oldElements = new ArrayList<Short>(oldValue.length);
            for (short element : oldValue) {
                oldElements.add(Short.valueOf(element));
            }
        }
        List<Short> newElements = null;
        if (newValue != null) {
            newElements = new ArrayList<Short>(newValue.length);
            for (short element : newValue) {
                newElements.add(Short.valueOf(element));
            }
        }
        return DiffCollection.compare(oldElements, newElements);
    }

    public static DiffCollection<Byte> compare( byte[] oldValue, byte[] newValue) {
        List<Byte> oldElements = null;
        if (oldValue != null) {
            oldElements = new ArrayList<Byte>(oldValue.length);
            for (byte element : oldValue) {
                oldElements.add(Byte.valueOf(element));
            }
        }
        List<Byte> newElements = null;
        if (newValue != null) {
            newElements = new ArrayList<Byte>(newValue.length);
            for (byte element : newValue) {
                newElements.add(Byte.valueOf(element));
            }
        }
        return DiffCollection.compare(oldElements, newElements);
    }

    public static DiffCollection<Boolean> compare( boolean[] oldValue, boolean[] newValue) {
        List<Boolean> oldElements = null;
        if (oldValue != null) {
            oldElements = new ArrayList<Boolean>(oldValue.length);
            for (boolean element : oldValue) {
                oldElements.add(Boolean.valueOf(element));
            }
        }
        List<Boolean> newElements = null;
        if (newValue != null) {
            newElements = new ArrayList<Boolean>(newValue.length);
            for (boolean element : newValue) {
                newElements.add(Boolean.valueOf(element));
            }
        }
        return DiffCollection.compare(oldElements, newElements);
    }

    /**
     * Set by the constructor; it can change from CHANGED to EQUAL once the detailed pass finds no
     * difference.
     */
    private Type type;
    /**
     * For ADDED, REMOVED and EQUAL results only one of these three is assigned and the others stay
     * null, which is why the getters check the type first.
     */
    private Collection<T> added;
    private Collection<T> equal;
    private Collection<T> removed;
    /**
     * Pairs of differing non-null elements found at the same position; filled only on the
     * positional path.
     */
    private List<DiffEntry<T>> diffCollection;

    private DiffCollection(Collection<T> oldValue, Collection<T> newValue) {

        type = getType(oldValue, newValue);
        if (type == Type.CHANGED) {
            added = new ArrayList<T>(newValue.size());
            removed = new ArrayList<T>(oldValue.size());
            equal = new ArrayList<T>(oldValue.size());
            // A List paired with a non-List, such as a Set, takes the multiset path.
            if ((newValue instanceof List) && (oldValue instanceof List)) {
                compareLists((List<T>) oldValue, (List<T>) newValue);
            } else {
                // Assigned before compareCollections so that the isEmpty check below can't hit
                // null; compareCollections replaces it with its own empty list.
                diffCollection = Collections.<DiffEntry<T>> emptyList();
                compareCollections(oldValue, newValue);
            }
            // On the multiset path, two non-List collections holding the same elements in a
            // different iteration order end here. Every old element finds a match, so equal holds
            // all of them and the type becomes EQUAL.
            if(added.isEmpty() && removed.isEmpty() && diffCollection.isEmpty()) {
                // this is possible when both collections contains the same elements, but in different order or in case duplicate elements in both lists
                type = Type.EQUAL;
            }
        }
    }

    /**
     * For ADDED this is the caller's new collection itself. For CHANGED it is the list built
     * during comparison; any other type gets an immutable empty list.
     */
    public Collection<T> getAdded() {
        if (type == Type.ADDED || type == Type.CHANGED) {
            return added;
        }
        return Collections.emptyList();
    }

    public Collection<T> getRemoved() {
        if (type == Type.REMOVED || type == Type.CHANGED) {
            return removed;
        }
        return Collections.emptyList();
    }

    /**
     * For EQUAL this is the caller's new collection, an empty list when both inputs were empty, or
     * the built list after a downgrade from CHANGED.
     */
    public Collection<T> getEqual() {
        if (type == Type.EQUAL || type == Type.CHANGED) {
            return equal;
        }
        return Collections.emptyList();
    }

    public Collection<DiffEntry<T>> getChanged() {
        if (type == Type.CHANGED && diffCollection != null) {
            return diffCollection;
        } else {
            return Collections.emptyList();
        }
    }

    public Type getType() {
        return type;
    }

    /**
     * Sets added, removed or equal as a side effect. For example, old size 0 with new size 3 gives
     * ADDED with added = newValue, and 3 against 0 gives REMOVED.
     */
    private Type getType(Collection<T> oldValue, Collection<T> newValue) {
        int oldSize = oldValue == null ? 0 : oldValue.size();
        int newSize = newValue == null ? 0 : newValue.size();

        if (oldSize == 0) {
            if (newSize == 0) {
                equal = Collections.emptyList();
                return Type.EQUAL;
            }
            added = newValue;
            return Type.ADDED;
        }
        if (newSize == 0) {
            removed = oldValue;
            return Type.REMOVED;
        }
        // Reached only when both sides are non-empty.
        if (TypeUtil.deepEquals(oldValue, newValue)) {
            equal = newValue;
            return Type.EQUAL;
        } else {
            return Type.CHANGED;
        }
    }

    /**
     * Pairs elements up to the shorter length. With old [a,b,c] and new [a,x], and deepEquals
     * telling b and x apart, a is equal, (b,x) is changed and c is removed.
     */
    private void compareLists(List<T> oldValue, List<T> newValue) {
        diffCollection = new ArrayList<DiffEntry<T>>(newValue.size());
        Iterator<T> iteratorOld = oldValue.iterator();
        Iterator<T> iteratorNew = newValue.iterator();
        while (iteratorOld.hasNext() && iteratorNew.hasNext()) {
            compareElements(iteratorOld.next(), iteratorNew.next());
        }
        // At most one of these two trailing loops runs, since the first loop ends only when one
        // iterator is exhausted.
        while (iteratorOld.hasNext()) {
            removed.add(iteratorOld.next());
        }
        while (iteratorNew.hasNext()) {
            added.add(iteratorNew.next());
        }
    }

    /**
     * Matching ignores order and counts duplicates. Each old element uses up one deep-equal
     * element of the copy, and what is left of the copy is added. For old [a,a,b] and new [a,c],
     * one a is equal, the second a and b are removed, and c is added.
     */
    private void compareCollections(Collection<T> oldValue, Collection<T> newValue) {
        // a list copy keeps duplicate elements of the new collection
        Collection<T> newValueCopy = new ArrayList<T>(newValue);
        // This list is never filled, so getChanged is always empty on this path.
        List<DiffEntry<T>> diffList = new ArrayList<DiffEntry<T>>(oldValue.size() + newValue.size());

        Iterator<T> iterator = oldValue.iterator();
        while (iterator.hasNext()) {
            T oldElemValue = iterator.next();
            boolean hasElem = removeElement(newValueCopy, oldElemValue);
            if (hasElem) {
                equal.add(oldElemValue);
            } else {
                removed.add(oldElemValue);
            }
        }

        Iterator<T> iteratorNew = newValueCopy.iterator();
        while (iteratorNew.hasNext()) {
            added.add(iteratorNew.next());
        }
        diffCollection = diffList;
    }

    /**
     * A null on exactly one side is reported as added or removed rather than as a changed pair.
     * Both null counts as equal, and only two non-null, non-equal values become a DiffEntry.
     */
    private void compareElements(T oldValue, T newValue) {

        if (oldValue == null) {
            if (newValue == null) {
                equal.add(null);
            } else {
                added.add(newValue);
            }
        } else {
            if (newValue == null) {
                removed.add(oldValue);
            } else {
                if (TypeUtil.deepEquals(oldValue, newValue)) {
                    equal.add(newValue);
                } else {
                    diffCollection.add(new DiffEntry<T>(oldValue, newValue));
                }
            }
        }
    }

    /**
     * Removes just the first match and returns true, so each duplicate in the old collection needs
     * its own match. The search is linear, which makes the multiset comparison quadratic in size.
     */
    private boolean removeElement(Collection<T> elements, T value) {
        Iterator<T> it = elements.iterator();
        while (it.hasNext()) {
            if (TypeUtil.deepEquals(value, it.next())) {
                it.remove();
                return true;
            }
        }
        return false;
    }
}
