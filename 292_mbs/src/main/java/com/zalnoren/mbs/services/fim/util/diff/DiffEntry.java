package com.zalnoren.mbs.services.fim.util.diff;

/**
 * One changed element found by {@link DiffMap} or {@link DiffCollection}: its old and its new value.
 */
public final class DiffEntry<T> {

    private final T oldValue;
    private final T newValue;

    /**
     * Either value may be null; toString then prints "null", e.g. "null -> 5".
     */
    public DiffEntry(T oldValue, T newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public T getOldValue() {
        return oldValue;
    }

    public T getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        return oldValue + " -> " + newValue;
    }
}
