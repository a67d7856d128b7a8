package com.welvera.domovea.utils;

/**
 * Closure interface to run a task with a non null object.
 *
 * @param <T>
 *            type of the object.
 */
public interface WithObjectClosure<T> {
    /**
     * Run fonctionality with object.
     *
     * @param object
     *            non null object
     */
    void runWithObject(T object);
}
