/*
 * Maps each file type in a TemplatePlaceHolderReplace service's file.types property to that
 * service in HttpActivator.templates, and drops those entries when the service is removed.
 */
package com.zalnoren.mbs.impl.services.http;

import com.zalnoren.mbs.services.http.TemplatePlaceHolderReplace;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

class TemplateTrackerCustomizer implements ServiceTrackerCustomizer {

  public Object addingService(ServiceReference reference) {
    TemplatePlaceHolderReplace template = (TemplatePlaceHolderReplace) HttpActivator.bc.getService(reference);
    String[] fileTypes = (String[]) reference.getProperty("file.types");
    // Returning null leaves a service without file types untracked, so removedService never sees a
    // null array.
    if (fileTypes != null && fileTypes.length != 0) {
      synchronized (HttpActivator.templates) {
        for (int i = 0; i < fileTypes.length; i++) {
          HttpActivator.templates.put(fileTypes[i], template);
        }
      }
      return template;
    }
    return null;
  }

  public void modifiedService(ServiceReference reference, Object service) {
  }

  public void removedService(ServiceReference reference, Object service) {
    String[] fileTypes = (String[]) reference.getProperty("file.types");
    synchronized (HttpActivator.templates) {
      for (int i = 0; i < fileTypes.length; i++) {
        // The entry is removed even if a later service had overwritten it for this type.
        HttpActivator.templates.remove(fileTypes[i]);
      }
    }
  }
}
