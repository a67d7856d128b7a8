/*
 * Inspects the current thread's call stack to find which class called a given class, and collects
 * bundle symbolic names to skip. It subclasses SecurityManager only to reach getClassContext, and
 * one shared instance is kept in a static field. The skip list merges Activator.skippedBundleNames
 * with the names reported by each tracked LogIntrospectorPlugin.
 */
package com.zalnoren.mbs.impl.services.log;

import com.zalnoren.mbs.services.log.LogIntrospectorPlugin;

import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class StackIntrospector extends SecurityManager {
    private static final String JAVA_SECURITY_PACKAGE = "java.security.";

    public static StackIntrospector instance;

    /**
     * Taken from Activator.tracker when the instance is created, so it must be set before
     * createStackIntrospector runs.
     */
    private ServiceTracker<LogIntrospectorPlugin, LogIntrospectorPlugin> tracker = Activator.tracker;

    static synchronized void createStackIntrospector(BundleContext context) {
        instance = new StackIntrospector(context);
    }

    private StackIntrospector(BundleContext context) {
    }

    /**
     * Gets the calling class which is immediately after the specified class on
     * the current thread's stack.
     */
    public final Class<?> findCallerAfter(Class<?> clazz) {
        // Index 0 is the innermost frame and higher indexes are callers.
        Class<?>[] stack = getClassContext();
        int last = stack.length - 1;
        Class<?> current;
        for (int i = last; i >= 0; i--) {
            current = stack[i];
            // Scanning from the outermost frame inward finds the outermost frame of clazz; for the
            // stack [StackIntrospector, Logger, Logger, App, Main] and clazz Logger, index 2
            // matches and App is returned; a match in the last frame has no caller and is ignored.
            if (current.equals(clazz) && (i != last)) {
                return skipJavaPackages(stack, i + 1);
            }
        }
        return null;
    }

    /**
     * Skips all frames of classes in the java.security packages, starting at the
     * given position.
     */
    private Class<?> skipJavaPackages(Class<?>[] stack, int pos) {
        // Frames of java.security classes are passed over; null is returned if nothing else
        // follows.
        for (; pos < stack.length; pos++) {
            if (!stack[pos].getName().startsWith(JAVA_SECURITY_PACKAGE)) {
                return stack[pos];
            }
        }
        return null;
    }

    /**
     * Gets the symbolic names of the skipped bundles, including those reported
     * by the registered introspector plugins.
     */
    public List<String> trackSkippedBundleNames() {
        // With no tracked plugins, the Activator list itself is returned, which may be null;
        // otherwise a new list holds its names plus every plugin's names, with duplicates kept.
        Object[] services = tracker.getServices();
        List<String> skippedBundleNames = Activator.skippedBundleNames;
        if (services != null) {
            List<String> result = null;
            if (skippedBundleNames != null) {
                result = new LinkedList<String>(skippedBundleNames);
            } else {
                result = new LinkedList<String>();
            }

            for (int i = 0; i < services.length; i++) {
                LogIntrospectorPlugin current = (LogIntrospectorPlugin)services[i];
                if (current != null) {
                    result.addAll(current.getSkippedBundleSymbolicNames());
                }
            }
            return result;
        }
        return skippedBundleNames;
    }
}
