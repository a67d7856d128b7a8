package com.zalnoren.mbs.services.fim.spi.data;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Wrapper for {@code Set<E>} to securely return security context sensitive view of the underlying collection.
 * <p>
 * The operations like <code>size</code>, <code>contains</code>, <code>isEmpty</code> etc. silently filter 
 * the result of evaluation/iteration based on {@link #checkPermission(Object)} when a {@code SecurityManager} is installed.
 * <p>
 * The elements of the wrapped collection should be evaluated and iterated only when the wrapper operation is invoked.
 * 
 * @param <E> Type of underlying collection
 */
@ConsumerType
public abstract class SecureSet<E> implements Set<E> {

    // internal underlying collection
    private final Set<E> internal;

    /**
     * Captured once at construction; a security manager installed or removed later does not change
     * the filtering of this instance.
     */
    protected final SecurityManager sm;

    /**
     * Creates wrapper for {@code Set<E>} to securely return security context sensitive view of the underlying collection.
     * 
     * @param c the collection to be wrapped
     * @throws IllegalArgumentException if the collection is {@code null}
     */
    public SecureSet(Collection<E> c) {
        if (c == null) {
            throw new IllegalArgumentException("Source collection is null!");
        }

        // Copies into a HashSet, so duplicates collapse and later changes to the source collection
        // are not seen.
        this.internal = new HashSet<E>(c);
        this.sm = System.getSecurityManager();
    }

    public Iterator<E> iterator() {
        return new IteratorWrapper();
    }

    public int size() {
        return getSizeInternal();
    }

    public boolean isEmpty() {
        // With a security manager this runs a full permission check over every element rather than
        // stopping at the first visible one.
        return size() == 0;
    }

    public boolean contains(Object o) {
        Set<E> filtered = getFilteredItems();
        // Each call rebuilds the filtered set, so every element is permission checked again on
        // every lookup.
        return filtered.isEmpty() ? false : filtered.contains(o);
    }

    public boolean containsAll(Collection<?> c) {
        Set<E> filtered = getFilteredItems();
        // An empty visible set contains only an empty collection, matching the Set contract.
        return filtered.isEmpty() ? c.isEmpty() : filtered.containsAll(c);
    }

    public Object[] toArray() {
        return getFilteredItems().toArray();
    }

    public <T> T[] toArray(T[] a) {
        return getFilteredItems().toArray(a);
    }

    public boolean add(E e) {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    public boolean addAll(Collection<? extends E> c) {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    public void clear() {
        throw new UnsupportedOperationException("Unsupported operation");
    }

    private Set<E> getFilteredItems() {
        if (internal.isEmpty()) {
            return Collections.emptySet();
        }

        if (sm == null) {
            // Returns the internal set itself; callers here only read it.
            return internal;
        }

        Set<E> filtered = new HashSet<E>();
        for (E element : internal) {
            // Elements that fail the check are dropped silently, so the caller sees a smaller set,
            // not an error.
            if (checkPermission(element)) {
                filtered.add(element);
            }
        }
        return filtered;
    }

    /**
     * Counts without building a set; must apply the same check as getFilteredItems so size and
     * iteration agree.
     */
    private int getSizeInternal() {
        if (sm == null) {
            return internal.size();
        }

        int size = 0;
        for (E element : internal) {
            if (checkPermission(element)) {
                size++;
            }
        }
        return size;
    }

    /**
     * Return false to hide the element from the caller's view; called once per element per
     * operation.
     */
    protected abstract boolean checkPermission(E element);

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Set)) {
            return false;
        }

        Set<?> other = (Set<?>) obj;

        // Sizes are compared on the filtered view, so two wrappers over the same elements can
        // differ in equality under different callers.
        int size = this.size();
        if (size != other.size()) {
            return false;
        }

        return size == 0 || this.containsAll(other);
    }

    @Override
    public int hashCode() {
        // Hashes only the elements visible to the caller, consistent with equals on the filtered
        // view.
        return getFilteredItems().hashCode();
    }

    class IteratorWrapper implements Iterator<E> {
        private final Iterator<E> wrapped;

        IteratorWrapper() {
            // The filtered snapshot is taken when the iterator is created; checks are not repeated
            // during iteration.
            this.wrapped = getFilteredItems().iterator();
        }

        public boolean hasNext() {
            return wrapped.hasNext();
        }

        public E next() {
            return wrapped.next();
        }

        public void remove() {
            // Removal is rejected like every other mutator, keeping the wrapper read-only.
            throw new UnsupportedOperationException("Unsupported operation");
        }
    }
}
