/*
 * Keeps Class objects in an array that grows by about half when full, and compares them by
 * reference; getClassInterfaces in CommonUtility uses it to collect classes without duplicates.
 */
package com.zalnoren.mbs.impl.services.da.common.util;

/**
 * ClassArray is Array of classes
 *
 */
public class ClassArray {

    private Class[] elements;

    private int size = 0;

    public ClassArray(int initCapacity) {
        elements = new Class[initCapacity];
    }

    /**
     * Returns the backing array itself, whose length is the capacity, so the slots from size() on
     * hold null.
     */
    public Class[] get() {
        return elements;
    }

    public void add(Class object){
        ensureCapacity(size + 1);
        elements[size++] = object;
    }

    public void clear() {
        for (int i=0; i<size; i++) {
            elements[i] = null;
        }
        size = 0;
    }

    public int size() {
        return size;
    }

    private void ensureCapacity(int minCapacity) {
        int oldCapacity = elements.length;
        if (minCapacity > oldCapacity) {
            Class oldData[] = elements;
            // The new capacity is the old one times 3/2 plus 1, so 4 becomes 7 and 0 becomes 1,
            // which always has room for the one element being added.
            elements = new Class[(oldCapacity * 3) / 2 + 1];
            System.arraycopy(oldData, 0, elements, 0, size);
        }
    }

    public boolean contains(Class object) {
        return indexOf(object) > -1;
    }

    public Class getDuplicateClass(ClassArray classArray) {
        for(int i=0;i<classArray.size;i++){
            if(indexOf(classArray.elements[i]) != -1){
                return classArray.elements[i];
            }
        }
        return null;
    }

    public int indexOf(Class elem){
        for(int i=0;i<size;i++){
            if(elem == elements[i]){
                return i;
            }
        }
        return -1;
    }

}
