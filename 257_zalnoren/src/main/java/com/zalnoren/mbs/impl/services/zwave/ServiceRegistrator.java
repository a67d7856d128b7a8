/*
 * Declares one callback that registers an OSGi service object under a class name together with a
 * property table.
 */
package com.zalnoren.mbs.impl.services.zwave;

import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;

public interface ServiceRegistrator {
  ServiceRegistration registerService(String clazz, Object service, Hashtable properties);
}
