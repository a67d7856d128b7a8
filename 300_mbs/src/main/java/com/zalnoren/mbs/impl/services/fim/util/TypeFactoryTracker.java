package com.zalnoren.mbs.impl.services.fim.util;

import com.zalnoren.mbs.impl.services.fim.core.Log;
import com.zalnoren.mbs.services.fim.TypeFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class TypeFactoryTracker extends ServiceTracker {
  /**
   * Bound on the cache of class names known to have no factory.
   */
  private static final int QUERIED_MAX_SIZE = 100;
  private final Object lock = new Object();
  private final Map<String, ServiceReference<?>> cache = new HashMap<String, ServiceReference<?>>();
  /**
   * Insertion order lets the oldest negative entry be evicted first.
   */
  private final Set<String> queried = new LinkedHashSet<String>(QUERIED_MAX_SIZE, 1.0f);
  /**
   * Tracking count the caches were built against; guarded by lock. Any add, modify or remove of
   * a tracked factory changes the count, so getFactory drops both caches on its next call.
   */
  private int trackingCount = -1;

  public TypeFactoryTracker(BundleContext context) {
    super(context, TypeFactory.class, null);
  }

  @Override
  public Object addingService(ServiceReference reference) {
    // Returning null tells the ServiceTracker not to track this service.
    if (!(reference.getProperty("supportedClasses") instanceof Set)) {
      Log.errorUtil("Invalid value of property'supportedClasses'. 'Set' expected. Not tracking service " + reference, null);
      return null;
    }

    return super.addingService(reference);
  }

  @Override
  public void modifiedService(ServiceReference reference, Object service) {
    if (!(reference.getProperty("supportedClasses") instanceof Set)) {
      Log.errorUtil("Invalid value of property'supportedClasses'. 'Set' expected. Untracking service " + reference, null);
      // Stops tracking a factory whose property became invalid.
      remove(reference);
      return;
    }

    super.modifiedService(reference, service);
  }

  public <T> TypeFactory<T> getFactory(Class<T> clazz) {
    if (isEmpty()) {
      return null;
    }
    ServiceReference<?> sref;
    String className = clazz.getName();

    synchronized (lock) {
      int count = getTrackingCount();
      if (count != trackingCount) {
        queried.clear();
        cache.clear();
        trackingCount = count;
      }
      if (queried.contains(className)) {
        return null;
      }
      sref = cache.get(className);
      if (sref == null) {
        if ((sref = findMatchingFactory(clazz)) == null) {
          // At the bound, the oldest entry is dropped before adding.
          if (queried.size() == QUERIED_MAX_SIZE) {
            Iterator<String> iter = queried.iterator();
            iter.next();
            iter.remove();
          }
          queried.add(className);
          return null;
        } else {
          cache.put(className, sref);
        }
      }
    }
    // The service is fetched outside the lock.
    return (TypeFactory<T>) getService(sref);
  }

  private ServiceReference<?> findMatchingFactory(Class<?> clazz) {
    ServiceReference<?> matched = null;

    for (ServiceReference ref : getServiceReferences()) {
      // Keeps the highest-ordered reference by service ranking and id; compareTo runs first so
      // lower-ordered factories skip the matching.
      if ((matched == null || ref.compareTo(matched) > 0) && matches(ref, clazz)) {
        matched = ref;
      }
    }

    return matched;
  }

  /**
   * We check if the clazz is supported by the factory by its name. If not check if a hierarchy is used.
   */
  private boolean matches(ServiceReference ref, Class<?> clazz) {
    Set<?> supportedClasses = (Set<?>) ref.getProperty("supportedClasses");
    // 1. first check for lightweight direct match
    if (supportedClasses.contains(clazz.getName())) {
      return true;
    }

    // 2. now check for hierarchy if used
    for (Object className : supportedClasses) {
      // if plus sign exists then the hierarchy is used and we can start looping
      if (className.toString().charAt(0) == '+') {
        return matches(supportedClasses, clazz, new HashSet<Class<?>>());
      }
    }

    // 3. none of the supported classes match directly and no hierarchy is used
    return false;
  }

  private boolean matches(Set<?> supportedClasses, Class<?> clazz, Set<Class<?>> visited) {
    visited.add(clazz);
    String className = clazz.getName();

    // "+java.util.List" therefore matches ArrayList through its interfaces.
    if (supportedClasses.contains('+' + className)) {
      return true;
    }

    for (Class<?> iface : clazz.getInterfaces()) {
      // The visited set keeps interfaces reachable along several paths from being checked again.
      if (!visited.contains(iface) && matches(supportedClasses, iface, visited)) {
        return true;
      }
    }
    for (Class<?> zuper = clazz.getSuperclass(); zuper != null && !visited.contains(zuper); zuper = zuper.getSuperclass()) {
      if (matches(supportedClasses, zuper, visited)) {
        return true;
      }
    }
    return false;
  }

}
