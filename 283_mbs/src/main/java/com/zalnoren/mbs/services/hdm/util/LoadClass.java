package com.zalnoren.mbs.services.hdm.util;

import com.zalnoren.mbs.impl.services.hdm.util.LoadClassImpl;

/**
 * The <code>LoadClass</code> class helps to load a class.
 * It provides a static method so that callers can use it without
 * instantiating the class.
 */
public class LoadClass {

    /**
     * Private constructor. This class cannot be instantiated.
     */
    private LoadClass() {
    }

    /**
     * Loads a class specification with the specified name.
     *
     * @param className a class name
     * @return the class definition
     * @throws ClassNotFoundException
     *             if the requested class is not found
     */
    public static Class loadClass(String className) throws ClassNotFoundException {
        // All loading is delegated, so the lookup rules and class loader are whatever
        // LoadClassImpl applies.
        return LoadClassImpl.loadClass(className);
    }
}
